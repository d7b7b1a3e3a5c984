package quasalor.upbsw.tcpdaemon;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import quasalor.TestSupport;
import quasalor.TestSupport.Result;
import quasalor.upbsw.GUI.datamodel.main.RemoteManager;
import quasalor.upbsw.GUI.datamodel.packages.PackageInfo;

/**
 * tcp_server through UPBSWMain, driven over TCP 6107 line by line: the library and a client's
 * package tree, a bootloader task on the UPB device stand-in (stubs.UpbDevice) behind the mount
 * stand-in (stubs.MountDevice, as the bundled devices.xml places it), settings backup and restore,
 * and the error replies. The package is packages/stm32demo.
 */
class TCPDaemonServerIT
{
	@TempDir
	Path dir;
	private Path library;
	private final List<Process> processes = new ArrayList<>();

	@AfterEach
	void stop() throws InterruptedException
	{
		for(Process process : processes)
		{
			process.destroy();
			process.waitFor();
		}
	}

	/** Keeps the server's settings and logs in dir. */
	private List<String> jvm()
	{
		return List.of("-Djava.util.prefs.userRoot=" + dir.resolve("prefs"), "-Djava.io.tmpdir=" + dir);
	}

	private Result tcpServer(String... args) throws Exception
	{
		final List<String> all = new ArrayList<>(List.of("tcp_server"));
		all.addAll(Arrays.asList(args));
		return TestSupport.run(jvm(), 60, all.toArray(new String[0]));
	}

	/**
	 * Restores settings whose library is dir/library, holding the stm32demo package under the given
	 * file names, then starts the server and waits for its port.
	 */
	private void server(String... packages) throws Exception
	{
		library = Files.createDirectories(dir.resolve("library"));
		final Path lfp = TestSupport.lfp("stm32demo", dir);
		for(String name : packages)
		{
			Files.copy(lfp, library.resolve(name));
		}
		final Path config = dir.resolve("server.cfg");
		Files.write(config, ("app_library=" + library + "\n").getBytes(StandardCharsets.UTF_8));
		final Result restore = tcpServer("--restore", config.toString());
		assertEquals(0, restore.exitCode, restore.output);

		processes.add(TestSupport.startServer(jvm(), dir));
	}

	/**
	 * A line-based client: commands go out with the signature 0001, and every line read is kept.
	 */
	private static final class Client implements Closeable
	{
		private final Socket socket;
		private final BufferedReader in;
		private final OutputStream out;
		final StringBuilder seen = new StringBuilder();

		Client() throws IOException
		{
			socket = new Socket("127.0.0.1", 6107);
			socket.setSoTimeout(120000);
			in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
			out = socket.getOutputStream();
		}

		private String line() throws IOException
		{
			final String line = in.readLine();
			seen.append(line).append('\n');
			return line;
		}

		/** Sends a command and returns the lines of its answer. */
		String send(String command) throws IOException
		{
			out.write(("0001#" + command + "\n").getBytes(StandardCharsets.UTF_8));
			out.flush();
			while(!line().equals("{0001"))
			{
			}
			final StringBuilder answer = new StringBuilder();
			for(String line; !(line = line()).equals("}"); )
			{
				answer.append(line).append('\n');
			}
			return answer.toString();
		}

		/** The value of a method's or property's answer. */
		String value(String command) throws IOException
		{
			final String answer = send(command);
			return answer.substring(answer.indexOf('=') + 1).trim();
		}

		/** Reads until a line starts with the prefix and returns the rest of that line. */
		String await(String prefix) throws IOException
		{
			String line;
			while(!(line = line()).startsWith(prefix))
			{
			}
			return line.substring(prefix.length());
		}

		@Override
		public void close() throws IOException
		{
			socket.close();
		}
	}

	@Test
	void libraryPackageTreeAndSettingsBackup() throws Exception
	{
		server("stm32demo.lfp");
		try(Client client = new Client())
		{
			final String me = client.value("CALL /CLIENTS:identify()");
			assertEquals("n- /SETTINGS\nn- /LIBRARY\nn- /CLIENTS\nn- /BOOTLOADER\n", client.send("GET /"));
			final String pack = client.send("GETALL /LIBRARY/STM32DEMO_LFP");
			assertTrue(pack.contains("pr /LIBRARY/STM32DEMO_LFP.Version=1.0.0\n"), pack);
			assertTrue(pack.contains("pr /LIBRARY/STM32DEMO_LFP.Description=Package for the UPB device stand-in\n"), pack);

			assertEquals("OK", client.value("CALL /LIBRARY/STM32DEMO_LFP:load()"));
			final String tree = "/CLIENTS/" + me + "/PACKAGE";
			assertTrue(client.value("CALL " + tree + ":getPackageInformation()").contains("\"UPB Demo\" \"ACME\""));
			assertEquals("DEVICE0", client.value("CALL " + tree + ":getDeviceNode(DEMO-STM32)"));
			assertEquals("DEMO-STM32", client.value("GET " + tree + "/DEVICE0.name"));
			assertEquals("pw " + tree + "/DEVICE0.descriptionStr=Changed\n", client.send("SET " + tree + "/DEVICE0.descriptionStr=Changed"));
			assertEquals("Changed", client.value("GET " + tree + "/DEVICE0.descriptionStr"));
		}

		final Path backup = dir.resolve("backup.cfg");
		assertEquals(0, tcpServer("--backup", backup.toString()).exitCode);
		assertTrue(Files.readAllLines(backup).contains("app_library=" + library));
		assertEquals(0, tcpServer("--restore").exitCode);
		assertEquals(0, tcpServer("--backup", backup.toString()).exitCode);
		assertTrue(Files.readAllLines(backup).contains("app_library=" + Paths.get("").toAbsolutePath()));
	}

	@Test
	void bootloaderTaskUpdatesTheBoardBehindTheMount() throws Exception
	{
		processes.add(TestSupport.startStub("stubs.MountDevice"));
		processes.add(TestSupport.startStub("stubs.UpbDevice", "DEMO-STM32", "1.2.0b0", "1.3"));
		server("stm32demo.lfp");
		try(Client client = new Client())
		{
			final String remote = "/CLIENTS/" + client.value("CALL /CLIENTS:identify()") + "/REMOTE";
			for(int i = 0; !client.value("GET " + remote + ".Link").equals("true"); i++)
			{
				assertTrue(i < 100, client.send("GETALL " + remote));
				Thread.sleep(200);
			}
			assertEquals("o7;", client.value("GET " + remote + ".TX"));
			assertEquals("pr /MANAGEMENT/SYSTEM/TX.State=Operational", client.value("CALL " + remote + ":execute(GET /MANAGEMENT/SYSTEM/TX.State)"));

			assertEquals("OK", client.value("CALL /LIBRARY/STM32DEMO_LFP:load()"));
			assertEquals("OK", client.value("CALL /BOOTLOADER:claim(true)"));
			assertEquals("TASK1", client.value("CALL /BOOTLOADER:addTask(update,TX,STM32UPB,--address,127.0.0.1)"));
			client.send("OPEN /BOOTLOADER/TASK1");
			client.send("OPEN " + remote);
			assertEquals("OK", client.value("CALL /BOOTLOADER:run(TASK1)"));
			String result;
			while((result = client.await("CHG /BOOTLOADER/TASK1.Status=")).equals("running"))
			{
			}
			assertEquals("succeeded", result, client.seen.toString());
			// The board went to Ethernet bootload mode before the update and was reset after it.
			final String seen = client.seen.toString();
			assertTrue(seen.indexOf("CHG " + remote + ".TX=oA;") < seen.indexOf("StatusSuccess=Components upgraded successfully."), seen);
			assertTrue(seen.contains("CHG " + remote + ".TX=o5;"), seen);
		}
	}

	@Test
	void errorRepliesAndLibraryFaults() throws Exception
	{
		server("stm32demo.lfp", "upb-demo.lfp");
		try(Client owner = new Client(); Client other = new Client())
		{
			assertEquals("nE /NOPE %E002 : Node not found\n", owner.send("GET /NOPE"));
			assertEquals("pE /.Application=x %E004 : Access denied, property is read only\n", owner.send("SET /.Application=x"));
			assertEquals("OK", owner.value("CALL /BOOTLOADER:claim(true)"));
			assertEquals("mE /BOOTLOADER:addTask(update,TX,STM32UPB) %E008 : Access denied\n", other.send("CALL /BOOTLOADER:addTask(update,TX,STM32UPB)"));
			// Adding a file that is not there fails.
			final String add = owner.send("CALL /LIBRARY:add(" + library.resolve("none.lfp") + ")");
			assertTrue(add.startsWith("mE /LIBRARY:add %E007 : Invalid package!"), add);
		}

		// The program's own client lists a package whose node name has a '-'.
		final RemoteManager manager = new RemoteManager();
		manager.connect("127.0.0.1", 6107, null, null);
		final List<String> names = new ArrayList<>();
		for(PackageInfo info : manager.getPackages())
		{
			names.add(info.getName() + " " + info.getVersion());
		}
		manager.closeConnection();
		assertTrue(names.contains("UPB-DEMO_LFP 1.0.0"), names.toString());
	}
}

/*
 * Drives the packaged program's exec mode as a child process, using one .lfp built from the exec
 * folder. It checks what the package's jobs write under /tmp/upbexec and, for SSH runs, on the
 * host that stubs/ssh-test-host.sh runs. The host is stopped and started before all tests and
 * stopped after them, so every test shares one host and the .lfp held in static fields. runExec
 * clears the output folder, runs one device and checks every file its jobs leave. The other runs
 * call exec directly and check exit codes, messages and the host's version.info.
 */
package quasalor.exec;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Stream;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import quasalor.TestSupport;
import quasalor.TestSupport.Result;

/**
 * The exec job through UPBSWMain: the package's EXEC jobs on this machine and over SSH on the test
 * host of stubs/ssh-test-host.sh (which also holds the SBC's version.info), and its error paths.
 */
class ExecBootloaderIT
{
	/**
	 * Address of the SSH host. SSH runs must record it in script.txt, and local runs must not.
	 */
	private static final String HOST = "203.0.113.2";
	/**
	 * Folder where the jobs write; it is local, so SSH runs are read here too.
	 */
	private static final Path OUT = Paths.get("/tmp/upbexec");
	/**
	 * The host's version.info, read and rewritten directly to steer the _SBC_ version check.
	 */
	private static final Path VERSION = Paths.get("/tmp/upbssh/usr-share/lwr-upb/version.info");
	
	@TempDir
	static Path dir;
	private static String lfp;
	
	@BeforeAll
	static void startHost() throws Exception
	{
		lfp = TestSupport.lfp("exec", dir).toString();
		// Stopping first means start never meets a host that is already running.
		host("stop");
		host("start");
	}
	
	@AfterAll
	static void stopHost() throws Exception
	{
		host("stop");
	}
	
	private static void host(String command) throws Exception
	{
		final Process process = new ProcessBuilder("sh", "stubs/ssh-test-host.sh", command).redirectErrorStream(true).start();
		// All output is read before waitFor, so the script cannot stall on a full pipe. The output
		// becomes the failure message if the exit code is not 0.
		final String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		assertEquals(0, process.waitFor(), output);
	}
	
	private static Result exec(String... args) throws Exception
	{
		final List<String> all = new ArrayList<>(List.of("exec", "--package", lfp));
		all.addAll(Arrays.asList(args));
		return TestSupport.run(List.of("-Djava.awt.headless=true"), 120, all.toArray(new String[0]));
	}
	
	/** Runs DEMO-EXEC from a clean /tmp/upbexec and checks what its jobs left; returns the script's record. */
	private static String runExec(String... args) throws Exception
	{
		if(Files.exists(OUT))
		{
			try(Stream<Path> files = Files.walk(OUT))
			{
				// Reverse order puts each path after its children, so files are deleted before
				// their folders and OUT itself goes last.
				files.sorted(Comparator.reverseOrder()).map(Path::toFile).forEach(File::delete);
			}
		}
		final Result result = exec(args);
		assertEquals(0, result.exitCode, result.output);
		assertEquals("hello exec\n", Files.readString(OUT.resolve("payload.txt")));
		assertEquals("hello exec\n", Files.readString(OUT.resolve("copy.txt")));
		// The job's marker file is named exactly done], bracket included.
		assertTrue(Files.exists(OUT.resolve("done]")));
		final String script = Files.readString(OUT.resolve("script.txt"));
		assertEquals(script, Files.readString(OUT.resolve("back.txt")));
		// uid.bin must be 1024 bytes and start with the bytes of UID.
		final byte[] uid = Files.readAllBytes(OUT.resolve("uid.bin"));
		assertEquals(1024, uid.length);
		assertArrayEquals("UID".getBytes(), Arrays.copyOf(uid, 3));
		// ISO_8859_1 maps each byte to one char, so SN0042 can be searched for in binary content
		// without decoding errors.
		assertTrue(new String(uid, StandardCharsets.ISO_8859_1).contains("SN0042"));
		return script;
	}
	
	@Test
	void localRun() throws Exception
	{
		// A local run must not name the host in its script and must leave no setup.sh in the
		// working folder.
		assertFalse(runExec("--firmware", "DEMO-EXEC").contains(HOST));
		assertFalse(Files.exists(Paths.get("setup.sh")));
	}
	
	@Test
	void sshRun() throws Exception
	{
		// Over SSH, the script records the host followed by port 22.
		assertTrue(runExec("--firmware", "DEMO-EXEC", "--ssh", HOST).contains(HOST + " 22"));
		
		final Result sbc = exec("--firmware", "_SBC_", "--ssh", HOST);
		assertEquals(0, sbc.exitCode, sbc.output);
		// The run reports the version installed before it, p000000b0, and afterwards version.info
		// must hold p000002b0.
		assertTrue(sbc.output.contains("Installed Package Version : p000000b0"), sbc.output);
		assertEquals("hello exec\n", Files.readString(OUT.resolve("sbc.txt")));
		assertEquals("p000002b0", Files.readString(VERSION));
		
		// With p000009b0 installed, the package's p000002b0 is older, so the run fails with -20,
		// seen as 236.
		Files.writeString(VERSION, "p000009b0");
		final Result older = exec("--firmware", "_SBC_", "--ssh", HOST);
		assertEquals(-20 & 0xFF, older.exitCode, older.output);
		assertTrue(older.output.contains("ERROR: A newer version of the package is already installed."), older.output);
		
		// An installed version that is not in the pNNNNNNbN form counts as none.
		Files.writeString(VERSION, "p2");
		// p2 does not match, so the install proceeds and exits with 0.
		final Result unknown = exec("--firmware", "_SBC_", "--ssh", HOST);
		assertEquals(0, unknown.exitCode, unknown.output);
	}
	
	@Test
	void errors() throws Exception
	{
		// 203.0.113.3 lies on the test host's link, but nothing answers there.
		final Result silent = exec("--firmware", "DEMO-EXEC", "--ssh", "203.0.113.3");
		// -61 is seen as 195. No line containing a tab followed by "at " means no stack trace was
		// printed.
		assertEquals(-61 & 0xFF, silent.exitCode, silent.output);
		assertTrue(silent.output.contains("ERROR: Device communication failed."), silent.output);
		assertFalse(silent.output.contains("\tat "), silent.output);
		
		final Result missing = exec("--firmware", "NO-SUCH-DEVICE");
		// An unknown firmware name fails with -21, seen as 235.
		assertEquals(-21 & 0xFF, missing.exitCode, missing.output);
		assertTrue(missing.output.contains("ERROR: No device selected."), missing.output);
		
		// The upload into a folder the host lacks must fail the run, not report success.
		final Result upload = exec("--firmware", "DEMO-NODIR", "--ssh", HOST);
		// The failed upload gives the same -61 (195) as a silent host, and the output carries the
		// remote error for nodir/payload.txt.
		assertEquals(-61 & 0xFF, upload.exitCode, upload.output);
		assertTrue(upload.output.contains("nodir/payload.txt: No such file or directory"), upload.output);
	}
}

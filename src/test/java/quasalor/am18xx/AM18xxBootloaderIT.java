/*
 * Runs the packaged program in am18xx mode as a child process against the stubs.Am18xxCpu process,
 * then checks the files that process writes under the temp folder's cpu directory against the
 * package sources. Each test builds its own .lfp from the am18xx package folder with
 * TestSupport.lfp. Where a test starts the CPU process, it destroys and awaits it in finally. Most
 * runs go through the am18xx helper, which adds the headless flag and the fixed --package,
 * --firmware and --cpu arguments. Failing runs are judged by exit code and message, and some also
 * by the absence of the word Exception.
 */
package quasalor.am18xx;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.file.FileSystem;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import quasalor.TestSupport;
import quasalor.TestSupport.Result;
import stubs.Am18xxBoard;

/**
 * am18xx mode against the AM18xx CPU stand-in (stubs.Am18xxCpu): install (MANUAL, and MX160 through
 * the stand-in's FTDI pins), the TFTP server check, and the error codes of the serial port and the
 * CPU managers.
 */
class AM18xxBootloaderIT
{
	/**
	 * Source folder of the package; installed files are compared byte for byte against it, not
	 * against the zipped copy.
	 */
	private static final Path PACKAGE = Paths.get("src", "test", "resources", "packages", "am18xx");
	
	/**
	 * JUnit gives each test method a fresh folder here, so one test's .lfp and cpu directory are
	 * never seen by another.
	 */
	@TempDir
	Path dir;
	
	@Test
	void installWithManualCpuManager() throws Exception
	{
		final Path lfp = TestSupport.lfp("am18xx", dir);
		final Path cpu = dir.resolve("cpu");
		// startStub returns only after the process prints READY, so the port path below is read
		// after that point.
		final Process stub = TestSupport.startStub("stubs.Am18xxCpu", cpu.toString());
		try
		{
			// toRealPath resolves links and throws if the file is missing. The resolved path is
			// passed both to the serial library through gnu.io.rxtx.SerialPorts and as the
			// --install port, so both name the same file.
			final String port = cpu.resolve("port").toRealPath().toString();
			final Result install = am18xx(List.of("-Dgnu.io.rxtx.SerialPorts=" + port), 180, lfp, "DEV", "--install", port, "115200");
			assertEquals(0, install.exitCode, install.output);
			assertTrue(install.output.contains("CPU: Setup completed."), install.output);
			
			// The UBL image must arrive unchanged, byte for byte.
			assertArrayEquals(Files.readAllBytes(PACKAGE.resolve("ubl.bin")), Files.readAllBytes(cpu.resolve("ubl.bin")));
			final byte[] uboot = Files.readAllBytes(PACKAGE.resolve("u-boot.bin"));
			final byte[] flashed = Files.readAllBytes(cpu.resolve("u-boot.bin"));
			// u-boot.bin is written longer than its source, so only the first uboot.length bytes
			// are compared. The whole written file must be exactly 0x2FFEC + 256 = 196844 bytes.
			assertArrayEquals(uboot, Arrays.copyOf(flashed, uboot.length));
			assertEquals(0x2FFEC + 256, flashed.length);
			
			assertArrayEquals(Files.readAllBytes(PACKAGE.resolve("uImage")), Files.readAllBytes(cpu.resolve("board/uImage")));
			assertArrayEquals(Files.readAllBytes(PACKAGE.resolve("rootfs.img")), Files.readAllBytes(cpu.resolve("board/rootfs.img")));
			// Only two settings of the written setup.sh are checked: the host name, and that no
			// factory reset is asked for.
			final String script = Files.readString(cpu.resolve("board/setup.sh"));
			assertTrue(script.contains("HOSTNAME=\"am18xx\"") && script.contains("FACTORY_RESET=\"no\""), script);
		}
		finally
		{
			stub.destroy();
			stub.waitFor();
		}
	}
	
	@Test
	void installWithMx160CpuManager() throws Exception
	{
		final Path lfp = TestSupport.lfp("am18xx", dir);
		final Path cpu = dir.resolve("cpu");
		final Process stub = TestSupport.startStub("stubs.Am18xxCpu", cpu.toString(), "--ftdi");
		try
		{
			final String port = cpu.resolve("port").toRealPath().toString();
			// The environment variable points the program at cpu/ftdi, used with the CPU process's
			// --ftdi option, and target/native is added to the native library path. The helper is
			// not used because it takes no environment, so its arguments are repeated here in the
			// same order.
			final Result install = TestSupport.run(Map.of("FTDI_DEVICE_SOCKET", cpu.resolve("ftdi").toString()),
				List.of("-Djava.awt.headless=true", "-Djava.library.path=" + Paths.get("target", "native").toAbsolutePath(), "-Dgnu.io.rxtx.SerialPorts=" + port),
				180, "am18xx", "--package", lfp.toString(), "--firmware", "DEV-MX160", "--install", port, "115200", "--cpu", "CPUB1");
			assertEquals(0, install.exitCode, install.output);
			assertTrue(install.output.contains("CPU: Setup completed."), install.output);
		}
		finally
		{
			stub.destroy();
			stub.waitFor();
		}
	}
	
	@Test
	void tftpServerCheckServesInstallFiles() throws Exception
	{
		final Path lfp = TestSupport.lfp("am18xx", dir);
		// The check serves until it is stopped, so the run is ended after 10 seconds.
		final CompletableFuture<Result> check = CompletableFuture.supplyAsync(() -> {
			try
			{
				// The 10 second timeout is what ends this run. Its exit code is not checked, only
				// its startup message.
				return am18xx(List.of(), 10, lfp, "DEV", "--test_tftpserver");
			}
			catch(Exception e)
			{
				// supplyAsync accepts no checked exceptions, so they are wrapped here and come
				// back from check.get() wrapped in an ExecutionException.
				throw new IllegalStateException(e);
			}
		});
		// The fetch runs on the test thread from an ephemeral loopback port while the run's 10
		// seconds are counting down.
		try(DatagramSocket socket = new DatagramSocket(0, InetAddress.getLoopbackAddress()))
		{
			assertArrayEquals(Files.readAllBytes(PACKAGE.resolve("rootfs.img")), Am18xxBoard.tftp(socket, InetAddress.getLoopbackAddress(), "rootfs.img"));
		}
		// Blocks until the run has been ended by its timeout.
		final Result result = check.get();
		assertTrue(result.output.contains("TFTP Server started."), result.output);
	}
	
	@Test
	void helpAndErrorCodes() throws Exception
	{
		// This run has no package; it only needs the help text to list the --test_fumode option.
		assertTrue(TestSupport.run("am18xx", "--help").output.contains("--test_fumode "));
		
		final Path lfp = TestSupport.lfp("am18xx", dir);
		final Result port = am18xx(List.of(), 60, lfp, "DEV", "--install", "/dev/ttyNONE", "115200");
		// A process exit status keeps only its low 8 bits, so the program's -30 is seen as -30 &
		// 0xFF = 226. The same holds below for -101 (155) and -12 (244).
		assertEquals(-30 & 0xFF, port.exitCode, port.output);
		assertTrue(port.output.contains("Cannot open port: no such port.") && !port.output.contains("Exception"), port.output);
		
		// With the DEV firmware, --test_cpuman is refused with -101 and a message instead of being
		// run.
		final Result manual = am18xx(List.of(), 60, lfp, "DEV", "--test_cpuman");
		assertEquals(-101 & 0xFF, manual.exitCode, manual.output);
		assertTrue(manual.output.contains("Test mode not supported by this CPU manager."), manual.output);
		
		// MX160 reaches the FTDI chip through the ftdi_wrapper stand-in, which finds none here.
		final Result mx160 = am18xx(List.of("-Djava.library.path=" + Paths.get("target", "native").toAbsolutePath()), 60, lfp, "DEV-MX160", "--reset");
		assertEquals(-101 & 0xFF, mx160.exitCode, mx160.output);
		assertFalse(mx160.output.contains("Exception"), mx160.output);
		
		// A package that lacks one of the install files.
		try(FileSystem zip = FileSystems.newFileSystem(lfp))
		{
			// Opening the .lfp as a zip file system lets one entry be deleted in place. The change
			// is written back when the try block closes it, before the next run reads the package.
			// This step comes last so that the earlier runs used the full package.
			Files.delete(zip.getPath("rootfs.img"));
		}
		final Result missing = am18xx(List.of(), 60, lfp, "DEV", "--test_tftpserver");
		assertEquals(-12 & 0xFF, missing.exitCode, missing.output);
		assertTrue(missing.output.contains("File not found: rootfs.img"), missing.output);
	}
	
	/**
	 * Runs "am18xx --package lfp --firmware device args --cpu CPUB1" headless, so errors are not
	 * shown in dialogs.
	 */
	private static Result am18xx(List<String> jvmOptions, long timeout, Path lfp, String device, String... args) throws Exception
	{
		// Copied into a new list because callers pass immutable List.of lists, and the headless
		// flag must be added.
		final List<String> jvm = new ArrayList<>(jvmOptions);
		jvm.add("-Djava.awt.headless=true");
		final List<String> all = new ArrayList<>(List.of("am18xx", "--package", lfp.toString(), "--firmware", device));
		all.addAll(Arrays.asList(args));
		// --cpu CPUB1 is always placed after the caller's arguments.
		all.addAll(List.of("--cpu", "CPUB1"));
		return TestSupport.run(jvm, timeout, all.toArray(new String[0]));
	}
}

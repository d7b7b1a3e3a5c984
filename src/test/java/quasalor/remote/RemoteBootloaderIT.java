/*
 * Runs the program's remote job in a separate JVM against a UPB device stub process and checks
 * both the printed output and the exit code. The stub is started before each test and stopped
 * after it. A successful update is also checked by reading the firmware back over TFTP with the
 * program's own VS100 client and comparing it with the package file.
 */
package quasalor.remote;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import quasalor.TestSupport;
import quasalor.TestSupport.Result;
import quasalor.remote.component.vs100.VS100;
import quasalor.stm32upb.device.ethernet.EthernetDeviceManager;

/**
 * The remote jobs through UPBSWMain against the VS100 programmer (EXT0) of the UPB device
 * stand-in (stubs.UpbDevice): port 0x0101 holds a DEMO-TPS (product 0x01), port 0x0201 a product
 * that TpsDevice.txt does not list. The package is packages/remotedemo.
 */
class RemoteBootloaderIT
{
	/**
	 * Unpacked package folder whose tps.bin is the expected firmware; the lfp itself is built for
	 * each test in the temporary folder.
	 */
	private static final Path PACKAGE = Paths.get("src", "test", "resources", "packages", "remotedemo");

	@TempDir
	Path dir;
	private String lfp;
	private Process board;

	@BeforeEach
	void start() throws IOException
	{
		lfp = TestSupport.lfp("remotedemo", dir).toString();
		board = TestSupport.startStub("stubs.UpbDevice", "DEMO-STM32", "1.2.0b0", "1.3", "0x0101:0x01:v1.0.0b0", "0x0201:0x7F");
	}

	@AfterEach
	void stop() throws InterruptedException
	{
		// destroy is followed by waitFor, so the stub has exited before the next test starts its
		// own.
		board.destroy();
		board.waitFor();
	}

	private Result remote(String... args) throws Exception
	{
		// Shared prefix for every remote run: package, local address and --no_execute, followed by
		// the test's own arguments; the child JVM runs headless.
		final List<String> all = new ArrayList<>(List.of("remote", "--package", lfp, "--address", "127.0.0.1", "--no_execute"));
		all.addAll(Arrays.asList(args));
		return TestSupport.run(List.of("-Djava.awt.headless=true"), 120, all.toArray(new String[0]));
	}

	@Test
	void updateWritesAndVerifiesTheDeviceBehindTheProgrammer() throws Exception
	{
		final Result update = remote("--portid", "0x0101");
		assertEquals(0, update.exitCode, update.output);
		assertTrue(update.output.contains("Device name : DEMO-TPS"), update.output);
		assertTrue(update.output.contains("Current Version : v1.0.0b0"), update.output);
		assertTrue(update.output.contains("Verifying...\n"), update.output);

		final VS100 programmer = new VS100(new EthernetDeviceManager("127.0.0.1", null), 0, false, 0x0101);
		programmer.config(null);
		final byte[] firmware = Files.readAllBytes(PACKAGE.resolve("tps.bin"));
		// The read-back may be longer than tps.bin, so Arrays.copyOf cuts it to the firmware
		// length and only the written part is compared.
		assertArrayEquals(firmware, Arrays.copyOf(programmer.createTFTPClient(null).getFile(-1), firmware.length));
	}

	@Test
	void deviceInfoListsThePortsAndTheirDevices() throws Exception
	{
		final Result info = remote("--device_info");
		assertEquals(0, info.exitCode, info.output);
		// (?s) lets .* cross newlines, which String.matches needs because it must match the whole
		// output; [12] accepts the two port IDs in either order.
		assertTrue(info.output.matches("(?s).*Available portIDs: 0x00000[12]01, 0x00000[12]01\n.*"), info.output);
		assertTrue(info.output.contains("Name                     : DEMO-TPS\nLabel                    : 00000101"), info.output);
		assertTrue(info.output.contains("Name                     : Unsupported\nLabel                    : 00000201"), info.output);
	}

	@Test
	void unlistedProductIsRefused() throws Exception
	{
		final Result update = remote("--portid", "0x0201");
		// The exit code arrives as an unsigned byte, so -40 & 0xFF = 216 is expected; the absence
		// of "Exception" means the refusal comes as a message, not a stack trace.
		assertEquals(-40 & 0xFF, update.exitCode, update.output);
		assertTrue(update.output.contains("ERROR: Unsupported or disconnected device."), update.output);
		assertFalse(update.output.contains("Exception"), update.output);
	}
}

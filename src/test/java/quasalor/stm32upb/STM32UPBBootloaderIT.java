/*
 * Runs the stm32upb job in separate JVMs against device stub processes and checks output, exit
 * codes and what ends up on the device. The device contents are read back over TFTP with the
 * program's own EthernetDeviceManager. Every stub a test starts goes into stubs and is destroyed
 * and awaited after the test. Tests that need a board call board() first, and script tests sign
 * their script with the program's own signer before running it.
 */
package quasalor.stm32upb;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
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
import quasalor.stm32upb.component.bootctrl.BootCtrl;
import quasalor.stm32upb.datastruct.bir.BIR;
import quasalor.stm32upb.datastruct.uid.UID;
import quasalor.stm32upb.device.DeviceManager;
import quasalor.stm32upb.device.ethernet.EthernetDeviceManager;

/**
 * The stm32upb jobs through UPBSWMain against the UPB device stand-in (stubs.UpbDevice) and, for
 * scripts, the LW3 device stand-in (stubs.Lw3Device); the package is packages/stm32demo.
 */
class STM32UPBBootloaderIT
{
	private static final Path PACKAGE = Paths.get("src", "test", "resources", "packages", "stm32demo");

	@TempDir
	Path dir;
	private String lfp;
	/**
	 * Every process a test starts, so that stopStubs ends them all whatever the test did.
	 */
	private final List<Process> stubs = new ArrayList<>();

	@BeforeEach
	void makePackage() throws IOException
	{
		lfp = TestSupport.lfp("stm32demo", dir).toString();
	}

	@AfterEach
	void stopStubs() throws InterruptedException
	{
		for(Process stub : stubs)
		{
			stub.destroy();
			stub.waitFor();
		}
	}

	private void board() throws IOException
	{
		// Each call adds one UPB device process; only the tests that must reach a board call it.
		stubs.add(TestSupport.startStub("stubs.UpbDevice", "DEMO-STM32", "1.2.0b0", "1.3"));
	}

	private Result stm32upb(String... args) throws Exception
	{
		// Common arguments of every run: the temporary package and --quiet, followed by the test's
		// own.
		final List<String> all = new ArrayList<>(List.of("stm32upb", "--package", lfp, "--quiet"));
		all.addAll(Arrays.asList(args));
		// The database lookups of REPORTCREATE go to this machine, where no database listens.
		return TestSupport.run(List.of("-Djava.awt.headless=true", "-DdbServer=127.0.0.1"), 120, all.toArray(new String[0]));
	}

	/** Signs script with the program's signer into dir/name. */
	private Path sign(Path script, String name) throws Exception
	{
		final Path signed = dir.resolve(name);
		// The signer runs in a new JVM of the same Java installation, from the program's jar.
		final Process signer = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
			"-cp", TestSupport.JAR.toString(), "quasalor.upbscript.UPBSSigner", "--open", script.toString(), "--save", signed.toString())
			.redirectErrorStream(true).start();
		// Output is read to its end before waitFor, so a full pipe cannot stall the signer.
		// redirectErrorStream merges stdout and stderr, and the text becomes the assertion
		// message.
		final String signing = new String(signer.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		assertEquals(0, signer.waitFor(), signing);
		return signed;
	}

	/** Reads a file of the stand-in over TFTP with the program's own client. */
	private static byte[] read(String alias) throws IOException
	{
		final DeviceManager manager = new EthernetDeviceManager("127.0.0.1", null);
		// Each read opens its own EthernetDeviceManager to the local address and fetches the file
		// of the component with that alias.
		return manager.getComponentByAlias(alias).createTFTPClient(null).getFile(-1);
	}

	@Test
	void updateWritesVerifiesAndRecordsTheFirmwares() throws Exception
	{
		board();
		final Result update = stm32upb("--address", "127.0.0.1", "--no_execute");
		assertEquals(0, update.exitCode, update.output);
		assertTrue(update.output.contains("Verifying...\n"), update.output);
		assertTrue(update.output.contains("Updating FVS..."), update.output);

		// INTFLASH2 is the application area from 0x08008000; the package puts app.bin at 0x08020000.
		final byte[] app = Files.readAllBytes(PACKAGE.resolve("app.bin"));
		// 0x08020000 − 0x08008000 = 0x18000, the offset of app.bin inside the APP.BIN read-back.
		assertArrayEquals(app, Arrays.copyOfRange(read("APP.BIN"), 0x18000, 0x18000 + app.length));
		final UID uid = UID.createFromMemoryFile(read("UID.INF"));
		// The UID record must hold the two firmware versions the update recorded, at indexes 0 and
		// 1.
		assertEquals("1.2.0b3", uid.getFirmwareVersionStorage().getVersionAsString(0));
		assertEquals("2.0.1b0", uid.getFirmwareVersionStorage().getVersionAsString(1));
	}

	@Test
	void deviceInfoShowsRecordUidAndFirmwares() throws Exception
	{
		board();
		final Result info = stm32upb("--address", "127.0.0.1", "--device_info", "--no_execute");
		assertEquals(0, info.exitCode, info.output);
		assertTrue(info.output.contains("UPB Firmware Version                     : v1.2.0b0"), info.output);
		assertTrue(info.output.contains("Device name : DEMO-STM32"), info.output);
		assertTrue(info.output.contains("Firmware         : FPGA image"), info.output);
	}

	@Test
	void resetStartsTheApplication() throws Exception
	{
		board();
		// Without --no_execute, the reset has to leave the application running, which is checked
		// directly through BOOTCTRL's status.
		final Result reset = stm32upb("--address", "127.0.0.1", "--reset");
		assertEquals(0, reset.exitCode, reset.output);
		assertTrue(reset.output.contains("Device started successfully."), reset.output);
		final DeviceManager manager = new EthernetDeviceManager("127.0.0.1", null);
		assertTrue(((BootCtrl) manager.getComponentByAlias("BOOTCTRL")).status().isApplicationRunning());
	}

	@Test
	void eraseUidLeavesAnErasedEeprom() throws Exception
	{
		board();
		final Result erase = stm32upb("--address", "127.0.0.1", "--erase_uid");
		assertEquals(0, erase.exitCode, erase.output);
		// An erased UID area is expected to read back as exactly 1024 bytes of 0xFF.
		final byte[] erased = new byte[1024];
		Arrays.fill(erased, (byte) 0xFF);
		assertArrayEquals(erased, read("UID.INF"));
	}

	@Test
	void listAndExportNeedNoDevice() throws Exception
	{
		// Neither board() nor --address is used: listing and exporting work from the package
		// alone.
		final Result list = stm32upb("--listfirmwares");
		assertEquals(0, list.exitCode, list.output);
		assertTrue(list.output.contains("Device : DEMO-STM32"), list.output);
		assertTrue(list.output.contains("    FPGA image  :     2.0.1b0"), list.output);

		final Path image = dir.resolve("upb-export.bin");
		final Result export = stm32upb("--firmware", "DEMO-STM32", "--export", image.toString());
		assertEquals(0, export.exitCode, export.output);
		final byte[] bytes = Files.readAllBytes(image);
		// 0x8000 = 32768 bytes; its last 0x100 bytes, from 0x7F00, are parsed as the BIR.
		assertEquals(0x8000, bytes.length);
		assertEquals("v1.1.0b0", BIR.createFromMemoryFile(Arrays.copyOfRange(bytes, 0x7F00, 0x8000)).getBootloaderVersionAsString());
	}

	@Test
	void missingPackageAndWrongAddressFail() throws Exception
	{
		// Called through TestSupport.run directly because the package path must be one that does
		// not exist; -5 & 0xFF = 251.
		final Result missing = TestSupport.run("stm32upb", "--package", dir.resolve("none.lfp").toString(), "--listfirmwares");
		assertEquals(-5 & 0xFF, missing.exitCode, missing.output);

		board();
		final Result wrong = stm32upb("--address", "127.0.0.2");
		assertEquals(-40 & 0xFF, wrong.exitCode, wrong.output);
		assertTrue(wrong.output.contains("ERROR: No device is connected."), wrong.output);
	}

	@Test
	void signedScriptTalksLw3AndWritesItsReport() throws Exception
	{
		// Only the LW3 device process is started; the script reaches it through --protocol LW3.
		stubs.add(TestSupport.startStub("stubs.Lw3Device", "DEMO-STM32"));
		final Path script = dir.resolve("counter.upbs");
		// The script ends early unless ProductName equals DEMO-STM32, then calls add(2) three
		// times, so Counter is expected to reach 3 × 2 = 6 and calls to reach 3. The empty last
		// element makes the joined text end with a line break.
		Files.write(script, String.join("\n",
			"* Checks the device, counts up on it and reports",
			"SET expected DEMO-STM32",
			"SET calls 0",
			"CONNECT",
			"OUT \"GET /SYS.ProductName\"",
			"GET product",
			"IF $$product$$ != $$expected$$",
			"END",
			"IFEND",
			"LOOP 3",
			"OUT \"CALL /SYS:add(2)\"",
			"IN \"mO /SYS:add=[0-9]+\"",
			"ADD calls 1",
			"LOOPEND",
			"OUT \"GET /SYS.Counter\"",
			"IN \"pw /SYS.Counter=6\"",
			"OUT \"GET /SYS.Counter\"",
			"IN \"pw /SYS.Counter=\\d+\"",
			"EXEC \"seq 20000\"",
			"IF $$calls$$ == 3",
			"PRINT \"Counter checked after $$calls$$ calls\"",
			"ELSE",
			"PRINT \"Loop ran $$calls$$ times\"",
			"IFEND",
			"CLOSE",
			"REPORTADD SN0001 91000001 APPLICATION $$product$$",
			"REPORTCREATE $$REPORT$$",
			"").getBytes(StandardCharsets.UTF_8));
		// The run below uses the signed copy, not the written script.
		final Path signed = sign(script, "counter-report.upbs");

		final Path report = dir.resolve("report.csv");
		// --set_env REPORT gives the script's $$REPORT$$ the CSV path it writes to; with --debug 1
		// the output must announce debug mode and say the database will not be updated.
		final Result run = stm32upb("--script", signed.toString(), "--address", "127.0.0.1", "--protocol", "LW3",
			"--set_env", "REPORT", report.toString(), "--debug", "1");
		assertEquals(0, run.exitCode, run.output);
		assertTrue(run.output.contains("Executing in debug mode..."), run.output);
		assertTrue(run.output.contains("Counter checked after 3 calls"), run.output);
		assertTrue(run.output.contains("Database will not be updated."), run.output);
		// A header and one row built from the REPORTADD arguments, with the product name that was
		// read from the device.
		assertEquals(List.of("Mig_ID;Spec_no;Part_no;Serial_no;Char_type;Tech_class;Attribute;Value_no;Value_text;info;Process",
			"0;;91000001;SN0001;CONTROL;;APPLICATION;;DEMO-STM32;;TSRG"), Files.readAllLines(report));
	}

	@Test
	void signatureHoldsForCrlfScriptWithoutFinalLineBreak() throws Exception
	{
		// Unlike the script above, this one has CRLF line ends, non-ASCII text and no final line
		// break, and the run passes only if the signature made by sign still checks out.
		final Path script = dir.resolve("crlf.upbs");
		// The first six bytes of the script end inside the "\u00df".
		Files.write(script, "* M\u00fc\u00dfig\r\nPRINT \"signed\"".getBytes(StandardCharsets.UTF_8));
		// No board is started, since the script only prints.
		final Result run = stm32upb("--script", sign(script, "crlf-signed.upbs").toString(), "--address", "127.0.0.1", "--protocol", "LW3");
		assertEquals(0, run.exitCode, run.output);
		assertFalse(run.output.contains("signature is invalid"), run.output);
	}
}

/*
 * Runs stm32upb and --check_libs in separate JVMs with the native libraries of target/native.
 * Environment variables passed to the child point the HID and DFU paths at stub processes or
 * scripts. The USB install test writes through the DFU script and compares its flash.bin with a
 * fresh export. It then repeats the install without that variable to check the failure.
 */
package quasalor.stm32upb;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import quasalor.TestSupport;
import quasalor.TestSupport.Result;

/**
 * The native stand-ins of target/native: --check_libs finds them; --install usb writes, verifies and
 * starts the image, as --export writes it, on the STM32 DFU stand-in that USBDFU_DFU_UTIL names, and
 * without it, handed on to dfu-util, ends with no DFU device found.
 */
class UsbIT
{
	/**
	 * A single -Djava.library.path option whose colon separates the two folders, as on Unix-like
	 * systems.
	 */
	private static final List<String> LIBRARY_PATH = List.of("-Djava.library.path=" + Paths.get("target", "native").toAbsolutePath() + ":/usr/lib/jni");
	
	/** The update over USB HID, with hid_wrapper pointed at the UPB device stand-in (HID_STANDIN_PORT). */
	@Test
	void updateOverUsbHidProgramsTheBoard(@TempDir Path dir) throws Exception
	{
		final Process board = TestSupport.startStub("stubs.UpbDevice", "DEMO-STM32", "1.2.0b0", "1.3", "--hid", "50123", "SN12345678");
		try
		{
			// Set in the child's environment; 50123 is the port the board process was started with
			// after --hid.
			final Map<String, String> hid = Map.of("HID_STANDIN_PORT", "50123");
			final String lfp = TestSupport.lfp("stm32demo", dir).toString();
			// SN123 is the start of the board's serial SN12345678, and the update must find the
			// board with it.
			final Result update = TestSupport.run(hid, LIBRARY_PATH, 120, "stm32upb", "--package", lfp, "--device", "DEMO-STM32", "--serial", "SN123", "--quiet", "--no_execute");
			assertEquals(0, update.exitCode, update.output);
			final Result info = TestSupport.run(hid, LIBRARY_PATH, 120, "stm32upb", "--package", lfp, "--device", "DEMO-STM32", "--serial", "SN123", "--quiet", "--no_execute", "--device_info");
			// After the update, device info must show both versions the package installs.
			assertTrue(info.output.contains("Current Version  : 1.2.0b3") && info.output.contains("Current Version  : 2.0.1b0"), info.output);
		}
		finally
		{
			board.destroy();
			board.waitFor();
		}
	}
	
	@Test
	void checkLibsLoadsTheNativeLibraries() throws Exception
	{
		final Result check = TestSupport.run(LIBRARY_PATH, 60, "--check_libs");
		// Each of the five libraries must report a successful load, while file_chooser is expected
		// to be missing.
		for(String library : new String[] {"ftdi_wrapper", "hid_wrapper", "rxtxSerial", "rxtxParallel", "usbdfu"})
		{
			assertTrue(check.output.contains("SUCCESS: \"" + library + "\" library loaded."), check.output);
		}
		assertTrue(check.output.contains("ERROR: no file_chooser in java.library.path"), check.output);
	}
	
	@Test
	void installUsbWritesVerifiesAndStartsTheExportedImage(@TempDir Path dir) throws Exception
	{
		final String lfp = TestSupport.lfp("stm32demo", dir).toString();
		final Path chip = dir.resolve("dfu");
		// The variable holds the script's absolute path and the folder it writes into, separated
		// by a space.
		final Map<String, String> dfu = Map.of("USBDFU_DFU_UTIL", Paths.get("stubs", "stm32-dfu-util.sh").toAbsolutePath() + " " + chip);
		final Result install = TestSupport.run(dfu, LIBRARY_PATH, 60,
			"stm32upb", "--package", lfp, "--firmware", "DEMO-STM32", "--quiet", "--zeroboot", "--install", "usb");
		assertEquals(0, install.exitCode, install.output);
		assertTrue(install.output.contains("SUCCESS: Programming UPB completed."), install.output);
		// The script records in go the start address it was told to jump to.
		assertEquals("GO 0x08007E00\n", Files.readString(chip.resolve("go")));
		
		final Result export = TestSupport.run(List.of(), 60,
			"stm32upb", "--package", lfp, "--firmware", "DEMO-STM32", "--quiet", "--export", dir.resolve("upb.bin").toString());
		assertEquals(0, export.exitCode, export.output);
		final byte[] image = Files.readAllBytes(dir.resolve("upb.bin"));
		assertArrayEquals(image, Arrays.copyOf(Files.readAllBytes(chip.resolve("flash.bin")), image.length));
		
		// No environment map is passed, so USBDFU_DFU_UTIL is unset; -31 & 0xFF = 225.
		final Result noDevice = TestSupport.run(LIBRARY_PATH, 60,
			"stm32upb", "--package", lfp, "--firmware", "DEMO-STM32", "--quiet", "--install", "usb");
		assertTrue(noDevice.output.contains("ERROR: No device found!"), noDevice.output);
		assertEquals(-31 & 0xFF, noDevice.exitCode);
	}
}

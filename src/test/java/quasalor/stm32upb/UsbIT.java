package quasalor.stm32upb;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import quasalor.TestSupport;
import quasalor.TestSupport.Result;

/**
 * The native stand-ins of target/native: --check_libs finds them, and --install usb, handed on to
 * dfu-util, ends with no DFU device found.
 */
class UsbIT
{
	private static final List<String> LIBRARY_PATH = List.of("-Djava.library.path=" + Paths.get("target", "native").toAbsolutePath() + ":/usr/lib/jni");
	
	@Test
	void checkLibsLoadsTheNativeLibraries() throws Exception
	{
		final Result check = TestSupport.run(LIBRARY_PATH, 60, "--check_libs");
		for(String library : new String[] {"ftdi_wrapper", "hid_wrapper", "rxtxSerial", "rxtxParallel", "usbdfu"})
		{
			assertTrue(check.output.contains("SUCCESS: \"" + library + "\" library loaded."), check.output);
		}
		assertTrue(check.output.contains("ERROR: no file_chooser in java.library.path"), check.output);
	}
	
	@Test
	void installUsbWithoutDfuDeviceEndsWithNoDeviceFound(@TempDir Path dir) throws Exception
	{
		final Result install = TestSupport.run(LIBRARY_PATH, 60,
			"stm32upb", "--package", TestSupport.lfp("stm32demo", dir).toString(), "--firmware", "DEMO-STM32", "--quiet", "--install", "usb");
		assertTrue(install.output.contains("ERROR: No device found!"), install.output);
		assertFalse(install.output.contains("Exception"), install.output);
		assertEquals(-31 & 0xFF, install.exitCode);
	}
}

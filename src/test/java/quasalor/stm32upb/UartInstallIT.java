/*
 * Installs the UPB image over a serial port served by a ROM bootloader stub process. It then
 * exports the same image and checks that the stub's flash.bin starts with it and that it differs
 * from the package's raw upb.bin. After the stub is stopped, an install on a path that does not
 * exist must fail with its own message and exit code.
 */
package quasalor.stm32upb;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import quasalor.TestSupport;
import quasalor.TestSupport.Result;

/**
 * stm32upb --install PORT BAUD: the UPB image, customised as --export writes it, goes through the
 * STM32 ROM bootloader stand-in on a pseudo-terminal; and a port that does not exist.
 */
class UartInstallIT
{
	@TempDir
	Path dir;
	
	@Test
	void installWritesVerifiesAndStartsTheExportedImage() throws Exception
	{
		final String lfp = TestSupport.lfp("stm32demo", dir).toString();
		final Process stub = TestSupport.startStub("stubs.Stm32RomBootloader", dir.resolve("uart").toString());
		try
		{
			// toRealPath resolves any symbolic links, so the name given to RXTX and to --install
			// is the port's real path.
			final String port = dir.resolve("uart").resolve("port").toRealPath().toString();
			// gnu.io.rxtx.SerialPorts makes RXTX treat exactly this path as a serial port.
			final Result install = TestSupport.run(List.of("-Dgnu.io.rxtx.SerialPorts=" + port), 120,
				"stm32upb", "--package", lfp, "--firmware", "DEMO-STM32", "--install", port, "115200");
			assertEquals(0, install.exitCode, install.output);
			assertTrue(install.output.contains("STM32F2XX Device") && install.output.contains("SUCCESS: Programming UPB completed."), install.output);
			
			final Result export = TestSupport.run(List.of(), 60,
				"stm32upb", "--package", lfp, "--firmware", "DEMO-STM32", "--quiet", "--export", dir.resolve("upb.bin").toString());
			assertEquals(0, export.exitCode, export.output);
			final byte[] image = Files.readAllBytes(dir.resolve("upb.bin"));
			// The flash file may be larger than the image, so only its first image.length bytes
			// are compared.
			assertArrayEquals(image, Arrays.copyOf(Files.readAllBytes(dir.resolve("uart").resolve("flash.bin")), image.length));
			assertFalse(Arrays.equals(image, Files.readAllBytes(Paths.get("src", "test", "resources", "packages", "stm32demo", "upb.bin"))));
		}
		finally
		{
			stub.destroy();
			stub.waitFor();
		}
		
		final String missing = dir.resolve("nothing").toString();
		final Result noPort = TestSupport.run(List.of("-Dgnu.io.rxtx.SerialPorts=" + missing), 60,
			"stm32upb", "--package", lfp, "--firmware", "DEMO-STM32", "--quiet", "--install", missing, "115200");
		assertTrue(noPort.output.contains("ERROR: Cannot open port: no such port."), noPort.output);
		// -30 & 0xFF = 226, the unsigned byte the process exits with.
		assertEquals(-30 & 0xFF, noPort.exitCode);
	}
}

/*
 * Opens an .lfp built from the stm32demo folder with FirmwarePackage in the test process. It then
 * checks the parsed package and device metadata, the string round trip of one FileInformation, one
 * device tree attribute and the bytes of one file.
 */
package quasalor.firmwarepackage;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import quasalor.TestSupport;
import quasalor.firmwarepackage.information.DeviceInformation;
import quasalor.firmwarepackage.information.FileInformation;
import quasalor.firmwarepackage.information.PackageInformation;
import quasalor.firmwarepackage.parser.PackageParser;
import quasalor.firmwarepackage.source.PackageSource;

/**
 * A .lfp (a zip with fu_config.xml at its root) opened with FirmwarePackage, in this process.
 */
class FirmwarePackageIT
{
	/**
	 * JUnit gives the test a fresh folder for the built .lfp.
	 */
	@TempDir
	Path dir;

	@Test
	void packageOpensAndItsDevicesAndFilesAreRead() throws Exception
	{
		final FirmwarePackage pack = new FirmwarePackage(new PackageParser());
		pack.open(new PackageSource(TestSupport.lfp("stm32demo", dir).toString()));
		// Parses the package's fu_config.xml. All the reads below come after this call.
		pack.processConfigFile();

		final PackageInformation info = pack.getInformation();
		assertEquals("UPB Demo", info.getName());
		assertEquals(1, info.getDeviceCount());
		final DeviceInformation device = info.getDevice(0);
		assertEquals("DEMO-STM32", device.getName());
		assertEquals("STM32", device.getType());
		assertEquals(2, device.getFirmwareCount());
		assertEquals("1.2.0b3", device.getFirmware(0).getVersion());

		// FileInformation's string form (used between server and client) reads back unchanged.
		final String file = FileInformation.convertToString(info.getFile("fpga.bin"));
		// Converting fpga.bin's information to a string, back, and to a string again must give the
		// same text.
		assertEquals(file, FileInformation.convertToString(FileInformation.convertFromString(file)));

		final DeviceTree tree = pack.getDevice("DEMO-STM32");
		// Walks from board index 0 through APPLICATION and INTFLASH to the base attribute, which
		// must read as 0x08020000.
		assertEquals(0x08020000, tree.getFirmwaresByBoardIndex(0).getNode("APPLICATION").getNode("INTFLASH").getAttribute("base").getValueAsInt());
		// getFile must return app.bin from inside the zip, identical to the source file.
		assertArrayEquals(Files.readAllBytes(Paths.get("src", "test", "resources", "packages", "stm32demo", "app.bin")), pack.getFile("app.bin"));
		pack.close();
	}
}

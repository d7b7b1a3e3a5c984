/*
 * Writes a board UID record into an I2C EEPROM through a TFTP client. config finds the EEPROM
 * settings in the package tree. programAndVerify then builds the UID from the given node, shows it
 * as a table, writes its bytes and, if asked, reads them back to compare. The UID bytes come from
 * the node, not from the bin argument.
 */
package quasalor.stm32upb.component.composite.uidcreator;

import quasalor.firmwarepackage.FirmwarePackageException;
import quasalor.firmwarepackage.node.FirmwarePackageNode;
import quasalor.stm32upb.component.ProgrammableComponent;
import quasalor.stm32upb.component.i2ceeprom.I2CEEPROM;
import quasalor.stm32upb.datastruct.uid.UID;
import quasalor.stm32upb.device.DeviceManager;
import quasalor.stm32upb.fileioctrl.FileIOCtrlException;
import quasalor.stm32upb.tftp.TFTPClient;
import quasalor.upbuserinterface.UserInterface;

public class UIDCreator implements ProgrammableComponent {
	private I2CEEPROM	                                         eeprom;

	public UIDCreator(DeviceManager manager) {
		eeprom = new I2CEEPROM(manager, 1);
	}

	@Override
	public void config(FirmwarePackageNode node) throws FileIOCtrlException, FirmwarePackageException {
		// Climbs three parent levels from the given node and takes the "uid" branch there, so the
		// node must sit at least three levels deep in a tree that has that branch.
		FirmwarePackageNode uid = node.getParent().getParent().getParent().getNode("uid");
		eeprom.config(uid.getNode("i2ceeprom"));
	}

	@Override
	public boolean programAndVerify(byte[] bin, FirmwarePackageNode node, UserInterface ui, boolean verify) throws FileIOCtrlException, FirmwarePackageException {
		ui.showAndLogMessage(0, "Creating Board UID EEPROM...", null);
		ui.showMessage(0, "", null);
		UID uid = UID.createBlank(node);
		if (!uid.parseFromFirmwarePackageNode(node)) {
			ui.showAndLogMessage(-2, "Failed to create the UID EEPROM.", null);
			return false;
		}
		ui.showAndLogTable("Board UID", uid.getTableWithIS());
		ui.showMessage(0, "", null);
		TFTPClient tftp = eeprom.createTFTPClient(ui);
		ui.showAndLogMessage(0, "Writing...", null);
		if (!tftp.putFile(uid.getData()))
			return false;
		if (!verify)
			return true;
		ui.showAndLogMessage(0, "Verifying...", null);
		// Reads the UID data back and compares it, with UID_SIZE passed as the length to check.
		return tftp.verifyFile(uid.getData(), UID.UID_SIZE);
	}

	@Override
	public void reset() throws FileIOCtrlException {
		eeprom.reset();
	}

	@Override
	public String[][] getStatistics() throws FileIOCtrlException {
		return new String[][] { eeprom.getGeneralStatistics() };
	}
}

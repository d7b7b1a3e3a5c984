package quasalor.stm32upb.component;

import quasalor.firmwarepackage.FirmwarePackageException;
import quasalor.firmwarepackage.node.FirmwarePackageNode;
import quasalor.stm32upb.fileioctrl.FileIOCtrlException;
import quasalor.upbuserinterface.UserInterface;

/**
 * This interface is implemented by components programming device features.
 * The method programAndVerify programs the device and optionally verifies it. 
 *
 */
public interface ProgrammableComponent extends ConfigurableComponent
{
	/**
	 * The verify flag selects whether verification follows programming; the result and exceptions
	 * report the outcome.
	 */
	public boolean programAndVerify(byte[] firmware_data, FirmwarePackageNode node,UserInterface ui, boolean verify)throws FileIOCtrlException, FirmwarePackageException; 
}

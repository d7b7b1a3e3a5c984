/*
 * Declares a configurable component that is given firmware bytes, a configuration node and the
 * boot sequencer.
 */
package quasalor.stm32upb.component;

import quasalor.firmwarepackage.FirmwarePackageException;
import quasalor.firmwarepackage.node.FirmwarePackageNode;
import quasalor.stm32upb.STM32UPBBootSequencer;
import quasalor.stm32upb.component.customizer.CustomizerException;

/**
 * Customizer component processes the binary data.
 *
 */
public interface CustomizerComponent extends ConfigurableComponent 
{
	/**
	 * Java passes the array by reference, so an implementation can change firmware_data in place.
	 */
	public boolean customize(byte[] firmware_data,FirmwarePackageNode node,STM32UPBBootSequencer sequencer)throws CustomizerException, FirmwarePackageException;
}

/*
 * Declares a configurable component that receives a configuration node together with the boot
 * sequencer to act on it.
 */
package quasalor.stm32upb.component;

import quasalor.firmwarepackage.FirmwarePackageException;
import quasalor.firmwarepackage.node.FirmwarePackageNode;
import quasalor.stm32upb.STM32UPBBootSequencer;
import quasalor.stm32upb.fileioctrl.FileIOCtrlException;

/**
 * Component controlling the boot sequencer with a configuration node.
 */
public interface ControlComponent extends ConfigurableComponent
{
	/**
	 * It returns a boolean and reports failure through these two exceptions.
	 */
	public boolean control(FirmwarePackageNode node,STM32UPBBootSequencer sequencer)throws FileIOCtrlException, FirmwarePackageException;
}

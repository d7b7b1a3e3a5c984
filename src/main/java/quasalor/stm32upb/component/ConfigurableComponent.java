package quasalor.stm32upb.component;

import quasalor.firmwarepackage.FirmwarePackageException;
import quasalor.firmwarepackage.node.FirmwarePackageNode;
import quasalor.stm32upb.fileioctrl.FileIOCtrlException;

/**
 * Configurable component gets configuration object as a parameter.
 *
 */
public interface ConfigurableComponent 
{
	/**
	 * Configure component.
	 * @param node Configuration object. The node should be corresponded to the selected component. 
	 * @throws FileIOCtrlException
	 * @throws FirmwarePackageException
	 */
	public void config(FirmwarePackageNode node)throws FileIOCtrlException, FirmwarePackageException;
	/**
	 * Both may fail with FileIOCtrlException, so callers must handle I/O errors from reset and
	 * from reading statistics.
	 */
	public void reset()throws FileIOCtrlException;
	public String[][] getStatistics()throws FileIOCtrlException;
}

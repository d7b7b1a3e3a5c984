package quasalor.upbsw.GUI.wizard.dialog.select;

import javax.swing.JPanel;

import quasalor.firmwarepackage.FirmwarePackage;
import quasalor.upbsw.GUI.wizard.panel.options.BootloadInterface;
import quasalor.upbsw.GUI.wizard.panel.options.DiscoveryData;

/**
 * Abstract view class for handling the different panel types.
 */
abstract class View extends JPanel
{
	/**
	 * Set filtering string(s) to the table.
	 * 
	 * @param filters The filter(s) to set
	 */
	public abstract void setFilter( String[] filters );

	/**
	 * Set the firmware package to perform the discovery.
	 * 
	 * @param fwPack The package to set
	 */
	public abstract void setPackage( FirmwarePackage fwPack );

	/**
	 * Start the discovery of devices. If oldSelection is filled the selection are kept.
	 * 
	 * @param oldSelection Old selection to set
	 * @param runRemotes Flag passed on to the discovery when it is started
	 */
	public abstract void startDiscovery( BootloadInterface[] oldSelection, boolean runRemotes );

	/**
	 * Restart the discovery of devices.
	 */
	public abstract void restartDiscovery();

	/**
	 * Stop the discovery of devices.
	 */
	public abstract void stopDiscovery();

	/**
	 * Get the interfaces of the selected devices.
	 * 
	 * @return The interfaces of the selected devices
	 */
	public abstract BootloadInterface[] getInterfaces();

	/**
	 * Get the discovery data of the selected devices.
	 * 
	 * @return The discovery data of the selected devices
	 */
	public abstract DiscoveryData[] getDiscoveryData();

	/**
	 * Select all discovered devices in the panel.
	 */
	public abstract void selectAll();
}

package quasalor.upbsw.GUI.wizard.panel.deviceinfo;

import quasalor.upbsw.GUI.wizard.panel.options.BootloadDevice;

/**
 * Listener interface for device information panel factory interaction.
 * 
 */
public interface DeviceInformationFactoryListener
{
	/**
	 * Should be called only by {@link DeviceInformationPanel} when factory setting changed.
	 * 
	 * @param info The bootload info object related to the device.
	 */
	void factorySettingChanged(BootloadDevice info);
}

package quasalor.upbsw.GUI.wizard.panel.deviceinfo;

import quasalor.upbsw.GUI.wizard.panel.options.BootloadDevice;

/**
 * Listener for information panel selection changing events.
 */
public interface DeviceInformationSelectionListener
{
	/**
	 * Action to handle selection changing events.
	 * @param oldDevice Device which has been unselected
	 * @param newDevice Device which has been selected
	 */
	public void selectionChanged(BootloadDevice oldDevice, BootloadDevice newDevice);
}

package quasalor.upbsw.GUI.wizard.panel.deviceinfo;

/**
 * Listener between device information panel and list.
 */
interface DeviceInformationListListener
{
	/**
	 * Action to handle selection changes.
	 * @param panel Panel which has been selected
	 */
	public void selectedPanelChanged(DeviceInformationPanel panel);
	
	
	/**
	 * Action to handle factory setting changes.
	 * @param panel Panel which has changed factory setting
	 */
	public void factorySettingChanged(DeviceInformationPanel panel);
}

/*
 * Callbacks telling listeners whether a device selection is empty, single or multiple.
 */
package quasalor.upbsw.GUI.advanced.devices;

interface DeviceSelectionListener
{
	public void emptySelection();
	public void singleSelection();
	public void multipleSelection();
}

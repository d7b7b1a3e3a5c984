package quasalor.upbsw.tcpdaemon.common.remote;

import quasalor.upbsw.GUI.datamodel.devices.DeviceStatus;

/**
 * Listener for remote status changes.
 */
public interface RemoteStatusListener
{
	/**
	 * Fired when status structure changed.
	 */
	public void statusStructureChanged();

	/**
	 * Fired when a device status changed.
	 * @param board Board
	 * @param oldStatus Old status
	 * @param newStatus New status
	 */
	public void deviceStatusChanged(RemoteBoard board, DeviceStatus oldStatus, DeviceStatus newStatus);
}

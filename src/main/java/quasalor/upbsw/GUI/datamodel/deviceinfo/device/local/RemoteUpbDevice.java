/*
 * Reads device information through the UPB daemon for a device reached over Ethernet through
 * another device's port, and runs tasks the same way UpbDevice does. The constructor builds daemon
 * options from the interface's address and port Id and installs them in the information task.
 * getName() then takes the name from the first board UID that the information acquisitor reports.
 */
package quasalor.upbsw.GUI.datamodel.deviceinfo.device.local;

import quasalor.stm32upb.datastruct.uid.UID;
import quasalor.upbsw.GUI.datamodel.deviceinfo.exception.DeviceInformationException;
import quasalor.upbsw.GUI.datamodel.deviceinfo.exception.DeviceInformationExceptionReason;
import quasalor.upbsw.GUI.datamodel.main.Manager;
import quasalor.upbsw.GUI.datamodel.task.BootloadTask;
import quasalor.upbsw.GUI.datamodel.task.BootloadTaskType;
import quasalor.upbsw.GUI.wizard.panel.options.RemoteEthBootloadInterface;

/**
 * Implementation of a Device bootloading using the UPB Daemon (tunneling
 * through another UPB-compatible device).
 */
public class RemoteUpbDevice extends UpbDevice {
	public final static String REMOTE_INFO = "REMOTE; --device_info; --no_execute;";
	/**
	 * The port Id becomes eight upper-case hex digits, so port Id 26 gives "--portid; 0x0000001A".
	 */
	public final static String REMOTE_ETH_DEVICE = "--address; %s; --portid; 0x%08X";
	
	public static UpbDevice createRemoteEthernetDevice(Manager man, 
			RemoteEthBootloadInterface bootloadInterface) {
		return new RemoteUpbDevice(man, bootloadInterface);
	}
	
	public RemoteUpbDevice(Manager man, RemoteEthBootloadInterface bootloadInterface) {
		// Resolves to UpbDevice's Ethernet constructor, the only one a subclass can reach.
		super(man, bootloadInterface);
		setupRemoteInfoTask(String.format(REMOTE_ETH_DEVICE, 
				bootloadInterface.getAddress(), bootloadInterface.getPortId()));
	}

	/**
	 * Sets up the device info task with the remote options appended.
	 * @param opts remote address and port Id options
	 */
	protected void setupRemoteInfoTask(String opts) {
		infoTask = new BootloadTask();
		infoTask.setType(BootloadTaskType.UPDATE);
		// The two parts are joined with no separator, so the options start "REMOTE; --device_info;
		// --no_execute;--address; ".
		infoTask.setOptions(REMOTE_INFO + opts);
		infoTask.setInformationAcquisitor(ia);
	}
	
	
	@Override
	public String getName() throws DeviceInformationException {
		UID[] uids = ia.getBoardInformation();
		// Only the first UID is used, and an empty array is a RESPONSE failure.
		if (uids.length < 1) {
			throw new DeviceInformationException(DeviceInformationExceptionReason.RESPONSE, 
					"No UID found in BoardInformation");
		}
		return uids[0].getName();
	}
}

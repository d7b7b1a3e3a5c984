/*
 * Runs bootload tasks through the UPB daemon for devices reached over USB or Ethernet. The Manager
 * given at construction supplies the package that runTask() hands to a new TaskManager each time a
 * task is executed.
 */
package quasalor.upbsw.GUI.datamodel.deviceinfo.device.local;

import quasalor.upbsw.GUI.datamodel.deviceinfo.device.AbstractUpbDevice;
import quasalor.upbsw.GUI.datamodel.deviceinfo.exception.DeviceInformationException;
import quasalor.upbsw.GUI.datamodel.deviceinfo.exception.DeviceInformationExceptionReason;
import quasalor.upbsw.GUI.datamodel.main.Manager;
import quasalor.upbsw.GUI.datamodel.task.BootloadTask;
import quasalor.upbsw.GUI.datamodel.task.TaskManager;
import quasalor.upbsw.GUI.wizard.main.WizardGUI;
import quasalor.upbsw.GUI.wizard.panel.options.EthBootloadInterface;
import quasalor.upbsw.GUI.wizard.panel.options.UsbBootloadInterface;
import quasalor.upbuserinterface.UserInterface;

/**
 * Implementation of a Device bootloading using the UPB daemon
 */
public class UpbDevice extends AbstractUpbDevice {
	private Manager man;
	
	public static UpbDevice createEthernetDevice(Manager man, 
			EthBootloadInterface bootloadInterface) {
		return new UpbDevice(man, bootloadInterface);
	}

	public static UpbDevice createUsbDevice(Manager man, 
			UsbBootloadInterface bootloadInterface) {
		return new UpbDevice(man, bootloadInterface);
	}
	
	/**
	 * Private, so USB devices come only from createUsbDevice(); the Ethernet constructor is public
	 * so that RemoteUpbDevice can call it.
	 */
	private UpbDevice(Manager man, UsbBootloadInterface bootloadInterface) {
		super(bootloadInterface);
		this.man = man;
	}
	
	public UpbDevice(Manager man, EthBootloadInterface bootloadInterface) {
		super(bootloadInterface);
		this.man = man;
	}
	
	@Override
	protected boolean runTask(BootloadTask task) throws DeviceInformationException {
		try {
			// A new TaskManager is built for each call from the manager's current package.
			TaskManager taskMan = new TaskManager(man.getPackage());
			UserInterface ui = taskMan.runBackgroundTask(task, WizardGUI.getMainFrame(), null);
			
			// Blocks until the background task ends and returns its result; any exception,
			// including a failed start or an interruption, becomes SEND.
			return ui.waitForResult();
		} catch (Exception e) {
			throw new DeviceInformationException(DeviceInformationExceptionReason.SEND);
		}
	}
}

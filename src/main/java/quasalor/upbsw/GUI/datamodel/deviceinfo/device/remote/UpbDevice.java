/*
 * Runs UPB bootloader tasks on an Ethernet device through the remote manager's client. Each
 * runTask call builds a new RemoteTaskManager from the manager's package, client and client name,
 * runs the task in the background against the main wizard frame, waits for its result and then
 * destroys that task manager. connect runs the inherited infoTask this way and fails if the task
 * reports false.
 */
package quasalor.upbsw.GUI.datamodel.deviceinfo.device.remote;

import quasalor.upbsw.GUI.datamodel.deviceinfo.device.AbstractUpbDevice;
import quasalor.upbsw.GUI.datamodel.deviceinfo.exception.DeviceInformationException;
import quasalor.upbsw.GUI.datamodel.deviceinfo.exception.DeviceInformationExceptionReason;
import quasalor.upbsw.GUI.datamodel.main.RemoteManager;
import quasalor.upbsw.GUI.datamodel.task.BootloadTask;
import quasalor.upbsw.GUI.datamodel.task.RemoteTaskManager;
import quasalor.upbsw.GUI.wizard.main.WizardGUI;
import quasalor.upbsw.GUI.wizard.panel.options.EthBootloadInterface;
import quasalor.upbsw.factory.BootloaderClaimException;
import quasalor.upbuserinterface.UserInterface;
import quasalor.utilities.logger.LwLogger;

/**
 * Connects to UPB devices through ethernet.
 */
public class UpbDevice extends AbstractUpbDevice {

    /**
     * Supplies the package, client and client name for each task run; the device keeps no
     * connection of its own.
     */
    private RemoteManager man;

    /**
     * Creates a new instance of UpbDevice through ethernet.
     * 
     * @param man
     *            the remote manager
     * @param bootloadInterface
     *            the Ethernet bootload interface
     * 
     * @return an Ethernet instance of UpbDevice
     */
    public static UpbDevice createEthernetDevice(RemoteManager man, EthBootloadInterface bootloadInterface) {
        // The only way to create an instance, since the constructor is private.
        return new UpbDevice(man, bootloadInterface);
    }

    /**
     * Creates a new instance of UpbDevice.
     * 
     * @param man
     *            the remote manager
     * @param bootloadInterface
     *            the bootload interface
     */
    private UpbDevice(RemoteManager man, EthBootloadInterface bootloadInterface) {

        // The interface goes to AbstractUpbDevice, which holds it for the shared UPB logic.
        super(bootloadInterface);
        this.man = man;
    }

    @Override
    public void connect() throws DeviceInformationException {
        // A false result from the info task means no usable answer came back, so it is reported as
        // RESPONSE.
        if (!runTask(infoTask)) {
            throw new DeviceInformationException(DeviceInformationExceptionReason.RESPONSE, "WrongResponse #4");
        }
    }

    @Override
    protected boolean runTask(BootloadTask task) throws DeviceInformationException {

        RemoteTaskManager taskMan = null;
        try {
            // Any failure while building the task manager is logged and reported as CONNECTION; it
            // sits in its own try so the finally below never runs with a null taskMan.
            taskMan = new RemoteTaskManager(man.getPackage(), man.getClient(), man.getClientName());
        } catch (Exception e) {
            LwLogger.logException(e);
            throw new DeviceInformationException(DeviceInformationExceptionReason.CONNECTION);
        }

        try {
            // Blocks on waitForResult until the background task finishes, and its boolean becomes
            // the method's result.
            UserInterface ui = taskMan.runBackgroundTask(task, WizardGUI.getMainFrame(), null);
            return ui.waitForResult();
        } catch (BootloaderClaimException e) {
            throw new DeviceInformationException(DeviceInformationExceptionReason.CONNECTION, e.getMessage());
        } catch (Exception e) {
            throw new DeviceInformationException(DeviceInformationExceptionReason.SEND);
        } finally {
            // The task manager is destroyed on every exit from the second block, whether a result
            // was returned or an exception was mapped.
            taskMan.destroy();
        }
    }
}

/*
 * Runs a named script against the selected device by building an UPDATE BootloadTask whose options
 * form a command line starting with "STM32UPB". It executes that task in the background through a
 * TaskManager on the manager's firmware package. The task is built once in the constructor, so an
 * unsupported interface fails at construction. runAction then waits for the task's result.
 */
package quasalor.upbsw.GUI.wizard.task.actions;

import java.util.ArrayList;

import quasalor.upbsw.GUI.datamodel.main.Manager;
import quasalor.upbsw.GUI.datamodel.task.BootloadTask;
import quasalor.upbsw.GUI.datamodel.task.BootloadTaskAction;
import quasalor.upbsw.GUI.datamodel.task.BootloadTaskActionException;
import quasalor.upbsw.GUI.datamodel.task.BootloadTaskType;
import quasalor.upbsw.GUI.datamodel.task.TaskManager;
import quasalor.upbsw.GUI.wizard.main.WizardGUI;
import quasalor.upbsw.GUI.wizard.panel.options.BootloadDevice;
import quasalor.upbsw.GUI.wizard.panel.options.BootloadInterface;
import quasalor.upbsw.GUI.wizard.panel.options.EthBootloadInterface;
import quasalor.upbsw.GUI.wizard.panel.options.UsbBootloadInterface;
import quasalor.upbuserinterface.UserInterface;

public class ScriptBootloadTaskAction implements BootloadTaskAction {

    private static final String STR_FORMAT = "Script: %s";

    private String script;
    private BootloadTask task;
    private Manager man;

    public ScriptBootloadTaskAction(String script, BootloadDevice device, Manager man) throws IllegalArgumentException {
        this.man = man;
        this.script = script;

        setupTask(script, device);
    }

    private void setupTask( String script, BootloadDevice device) throws IllegalArgumentException {
        BootloadTask task = new BootloadTask();
        task.setType(BootloadTaskType.UPDATE);
        ArrayList<String> opts = new ArrayList<>();

        opts.add("STM32UPB");
        BootloadInterface iFace = device.getInterface();
        opts.add("--interface");

        // Ethernet devices are addressed by address, and USB devices by name and serial. For
        // example, a USB device yields STM32UPB --interface usb --device <name> --serial <serial>
        // --script <script>.
        if(iFace instanceof EthBootloadInterface) {
            opts.add("eth");
            opts.add("--address");
            opts.add(((EthBootloadInterface) iFace).getAddress());
        }
        else if(iFace instanceof UsbBootloadInterface) {
            opts.add("usb");
            opts.add("--device");
            opts.add(((UsbBootloadInterface) iFace).getDeviceName());
            opts.add("--serial");
            opts.add(((UsbBootloadInterface) iFace).getDeviceSerial());
        }
        else {
            // A null interface also ends here, since instanceof is false for null.
            throw new IllegalArgumentException("Not supported interface: "
                + (iFace == null ? "null": iFace.getClass().getSimpleName()));
        }

        opts.add("--script");
        opts.add(script);

        task.setOptions(opts.toArray(new String[0]));

        this.task =task;
    }

    @Override
    public void runAction() throws BootloadTaskActionException {
        try {
            TaskManager taskMan = new TaskManager(this.man.getPackage());
            UserInterface ui = taskMan.runBackgroundTask(this.task, WizardGUI.getMainFrame(), null);
            // A false result from waitForResult is turned into a failure.
            if( !ui.waitForResult()) {
                throw new BootloadTaskActionException("Script execution failed! See the log for details.");
            }
        } catch (Exception e) {
            // This catch also wraps the failure thrown just above, so callers see that failure as
            // the cause of another BootloadTaskActionException.
            throw new BootloadTaskActionException(e);
        }
    }

    @Override
    public String getDescription() {
       // The description shows the script string exactly as passed to the constructor.
       return String.format(STR_FORMAT, this.script);
    }

}

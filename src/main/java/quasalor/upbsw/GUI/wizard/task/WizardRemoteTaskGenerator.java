/*
 * Builds bootloader tasks for remote devices by overriding hooks of the base task generator. The
 * device node is the board of a TCP interface when there is one. Command-line options are chosen
 * by device-type string and task type and assembled by per-type builders. AM18XX update tasks get
 * an extra sync task, and no task actions are added.
 */
package quasalor.upbsw.GUI.wizard.task;

import java.util.ArrayList;

import quasalor.upbsw.GUI.datamodel.main.RemoteManager;
import quasalor.upbsw.GUI.datamodel.task.BootloadTask;
import quasalor.upbsw.GUI.datamodel.task.BootloadTaskType;
import quasalor.upbsw.GUI.datamodel.task.BootloadTaskWithActions;
import quasalor.upbsw.GUI.wizard.panel.options.BootloadDevice;
import quasalor.upbsw.GUI.wizard.panel.options.BootloadInterface;
import quasalor.upbsw.GUI.wizard.panel.options.EthBootloadInterface;
import quasalor.upbsw.GUI.wizard.panel.options.TcpBootloadInterface;
import quasalor.upbsw.GUI.wizard.panel.options.UartBootloadInterface;

/**
 * Task generator implementation for remote devices.
 *
 */
public class WizardRemoteTaskGenerator extends WizardTaskGenerator {
    public WizardRemoteTaskGenerator(RemoteManager manager, String logPath) {
        super(manager, logPath);
    }

    /**
     * Devices without a TCP interface use the base class's node; TCP devices use their board's
     * string form.
     */
    @Override
    protected String generateDeviceNode(BootloadDevice device) {
        BootloadInterface iFace = device.getInterface();
        if (!(iFace instanceof TcpBootloadInterface))
            return super.generateDeviceNode(device);

        return ((TcpBootloadInterface) iFace).getBoard().toString();
    }

    @Override
    protected String[] generateOptions(BootloadDevice device, BootloadTaskType taskType, String deviceType) {
        // True for INSTALL or INSTALL_SELECTED. It is only consulted for an AM18XX UPDATE task,
        // which then yields null instead of update options.
        boolean install = BootloadDevice.Task.INSTALL.equals(device.getTask()) || BootloadDevice.Task.INSTALL_SELECTED.equals(device.getTask());
        // A switch on a String needs deviceType to be non-null. Unknown types fall through to the
        // final null.
        switch (deviceType) {
            case "STM32":
                switch (taskType) {
                    // Task types other than INSTALL and UPDATE leave the inner switch and return
                    // null.
                    case INSTALL: return optionsSTM32Install(device);
                    case UPDATE:  return optionsSTM32Update(device);
                }
                return null;

            case "AM18XX":
                switch (taskType) {
                    case INSTALL: return optionsAM18XXInstall(device);
                    case UPDATE:  return install ? null : optionsAM18XXUpdate(device);
                }
                return null;

            // EXEC and SBC share the EXEC builder; their INSTALL tasks get no options.
            case "EXEC":
            case "SBC":
                switch (taskType) {
                    case INSTALL: return null;
                    case UPDATE:  return optionsExecUpdate(device);
                }
                return null;
        }

        return null;
    }

    /**
     * When we generate options to install an AM18XX.
     *
     * @param device Our chosen device.
     * @return The arguments with options and their key values.
     */
    protected String[] optionsAM18XXInstall(BootloadDevice device) {
        // The argument order is the type, an optional firmware pair, --install, then the UART port
        // and baud rate as bare values, then the TCP cpu and address pairs, and finally
        // --factory_reset. For example, a UART-only device at 115200 gives AM18XX --firmware fw
        // --install port 115200.
        ArrayList<String> opts = new ArrayList<>();
        opts.add("AM18XX");

        String firmware = getDeviceFromName(device.getFinalName());
        if (firmware != null) {
            opts.add("--firmware");
            opts.add(firmware);
        }

        opts.add("--install");
        // UART settings come from the UPB interface, while the TCP settings below come from the
        // device's own interface; either, both or neither may be present.
        BootloadInterface iFace = device.getUpbInterface();
        if (iFace instanceof UartBootloadInterface) {
            opts.add(((UartBootloadInterface) iFace).getPort());
            opts.add(Integer.toString(((UartBootloadInterface) iFace).getBaudRate()));
        }

        iFace = device.getInterface();
        if (iFace instanceof TcpBootloadInterface) {
            opts.add("--cpu");
            opts.add(((TcpBootloadInterface) iFace).getBoard().toString());
            opts.add("--address");
            opts.add(((TcpBootloadInterface) iFace).getAddress());
        }

        if (device.doFactoryReset())
            opts.add("--factory_reset");

        return opts.toArray(new String[0]);
    }

    /**
     * When we generate options to update an AM18XX.
     *
     * @param device Our chosen device.
     * @return The arguments with options and their key values.
     */
    protected String[] optionsAM18XXUpdate(BootloadDevice device) {
        ArrayList<String> opts = new ArrayList<>();
        opts.add("AM18XX");

        // Firmware and select are both derived from the final name through the base helpers, and
        // each pair is added only when non-null.
        String firmware = getDeviceFromName(device.getFinalName()),
                select   = getSelectFromName(device.getFinalName());
        if (firmware != null) {
            opts.add("--firmware");
            opts.add(firmware);
        }
        if (select != null) {
            opts.add("--select");
            opts.add(select);
        }

        opts.add("--install");
        BootloadInterface iFace = device.getUpbInterface();
        if (iFace instanceof UartBootloadInterface) {
            opts.add(((UartBootloadInterface) iFace).getPort());
            opts.add(Integer.toString(((UartBootloadInterface) iFace).getBaudRate()));
        }

        iFace = device.getInterface();
        if (iFace instanceof TcpBootloadInterface) {
            opts.add("--cpu");
            opts.add(((TcpBootloadInterface) iFace).getBoard().toString());
            opts.add("--address");
            opts.add(((TcpBootloadInterface) iFace).getAddress());
        }

        // A bootloader-only update adds --no_setup. Every other update adds --no_uboot and
        // --no_kernel instead.
        if (BootloadDevice.Task.UPDATE_BOOTLOADER.equals(device.getTask()))
            opts.add("--no_setup");
        else {
            opts.add("--no_uboot");
            opts.add("--no_kernel");
        }

        if (device.doFactoryReset())
            opts.add("--factory_reset");

        return opts.toArray(new String[0]);
    }

    /**
     * When we generate options to update an EXEC/SBC.
     *
     * @param device Our chosen device.
     * @return The arguments with options and their key values.
     */
    @Override
    protected String[] optionsExecUpdate(BootloadDevice device) {
        ArrayList<String> opts = new ArrayList<>();
        // The EXEC label is used for SBC devices as well.
        opts.add("EXEC");

        String firmware = getDeviceFromName(device.getFinalName()),
                select   = getSelectFromName(device.getFinalName());
        if (firmware != null) {
            opts.add("--firmware");
            opts.add(firmware);
        }
        if (select != null) {
            opts.add("--select");
            opts.add(select);
        }

        BootloadInterface iFace = device.getInterface();
        // Only an Ethernet interface adds the --ssh address pair; other interfaces add no
        // connection option.
        if (iFace instanceof EthBootloadInterface) {
            opts.add("--ssh");
            opts.add(((EthBootloadInterface) iFace).getAddress());
        }

        return opts.toArray(new String[0]);
    }

    @Override
    protected BootloadTask[] generateAdditionalTasks(BootloadDevice device) {
        // UPDATE, UPDATE_SELECTED and UPDATE_BOOTLOADER all count as updates here.
        boolean update = BootloadDevice.Task.UPDATE.equals(device.getTask()) ||
                BootloadDevice.Task.UPDATE_SELECTED.equals(device.getTask()) ||
                BootloadDevice.Task.UPDATE_BOOTLOADER.equals(device.getTask());

        // AM18XX updates get one extra sync task; every other device or task returns null.
        if (BootloadDevice.Type.AM18XX.equals(device.getType()) && update)
            return new BootloadTask[] { BootloadTask.createSync() };

        return null;
    }

    @Override
    protected void generateTaskActions(BootloadTaskWithActions task, BootloadDevice device, BootloadTaskType taskType, String deviceType) {}
}

/*
 * Finds devices connected behind an Ethernet parent and returns them as RemoteETHDevice rows. The
 * protocol route connects to the parent, lists the children of the advertised remote path and
 * reads each child's properties. It keeps the children that have a hex RemotePortId and a named
 * connected device. The bootloader route runs a background bootload task in device-info mode
 * against the parent's address and converts the board UIDs it returns. Each static entry point
 * builds a one-shot resolver and returns null when its input is missing or the lookup fails.
 */
package quasalor.upbsw.GUI.datamodel.discovery.ethernet;

import java.util.ArrayList;

import quasalor.firmwarepackage.FirmwarePackage;
import quasalor.protocol.client.lw3.QuasalorProtocolClient;
import quasalor.protocol.client.lw3.Path;
import quasalor.protocol.client.lw3.command.Command;
import quasalor.protocol.client.lw3.response.Property;
import quasalor.protocol.client.lw3.response.Response;
import quasalor.protocol.client.lw3.response.TreeResponse;
import quasalor.protocol.common.lw3.QuasalorSocket;
import quasalor.stm32upb.datastruct.uid.UID;
import quasalor.stm32upb.datastruct.uid.UIDVersion12;
import quasalor.stm32upb.deviceinfo.InformationAcquisitor;
import quasalor.upbsw.GUI.datamodel.task.BootloadTask;
import quasalor.upbsw.GUI.datamodel.task.BootloadTaskType;
import quasalor.upbsw.GUI.datamodel.task.TaskManager;
import quasalor.upbsw.GUI.wizard.main.WizardGUI;
import quasalor.upbuserinterface.UserInterface;
import quasalor.utilities.logger.LwLogger;

class RemoteResolver
{
    public static final String BOOTLOADER_OPTIONS = "REMOTE; --device_info; --no_execute; --address;";

    private static final String DEVICE_NA = "N/A";
    /**
     * Connected-device names meaning that nothing usable is attached; such entries are skipped.
     */
    private static final String DEVICE_UNSUPPORTED = "unsupported";
    private static final String DEVICE_DISCONNECTED = "disconnected";

    private static final String PROP_CONNECTED_DEVICE = "ConnectedDevice";
    private static final String PROP_REMOTE_PORT_ID = "RemotePortId";
    private static final String PROP_TEXT = "Text";

    /**
     * Row label formats: the connected device, the parent's label and, for the protocol route, the
     * port text.
     */
    private static final String DETAILED_FORMATTER = "%s (via %s)";
    private static final String DETAILED_FORMATTER_W_PORT = "%s (via %s on port %s)";

    public static ArrayList<RemoteETHDevice> runViaProtocol(ETHDiscoveryTableModel model, ETHDevice parentDevice, String remotePath)
    {
        // Without a remote path there is nothing to query, so null is returned at once.
        if (remotePath == null)
        {
            return null;
        }

        RemoteResolver resolver = new RemoteResolver(model, parentDevice, remotePath);
        return resolver.resolveRemotesViaProtocol();
    }

    public static ArrayList<RemoteETHDevice> runViaBootloader(ETHDiscoveryTableModel model, ETHDevice parentDevice, FirmwarePackage pack)
    {
        // Without a firmware package no task manager can be built, so null is returned.
        if (pack == null)
        {
            return null;
        }

        RemoteResolver resolver = new RemoteResolver(model, parentDevice, pack);
        return resolver.resolveRemotesViaBootloader();
    }

    private ETHDevice parentDevice;
    private String remotePath;
    private FirmwarePackage pack;

    private RemoteResolver(ETHDiscoveryTableModel model, ETHDevice parentDevice, String remotePath)
    {
        this.parentDevice = parentDevice;
        this.remotePath = remotePath;
    }

    private RemoteResolver(ETHDiscoveryTableModel model, ETHDevice parentDevice, FirmwarePackage pack)
    {
        this.parentDevice = parentDevice;
        this.pack = pack;
    }

    private ArrayList<RemoteETHDevice> resolveRemotesViaBootloader()
    {
        InformationAcquisitor ia = new InformationAcquisitor();

        BootloadTask task = new BootloadTask();
        task.setType(BootloadTaskType.UPDATE);
        // An UPDATE task carrying device-info and no-execute options, with the information
        // acquisitor attached to collect board data.
        task.setOptions(BOOTLOADER_OPTIONS + parentDevice.getAddress());
        task.setInformationAcquisitor(ia);

        UserInterface ui;
        TaskManager taskMan = new TaskManager(pack);
        try
        {
            ui = taskMan.runBackgroundTask(task, WizardGUI.getMainFrame(), null);
        }
        catch (Exception e)
        {
            // Any failure to start the task is logged and gives null.
            LwLogger.logException(e);
            return null;
        }

        try
        {
            // Blocks until the task finishes; a false result means no board list is read.
            if (!ui.waitForResult())
            {
                return null;
            }
        }
        catch (InterruptedException e)
        {
            // Restores the interrupt flag so callers further up can see the interruption.
            Thread.currentThread().interrupt();
            return null;
        }

        ArrayList<RemoteETHDevice> ret = new ArrayList<>();
        // Unusable UIDs come back as null and are skipped, so the list may be empty.
        for (UID uid : ia.getBoardInformation())
        {
            RemoteETHDevice device = processRemoteUID(uid);
            if (device != null)
            {
                ret.add(device);
            }
        }
        return ret;
    }

    private RemoteETHDevice processRemoteUID(UID uid)
    {
        // Null UIDs and boards reported as unsupported or disconnected, in any letter case, are
        // dropped.
        if (uid == null || DEVICE_UNSUPPORTED.equalsIgnoreCase(uid.getName()) || DEVICE_DISCONNECTED.equalsIgnoreCase(uid.getName()))
        {
            return null;
        }

        int portId = 0;
        String name = uid.getName();
        String serial = null;

        if (uid instanceof UIDVersion12)
        {
            serial = ((UIDVersion12) uid).getProductSerial();
            // Only version-12 UIDs are converted; their label is read as hex, so "1A" gives port
            // id 26.
            portId = (int) Long.parseLong(((UIDVersion12) uid).getLabel(), 16);
        }
        else
        {
            return null;
        }

        // Devices found by the bootloader carry no remote path.
        return new RemoteETHDevice(name, String.format(DETAILED_FORMATTER, name, parentDevice.getName()), serial, parentDevice.getAddress(),
                parentDevice.getPort(), portId, null);
    }

    private ArrayList<RemoteETHDevice> resolveRemotesViaProtocol()
    {
        QuasalorProtocolClient client = null;
        try
        {
            // Connects directly to the parent's advertised address and port.
            QuasalorSocket s = new QuasalorSocket(parentDevice.getAddress(), parentDevice.getPort(), false, 5000);
            s.start();
            client = QuasalorProtocolClient.create(s);
            // Lists the children of the remote path; each child is then asked for its properties
            // and methods.
            Response rsp = client.sendAndReceive(Command.getNodes(new Path(remotePath)));
            if (!(rsp instanceof TreeResponse))
            {
                // Any reply other than a tree means no remotes, reported as null, which differs
                // from an empty list.
                return null;
            }
            TreeResponse root = (TreeResponse) rsp;
            ArrayList<RemoteETHDevice> ret = new ArrayList<>();
            RemoteETHDevice device;
            for (int i = 0; i < root.getNodeCount(); i++)
            {
                rsp = client.sendAndReceive(Command.getPropertiesAndMethods(new Path(root.getNode(i).toString())));
                if (rsp instanceof TreeResponse)
                {
                    device = processRemoteNode((TreeResponse) rsp);
                    if (device != null)
                    {
                        ret.add(device);
                    }
                }
            }
            return ret;
        }
        catch (Exception e)
        {
            // An error anywhere in the exchange is logged, and the method then falls through to
            // return null.
            LwLogger.logException(e);
        }
        finally
        {
            // Once created, the client is destroyed on success, early return and failure alike.
            if (client != null)
            {
                client.destroy();
            }
        }
        return null;
    }

    private RemoteETHDevice processRemoteNode(TreeResponse node)
    {
        int portId;
        Property prop = node.getProperty(PROP_REMOTE_PORT_ID);
        if (prop == null)
        {
            return null;
        }
        try
        {
            // The port id is hex, so "0A" gives 10; an unparsable value is logged and skips this
            // node.
            portId = (int) Long.parseLong(prop.getValue(), 16);
        }
        catch (NumberFormatException e)
        {
            LwLogger.logException(e);
            return null;
        }

        prop = node.getProperty(PROP_CONNECTED_DEVICE);
        // No connected device, or the value N/A in any letter case, means the port is empty.
        if (prop == null || DEVICE_NA.equalsIgnoreCase(prop.getValue()))
        {
            return null;
        }

        String name = prop.getValue();
        String serial = null;
        prop = node.getProperty(PROP_TEXT);
        // The port text comes from the Text property, or else from the node's own name.
        String port = prop == null ? node.getPath().getNodeName() : prop.getValue();
        // For example, device "X" behind parent "Y" on port "P1" gets the label "X (via Y on port
        // P1)"; the serial stays null.
        return new RemoteETHDevice(name, String.format(DETAILED_FORMATTER_W_PORT, name, parentDevice.getName(), port), serial,
                parentDevice.getAddress(), parentDevice.getPort(), portId, remotePath);
    }
}

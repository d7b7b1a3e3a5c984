/*
 * Talks to a device over the LW3 protocol, through either an Ethernet socket or a USB HID adaptor
 * chosen by the interface type. connect builds the socket and protocol client, and every query
 * after that depends on it. Simple values are LW3 GET queries on fixed nodes. Firmware versions
 * are gathered per board: the product name is looked up in the firmware package to find its boards
 * and candidate UID paths, and each path is probed on the device. Backup collects the device's
 * replayable commands as CRLF-separated text, and restore sends those lines back and gathers the
 * ones the device rejects.
 */
package quasalor.upbsw.GUI.datamodel.deviceinfo.device.local;

import java.io.IOException;
import java.util.ArrayList;

import quasalor.firmwarepackage.DeviceTree;
import quasalor.firmwarepackage.FirmwarePackage;
import quasalor.firmwarepackage.FirmwarePackageException;
import quasalor.protocol.client.lw3.QuasalorProtocolClient;
import quasalor.protocol.client.lw3.command.Command;
import quasalor.protocol.client.lw3.exception.InvalidResponseException;
import quasalor.protocol.client.lw3.response.BackupResponse;
import quasalor.protocol.client.lw3.response.Property;
import quasalor.protocol.client.lw3.response.Response;
import quasalor.protocol.client.lw3.response.TreeResponse;
import quasalor.protocol.comm.usb.HidCommAdaptor;
import quasalor.protocol.common.lw3.QuasalorSocket;
import quasalor.upbsw.GUI.datamodel.deviceinfo.device.Device;
import quasalor.upbsw.GUI.datamodel.deviceinfo.exception.DeviceInformationException;
import quasalor.upbsw.GUI.datamodel.deviceinfo.exception.DeviceInformationExceptionReason;
import quasalor.upbsw.GUI.wizard.panel.options.BootloadInterface;
import quasalor.upbsw.GUI.wizard.panel.options.EthBootloadInterface;
import quasalor.upbsw.GUI.wizard.panel.options.UsbBootloadInterface;
import quasalor.utilities.logger.LwLogger;

public class Lw3Device implements Device
{
    /**
     * Default timeout
     */
    private static final long PROTOCOL_TIMEOUT = 2000L;

    /**
     * Default value received
     */
    private static final String DEFULT_VERSION_RSP = "-";

    /**
     * Default version for default response
     */
    private static final String DEFAULT_VERSION = "0.0.0b0";

    /**
     * Get command template for LW3
     */
    private static final String GET = "GET %s.%s";

    /**
     * Reset command for LW3
     */
    private static final String RESET = "CALL /SYS:reset()";

    /**
     * Bootload command for LW3
     */
    private static final String BOOTLOAD = "CALL /SYS:bootload()";

    /**
     * Factory reset command for LW3
     */
    private static final String FACTORY = "CALL /SYS:factoryDefaults()";

    /**
     * Backup command for LW3
     */
    private static final String BACKUP = "BACKUP /*";

    /**
     * Root path
     */
    private static final String NODE_ROOT = "/";

    /**
     * System path
     */
    private static final String NODE_SYSTEM = "/SYS";

    /**
     * LW3 product name property
     */
    private static final String PROPERTY_NAME = "ProductName";

    /**
     * LW3 serial number property
     */
    private static final String PROPERTY_SERIAL = "SerialNumber";

    /**
     * LW3 part number property
     */
    private static final String PROPERTY_PART_NUMBER = "PartNumber";

    /**
     * LW3 UID sub-node firmware version property
     */
    private static final String PROPERTY_FIRMWARE = "FirmwareVersion";

    /**
     * LW3 UID sub-node outher firmware version property
     */
    private static final String PROPERTY_MORE_FIRMWARE = "AdditionalFirmwareVersions";

    /**
     * LW3 system node UPB firmware version property
     */
    private static final String PROPERTY_UPB_FIRMWARE = "UpbVersion";

    /**
     * Restore command separator
     */
    private static final String RESTORE_COMMAND_SEPARATOR = "\r\n";

    /**
     * Lw3 protocol
     */
    private QuasalorProtocolClient protocol;

    /**
     * Firmware package
     */
    private FirmwarePackage pack;

    /**
     * Interface information for the device
     */
    private BootloadInterface bootloadInterface;

    /**
     * Socket (USB or Ethernet)
     */
    private QuasalorSocket socket;

    /**
     * Lw3 connection
     * 
     * @param pack Firmware package
     * @param bootloadInterface
     */
    public Lw3Device(FirmwarePackage pack, BootloadInterface bootloadInterface)
    {
        // Only stores the package and interface; no connection is made until connect.
        this.pack = pack;
        this.bootloadInterface = bootloadInterface;
    }

    /**
     * Send a command without response
     * 
     * @param cmd string command
     * @throws DeviceInformationException if sending failed
     */
    private void sendCmdNoResponse(String cmd) throws DeviceInformationException
    {
        try
        {
            // An IOException from sending becomes a SEND error; no reply is awaited.
            protocol.send(new Command(cmd));
        }
        catch (IOException e)
        {
            throw new DeviceInformationException(DeviceInformationExceptionReason.SEND);
        }
        try
        {
            // After each command that expects no reply there is a 100 ms pause. An interrupt only
            // cuts the pause short and is not reported.
            Thread.sleep(100L);
        }
        catch (InterruptedException e)
        {
            //
        }
    }

    /**
     * Send a command with response
     * 
     * @param cmd string command
     * @return Response to the command
     * @throws DeviceInformationException if sending failed
     */
    private Response sendCmd(String cmd) throws DeviceInformationException
    {
        try
        {
            // Interrupts and invalid replies map to RESPONSE, while I/O failures map to CONNECTION
            // and keep their message.
            return protocol.sendAndReceive(new Command(cmd));
        }
        catch (InterruptedException | InvalidResponseException e)
        {
            throw new DeviceInformationException(DeviceInformationExceptionReason.RESPONSE, "Interrupted or "
                    + "Null response received (from localDevice).");
        }
        catch (IOException e)
        {
            throw new DeviceInformationException(DeviceInformationExceptionReason.CONNECTION, e.getMessage());
        }
    }

    /**
     * Get property from device
     * 
     * @param path property path
     * @param propertyName property name
     * @return LW3 property value
     * @throws DeviceInformationException if sending failed or the response is not a property
     */
    private String getProperty(String path, String propertyName) throws DeviceInformationException
    {
        // Example: path "/" and property "ProductName" give the command "GET /.ProductName".
        Response resp = sendCmd(String.format(GET, path, propertyName));
        if (resp instanceof Property)
        {
            return ((Property) resp).getValue();
        }
        else if (resp instanceof TreeResponse)
        {
            // A tree reply yields the value of its first property.
            return ((TreeResponse) resp).getProperty(0).getValue();
        }
        // Any other reply type, such as an LW3 error, ends up here; callers such as getUIDPath
        // treat this exception as "path not answering".
        throw new DeviceInformationException(DeviceInformationExceptionReason.RESPONSE,
                "LW3 Device property getter failed. Path: '" + path + "' propertyName: '" + propertyName + "'");
    }

    /**
     * Get device
     * 
     * @return device tree from firmware package
     * @throws DeviceInformationException if connection or package read fails
     */
    private DeviceTree getDevice() throws DeviceInformationException
    {
        // The live product name is the key into the firmware package, so each call costs one
        // device round trip.
        String name = getName();
        DeviceTree device;
        try
        {
            device = pack.getDevice(name);
        }
        catch (Exception e)
        {
            // Any exception from the package lookup is rewrapped as PACKAGE, keeping its message.
            throw new DeviceInformationException(DeviceInformationExceptionReason.PACKAGE, e.getMessage());
        }
        if (device == null)
        {
            throw new DeviceInformationException(DeviceInformationExceptionReason.DEVICE, "Device found: " + name);
        }
        return device;
    }

    /**
     * Get LW3 UID path for the board
     * 
     * @param device
     * @param boardIndex index of the board
     * @return first path that answers the additional firmware query
     * @throws FirmwarePackageException if none of the paths answers
     */
    private String getUIDPath(DeviceTree device, int boardIndex) throws FirmwarePackageException
    {
        // The board's UID node in the package supplies, through its protocolAccess attribute, the
        // ';'-separated list of candidate LW3 paths.
        String array = device.getUIDByBoardIndex(boardIndex).getAttribute("protocolAccess").getSetupValue();
        ArrayList<String> list = parseUIDPath(array);

        for (int i = 0; i < list.size(); i++)
        {
            String path = list.get(i);
            boolean exit = true;
            try
            {
                // A path counts as valid when querying its additional-firmware property does not
                // throw; the returned value is ignored here and queried again by getFirmwares.
                getProperty(path, PROPERTY_MORE_FIRMWARE);
            }
            catch (DeviceInformationException e)
            {
                exit = false;
            }
            if (exit)
            {
                return path;
            }
        }
        // Reached only when every candidate fails, because split always returns at least one
        // element.
        throw new FirmwarePackageException("No firmware information was found in any of these paths: " + //
                list.toString());
    }

    /**
     * Parse UID path
     * 
     * @param array original string ";" delimited UID path e.g. "/PROCESSOR; /TSW PROCESSOR" 
     * @return parsed UID path without spaces
     */
    private ArrayList<String> parseUIDPath(String array)
    {
        // Example: "/PROCESSOR; /TSW PROCESSOR" splits into "/PROCESSOR" and " /TSW PROCESSOR".
        // The second contains spaces, so every space is dropped, giving "/TSWPROCESSOR".
        String[] split = array.split(";");
        ArrayList<String> fin = new ArrayList<String>();
        String temp = "";
        for (String s : split)
        {
            if (s.contains(" "))
            {
                for (char c : s.toCharArray())
                {
                    if (c != ' ')
                    {
                        temp += c;
                    }
                }
            }
            else
            {
                temp = s;
            }
            fin.add(temp);
            // The accumulator is reset so that characters from one entry do not leak into the
            // next.
            temp = "";
        }
        return fin;
    }

    /**
     * Formats the version for board
     * @param input input from device
     * @return formated input
     */
    private String formatVersion(String input)
    {
        // Both an empty string and "-" become "0.0.0b0"; any other value is kept unchanged,
        // including any surrounding spaces.
        if (input.isEmpty() || input.equals(DEFULT_VERSION_RSP))
        {
            return DEFAULT_VERSION;
        }
        return input;
    }

    private void initEthernetSocket() throws IOException
    {
        EthBootloadInterface ethInterface = (EthBootloadInterface) bootloadInterface;
        // The Ethernet socket uses the interface's address and port with a 2000 ms timeout, and
        // its constructor may throw IOException.
        socket = new QuasalorSocket( //
                ethInterface.getAddress(), ethInterface.getPort(), false, PROTOCOL_TIMEOUT);
    }

    private void initUsbSocket()
    {
        UsbBootloadInterface usbInterface = (UsbBootloadInterface) bootloadInterface;
        // The USB socket wraps a HID adaptor for the device name and serial from the interface.
        socket = new QuasalorSocket(new HidCommAdaptor( //
                usbInterface.getDeviceName(), usbInterface.getDeviceSerial()));
    }

    /** {@inheritDoc} */
    @Override
    public void connect() throws DeviceInformationException
    {
        try
        {
            // Connect
            if (bootloadInterface instanceof EthBootloadInterface)
            {
                initEthernetSocket();
            }
            else if (bootloadInterface instanceof UsbBootloadInterface)
            {
                initUsbSocket();
            }
            else
            {
                // This exception is not an IOException, so it passes the catch below and leaves
                // the method as thrown.
                throw new DeviceInformationException(DeviceInformationExceptionReason.CONNECTION);
            }
        }
        catch (IOException e)
        {
            throw new DeviceInformationException(DeviceInformationExceptionReason.CONNECTION);
        }

        // start is called only when the new socket does not already report itself as open.
        if (!socket.isOpen())
        {
            socket.start();
        }

        // The protocol client is created after the socket is running; every command method needs
        // this field set.
        protocol = QuasalorProtocolClient.create(socket);
    }

    /** {@inheritDoc} */
    @Override
    public void close()
    {
        // Both fields are null-checked because close can follow a connect that failed before
        // either was assigned.
        if (socket != null)
        {
            socket.close();
        }
        if (protocol != null)
        {
            protocol.destroy();
        }
    }

    /** {@inheritDoc} */
    @Override
    public BootloadInterface getConnectionInfo()
    {
        return bootloadInterface;
    }

    /** {@inheritDoc} */
    @Override
    public String getName() throws DeviceInformationException
    {

        return getProperty(NODE_ROOT, PROPERTY_NAME);

    }

    /** {@inheritDoc} */
    @Override
    public String getSerial() throws DeviceInformationException
    {
        return getProperty(NODE_ROOT, PROPERTY_SERIAL);
    }

    /** {@inheritDoc} */
    @Override
    public String getPartNumber() throws DeviceInformationException
    {
        return getProperty(NODE_ROOT, PROPERTY_PART_NUMBER);
    }

    /** {@inheritDoc} */
    @Override
    public String[][] getFirmwares() throws DeviceInformationException
    {
        try
        {
            // Firmware for each board
            ArrayList<String[]> fws = new ArrayList<String[]>();
            DeviceTree device = getDevice();
            // Each board gets one row in the result, in board-index order, so row i belongs to
            // board i of the package tree.
            for (int i = 0; i < device.getBoardCount(); i++)
            {
                // A board with no firmware nodes in the package keeps a zero-length row and causes
                // no device query.
                String[] fwArray = new String[0];
                // Add firmware from all UIDs that can have one
                if (device.getFirmwaresByBoardIndex(i).getNodeCount() > 0)
                {
                    String uidPath;
                    try
                    {
                        uidPath = getUIDPath(device, i);
                    }
                    catch (FirmwarePackageException uid_err)
                    {
                        // When no candidate path answers, the fixed management UID path is used,
                        // and a failure there propagates as a DeviceInformationException.
                        uidPath = "/MANAGEMENT/UID";
                    }
                    // List of all firmware
                    String rsp = getProperty(uidPath, PROPERTY_MORE_FIRMWARE);
                    String[] s = rsp.split(";");
                    // Current primary FW
                    rsp = getProperty(uidPath, PROPERTY_FIRMWARE);
                    // Create empty firmware array and fill it with firmwares
                    fwArray = new String[s.length + 1];
                    // Slot 0 holds the primary version, and the ';'-separated additional versions
                    // follow. Example: primary "1.0.0" and additional "2.0.0;-" give
                    // {"1.0.0","2.0.0","0.0.0b0"}.
                    fwArray[0] = formatVersion(rsp);
                    for (int j = 0; j < s.length; j++)
                    {
                        fwArray[j + 1] = formatVersion(s[j]);
                    }
                }
                fws.add(fwArray);
            }
            return fws.toArray(new String[0][]);
        }
        catch (FirmwarePackageException e)
        {
            // Package errors raised during the board walk are reported with reason PACKAGE.
            throw new DeviceInformationException(DeviceInformationExceptionReason.PACKAGE, e.getMessage());
        }
    }

    /** {@inheritDoc} */
    @Override
    public String getUPBFirmware() throws DeviceInformationException
    {
        return getProperty(NODE_SYSTEM, PROPERTY_UPB_FIRMWARE);
    }

    /** {@inheritDoc} */
    @Override
    public void reset() throws DeviceInformationException
    {
        sendCmdNoResponse(RESET);
    }

    /** {@inheritDoc} */
    @Override
    public void enterBootloadMode() throws DeviceInformationException
    {
        sendCmdNoResponse(BOOTLOAD);
    }

    /** {@inheritDoc} */
    @Override
    public void restoreFactoryDefaults() throws DeviceInformationException
    {
        sendCmdNoResponse(FACTORY);
    }

    /** {@inheritDoc} */
    @Override
    public String backup() throws DeviceInformationException
    {
        // Any reply that is not a BackupResponse, including an LW3 error, is rejected and its
        // class is named in the message.
        Response rsp = sendCmd(BACKUP);
        if (!(rsp instanceof BackupResponse))
        {
            throw new DeviceInformationException(DeviceInformationExceptionReason.RESPONSE,
                    "Expected BackupResponse, but received " + rsp.getClass() + " instead.");
        }
        StringBuilder restoreCommads = new StringBuilder();
        for (Command command : ((BackupResponse) rsp).getCommands())
        {
            // Each command is trimmed and followed by CRLF, so the text always ends with a
            // separator when there is at least one command.
            restoreCommads.append(command.toString().trim());
            restoreCommads.append(RESTORE_COMMAND_SEPARATOR);
        }
        return restoreCommads.toString();
    }

    /** {@inheritDoc} */
    @Override
    public void restore(String restoreData) throws DeviceInformationException
    {
        // Splitting on CRLF drops the trailing empty string left by backup's final separator, so
        // no blank command is sent.
        String[] lines = restoreData.split(RESTORE_COMMAND_SEPARATOR);
        ArrayList<String> failed = new ArrayList<String>();
        for (int i = 0; i < lines.length; i++)
        {
            try
            {
                Response rsp = sendCmd(lines[i]);
                // A line the device answers with an LW3 Error does not stop the restore; it is
                // logged and collected for the summary thrown at the end.
                if (rsp instanceof quasalor.protocol.client.lw3.response.Error)
                {
                    LwLogger.logWarning(lines[i] + " -> " + rsp.toString());
                    failed.add(lines[i] + " -> " + rsp.toString());
                }
            }
            catch (DeviceInformationException e)
            {
                // A send or response failure on any line except the last is rethrown and stops the
                // restore at once; on the last line it is ignored.
                if (i < lines.length - 1)
                {
                    throw e;
                }
            }
        }
        if (failed.size() != 0)
        {
            // All rejected lines go into one RESTORE exception, joined by ", " once the list
            // brackets are removed.
            throw new DeviceInformationException(DeviceInformationExceptionReason.RESTORE, //
                    failed.toString().replace("[", "").replace("]", ""));
        }
    }
}

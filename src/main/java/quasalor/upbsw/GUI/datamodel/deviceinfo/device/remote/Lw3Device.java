/*
 * Adapts an LW3 protocol client to the Device interface for a device reached through a remote
 * node. Every query calls getUIDInformation and every action calls execute on the node built from
 * the client name, passing the board name taken from the bootload interface. sendCmd turns each
 * reply into a plain string or a DeviceInformationException. No state is held beyond the injected
 * client, path and interface, so connect only checks the client and close has nothing to release.
 * Part number, factory reset, backup and restore each throw an IMPLEMENT exception.
 */
package quasalor.upbsw.GUI.datamodel.deviceinfo.device.remote;

import java.io.IOException;

import quasalor.protocol.client.lw3.QuasalorProtocolClient;
import quasalor.protocol.client.lw3.Path;
import quasalor.protocol.client.lw3.command.Command;
import quasalor.protocol.client.lw3.exception.InvalidResponseException;
import quasalor.protocol.client.lw3.response.MethodOutput;
import quasalor.protocol.client.lw3.response.Response;
import quasalor.protocol.client.lw3.response.TreeResponse;
import quasalor.upbsw.GUI.datamodel.deviceinfo.device.Device;
import quasalor.upbsw.GUI.datamodel.deviceinfo.exception.DeviceInformationException;
import quasalor.upbsw.GUI.datamodel.deviceinfo.exception.DeviceInformationExceptionReason;
import quasalor.upbsw.GUI.wizard.panel.options.TcpBootloadInterface;

/**
 * Provides the device implementations specialized for LW3 devices.
 */
public class Lw3Device implements Device {

    /*****************************************************************************
     * Constants
     *****************************************************************************/

    private static final String DEFULT_VERSION_RSP = "-";

    /**
     * Placeholder version returned by formatVersion when the device reports an empty string or the
     * single dash.
     */
    private static final String DEFAULT_VERSION = "0.0.0b0";

    /**
     * The %s is the client name, so a client named "dev1" gives the node path
     * /CLIENTS/dev1/REMOTE.
     */
    private static final String NODE_BASE = "/CLIENTS/%s/REMOTE";

    private static final String CMD_UID = "getUIDInformation";
    private static final String CMD_EXEC = "execute";
    /**
     * Each EXEC_ template is a whole LW3 command line whose %s is replaced by the board name in
     * createExecCommand, then sent as the argument of the execute method.
     */
    private static final String EXEC_RESET = "CALL /MANAGEMENT/SYSTEM/%s:reset()";
    private static final String EXEC_BOOTLOAD = "CALL /MANAGEMENT/SYSTEM/%s:firmwareUpgradeEthernet()";
    private static final String EXEC_BOOTLOAD_SERIAL = "CALL /MANAGEMENT/SYSTEM/%s:firmwareUpgradeSerial()";
    private static final String EXEC_BOOTLOADER_VERSION = "GET /MANAGEMENT/SYSTEM/%s.BootloaderVersion";

    private static final String PROPERTY_NAME = "ProductName";
    private static final String PROPERTY_SERIAL = "ProductSerialNumber";
    private static final String PROPERTY_FIRMWARE = "FirmwareVersion";
    private static final String PROPERTY_MORE_FIRMWARE = "AdditionalFirmwareVersions";

    /*****************************************************************************
     * Members
     *****************************************************************************/

    private Path path;

    private QuasalorProtocolClient client;

    private TcpBootloadInterface bootloadInterface;

    /*****************************************************************************
     * C'tor, D'tor
     *****************************************************************************/

    /**
     * Creates a new instance of LW3 device.
     * 
     * @param client
     *            the LW3 client to connect to the device
     * @param clientName
     *            the LW3 name of the device
     * @param bootloadInterface
     *            the connection info of the device
     */
    public Lw3Device(QuasalorProtocolClient client, String clientName, TcpBootloadInterface bootloadInterface) {
        // The path is fixed at construction, so every later command targets this one client's
        // node.
        this.path = new Path(String.format(NODE_BASE, clientName));
        this.client = client;
        this.bootloadInterface = bootloadInterface;
    }

    /*****************************************************************************
     * Private Operations
     *****************************************************************************/

    private void sendCmdNoResponse(Command cmd) throws DeviceInformationException {
        // Fire-and-forget: no reply is read, so only I/O failures are reported, as SEND.
        try {
            client.send(cmd);
        } catch (IOException e) {
            throw new DeviceInformationException(DeviceInformationExceptionReason.SEND);
        }
    }

    /**
     * Send failures map to SEND, while interruption or an unparsable reply map to RESPONSE, so
     * callers can tell the two apart.
     */
    private String sendCmd(Command cmd) throws DeviceInformationException {
        Response rsp;
        try {
            rsp = client.sendAndReceive(cmd);
        } catch (IOException e) {
            throw new DeviceInformationException(DeviceInformationExceptionReason.SEND);
        } catch (InterruptedException | InvalidResponseException e) {
            throw new DeviceInformationException(DeviceInformationExceptionReason.RESPONSE,
                    "Interrupted or Null response received (from remoteDevice).");
        }

        // Output
        if (!(rsp instanceof MethodOutput)) {
            // Only a MethodOutput reply carries a usable result, so any other response type is
            // rejected.
            throw new DeviceInformationException(DeviceInformationExceptionReason.RESPONSE,
                    "Expected MethodOutput response, but received " + rsp.getClass() + " instead.");
        }

        String output = ((MethodOutput) rsp).getOutput();
        // Output beginning with '%' is treated as a failed call, not as a value to return.
        if (output.startsWith("%")) {
            throw new DeviceInformationException(DeviceInformationExceptionReason.RESPONSE,
                    output + " output starts with '" + "%" + "'.");
        }

        return output;
    }

    /**
     * For example, EXEC_RESET with board B becomes execute("CALL /MANAGEMENT/SYSTEM/B:reset()") on
     * the node path.
     */
    private Command createExecCommand(String exec) {
        return Command.callMethod(path, CMD_EXEC, String.format(exec, bootloadInterface.getBoard().toString()));
    }

    /**
     * Sends the board name and the property name as two separate arguments to getUIDInformation.
     */
    private Command createQueryCommand(String property) {
        return Command.callMethod(path, CMD_UID, bootloadInterface.getBoard().toString(), property);
    }

    /**
     * Maps an empty string or the dash response to DEFAULT_VERSION so callers never receive a
     * blank version.
     */
    private String formatVersion(String input) {
        if (input.isEmpty() || input.equals(DEFULT_VERSION_RSP)) {
            return DEFAULT_VERSION;
        }
        return input;
    }

    /*****************************************************************************
     * Exposed Operations
     *****************************************************************************/

    @Override
    public void connect() throws DeviceInformationException {
        // Sends nothing to the device; it only checks that the shared client reports itself as
        // working.
        if (!client.isWorking()) {
            throw new DeviceInformationException(DeviceInformationExceptionReason.CONNECTION);
        }
    }

    @Override
    public void close() { // NOSONAR
        // Nothing to release
    }

    @Override
    public TcpBootloadInterface getConnectionInfo() {
        return bootloadInterface;
    }

    @Override
    public String getName() throws DeviceInformationException {
        return sendCmd(createQueryCommand(PROPERTY_NAME));
    }

    @Override
    public String getSerial() throws DeviceInformationException {
        return sendCmd(createQueryCommand(PROPERTY_SERIAL));
    }

    @Override
    public String getPartNumber() throws DeviceInformationException {
        throw new DeviceInformationException(DeviceInformationExceptionReason.IMPLEMENT);
    }

    @Override
    public String[][] getFirmwares() throws DeviceInformationException {
        // Additional versions arrive as one ';'-separated string and are fetched before the main
        // firmware version.
        String rsp = sendCmd(createQueryCommand(PROPERTY_MORE_FIRMWARE));
        // The limit of -1 keeps trailing empty fields, so "1.2.0;-;" gives three parts: "1.2.0",
        // "-" and "".
        String[] parts = rsp.split(";", -1);

        rsp = sendCmd(createQueryCommand(PROPERTY_FIRMWARE));
        // The main version goes in slot 0 and the additional ones follow, so main "2.0.1" with the
        // parts above gives [2.0.1, 1.2.0, 0.0.0b0, 0.0.0b0], returned as a single row.
        String[] fwArray = new String[parts.length + 1];
        fwArray[0] = formatVersion(rsp);
        for (int j = 0; j < parts.length; j++) {
            fwArray[j + 1] = formatVersion(parts[j]);
        }

        return new String[][] { fwArray };
    }

    @Override
    public String getUPBFirmware() throws DeviceInformationException {
        // The execute call returns the text of the inner GET command's reply, which is parsed
        // again below.
        String output = sendCmd(createExecCommand(EXEC_BOOTLOADER_VERSION));
        Response rsp;
        try {
            // A parse failure keeps its message but is reported as RESPONSE.
            rsp = Response.parseResponse(output);
        } catch (InvalidResponseException e) {
            throw new DeviceInformationException(DeviceInformationExceptionReason.RESPONSE, e.getMessage());
        }

        // Check for device error
        if (rsp instanceof quasalor.protocol.client.lw3.response.Error) {
            // An Error reply from the device gives null, not an exception, so callers must handle
            // a null version.
            return null;
        }

        if (!(rsp instanceof TreeResponse)) {
            throw new DeviceInformationException(DeviceInformationExceptionReason.RESPONSE,
                    "Expected TreeResponse, but received " + rsp.getClass() + " instead.");
        }
        // Reads only the first property of the tree reply and normalises it like the other
        // versions.
        return formatVersion(((TreeResponse) rsp).getProperty(0).getValue());
    }

    @Override
    public void reset() throws DeviceInformationException {
        // Sent without waiting for a reply, so success means only that the command was written.
        sendCmdNoResponse(createExecCommand(EXEC_RESET));
    }

    @Override
    public void enterBootloadMode() throws DeviceInformationException {
        // Reset is sent before the Ethernet upgrade call; if sending the reset fails, the upgrade
        // command is never sent.
        sendCmdNoResponse(createExecCommand(EXEC_RESET));
        sendCmdNoResponse(createExecCommand(EXEC_BOOTLOAD));
    }

    /**
     * Same as enterBootloadMode but requests the serial upgrade; it is not part of the Device
     * interface, so callers need an Lw3Device reference.
     */
    public void enterSerialBootloadMode() throws DeviceInformationException {
        sendCmdNoResponse(createExecCommand(EXEC_RESET));
        sendCmdNoResponse(createExecCommand(EXEC_BOOTLOAD_SERIAL));
    }

    @Override
    public void restoreFactoryDefaults() throws DeviceInformationException {
        throw new DeviceInformationException(DeviceInformationExceptionReason.IMPLEMENT);
    }

    @Override
    public String backup() throws DeviceInformationException {
        throw new DeviceInformationException(DeviceInformationExceptionReason.IMPLEMENT);
    }

    @Override
    public void restore(String restoreData) throws DeviceInformationException {
        throw new DeviceInformationException(DeviceInformationExceptionReason.IMPLEMENT);
    }
}

/*
 * Talks to a USB device over the LW2 text protocol: each query sends a short ASCII command and
 * takes the text after a delimiter in the reply. connect must succeed before the getters are used,
 * because it opens the protocol and confirms the device with a name query. Firmware versions are
 * read by index until the device stops answering, and the result is a single row. Part number,
 * backup and restore are not supported and always throw with reason IMPLEMENT.
 */
package quasalor.upbsw.GUI.datamodel.deviceinfo.device.local;

import java.util.ArrayList;

import quasalor.upbscript.protocol.client.device.QuasalorUSBDevice;
import quasalor.upbscript.protocol.client.lw2.QuasalorProtocol2;
import quasalor.upbsw.GUI.datamodel.deviceinfo.device.Device;
import quasalor.upbsw.GUI.datamodel.deviceinfo.exception.DeviceInformationException;
import quasalor.upbsw.GUI.datamodel.deviceinfo.exception.DeviceInformationExceptionReason;
import quasalor.upbsw.GUI.wizard.panel.options.UsbBootloadInterface;

public class Lw2Device implements Device
{
    /**
     * Get name command
     */
    private static final String GET_NAME = "I";

    /**
     * Get FW command
     */
    private static final String GET_FIRMWARE = "FWVER#";
    
    /**
     * Get UPB FW command
     */
    private static final String GET_UPB_FIRMWARE = "BIRFW";

    /**
     * Get serial
     */
    private static final String GET_SERIAL = "SERIALNUMBER#0";

    /**
     * Reset command
     */
    private static final String RESET = "rst";

    /**
     * Bootloading command
     */
    private static final String BOOTLOAD = "upb_prgrqst";

    /**
     * Restore factory defaults command
     */
    private static final String FACTORY = "factory=all";
    
    /**
     * UPB response build separator to replace
     */
    private static final String BIRFW_RESPONSE = " Build ";
    /**
     * UPB response parse character
     */
    private static final String BIRFW_REPLACE = "b";
    
    /**
     * Default response if no response received
     */
    private static final String RSP_DEFAULT = "N/A";
    
    /**
     * Default value if response is the default response
     */
    private static final String VAL_DEFAULT = "0.0.0b0";

    /**
     * LW2 protocol client, created in the constructor, opened by connect and closed by close.
     */
    private QuasalorProtocol2 protocol;

    private UsbBootloadInterface bootloadInterface;

    /**
     * Lw2 USB connection
     * 
     * @param bootloadInterface
     */
    public Lw2Device(UsbBootloadInterface bootloadInterface)
    {
        this.bootloadInterface = bootloadInterface;
        // Only builds the protocol object for the USB device named by the interface; nothing is
        // opened until connect.
        this.protocol = new QuasalorProtocol2( //
                new QuasalorUSBDevice(bootloadInterface.getDeviceName(), bootloadInterface.getDeviceSerial()));
    }

    /**
     * Send a string command
     * 
     * @param cmd command
     * @throws DeviceInformationException if sending failed
     */
    private void sendCmd(String cmd) throws DeviceInformationException
    {
        // The client reports failure as a false return value, and this turns it into a SEND
        // exception for every command method.
        if (protocol.send(cmd.getBytes()) == false)
        {
            throw new DeviceInformationException(DeviceInformationExceptionReason.SEND);
        }
    }

    /**
     * Get string response from device
     * 
     * @return Received string
     */
    private String getRsp()
    {
        byte[] data = protocol.receive();
        // A null or zero-length reply becomes null. parseDelimiter rejects null as an empty
        // response, while getFirmwares treats it as the end of the list. The bytes are decoded
        // with the platform default charset.
        return (data == null || data.length == 0 ? null : new String(data));
    }

    /**
     * Parse a delimited string response
     * 
     * @param rsp string response
     * @param delimiter delimiter character as integer
     * @return response after the delimiter
     * @throws DeviceInformationException if parsing failed
     */
    private String parseDelimiter(String rsp, int delimiter) throws DeviceInformationException
    {
        if (rsp == null)
        {
            throw new DeviceInformationException(DeviceInformationExceptionReason.RESPONSE, "Empty response received.");
        }
        // Only the first occurrence counts, so "a:b:c" split at ':' returns "b:c", and a reply
        // ending in the delimiter returns "".
        int index = rsp.indexOf(delimiter);
        if (index < 0)
        {
            throw new DeviceInformationException(DeviceInformationExceptionReason.RESPONSE,
                    "No delimiter found in response.");
        }
        // Example: "x=1.2.3" with '=' gives index 1, and the substring from 2 is "1.2.3".
        return rsp.substring(index + 1);
    }

    /** {@inheritDoc} */
    @Override
    public void connect() throws DeviceInformationException
    {
        if (protocol.open() == false)
        {
            throw new DeviceInformationException(DeviceInformationExceptionReason.CONNECTION);
        }

        // Device identification
        try
        {
            sendCmd(GET_NAME);
            // The parsed name is discarded; the call only checks that the device answers the name
            // query in the expected form.
            parseDelimiter(getRsp(), ':');
        }
        catch (DeviceInformationException e)
        {
            // Both a send failure and a bad reply are reported as CONNECTION, and the original
            // reason and message are dropped.
            throw new DeviceInformationException(DeviceInformationExceptionReason.CONNECTION);
        }
    }

    /** {@inheritDoc} */
    @Override
    public void close()
    {
        protocol.close();
    }

    /** {@inheritDoc} */
    @Override
    public UsbBootloadInterface getConnectionInfo()
    {
        return bootloadInterface;
    }

    /** {@inheritDoc} */
    @Override
    public String getName() throws DeviceInformationException
    {
        sendCmd(GET_NAME);
        // The name follows the first ':' in the reply, while the serial below follows the first
        // '='.
        return parseDelimiter(getRsp(), ':');
    }

    /** {@inheritDoc} */
    @Override
    public String getSerial() throws DeviceInformationException
    {
        sendCmd(GET_SERIAL);
        return parseDelimiter(getRsp(), '=');
    }

    /** {@inheritDoc} */
    @Override
    public String getPartNumber() throws DeviceInformationException
    {
        throw new DeviceInformationException(DeviceInformationExceptionReason.IMPLEMENT);
    }

    /** {@inheritDoc} */
    @Override
    public String[][] getFirmwares() throws DeviceInformationException
    {
        ArrayList<String> fws = new ArrayList<String>();
        // Queries FWVER#0 up to FWVER#31, so at most 32 versions are returned.
        for (int i = 0; i < 32; i++)
        {
            sendCmd(GET_FIRMWARE + i);
            String rsp = getRsp();
            if (rsp == null)
            {
                // The first empty reply ends the scan early; a reply that has no '=' throws
                // instead.
                break;
            }
            rsp = parseDelimiter(rsp, '=');
            // An "N/A" reply, matched in any letter case, is stored as "0.0.0b0" so that every
            // entry has the same version form.
            if (rsp.equalsIgnoreCase(RSP_DEFAULT))
            {
                rsp = VAL_DEFAULT;
            }
            fws.add(rsp);
        }
        // LW2 gives no per-board split, so every version goes into one row, which is empty if the
        // first query gets no reply.
        return new String[][] { fws.toArray(new String[0]) };
    }

    /** {@inheritDoc} */
    @Override
    public String getUPBFirmware() throws DeviceInformationException
    {
        sendCmd(GET_UPB_FIRMWARE);
        // " Build " is replaced by "b", so "1.2.3 Build 45" becomes "1.2.3b45", the same form as
        // the default version.
        return parseDelimiter(getRsp(), '=').replace(BIRFW_RESPONSE, BIRFW_REPLACE);
    }

    /** {@inheritDoc} */
    @Override
    public void reset() throws DeviceInformationException
    {
        // Reset, bootload and factory-defaults commands only check that the send succeeded and
        // read no reply.
        sendCmd(RESET);
    }

    /** {@inheritDoc} */
    @Override
    public void enterBootloadMode() throws DeviceInformationException
    {
        sendCmd(BOOTLOAD);
    }

    /** {@inheritDoc} */
    @Override
    public void restoreFactoryDefaults() throws DeviceInformationException
    {
        sendCmd(FACTORY);
    }

    /** {@inheritDoc} */
    @Override
    public String backup() throws DeviceInformationException
    {
        throw new DeviceInformationException(DeviceInformationExceptionReason.IMPLEMENT);
    }

    /** {@inheritDoc} */
    @Override
    public void restore(String restoreData) throws DeviceInformationException
    {
        throw new DeviceInformationException(DeviceInformationExceptionReason.IMPLEMENT);

    }
}

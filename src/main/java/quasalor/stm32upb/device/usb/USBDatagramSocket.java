/*
 * Carries datagrams over a USB HID device as 64-byte reports. The send method frames each payload
 * with an 8-byte header (ports, length, control) and splits it into reports that each begin with a
 * 4-byte prefix: report count, report index starting at 1, data length and a zero byte. The
 * receive method rebuilds one datagram from such reports, stopping at the report whose index
 * equals the count. The raw methods move unframed bytes in whole 64-byte reports. The open method
 * opens the HID device if needed and may replace deviceManager with a manager for the opened
 * handle, which the other methods then use.
 */
package quasalor.stm32upb.device.usb;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.SocketException;
import java.net.UnknownHostException;

import quasalor.stm32upb.device.AbstractDatagramSocket;
import quasalor.usbhidapi.wrapper.UsbHidDevice;
import quasalor.usbhidapi.wrapper.UsbHidDeviceManager;
import quasalor.usbhidapi.wrapper.exceptions.HidException;

/**
 * Specific Implementation for a USB DatagramSocket
 *
 */
public class USBDatagramSocket extends AbstractDatagramSocket {

    /** Flag indicting open status */
    private boolean isOpen;
    /**
     * Set only by close and never cleared; isOpen also stays true after close.
     */
    private boolean isClosed;

    /**
     * Construct for a USB AbstractDatagramSocket.
     * Uses the default port 65535.
     * @param devicemanager A datagramSocket is bind to a device.
     */
    public USBDatagramSocket(USBDeviceManager devicemanager) throws SocketException {
        super(devicemanager, 65535);
        this.isOpen = false;
        this.isClosed = false;
    }

    /**
     * Construct for a USB AbstractDatagramSocket
     * @param devicemanager A datagramSocket is bind to a device.
     * @param port The port number indicating on which port the connection is opened
     */
    public USBDatagramSocket(USBDeviceManager devicemanager, int port) throws SocketException {
        super(devicemanager, port);
        this.isOpen = false;
        this.isClosed = false;
    }

    /**
     * Get the DeviceManager assigned for this socket
     * @return returns the device manager
     */
    public USBDeviceManager getDeviceManager()
    {
        return (USBDeviceManager)this.deviceManager;
    }

    @Override
    public boolean isOpened() {
        return this.isOpen;
    }

    /**
     * Check if the connection is closed by system / application
     */
    @Override
    public boolean isClosed() {
        return this.isClosed;
    }

    @Override
    public void open() throws HidException {
        // Because isOpen is never reset, a socket that was closed is not reopened here.
        if (this.isOpen)
        {
            return;
        }

        UsbHidDevice device = ((USBDeviceManager)this.deviceManager).getUsbHidDevice();
        if(!device.isOpen())
        {
            // The returned opened handle is wrapped in a new manager, so later getUsbHidDevice
            // calls in send, receive and close use it; the new manager also rebuilds its component
            // list.
            device = UsbHidDeviceManager.getInstance().open(device);
            //Reinitialize the device manager
            this.deviceManager = new USBDeviceManager(device);
        }

        // Disables non-blocking mode, so each read in receive waits for a report.
        UsbHidDeviceManager.getInstance().setNonBlocking(device, UsbHidDeviceManager.NON_BLOCKING_DISABLE);
        this.isOpen = true;
    }

    @Override
    public void send(DatagramPacket packet) throws IOException {
        // The 8 header bytes count toward the framed length, and each report holds 60 bytes after
        // its prefix. Example: a 100-byte payload gives totalLength 108, and 108 % 60 = 48, so
        // there are 2 reports with length bytes 60 and 48.
        int totalLength = packet.getLength()+8;
        int numberOfPackets;

        // calculate number of packets hat need to be send
        if(totalLength%60 == 0)
        {
            numberOfPackets = totalLength/60;
        }
        else
        {
            numberOfPackets = (totalLength/60)+1;
        }

        byte actualPacket = 1;
        int index = 0;
        while(index < totalLength)
        {
            try {
                byte[] sendData = new byte[64];
                // packet number
                sendData[0] = (byte)numberOfPackets;
                // actual packet, the first one is 1
                sendData[1] = actualPacket;
                // length
                if(totalLength - index >= 60)
                {
                    sendData[2] = (byte)60;
                }
                else
                {
                    sendData[2] = (byte)(totalLength - index);
                }
                sendData[3] = 0;

                if(actualPacket == 1)
                {
                    // local port
                    sendData[4] = (byte)((this.getPort() & 0xff00)>>8);
                    sendData[5] = (byte)(this.getPort() & 0xff);
                    // remote port
                    sendData[6] = (byte)((packet.getPort() & 0xff00)>>8);
                    sendData[7] = (byte)(packet.getPort() & 0xff);
                    // length
                    sendData[8] = (byte)((totalLength & 0xff00)>>8);
                    sendData[9] = (byte)(totalLength & 0xff);
                    // control byte
                    sendData[10] = 0;
                    sendData[11] = 0;

                    // Counting the header in index keeps the 60-per-report arithmetic aligned with
                    // totalLength; payload bytes are then read at index - 8. In the 100-byte
                    // example, the first report carries payload bytes 0..51 and ends with index
                    // 60.
                    index += 8;

                    for(int i=12;i<64;++i)
                    {
                        if(index < totalLength)
                        {
                            sendData[i] = packet.getData()[packet.getOffset()+index-8];
                        }
                        else
                        {
                            sendData[i] = 0;
                        }
                        ++index;
                    }
                }
                else
                {
                    // Follow-up reports carry up to 60 payload bytes; in the example the second
                    // report holds payload 52..99, and the rest is zero-padded.
                    for(int i=4;i<64;++i)
                    {
                        if(index < totalLength)
                        {
                            sendData[i] = packet.getData()[packet.getOffset()+index-8];
                        }
                        else
                        {
                            sendData[i] = 0;
                        }
                        ++index;
                    }
                }
                ++actualPacket;
                UsbHidDeviceManager.getInstance().write(
                        ((USBDeviceManager)deviceManager).getUsbHidDevice(),
                        sendData, (byte) 0);
            } catch (HidException ex) {
                // Only the message of the HID error is kept in the IOException.
                throw new IOException(ex.getMessage());
            }
        }
    }

    @Override
    public void receive(DatagramPacket packet) throws IOException {
        int pos = 0;

        try {
            byte[] readBuffer;

            UsbHidDevice device = ((USBDeviceManager)deviceManager).getUsbHidDevice();

            do
            {
                readBuffer = UsbHidDeviceManager.getInstance().read(device);

                // An empty read ends reassembly early, leaving whatever was copied so far.
                if(readBuffer.length<=0)
                    break;
                if(readBuffer[1] == 1)
                {
                    // Only accept a datagram meant for this port
                    if(this.port != (((readBuffer[6] & 0xff)<<8) | (readBuffer[7] & 0xff)))
                    {
                        while(readBuffer.length > 0 && readBuffer[0] != readBuffer[1])
                        {
                            readBuffer = UsbHidDeviceManager.getInstance().read(device);
                        }
                        throw new IOException("Datagram addressed to another port");
                    }
                    // Bytes 4-5 hold the sender's port. Bytes 8-9 hold the framed length, and the
                    // header is subtracted to get the payload length.
                    packet.setPort((((readBuffer[4] & 0xff)<<8) | (readBuffer[5] & 0xff)));
                    packet.setLength((((readBuffer[8] & 0xff)<<8) | (readBuffer[9] & 0xff)) - 8);
                    // The first report's length byte includes the 8 header bytes, so a length of
                    // 60 yields 52 payload bytes taken from index 12. Since pos starts at 0, data
                    // is written from the start of the packet's array.
                    System.arraycopy(readBuffer, 12, packet.getData(), pos, readBuffer[2] - 8);
                    pos += (readBuffer[2] - 8);
                }
                else
                {
                    // Later reports carry readBuffer[2] data bytes after the 4-byte prefix.
                    System.arraycopy(readBuffer, 4, packet.getData(), pos, readBuffer[2]);
                    pos += readBuffer[2];
                }
            }while(readBuffer[0] != readBuffer[1]);
        } catch (HidException ex) {
            throw new IOException(ex.getMessage());
        }
    }

    @Override
    public void close() {
        // Does nothing before open or on a second call.
        if(!this.isOpen || this.isClosed)
        {
            return;
        }
        UsbHidDeviceManager.getInstance().close(((USBDeviceManager)this.deviceManager).getUsbHidDevice());
        this.isClosed = true;
    }

    @Override
    public InetAddress getInetAddress() throws UnknownHostException {
        // USB has no remote IP, so the local host address is reported.
        return InetAddress.getLocalHost();
    }

    @Override
    public void sendRaw(byte[] packet) throws IOException {
        // No framing is added: bytes go out in 64-byte reports, and the last one is zero-padded.
        // For example, 100 bytes give 2 reports, the second with 36 data bytes and 28 zeros.
        int totalLength = packet.length;
        int index = 0;

        while(index < totalLength)
        {
            try {
                byte[] sendData = new byte[64];
                for(int i=0;i<64;++i)
                {
                    if(index < totalLength)
                    {
                        sendData[i] = packet[index];
                    }
                    else
                    {
                        sendData[i] = 0;
                    }
                    ++index;
                }
                UsbHidDeviceManager.getInstance().write(
                        ((USBDeviceManager)deviceManager).getUsbHidDevice(),
                        sendData, (byte) 0);
            } catch (HidException ex) {
                throw new IOException(ex.getMessage());
            }
        }
    }

    @Override
    public int receiveRaw(byte[] packets) throws IOException {
        int pos = 0;

        try {
            byte[] readBuffer;

            UsbHidDevice device = ((USBDeviceManager)deviceManager).getUsbHidDevice();

            do
            {
                // Reads until an empty report arrives or the buffer fills, copying whole reports.
                readBuffer = UsbHidDeviceManager.getInstance().read(device);
                if(readBuffer.length<=0)
                    break;

                int received = readBuffer.length;

                // A report that would overflow the buffer is cut to fit, and the buffer length is
                // returned. Example: with a 100-byte buffer and 64-byte reports, the first report
                // leaves pos at 64 and the second copies only 36 bytes before returning 100.
                if(pos + received > packets.length)
                {
                    System.arraycopy(readBuffer, 0, packets, pos, packets.length - pos);
                    return packets.length;
                }
                else
                {
                    System.arraycopy(readBuffer, 0, packets, pos, received);
                    pos += received;
                }

            }while(true);
        } catch (HidException ex) {
            throw new IOException(ex.getMessage());
        }

        return pos;
    }
}

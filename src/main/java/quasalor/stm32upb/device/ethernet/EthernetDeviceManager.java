package quasalor.stm32upb.device.ethernet;

import java.net.InetAddress;
import java.net.SocketException;
import java.net.UnknownHostException;

import quasalor.stm32upb.device.AbstractDatagramSocket;
import quasalor.stm32upb.device.DeviceManager;

/**
 * Device manager for devices reachable over Ethernet.
 *
 */
public class EthernetDeviceManager extends DeviceManager {

    /** The inetAddress as the basic identification */
    private InetAddress address;
    /** The address where to bind to */
    private InetAddress localIP;

    /**
     * Instantiate a device manager by IP address
     * @param address The IP address to be bind by the DeviceManager
     * @param localIP The ip address where to bind the receiver socket
     * @throws UnknownHostException
     */
    public EthernetDeviceManager(byte[] address, byte[] localIP) throws UnknownHostException {
        this.address = InetAddress.getByAddress(address);
        if (localIP != null)
            this.localIP = InetAddress.getByAddress(localIP);
        this.initDefaultComponents();
    }

    /**
     * Instantiate a device manager by IP address
     * @param address The IP address to be bind by the DeviceManager
     * @param localIP The ip address where to bind the receiver socket
     * @throws UnknownHostException
     */
    public EthernetDeviceManager(String address, String localIP) throws UnknownHostException {
        this.address = InetAddress.getByName(address);
        if (localIP != null)
            this.localIP = InetAddress.getByName(localIP);
        this.initDefaultComponents();
    }

    /**
     * Get the IP address of the device connected through this device
     * @return The IP address
     */
    public InetAddress getAddress() {
        return this.address;
    }

    /**
     * Get the ip as string
     * @return The IP as string with dotted decimal notation
     */
    @Override
    public String toString() {
        return this.address.getHostAddress();
    }

    @Override
    public boolean equals(Object obj) {
        if (obj!=null && obj instanceof EthernetDeviceManager) {
            return this.address.equals(((EthernetDeviceManager)obj).address);
        }
        return false;
    }

    @Override
    public int hashCode() {
        return this.address.hashCode();
    }

    @Override
    public AbstractDatagramSocket getDatagramSocket(int port) throws SocketException {
        return new EthernetDatagramSocket(this, port, localIP);
    }

    @Override
    public AbstractDatagramSocket getDatagramSocket() throws SocketException {
        return new EthernetDatagramSocket(this, localIP);
    }


    @Override
    public String getInterfaceType() {
        return "ETH";
    }

    @Override
    public boolean isBootloaderRunning() {
        return false;
    }

    @Override
    public String getDeviceName() {
        return this.address.getHostAddress();
    }

    @Override
    public String getSerialNumber() {
        return "";
    }

    @Override
    public void enterBootloader() {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public void leaveBootloader() {
        throw new UnsupportedOperationException("Not supported yet.");
    }

}

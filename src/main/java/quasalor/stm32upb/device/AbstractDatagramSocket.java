package quasalor.stm32upb.device;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.UnknownHostException;

/**
 * Specific Implementation for a DatagramSocket
 *
 */
public abstract class AbstractDatagramSocket {

    protected DeviceManager deviceManager;
    /** The port number indicating on which port the connection is opened */
    protected int port;

    /**
     * Construct for an AbstractDatagramSocket
     * @param devicemanager A datagramSocket is bind to a device.
     * @param port The port number indicating on which port the connection is opened
     */
    public AbstractDatagramSocket(DeviceManager devicemanager, int port) {
        this.deviceManager = devicemanager;
        this.port = port;
    }

    /**
     * Get the port
     * @return The port
     */
    public int getPort() {
        return this.port;
    }

    /**
     * Get the target InetAddress
     * @return Returns the target InetAddress
     */
    public abstract InetAddress getInetAddress() throws UnknownHostException;

    /**
     * Check if connection is opened
     * @return True if the device is connected
     */
    public abstract boolean isOpened();

    /**
     * Check if the connection is closed by System / Application or any half-open
     * @return True if the device is disconnected
     */
    public abstract boolean isClosed();

    /**
     * Open the connection
     * @throws Exception Throws an exception in case of an error
     */
    public abstract void open() throws Exception;

    /**
     * Send the DatagramPacket to the target, blocking until all datas are sent.
     * @param packet The DatagramPacket to be send
     * @throws IOException Throws an IOexception in case of an error
     */
    public abstract void send(DatagramPacket packet) throws IOException;

    /**
     * Read DatagramPackets from the target, blocking until response arrives
     * @param packet The DatagramPacket to receive
     * @throws IOException Throws an IOexception in case of an error
     */
    public abstract void receive(DatagramPacket packet) throws IOException;

    /**
     * Send raw bytes to the target, blocking until all datas are sent.
     * @param packet The bytes to be send
     * @throws IOException Throws an IOexception in case of an error
     */
    public abstract void sendRaw(byte[] packet) throws IOException;

    /**
     * Read raw bytes from the target
     * @param packets The buffer to receive into
     * @return Received length
     * @throws IOException Throws an IOexception in case of an error
     */
    public abstract int receiveRaw(byte[] packets) throws IOException;

    /**
     * Close this socket
     */
    public abstract void close();


}

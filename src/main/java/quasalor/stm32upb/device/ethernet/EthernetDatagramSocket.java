package quasalor.stm32upb.device.ethernet;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketException;
import java.net.UnknownHostException;

import quasalor.stm32upb.device.AbstractDatagramSocket;

/**
 * Specific Implementation for a Ethernet DatagramSocket
 *
 */
public class EthernetDatagramSocket extends AbstractDatagramSocket {

    /** The underlying UDP socket */
    private DatagramSocket socket;
    /** The address where to bind to */
    private InetAddress localIP;

    /**
     * Construct for a Ethernet AbstractDatagramSocket.
     * Uses the default port 65535.
     *
     * @param devicemanager A datagramSocket is bind to a device.
     * @param localIP The localInterface to be bind
     */
    public EthernetDatagramSocket(EthernetDeviceManager devicemanager, InetAddress localIP) {
        super(devicemanager, 65535);
        this.localIP = localIP;
    }

    /**
     * Construct for a Ethernet AbstractDatagramSocket
     * @param devicemanager A datagramSocket is bind to a device.
     * @param port The port number indicating on which port the connection is opened
     * @param localIP The localInterface to be bind
     */
    public EthernetDatagramSocket(EthernetDeviceManager devicemanager, int port, InetAddress localIP) {
        super(devicemanager, port);
        this.localIP = localIP;
    }

    @Override
    public boolean isOpened() {
        return socket!=null;
    }

    /**
     * Check if the connection is closed by system / application
     */
    @Override
    public boolean isClosed() {
        if (socket == null)
            return true;
        return socket.isClosed();
    }

    @Override
    public void open() throws SocketException {
        if (localIP != null)
            socket = new DatagramSocket(new InetSocketAddress(localIP, 0));
        else
            socket = new DatagramSocket();
        socket.setSendBufferSize(6400);
        socket.setReceiveBufferSize(6400);
    }

    @Override
    public void send(DatagramPacket packet) throws IOException {
        socket.send(packet);
    }

    @Override
    public void receive(DatagramPacket packet) throws IOException {
        socket.setSoTimeout(2000);
        socket.receive(packet);
    }

    @Override
    public void close() {
        socket.close();
    }

    @Override
    public InetAddress getInetAddress() throws UnknownHostException {
        return ((EthernetDeviceManager)deviceManager).getAddress();
    }

    @Override
    public void sendRaw(byte[] packet) throws IOException {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public int receiveRaw(byte[] packets) throws IOException {
        throw new UnsupportedOperationException("Not supported yet.");
    }

}

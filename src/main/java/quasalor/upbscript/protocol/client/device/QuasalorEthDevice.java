/*
 * Implements the byte transport over a TCP socket to a fixed remote address, optionally bound to a
 * given local IP. open must succeed before send, receive or close, since they use the socket it
 * creates.
 */
package quasalor.upbscript.protocol.client.device;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;

import quasalor.upbscript.protocol.client.QuasalorDevice;

public class QuasalorEthDevice implements QuasalorDevice {
	
	/**
	 * The default TCP port number for LW3 protocol.
	 */
	public static final int TCPPORT_LW3_DEFAULT = 6107;
	
	private InetSocketAddress address;
	private String localIP;
	private Socket socket;
	
	public QuasalorEthDevice(InetAddress address, int port, String localIP) {
		this.address = new InetSocketAddress(address, port);
		this.localIP = localIP;
	}

	@Override
	public boolean open() {
		try {
			/* If device already opened, close this before opening it again */
			if(socket != null) {
				socket.close();
			}
			
			/* Create a new socket and connect to remote address */
			socket = new Socket();
			// Port 0 lets the system pick the local port.
			if(localIP != null) {
				socket.bind(new InetSocketAddress(localIP, 0));
			}
			// Reads time out after 2 seconds and connecting after 3 seconds.
			socket.setSoTimeout(2000);
			socket.setKeepAlive(true);
			socket.connect(address, 3000 /*TIMEOUT*/);
			return true;
		}catch(Exception e) {
			return false;
		}
	}

	@Override
	public int send(byte[] data) {
		try {
			socket.getOutputStream().write(data);
			socket.getOutputStream().flush();
		} catch (IOException e) {
			return -1;
		}
		return data.length;
	}

	@Override
	public int receive(byte[] data) {
		// Polls for available bytes every 100 ms up to 20 times, about 2 seconds, and returns -1
		// if none arrived; an interrupted sleep does not count as a retry. A single read may
		// return fewer bytes than the buffer holds.
		int retries = 20;
		try {
			
			while(socket.getInputStream().available() == 0)
			{
				try {
					Thread.sleep(100);
					
					retries--;
					if(retries <= 0)
					{
						break;
					}
				}catch(InterruptedException e) {
				    // interrupted while sleeping;
				}
			}
			
			if(retries > 0)
			{
				return socket.getInputStream().read(data);
			}
		} catch (IOException e) {
		}
		return -1;
	}

	@Override
	public boolean close() {
		try {
			socket.close();
		} catch (IOException e) {
			return false;
		}
		return true;
	}

}

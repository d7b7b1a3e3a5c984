package quasalor.utilities;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.NetworkInterface;
import java.util.Arrays;
import java.util.Enumeration;

/**
 * Sends device IP settings as UDP multicast: magic prefix, mode byte, MAC, optional addresses,
 * then one checksum byte.
 */
public class RemoteIPConfiguration {
	/* Magic numbers prefixed to every configuration packet */
	private static final byte[] MAGIC_NUMBERS = new byte[] { (byte) 0x74, (byte) 0xC8, (byte) 0x9A, (byte) 0xF1 };
	private static final String GROUP_ADDRESS = "230.76.87.82";
	private static final int UDP_PORT = 37421;
	
	/* Payload sizes in bytes */
	private static final int DHCP_LENGTH = 1;
	private static final int MAC_LENGTH = 6;
	private static final int IP_LENGTH = 4;
	private static final int PARITY_LENGTH = 1;
	
	/**
	 * Configures remote device to use DHCP protocol for IP assignation
	 * 
	 * @param macAddress MAC address of the remote device
	 * @throws IOException 
	 */
	public static void configureDHCP(final byte[] macAddress) throws IOException {
		// Only the first 6 bytes are used, so longer arrays are accepted and cut off.
		if (macAddress.length < MAC_LENGTH) {
			throw new IllegalArgumentException("Invalid MAC address provided: " + Arrays.toString(macAddress));
		}
		
		byte[] data = new byte[DHCP_LENGTH + MAC_LENGTH];
		// A 1 in the mode byte requests DHCP. The payload is 1 + 6 = 7 bytes before framing.
		data[0] = (byte) 0x1;
		System.arraycopy(macAddress, 0, data, DHCP_LENGTH, MAC_LENGTH);
		
		sendConfiguration(data);
	}
	
	/**
	 * Configures remote device to use STATIC protocol for IP assignation
	 * 
	 * @param macAddress MAC address of the remote device
	 * @param ip IP address to set on the remote device
	 * @param netmask Netmask to set on the remote device
	 * @param gateway Default gateway to set on the remote device
	 * @throws IOException 
	 */
	public static void configureStaticIP(final byte[] macAddress, final InetAddress ip, final InetAddress netmask,
			final InetAddress gateway) throws IOException {
		if (macAddress.length < MAC_LENGTH) {
			throw new IllegalArgumentException("Invalid MAC address provided: " + Arrays.toString(macAddress));
		}
		
		if (ip == null || netmask == null || gateway == null) {
			throw new NullPointerException("Invalid IP settings provided");
		}
		
		// 1 mode byte + 6 MAC bytes + three 4-byte addresses = 19 bytes.
		byte[] data = new byte[DHCP_LENGTH + MAC_LENGTH + 3 * IP_LENGTH];
		data[0] = (byte) 0x0; // use static ip address
		
		int pos = DHCP_LENGTH;
		
		System.arraycopy(macAddress, 0, data, pos, MAC_LENGTH);		
		pos += MAC_LENGTH;

		// Exactly 4 bytes are copied for each address, so only the first 4 bytes of an IPv6
		// address would be sent.
		System.arraycopy(ip.getAddress(), 0, data, pos, IP_LENGTH);
		pos += IP_LENGTH;
		
		System.arraycopy(netmask.getAddress(), 0, data, pos, IP_LENGTH);
		pos += IP_LENGTH;
		
		System.arraycopy(gateway.getAddress(), 0, data, pos, IP_LENGTH);
		
		sendConfiguration(data);
	}
	
	/**
	 * Packs provided data with magic numbers and parity byte calculated by applying arithmetic sum to all the preceding data to create
	 * a buffer full of bytes suitable for UDP packet configuration socket and sends it to all available network interfaces
	 * 
	 * @throws IOException 
	 */
	private static void sendConfiguration(final byte[] data) throws IOException {
		// 4 magic bytes + data + 1 checksum byte. A static packet is 4 + 19 + 1 = 24 bytes, and a
		// DHCP packet is 4 + 7 + 1 = 12.
		byte[] buffer = new byte[data.length + MAGIC_NUMBERS.length + PARITY_LENGTH];
		System.arraycopy(MAGIC_NUMBERS, 0, buffer, 0, MAGIC_NUMBERS.length);
		System.arraycopy(data, 0, buffer, MAGIC_NUMBERS.length, data.length);
		
		// parity byte is the arithmetic sum of all preceding bytes
		for (int i = 0; i < buffer.length - 1; i++) {
			// Byte addition wraps, so the checksum is the sum modulo 256 of all preceding bytes,
			// magic bytes included.
			buffer[buffer.length - 1] += buffer[i];
		}
		
		Enumeration<NetworkInterface> nets = NetworkInterface.getNetworkInterfaces();
		while (nets.hasMoreElements()) {
			NetworkInterface netint = nets.nextElement();
			
			// One copy is sent per usable address, so every attached network receives the packet.
			if (netint.isLoopback() || !netint.isUp() || netint.isVirtual()) {
				continue;
			}

			for (Enumeration<InetAddress> addresses = netint.getInetAddresses(); addresses.hasMoreElements();) {
				InetAddress address = addresses.nextElement();
				
				// An interface that has only link-local addresses sends nothing.
				if (address.isLoopbackAddress() || address.isLinkLocalAddress() || !(address instanceof Inet4Address)) {
					continue;
				}

				DatagramSocket socket = null;
				try {
					// Binding to the local address with port 0 selects the outgoing interface and
					// an ephemeral port.
					socket = new DatagramSocket(new InetSocketAddress(address, 0));
					
					socket.setReuseAddress(true);
					socket.setBroadcast(true);
			
					// A send failure on one address propagates and stops the remaining interfaces.
					socket.send(new DatagramPacket(buffer, buffer.length, InetAddress.getByName(GROUP_ADDRESS), UDP_PORT));
					
				} finally {
					if (socket != null) {
						socket.disconnect();
						socket.close();
					}
				}
			}
		}
	}
	
	/**
	 * Static-only utility, so it cannot be instantiated.
	 */
	private RemoteIPConfiguration() {
		
	}
}

package quasalor.utilities;

import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.InterfaceAddress;

public class IpSubnet {

	/**
	 * Method for creating a subnet mask from InterfaceAddress class.
	 * @param address InterfaceAddress
	 * @return InetAddress subnet
	 */
	public static InetAddress createSubnetMask(InterfaceAddress address) {
		short prefixLength = address.getNetworkPrefixLength();

		byte[] mask;
		if (address.getAddress() instanceof Inet4Address) {
			mask = new byte[4];
		} else if (address.getAddress() instanceof Inet6Address) {
			mask = new byte[16];
		} else {
			// Any address that is neither IPv4 nor IPv6 yields null.
			return null;
		}

		for (int i = 0; i < mask.length; i++) {
			// This is the number of low bits left unset in this byte. Prefix 20 gives 8 bits, then
			// 8, then 4 (0xF0), then 0, i.e. 255.255.240.0.
			int count = prefixLength > 8 ? 0 : 8 - prefixLength;
			for (int j = 7; j >= count; j--) {
				mask[i] |= 1 << j;
				prefixLength--;
			}
		}

		try {
			return InetAddress.getByAddress(mask);
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * Check if two IP addresses are in same subnet.
	 * @param address1 IP address 1
	 * @param address2 IP address 2
	 * @param subnetMask Subnet
	 * @return true or false
	 */
	public static boolean checkSubnet(InetAddress address1, InetAddress address2, InetAddress subnetMask) {
		byte[] a1 = address1.getAddress();
		byte[] a2 = address2.getAddress();
		byte[] m = subnetMask.getAddress();

		// Mixing IPv4 and IPv6 counts as different subnets rather than as an error.
		if ((a1.length != m.length) || (a2.length != m.length)) {
			return false;
		}

		for (int i = 0; i < a1.length; i++) {
			if ((a1[i] & m[i]) != (a2[i] & m[i])) {
				return false;
			}
		}

		return true;
	}
}

/*
 * Holds one discovered service built from a JmDNS ServiceInfo. The service name is split into
 * family, serial and device-specific id, and the object also keeps the first address, the port and
 * a copy of the text properties. Equality uses family, serial, port and device id, and then tells
 * a full match apart from one where only the address differs. BonjourDeviceClassList uses that
 * difference to replace a device whose IP changed.
 */
package quasalor.bonjour;

import java.net.InetAddress;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Set;

import javax.jmdns.ServiceInfo;

/**
 * This class is used to hold the details of a Bonjour services objects like the
 * label and other details of the device.
 *
 * Typical use: Use BonjourDeviceClass in instance of Bonjour class to have an
 * object that is created using the class.
 *
 *
 */
public class BonjourDeviceClass {

	private static final String NAME_SEPARATOR = " ";

	private static final String DEFAULT_SERIAL = "00000000";

	public static final String DEFAULT_DEVICE_SPECIFIC = "";

	private static final String DETAILS_KEY_LABEL = "label";

	private String label, family, serialNumber, deviceSpecificId;
	private InetAddress inetAddress;
	private int portNumber;
	private HashMap<String, String> details;
	
	private enum BonjourDeviceEquals {
		TRUE, FALSE, ONLY_IP_DIFFERS
	}

	/**
	 * This creates a BonjourDeviceClass object using {@link ServiceInfo} object
	 * that is created by Bonjour Services library.
	 *
	 * @param info
	 */
	BonjourDeviceClass(ServiceInfo info) {
		// The split limit of 3 keeps spaces in the remainder: "Fam 1234 rest of name" gives family
		// Fam, serial 1234 and id "rest of name". A name without a space becomes both label and
		// family, with the default serial.
		String[] nameParts = info.getName()
				.split(NAME_SEPARATOR, 3);
		if (nameParts.length < 2) {
			label = info.getName();
			family = info.getName();
			serialNumber = DEFAULT_SERIAL;
			deviceSpecificId = DEFAULT_DEVICE_SPECIFIC;
		} else {
			family = nameParts[0];
			serialNumber = nameParts[1];
			deviceSpecificId = nameParts.length > 2 ? nameParts[2]
					: DEFAULT_DEVICE_SPECIFIC;
		}

		// Only the first address is kept; with none, inetAddress stays null and any comparison
		// yields ONLY_IP_DIFFERS.
		if (info.getInetAddresses().length > 0)
			this.inetAddress = info.getInetAddresses()[0];

		this.portNumber = info.getPort();

		details = new HashMap<String, String>();

		Enumeration<String> keys = info.getPropertyNames();

		while (keys.hasMoreElements()) {
			String key = keys.nextElement();
			String value = info.getPropertyString(key);
			details.put(key, value);
			// A property named label in any letter case overrides the label; if several match, the
			// last one enumerated wins.
			if (key.equalsIgnoreCase(DETAILS_KEY_LABEL)) {
				label = value;
			}
		}

		// A missing or empty label falls back to family; for a name without a space, family is the
		// whole name.
		if (label == null || label.isEmpty()) {
			label = family;
		}
	}

	public String getLabel() {
		return label;
	}

	public String getFamily() {
		return family;
	}

	public String getSerialNumber() {
		return serialNumber;
	}

	public String getDeviceSpecificId() {
		return deviceSpecificId;
	}

	public InetAddress getAddress() {
		return inetAddress;
	}

	public int getPortNumber() {
		return portNumber;
	}

	public Set<String> getDetailsKeys() {
		return details.keySet();
	}

	public boolean containsDetailsValue(String key) {
		return details.containsKey(key);
	}

	public String getDetailsValue(String key) {
		return details.get(key);
	}

	@Override
	public boolean equals(Object obj) {
		return deviceEquals(obj) == BonjourDeviceEquals.TRUE;
	}
	
	public boolean isOnlyIpDifferent(Object obj) {
		return deviceEquals(obj) == BonjourDeviceEquals.ONLY_IP_DIFFERS;
	}
	
	private BonjourDeviceEquals deviceEquals(Object obj) {
		if (obj instanceof BonjourDeviceClass) {
			BonjourDeviceClass deviceObj = (BonjourDeviceClass) obj;
			if (deviceObj.family.equals(this.family) && deviceObj.serialNumber.equals(this.serialNumber) &&
					deviceObj.portNumber == portNumber &&
					deviceObj.deviceSpecificId.equals(this.deviceSpecificId)) {
				
				if (this.inetAddress != null && this.inetAddress.equals(deviceObj.inetAddress)) {
					return BonjourDeviceEquals.TRUE;			
				} else {
					return BonjourDeviceEquals.ONLY_IP_DIFFERS;
				}
			}
		} else if (obj instanceof ServiceInfo) {
			// A raw ServiceInfo is first converted, so discovery records can be compared directly
			// with stored devices.
			return deviceEquals(new BonjourDeviceClass((ServiceInfo) obj));
		}

		return BonjourDeviceEquals.FALSE;
	}

	@Override
	public String toString() {
		return "Label: " + label + "\n" + "Family: " + family
				+ "\n" + "Serial: " + serialNumber + "\n"
				+ "Device specific ID: " + deviceSpecificId + "\n" + "Port: "
				+ String.valueOf(portNumber) + "\n" + "Ip: "
				+ inetAddress.getHostAddress();
	}
}

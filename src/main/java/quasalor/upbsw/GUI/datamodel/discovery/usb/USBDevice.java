/*
 * Wraps a USB HID device's product string and serial number as a discovery Device; matching uses
 * the name without its leading UPB_ prefix.
 */
package quasalor.upbsw.GUI.datamodel.discovery.usb;

import quasalor.upbsw.GUI.datamodel.discovery.Device;
import quasalor.usbhidapi.wrapper.UsbHidDevice;

class USBDevice implements Device {

	private static final String UPB_PREFIX = "UPB_"; //$NON-NLS-1$
	
	private String name;
	private String serial;
	
	public static USBDevice parse(UsbHidDevice device) {
		return new USBDevice(device.getProductString(), device.getSerialNumber());
	}
	
	public USBDevice(String name, String serial) {
		this.name	= name;
		this.serial	= serial;
	}

	@Override
	public String getMatchCriteria() {
		String name = getName();
		// Only a leading prefix is stripped: UPB_Board matches as Board, while Board_UPB_ stays
		// unchanged.
		if (name.startsWith(UPB_PREFIX)) {
			name = name.substring(UPB_PREFIX.length());
		}
		return name;
	}
	
	public String getName() {
		return this.name;
	}
	
	public String getSerial() {
		return this.serial;
	}

	@Override
	public boolean equals(Object obj) {
		if (obj == null || !(obj instanceof USBDevice)) {
			return false;
		}
		// Two devices are equal only when both name and serial match.
		return name.equals(((USBDevice)obj).name) && serial.equals(((USBDevice)obj).serial);
	}
}

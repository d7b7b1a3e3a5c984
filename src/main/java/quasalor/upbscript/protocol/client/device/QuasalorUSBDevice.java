/*
 * Implements the byte transport over a USB HID device found by enumeration and kept open in
 * usbHidDevice. Data goes out in reports of at most 64 bytes and comes back one report per receive
 * call, with a 2 second timeout.
 */
package quasalor.upbscript.protocol.client.device;

import quasalor.upbscript.protocol.client.QuasalorDevice;
import quasalor.usbhidapi.wrapper.UsbHidDevice;
import quasalor.usbhidapi.wrapper.UsbHidDeviceManager;
import quasalor.usbhidapi.wrapper.exceptions.HidException;
import quasalor.utilities.logger.LwLogger;

/**
 * Uses the first enumerated HID device whose manufacturer string is "quasalor", ignoring case. A
 * non-null product string or serial number narrows the match.
 */
public class QuasalorUSBDevice implements QuasalorDevice {
	
	private static final String STR_MANUFACTURER = "quasalor";
	
	private UsbHidDevice usbHidDevice;
	private String productString;
	private String serialNumber;
	
	public QuasalorUSBDevice(String productString, String serialNumber) {
		this.productString = productString;
		this.serialNumber = serialNumber;
	}

	@Override
	public boolean open() {
		// Calling open on a device that is already open returns true without enumerating again.
		if((usbHidDevice != null) && usbHidDevice.isOpen()) {
			return true;
		}
		
		try {
			UsbHidDevice device = null;
			UsbHidDevice[] devices = UsbHidDeviceManager.getInstance().enumerate((short)0x0000, (short)0x0000);
			
			for(int i = 0; i < devices.length; ++i) {
				if(devices[i].getManufacturerString().equalsIgnoreCase(STR_MANUFACTURER) &&
						((productString == null) || devices[i].getProductString().equalsIgnoreCase(productString)) &&
						((serialNumber == null) || isSerialNumberIdentical(devices[i].getSerialNumber(), serialNumber))) {
					device = devices[i];
					break;
				}
			}
			
			// A HidException from enumerating or opening is logged, and the method returns false.
			if(device != null) {
				usbHidDevice = UsbHidDeviceManager.getInstance().open(device);
				return true;
			}
			
		} catch (HidException e) {
			LwLogger.logException(e);
		}
		
		return false;
	}

	@Override
	public int send(byte[] data) {
		if(usbHidDevice == null) {
			return -1;
		}
		
		int sent;
		// Example: 150 bytes go out as writes of 64, 64 and 22; the first failed write returns -1
		// even though earlier chunks were already written.
		for(sent = 0; sent < data.length; ) {
			byte[] buffer;
			
			if((data.length - sent) > 64) {
				buffer = new byte[64];
			}else {
				buffer = new byte[data.length - sent];
			}
			
			System.arraycopy(data, sent, buffer, 0, buffer.length);
			sent += buffer.length;
			
			int ret = -1;
			try {
				ret = UsbHidDeviceManager.getInstance().write(usbHidDevice, buffer, (byte)0);
			} catch (HidException e1) {
				/* nothing */
			}
			if(ret < 0) {
				return -1;
			}
		}
		
		return data.length;
	}

	@Override
	public int receive(byte[] data) {
		try {
			if(usbHidDevice == null) {
				return -1;
			}
			
			byte[] ret = UsbHidDeviceManager.getInstance().readBlockingTimeout(usbHidDevice, 2000 /*TIMEOUT*/);
			
			// Copies at most data.length bytes but returns the full report length, which can
			// exceed the copied count.
			int len = (ret.length > data.length) ? data.length : ret.length;
			System.arraycopy(ret, 0, data, 0, len);
			return ret.length;
		} catch (HidException e) {
			LwLogger.logException(e);
		}
		
		return -1;
	}

	@Override
	public boolean close() {
		// Returns true whether or not a device was open.
		if(usbHidDevice != null) {
			UsbHidDeviceManager.getInstance().close(usbHidDevice);
		}
		return true;
	}

	/**
	 * Matches when the longer serial number starts with the shorter one, so AB12 and AB1234 match.
	 */
	private static boolean isSerialNumberIdentical(String firstString, String secondString) {
		return (firstString.length() > secondString.length()) ?
				firstString.startsWith(secondString) : secondString.startsWith(firstString);
	}
}

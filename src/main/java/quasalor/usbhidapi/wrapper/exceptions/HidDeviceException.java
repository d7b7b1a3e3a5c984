/*
 * Device-level HID error; every message gains both prefixes, so new HidDeviceException("x") reads
 * "Hid Communication Error: Device Error: x".
 */
package quasalor.usbhidapi.wrapper.exceptions;

public class HidDeviceException extends HidException {
	private static final String MESSAGE = "Device Error";

	public HidDeviceException() {
		super(MESSAGE);
	}

	public HidDeviceException(String msg) {
		super(MESSAGE + ": " + msg);
	}

	public HidDeviceException(String msg, Throwable t) {
		super(MESSAGE + ": " + msg, t);
	}
}

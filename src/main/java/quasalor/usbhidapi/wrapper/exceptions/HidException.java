/*
 * Checked base exception for HID failures; every message starts with "Hid Communication Error",
 * including messages passed up from subclasses.
 */
package quasalor.usbhidapi.wrapper.exceptions;

public class HidException extends Exception {
	private static final String MESSAGE = "Hid Communication Error";

	public HidException() {
		super(MESSAGE);
	}

	public HidException(String msg) {
		super(MESSAGE + ": " + msg);
	}

	public HidException(String msg, Throwable t) {
		super(MESSAGE + ": " + msg, t);
	}
}

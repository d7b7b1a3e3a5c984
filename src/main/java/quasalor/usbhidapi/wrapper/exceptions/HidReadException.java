/*
 * Read-side HID error; every message gains both prefixes, so new HidReadException("x") reads "Hid
 * Communication Error: Read Error: x".
 */
package quasalor.usbhidapi.wrapper.exceptions;

public class HidReadException extends HidException {
	private static final String MESSAGE = "Read Error";

	public HidReadException() {
		super(MESSAGE);
	}

	public HidReadException(String msg) {
		super(MESSAGE + ": " + msg);
	}

	public HidReadException(String msg, Throwable t) {
		super(MESSAGE + ": " + msg, t);
	}
}

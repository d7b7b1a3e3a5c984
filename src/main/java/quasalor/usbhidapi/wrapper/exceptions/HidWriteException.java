/*
 * Write-side HID error; every message gains both prefixes, so new HidWriteException("x") reads
 * "Hid Communication Error: Write Error: x".
 */
package quasalor.usbhidapi.wrapper.exceptions;

public class HidWriteException extends HidException {
	private static final String MESSAGE = "Write Error";

	public HidWriteException() {
		super(MESSAGE);
	}

	public HidWriteException(String msg) {
		super(MESSAGE + ": " + msg);
	}

	public HidWriteException(String msg, Throwable t) {
		super(MESSAGE + ": " + msg, t);
	}
}

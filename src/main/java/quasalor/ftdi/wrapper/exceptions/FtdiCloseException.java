/*
 * Exception for a failed close. Its constructor builds the message from the code: the shared
 * not-open code and native codes -1 to -3 have their own texts, and any other code gets a generic
 * one.
 */
package quasalor.ftdi.wrapper.exceptions;

public class FtdiCloseException extends FtdiException {
	private static String getMessageByErrValue(int errCode) {
		switch (errCode) {
			case ERROR_CONNECTION_NOT_OPEN_CODE:
				return ERROR_CONNECTION_NOT_OPEN_STR;	
				
			case -3:
				return new String("ftdi context invalid");		
			case -2:
				return new String("usb_close failed");		
			case -1:
				return new String("usb_release failed ");		
			default:
				return new String("Cannot interpret the error code");
		}
	}
	
	public FtdiCloseException(int errCode) {
		super(errCode, getMessageByErrValue(errCode));
		
	}

}

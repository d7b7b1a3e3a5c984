/*
 * Exception for a failed pin read. The not-open code and native codes -1 and -2 have their own
 * texts, and other codes get a generic message.
 */
package quasalor.ftdi.wrapper.exceptions;

public class FtdiReadPinsException extends FtdiException {
	private static String getMessageByErrValue(int errCode)
	{
		switch(errCode)
		{
		case ERROR_CONNECTION_NOT_OPEN_CODE:
			return ERROR_CONNECTION_NOT_OPEN_STR;
		
		case -2:
			return new String("USB device unavailable");
		case -1:
			return new String("read pins failed");
		default:
			return new String("Cannot interpret the error code");
		}		
	}
	public FtdiReadPinsException(int errCode) {
		super(errCode, getMessageByErrValue(errCode));
		
	}

}

/*
 * Exception for failing to enter bit-bang mode. The not-open code, -666, and native codes -1 and
 * -2 each map to a text; other codes get a generic message.
 */
package quasalor.ftdi.wrapper.exceptions;

public class FtdiSetBitModeException extends FtdiException {
	
	private static String getMessageByErrValue(int errCode)
	{
		switch(errCode)
		{
		case ERROR_CONNECTION_NOT_OPEN_CODE:
			return ERROR_CONNECTION_NOT_OPEN_STR;
		case -666:
			return new String("some deep shit with the wrapper");
		case -2:
			return new String("USB device unavailable");
		case -1:
			return new String("can't enable bitbang mode");
		default:
			return new String("Cannot interpret the error code");
		}		
	}
	
	public FtdiSetBitModeException(int errCode) {
		super(errCode, getMessageByErrValue(errCode));
	}

}

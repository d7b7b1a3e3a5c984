/*
 * Exception for failing to leave bit-bang mode. The not-open code and native codes -1 and -2 map
 * to texts, and anything else gets a generic message.
 */
package quasalor.ftdi.wrapper.exceptions;

public class FtdiDisableBitbangException extends FtdiException {
	private static String getMessageByErrValue(int errCode)
	{
		switch(errCode)
		{
		case ERROR_CONNECTION_NOT_OPEN_CODE:
			return ERROR_CONNECTION_NOT_OPEN_STR;
		
		case -2:
			return new String("USB device unavailable");
		case -1:
			return new String("can't disable bitbang mode");
		default:
			return new String("Cannot interpret the error code");
		}		
	}
	
	public FtdiDisableBitbangException(int errCode) {
		super(errCode, getMessageByErrValue(errCode));
	}

}

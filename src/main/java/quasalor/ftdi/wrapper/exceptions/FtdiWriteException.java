/*
 * Exception for a failed byte write. Only the not-open code is mapped; for any other code, the
 * message embeds the number itself.
 */
package quasalor.ftdi.wrapper.exceptions;

public class FtdiWriteException extends FtdiException {

	private static String getMessageByErrValue(int errCode)
	{
		switch(errCode)
		{
		case ERROR_CONNECTION_NOT_OPEN_CODE:
			return ERROR_CONNECTION_NOT_OPEN_STR;
			
		default:
			return new String("No freaking idea what the error code means :p google -> libusb the code: " + errCode);
		}
	}
	
	public FtdiWriteException(int errCode) {
		super(errCode, getMessageByErrValue(errCode));
		
	}

}

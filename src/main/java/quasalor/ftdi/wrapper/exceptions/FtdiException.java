/*
 * Base for the Ftdi exceptions. It keeps the numeric code beside the message and defines the
 * not-open code -999, which subclasses map.
 */
package quasalor.ftdi.wrapper.exceptions;

public abstract class FtdiException extends Exception
{
	public static final String ERROR_CONNECTION_NOT_OPEN_STR = "connection is not open";
	public static final int ERROR_CONNECTION_NOT_OPEN_CODE = -999;
	
	protected int errorCode = 0;
	
	public int getErrorCode()
	{
		return errorCode;
	}
	
	public FtdiException(int errCode, String msg)
	{
		super(msg);
		errorCode = errCode;
	}
}

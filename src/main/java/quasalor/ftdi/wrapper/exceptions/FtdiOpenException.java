/*
 * Exception for a failed or repeated open. Codes -1 to -10 and -666 have their own texts, the
 * not-open code and -777 map to the shared strings, and any other code gets a generic text. The
 * constructor computes the message before handing both values to FtdiException.
 */
package quasalor.ftdi.wrapper.exceptions;

public class FtdiOpenException extends FtdiException
{	
	public static final String ERROR_CONN_ALREADY_OPEN_STR = "the connection is already open";
	/**
	 * Raised by FtdiManager itself when openDevice is called while the device is already open. It
	 * lies outside the -1 to -10 range, so it cannot be mistaken for a native code.
	 */
	public static final int ERROR_CONN_ALREADY_OPEN_CODE = -777;	
	
	private static String getMessageByErrValue(int errValue)
	{
		switch(errValue)
		{		
		case ERROR_CONNECTION_NOT_OPEN_CODE:
			return ERROR_CONNECTION_NOT_OPEN_STR;
			
		case ERROR_CONN_ALREADY_OPEN_CODE:
			return ERROR_CONN_ALREADY_OPEN_STR;
			
		case -666:
			return new String("couldn't allocate read buffer");
		case -10:
			return new String("unable to close device");
		case -9:
			return new String("get serial number failed");
		case -8:
			return new String("get product description failed");		
		case -7:
			return new String("set baudrate failed");		
		case -6:
			return new String("reset failed");
		case -5:
			return new String("unable to claim device");
		case -4:
			return new String("unable to open device");
		case -3:
			return new String("usb device not found");
		case -2:
			return new String("usb_find_devices() failed");
		case -1:
			return new String("usb_find_busses() failed");
		default:
			return new String("Cannot interpret the error code");
		}
	}

	public FtdiOpenException(int errCode) {
		super(errCode, getMessageByErrValue(errCode));
	}
}

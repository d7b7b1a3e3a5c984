package quasalor.protocol.comm.exception;

/**
 * Exception to be thrown when an operation times out.
 */
public class TimedOutException extends Exception {
	/**
	 * Leaves getMessage() null; use the String constructor to carry detail.
	 */
	public TimedOutException(){
		// Default constructor
	}
	
	public TimedOutException(String msg){
		super(msg);
	}
}

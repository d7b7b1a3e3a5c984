package quasalor.protocol.comm.exception;

/**
 * Data conversion errors and respose errors can be thrown by {@code DataReceivedListener} 
 * callback during data receive operation.
 */
public class DataReceivedException extends Exception {
	/**
	 * Error id when start and the end of a response exception is not found.
	 */
	public static final String RESPONSE_EXCEPTION_END_MISSING = "RESPONSE_EXCEPTION_END_MISSING";
	/**
	 * Whatever string is passed becomes getMessage(), so an id such as the constant above can be
	 * read back from it.
	 */
	public DataReceivedException(String responseExceptionEndMissing){
		super(responseExceptionEndMissing);
	}
}

package quasalor.exec.component;

/**
 * Exception thrown in case some issue with communication with device happen during component execution.
 * Typically, if wrong reply format was received from device.
 */
public class ExecuteIOException extends Exception{

	/*Set of error messages mapped to given error number. Common ones.*/
	private static final String EXECUTE_ERROR_STR = "Execution error";						//Unspecified device execution error.
	private static final String EXECUTE_INTERRUPTED_STR = "Execution interrupted";				//Device execution was interupted.
	private static final String EXECUTE_WRONG_ARGUMENT_STR = "Wrong argument";					//Wrong arguments used.
	private static final String EXECUTE_UNKNOWN = "Unknown error (code: 0x%02X)";				//Uknwon error code received.
	
	/** Details about error (if necessary and possible, can be empty). */
	private String details;
	
	/**
	 * Get component code as plain text.
	 * @param code Component code.
	 * @return Plain text.
	 */
	private static String codeToString(int code){
		// Codes are matched against the ExecuteComponent constants. Anything else is formatted in
		// hex, so 5 becomes "Unknown error (code: 0x05)".
		switch(code){
		/*Common errors.*/
			case ExecuteComponent.EXECUTE_ERROR:
				return EXECUTE_ERROR_STR;
			case ExecuteComponent.EXECUTE_INTERRUPTED:
				return EXECUTE_INTERRUPTED_STR;
			case ExecuteComponent.EXECUTE_WRONG_ARGUMENT:
				return EXECUTE_WRONG_ARGUMENT_STR;
						
			default:
				return String.format(EXECUTE_UNKNOWN, code);
		}
	}
	
	/**
	 * Constructor.
	 * 
	 * @param component Component, which threw exception.
	 * @param error Error code.
	 */
	public ExecuteIOException(ExecuteComponent component, int error){
		// The component must be non-null, because its toString() names it in the message, e.g.
		// "UPB Component COMMAND reported 'Wrong argument'.".
		super("UPB Component " + component.toString() + " reported '" + codeToString(error) + "'.");
	}
	
	/**
	 * Constructor.
	 * 
	 * @param component Component, which threw exception.
	 * @param error Error code.
	 * @param details Optional details, if any.
	 */
	public ExecuteIOException(ExecuteComponent component, int error, String details){
		super("UPB Component " + component.toString() + " reported '" + codeToString(error) + "'.");
		// Null or empty details leave the field null, so getDetails never returns an empty string.
		if (details!=null && !details.isEmpty())
			this.details = details;
	}
	
	/**
	 * Get additional details, if any exists.
	 * 
	 * @return Details (optional). Can be null if no details for exception exists.
	 */
	public String getDetails(){
		// This is null when the exception came from the two-argument constructor.
		return details;
	}
	
}

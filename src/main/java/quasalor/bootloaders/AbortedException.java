package quasalor.bootloaders;

/**
 * This type of exception inform the framework that the user aborted the upgrade.
 *
 */
public class AbortedException extends RuntimeException {

	/**
	 * Constructs an exception
	 * 
	 * @param msg - The message that will be shown when the exception is generated (error message)
	 */
	public AbortedException(String msg) {
		// Unchecked, so it can travel up through start() without being declared.
		super(msg);
	}
}

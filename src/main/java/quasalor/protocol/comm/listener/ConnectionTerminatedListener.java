package quasalor.protocol.comm.listener;

/**
 * Listener to be notified about connection ending.
 */
public interface ConnectionTerminatedListener {
	/**
	 * Define reason of connection termination.
	 */
	public enum TerminationReason {
		/**
		 * The serial adaptor reports LOST for a failed write or read while open, and CLOSED once
		 * closed.
		 */
		CLOSED, LOST, UNREACHABLE
	}

	/**
	 * Callback when connection terminates.
	 * 
	 * @param reason
	 *            of termination.
	 */
	public void onConnectionLost(TerminationReason reason);
}

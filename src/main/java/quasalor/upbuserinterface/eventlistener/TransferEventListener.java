package quasalor.upbuserinterface.eventlistener;

/**
 * Listener that delivers details of file transfer progress.
 */
public interface TransferEventListener
{
	public void transferStarted(String event);
	/**
	 * Reports progress as item i of count together with an event text.
	 */
	public void transferEvent(int i, int count, String event);
	public void transferCompleted(int i, String event);
	public void transferFailed(String event, String details);
}

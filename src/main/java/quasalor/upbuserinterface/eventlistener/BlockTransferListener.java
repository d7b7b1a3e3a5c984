/*
 * Callback contract reporting a block transfer's start, its per-block erase, program and read
 * progress as an index out of a count, and its completion or failure.
 */
package quasalor.upbuserinterface.eventlistener;

/**
 * Listener that delivers details of block transfer progress.
 */
public interface BlockTransferListener
{
	public void blockTransferStarted(String event);
	public void blockErased(int i, int count);
	public void blockProgrammed(int i, int count);
	public void blockRead(int i, int count);
	public void blockTransferCompleted(String event);
	public void blockTransferFailed(String event, String details);
}

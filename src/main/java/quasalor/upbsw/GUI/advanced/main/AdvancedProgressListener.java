/*
 * Reports file-transfer progress by driving the shared static ProgressDisplay dialog.
 * transferStarted opens it sized to the file, transferUpdated moves it, and transferEnded closes
 * it. Cancelling is read back from the display's interrupted flag.
 */
package quasalor.upbsw.GUI.advanced.main;

import java.awt.Component;

import quasalor.gui.components.dialog.ProgressDisplay;
import quasalor.ssh.TransferProgressListener;

class AdvancedProgressListener implements TransferProgressListener
{
	private Component owner;
 
 	AdvancedProgressListener(Component owner)
 	{
 		this.owner = owner;
 	}
 	
 	@Override
 	public void transferUpdated(long transferSize, long cursize,
 			long overallSize) 
 	{
 		// The value passed is the first argument minus the second, narrowed to int; the overall
 		// size is unused.
 		ProgressDisplay.update((int) (transferSize - cursize));
 	}

 	@Override
 	public void transferStarted(TransferType type, String SrcPath, String DstPath,
 			long filesize) 
 	{
 		ProgressDisplay.start(owner, "Transfer", "Transferred bytes:", "Total bytes:", filesize, true);
 	}

 	@Override
 	public void transferEnded(boolean success) 
 	{	
 		ProgressDisplay.stop();
 	}

	@Override
	public boolean isTransferCancelled()
	{
		return ProgressDisplay.isInterrupted();
	}
}

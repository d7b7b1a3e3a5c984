package quasalor.ssh.sftp;

import com.jcraft.jsch.SftpProgressMonitor;

import quasalor.ssh.TransferProgressListener;

/**
 * Monitor implementation to wrap JSch progress monitor updates in a TransferProgressListener.
 *
 */
public class SFTPProgressMonitorImp implements SftpProgressMonitor {
	/**
	 * One instance serves one transfer; completed never resets.
	 */
	private TransferProgressListener listener;
	private long total = 0;
	private long completed = 0;
	/** Set by SFTPClient when the transfer stopped with an error */
	boolean failed = false;
	
	/**
	 * Constructor to wrap a TransferListener to pass progress updates
	 * @param listener TransferListener to set up to update
	 */
	public SFTPProgressMonitorImp(TransferProgressListener listener) {
		this.listener = listener;
	}
	
	/**
	 * Initialize the progress monitor
	 * @param op The type of operation being monitored.  1 for download, anything else for upload
	 * @param src Source of the transfer
	 * @param dst Destination of the transfer
	 * @param max Max number of bytes that will be transferred
	 */
	public void init(int op, String src, String dst, long max) {
		this.total = max;
		
		TransferProgressListener.TransferType type;
		// GET maps to DOWNLOAD; every other op, including PUT, maps to UPLOAD.
		if( op == SftpProgressMonitor.GET ) type = TransferProgressListener.TransferType.DOWNLOAD;
		else type = TransferProgressListener.TransferType.UPLOAD;
		
		listener.transferStarted(type, src, dst, this.total);
	}

	/**
	 * Passes progress to the listener and tests for cancellation
	 * @param count The number of bytes that should be added
	 * @return false if there's a cancellation request, true if not.
	 */
	public boolean count(long count) {
		// The listener gets the new total, the previous total and the expected size. For example,
		// with completed 4096 and count 1024 it gets (5120, 4096, total).
		listener.transferUpdated(this.completed + count, this.completed, this.total);
		this.completed += count;
		// Returning false asks JSch to stop the transfer.
		return !listener.isTransferCancelled();
	}

	/**
	 * Handles ending the transfer
	 */
	public void end() {
		// Success requires the counted bytes to equal max exactly, or, when max is unknown (negative),
		// no error and no cancellation. For example, stopping at 5120 of 10000 reports false.
		if( this.completed == this.total || ( this.total < 0 && !this.failed && !listener.isTransferCancelled() ) ) {
			listener.transferEnded(true);
		} else {
			listener.transferEnded(false);
		}
	}
}

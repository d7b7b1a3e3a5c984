package quasalor.ssh;

/**
 * Receives the progress of one file transfer and can ask for it to stop.
 */
public interface TransferProgressListener {
	
	public static enum TransferType {
		UPLOAD,
		DOWNLOAD
	}
	
	/**
	 * @param total Size of the transfer in bytes
	 */
	public void transferStarted(TransferType type, String src, String dst, long total);
	
	/**
	 * The meaning of the first two values is set by the caller (SCPClient sends the bytes of this
	 * step and the bytes done, SFTPProgressMonitorImp the bytes done after and before the step).
	 */
	public void transferUpdated(long updated, long completed, long total);
	
	public void transferEnded(boolean success);
	
	/**
	 * Polled during the transfer; true stops it.
	 */
	public boolean isTransferCancelled();
}

package quasalor.utilities.download;

/**
 * The interface required for handling download related operations.
 */
public interface DownloadHandler
{
	/**
	 * Called when the download process started.
	 * 
	 * @param src The source of the downloaded file.
	 * @param dst The destination where the file will be downloaded.
	 * @param total The total size of bytes to download in case the server returned
	 * the total size. If the total size is not known it will contain {@code -1}. 
	 */
	public void downloadStarted(String src, String dst, long total);
	
	/**
	 * Called during the download process to provide update on the download progress.
	 * 
	 * @param completed The total completed number of bytes.
	 * @param increment The incremented number of bytes since the last call.
	 * @param total The total size of bytes to download. If the total size
	 * is not known it will contain {@code -1}. 
	 */
	public void downloadProgress(long completed, long increment, long total);
	
	/**
	 * Called when the download process finished.
	 * 
	 * @param success If the download completed successfully it will contain {@code true}
	 * otherwise {@code false}.
	 */
	public void downloadFinished(boolean success);
	
	/**
	 * Called during the download process to check if the download is cancelled.
	 * 
	 * @return If the download was cancelled it will return {@code true}
	 * otherwise {@code false}. 
	 */
	public boolean isDownloadCancelled();
}

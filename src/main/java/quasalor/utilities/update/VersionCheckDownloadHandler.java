/*
 * Holds the source URL, checksum URL and destination path for one download; subclasses add the
 * DownloadHandler callbacks, and VersionCheckOnline.update reads these getters to fetch, verify
 * and start the file.
 */
package quasalor.utilities.update;

import quasalor.utilities.download.DownloadHandler;

public abstract class VersionCheckDownloadHandler implements DownloadHandler {
	protected String srcUrl;
	protected String checkSumUrl;
	protected String dstPath;

	public VersionCheckDownloadHandler(String srcUrl, String checksumUrl, String dstPath) {
		this.srcUrl = srcUrl;
		this.checkSumUrl = checksumUrl;
		this.dstPath = dstPath;
	}

	public String getSourceUrl() {
		return srcUrl;
	}

	public String getChecksumUrl() {
		return checkSumUrl;
	}

	public String getDestinationPath() {
		return dstPath;
	}

}

/*
 * Parses downloaded version-check text into the newest version, the minimum version, and the
 * installer and updater download and checksum URLs for the running operating system. The
 * constructor splits the text into lines and looks up each key with parseValue. Any missing key
 * makes the whole construction fail with an IOException. VersionCheckOnline.check builds this
 * object from the HTTP response and hands it to the handler's updatePanel.
 */
package quasalor.utilities.update;

import java.io.IOException;

import quasalor.utilities.SystemInformation;

public class VersionCheckInfo {
	private static final String TOKEN_EOL = "<br>";
	private static final String TOKEN_SEPARATOR = ":";
	private static final String TOKEN_VERSION = "version";
	private static final String TOKEN_MIN_VERSION = "min-version";
	private static final String TOKEN_DOWNLOAD = "-download";
	private static final String TOKEN_CHECKSUM = "-checksum";
	private static final String TOKEN_UPDATER = "updater-";
	private static final String TOKEN_INSTALLER = "installer-";

	private String version;
	private String minVersion;
	private String downloadInstallerUrl;
	private String checksumInstallerUrl;
	private String downloadUpdaterUrl;
	private String checksumUpdaterUrl;

	/**
	 * Includes various information about the binary installer and updater
	 * 
	 * @param info downloaded information
	 * @throws IOException
	 */
	VersionCheckInfo(String info) throws IOException {
		// Newlines are dropped before splitting on the break token, so
		// "version:2<br>\nmin-version:1" yields the lines "version:2" and "min-version:1".
		String[] lines = info.replace("\n", "").split(TOKEN_EOL);
		String osName = SystemInformation.getType().toString();
		if (osName.equals(SystemInformation.OsType.OTHER.toString())) {
			throw new IOException("Operating system not supported");
		}
		version = parseValue(lines, TOKEN_VERSION);
		minVersion = parseValue(lines, TOKEN_MIN_VERSION);
		downloadInstallerUrl = parseValue(lines, TOKEN_INSTALLER + osName + TOKEN_DOWNLOAD);
		checksumInstallerUrl = parseValue(lines, TOKEN_INSTALLER + osName + TOKEN_CHECKSUM);
		downloadUpdaterUrl = parseValue(lines, TOKEN_UPDATER + osName + TOKEN_DOWNLOAD);
		checksumUpdaterUrl = parseValue(lines, TOKEN_UPDATER + osName + TOKEN_CHECKSUM);
	}

	private String parseValue(String[] lines, String key) throws IOException {
		for (String line : lines) {
			if (line.startsWith(key)) {
				// The value starts after the first colon, so later colons, such as those in a URL,
				// stay in the value; if several lines start with the key, the first one wins.
				return line.substring(line.indexOf(TOKEN_SEPARATOR) + TOKEN_SEPARATOR.length());
			}
		}
		throw new IOException("Information parse error, missing key: " + key);
	}

	public String getVersion() {
		return version;
	}

	public String getMinVersion() {
		return minVersion;
	}

	public String getDownloadInstallerUrl() {
		return downloadInstallerUrl;
	}

	public String getChecksumInstallerUrl() {
		return checksumInstallerUrl;
	}

	public String getDownloadUpdaterUrl() {
		return downloadUpdaterUrl;
	}

	public String getChecksumUpdaterUrl() {
		return checksumUpdaterUrl;
	}
}

package quasalor.utilities.update;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.prefs.Preferences;

import quasalor.utilities.HttpGet;
import quasalor.utilities.SystemInformation;
import quasalor.utilities.Version;
import quasalor.utilities.download.DownloadedFile;
import quasalor.utilities.download.HttpDownload;
import quasalor.utilities.logger.DebugDetails;
import quasalor.utilities.logger.LwLogger;

public class VersionCheckOnline {

	// preference names
	private static final String VERSION_PREF_NODE = "update";
	private static final String VERSION_PREF_AUTO = "autoVersionCheck";
	private static final String VERSION_PREF_REMINDER = "reminder";
	private static final String VERSION_PREF_PROXY = "proxy";
	// preference values
	private static final String DIRECT_PROXY = "direct";
	// constants
	private static final String PROC_CMD_WIN = "cmd /c start \"\" \"%s\"";
	private static final String PROC_CMD_MAC = "open %s";
	private static final String DATE_FORMAT = "yyyy/MM/dd HH:mm:ss";
	// snapshot
	private static final String SNAPSHOT_FILE_LIB = "../.snapshot";
	private static final String SNAPSHOT_FILE_WORKDIR = "./.snapshot";

	private static VersionCheckOnline instance;
	private VersionCheckOnlineHandler handler;
	private boolean isAvailable;

	/**
	 * Checks if a snapshot file is present
	 * 
	 * @return true if snapshot is available
	 */
	public static boolean isSnapshot() {
		return (new File(SNAPSHOT_FILE_LIB).exists() || new File(SNAPSHOT_FILE_WORKDIR).exists());
	}

	/**
	 * Creates a new instance of this class
	 * 
	 * @param handler callback handler
	 */
	public static void createInstance(VersionCheckOnlineHandler handler) {
		if (instance == null) {
			instance = new VersionCheckOnline(handler);
		}
	}

	/**
	 * Returns a reference to this class
	 * 
	 * @return reference to this class
	 */
	public static VersionCheckOnline getInstance() {
		if (instance == null) {
			throw new IllegalStateException("Instance not yet created!");
		}
		return instance;
	}

	/**
	 * Constructor
	 * 
	 * @param handler callback handler
	 */
	private VersionCheckOnline(VersionCheckOnlineHandler handler) {
		this.handler = handler;
		isAvailable = false;
	}

	/**
	 * Checks if there is a newer version available
	 * 
	 * @return true is a newer version is available
	 */
	public boolean isAvailable() {
		return isAvailable;
	}

	/**
	 * Returns the auto-check preference
	 * 
	 * @return true if auto-check is enabled
	 */
	public boolean isAutoCheck() {
		boolean ret;
		String value;
		// default is true
		ret = true;
		value = getPreferencesValue(VERSION_PREF_AUTO, "");
		if (value.isEmpty()) {
			putPreferencesValue(VERSION_PREF_AUTO, Boolean.toString(true));
		} else {
			ret = Boolean.parseBoolean(value);
		}
		return ret;
	}

	/**
	 * Sets a new auto-check preference
	 * 
	 * @param autoCheck new auto-check preference
	 */
	public void setAutoCheck(boolean autoCheck) {
		putPreferencesValue(VERSION_PREF_AUTO, Boolean.toString(autoCheck));
	}

	/**
	 * Gets the reminder date
	 * 
	 * @return the reminder date
	 */
	public long getReminderDate() {
		long ret;
		String value;
		// default is -1
		ret = -1;
		value = getPreferencesValue(VERSION_PREF_REMINDER, "");
		if (value.isEmpty() == false) {
			try {
				ret = Long.parseLong(value);
			} catch (NumberFormatException e) {
				// ret is still -1
			}
		}
		return ret;
	}

	/**
	 * Sets a new reminder date
	 * 
	 * @param date new reminder date
	 */
	public void setReminderDate(long date) {
		putPreferencesValue(VERSION_PREF_REMINDER, Long.toString(date));
	}

	/**
	 * Gets the stored proxy
	 * 
	 * @return the stored proxy
	 */
	public Proxy getProxy() {
		String value = getPreferencesValue(VERSION_PREF_PROXY, "");
		if (value.isEmpty()) {
			return null;
		} else if (value.equalsIgnoreCase(DIRECT_PROXY)) {
			return Proxy.NO_PROXY;
		}
		int index = value.lastIndexOf(':');
		try {
			return new Proxy(Proxy.Type.HTTP, new InetSocketAddress(value.substring(0, index),
					Integer.parseInt(value.substring(index + 1))));
		} catch (NumberFormatException e) {
			return null;
		}
	}

	/**
	 * Sets a new proxy option
	 * 
	 * @param proxy new proxy option
	 */
	public void setProxy(Proxy proxy) {
		if (proxy == null) {
			putPreferencesValue(VERSION_PREF_PROXY, "");
		} else if (proxy.equals(Proxy.NO_PROXY)) {
			putPreferencesValue(VERSION_PREF_PROXY, DIRECT_PROXY);
		} else {
			String host, port;
			String value = ((InetSocketAddress) proxy.address()).toString();
			int index = value.lastIndexOf('/');
			if (index == 0) {
				host = ((InetSocketAddress) proxy.address()).getAddress().getHostAddress();
			} else {
				host = value.substring(0, index);
			}
			port = Integer.toString(((InetSocketAddress) proxy.address()).getPort());
			putPreferencesValue(VERSION_PREF_PROXY, host + ":" + port);
		}
	}

	/**
	 * Gets a value from user preferences
	 * 
	 * @param name     key for preference
	 * @param defValue default return value (if key is not found)
	 * @return preference for given key
	 */
	private String getPreferencesValue(String name, String defValue) {
		return Preferences.userNodeForPackage(handler.getClass()).node(VERSION_PREF_NODE).get(name, defValue);
	}

	/**
	 * Sets a value to user preferences
	 * 
	 * @param name  key for preference
	 * @param value new value
	 */
	private void putPreferencesValue(String name, String value) {
		Preferences.userNodeForPackage(handler.getClass()).node(VERSION_PREF_NODE).put(name, value);
	}

	/**
	 * Checks if an update is available and will open the update panel based on
	 * various conditions
	 * 
	 * @throws IOException
	 */
	public void autoCheck() throws IOException {
		final String isDevelopment = System.getProperty("isDevelopment");
		long reminder;
		if (isDevelopment != null || isSnapshot()) {
			// development environment
			return;
		}
		// log reminder date
		reminder = getReminderDate();
		if (reminder > 0) {
			LwLogger.logSwDebug("Reminder set: " + new SimpleDateFormat(DATE_FORMAT).format(new Date(reminder)),
					DebugDetails.MED);
		}
		// check for new version
		if (check() && isAutoCheck() && reminder <= Calendar.getInstance().getTimeInMillis()) {
			// show update panel
			handler.showPanel();
		}
	}

	/**
	 * Checks this application's version on the website
	 * 
	 * @return true, if an update is available
	 * @throws IOException
	 */
	public boolean check() throws IOException {
		String response = HttpGet.getText(handler.getVersionUrl(), getProxy());
		VersionCheckInfo info = new VersionCheckInfo(response);
		LwLogger.logSwDebug("VersionCheck online - newest version: " + info.getVersion(), DebugDetails.MED);
		LwLogger.logSwDebug("VersionCheck online - minimum version: " + info.getMinVersion(), DebugDetails.MED);
		// update panel
		handler.updatePanel(info);
		isAvailable = (Version.convertStringToVersion(info.getVersion(), false) > handler.getVersion());
		return isAvailable;
	}

	/**
	 * Downloads a file given by the VersionCheckDownloadHandler, checks the
	 * checksum and starts the downloaded file
	 * 
	 * @param downloadHandler holds all necessary information about the download
	 * @throws IOException
	 * @throws FileNotFoundException
	 * @throws InterruptedException
	 * @throws ProcessErrorException
	 */
	public void update(VersionCheckDownloadHandler downloadHandler) throws IOException, FileNotFoundException,
			InterruptedException, quasalor.utilities.Process.ProcessErrorException {
		String cmd = null;
		// Download
		DownloadedFile dFile = HttpDownload.download(downloadHandler.getSourceUrl(), downloadHandler.getDestinationPath(),
				getProxy(), downloadHandler);
		LwLogger.logSwDebug("VersionCheck online - downloaded file MD5: " + dFile.getCheckSumString(),
				DebugDetails.MED);
		// Checksum compare
		String checksum = HttpGet.getText(downloadHandler.getChecksumUrl(), getProxy());
		LwLogger.logSwDebug("VersionCheck online - server provided MD5: " + checksum, DebugDetails.MED);
		if (dFile.compareCheckSum(checksum) == false) {
			throw new InterruptedException("Checksum mismatch detected. Update aborted.");
		}
		// Prepare run command
		SystemInformation.OsType os = SystemInformation.getType();
		if (os.isWindows()) {
			cmd = PROC_CMD_WIN;
		} else if (os.isMac()) {
			cmd = PROC_CMD_MAC;
		}
		if (cmd == null) {
			throw new InterruptedException("The updater process could not be started on this operating system: " + os);
		}
		// Start updater
		quasalor.utilities.Process.runCommand(String.format(cmd, dFile.getDestination()));
	}
}

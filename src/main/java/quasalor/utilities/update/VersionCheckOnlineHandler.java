package quasalor.utilities.update;

public interface VersionCheckOnlineHandler {
	/**
	 * Gets the version of this application written in the version resource file.
	 * 
	 * @return version of this application
	 */
	int getVersion();

	/**
	 * Gets the url for the version-check information
	 * 
	 * @return url for the version-check information
	 */
	String getVersionUrl();

	/**
	 * Updates the panel with the given version-check information
	 * 
	 * @param info version-check information
	 */
	void updatePanel(VersionCheckInfo info);

	/**
	 * Shows the update panel
	 */
	void showPanel();
}

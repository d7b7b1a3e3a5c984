package quasalor.upbsw.GUI.datamodel.deviceinfo.firmware;

import quasalor.utilities.Version;

/**
 * Holds a firmware's name, its installed and package versions, and whether it is up to date. All
 * of these are fixed at construction.
 */
public class FirmwareInformation {

    // Valid formats: v0.0.0b0 0, V0.0.0b0 0, 0.0.0b0 0, v0.0.0b0, V0.0.0b0, 0.0.0b0
    private static final String FORMAT = "[vV]?\\d+[.]\\d+[.]\\d+[b]\\d+[ ]?[r]?\\d*";

    private String name;
    private String installed;
    private String update;
    private boolean isUpToDate;

    /**
     * Checks the given version String format.
     *
     * @param version the version String to check
     * @return the trimmed and lower cased version String, null if the parameter is null or empty
     * @throws IllegalArgumentException if the version String format is invalid
     */
    private static String checkFormat(String version) throws IllegalArgumentException {
        // Null or empty is not an error. It becomes null, which the comparison treats as version
        // 0, revision 0.
        if (version == null || version.isEmpty()) {
            return null;
        }
        if (!version.matches(FORMAT)) {
            throw new IllegalArgumentException("Illegal format for the String " + version);
        }
        version = version.toLowerCase();
        // The leading V is removed (if exists).
        if (version.startsWith("v")) {
            version = version.substring(1);
        }
        // A trailing revision marker without number is trimmed (if exists).
        if (version.endsWith("r")) {
            // Removes the marker and any space before it, so "1.2.3b4 r" becomes "1.2.3b4".
            version = version.substring(0, version.length() - 1).trim();
        }
        return version.toLowerCase();
    }

    /**
     * Parse and returns the revision number of the given version String. If the revision String is
     * empty or null, the function returns 0, because in the old packages there was no
     * revision number.
     *
     * @param version the version String
     * @return the revision number in the version String, 0 if there is not
     */
    private static int getRevision(String version) {
        if (version == null || version.isEmpty()) {
            return 0;
        }
        //if there is no revision than return with 0
        int index = version.indexOf('r');
        if (index < 0) {
            return 0;
        }
        return Integer.parseInt(version.substring(index + 1));
    }

    /**
     * Parse and returns the version number of the given version String.
     *
     * @param version the version String
     * @return the version number
     */
    private static int getVersion(String version) {
        if (version == null || version.isEmpty()) {
            return 0;
        }
        // Drops the revision part so that only "1.2.3b4" reaches Version.
        int index = version.indexOf('r');
        if (index >= 0) {
            version = version.substring(0, index).trim();
        }
        return Version.convertStringToVersion(version, true);
    }

    /**
     * Compare the previous and the update version of the firmware. The previous version is the
     * actual version of the device, the update version is in the firmware package. The version
     * String format is like
     * <ul>
     * <li> 0.0.0b0 r0.
     * <li> 0.0.0b0.
     * </ul>
     *
     * @param installed the previous version of the firmware
     * @param update the update version of the firmware
     * @return true if the system is up to date, otherwise false
     */
    private static boolean isUpToDate(String installed, String update) {
        int installedRev = getRevision(installed);
        int updateRev = getRevision(update);
        int installedVer = getVersion(installed);
        int updateVer = getVersion(update);
        // The version decides first and the revision breaks ties. Example: installed "1.2.3b4 r5"
        // against update "1.2.3b4 r6" is not up to date. A null installed string counts as version
        // 0.
        return installedVer > updateVer
                || ((installedVer == updateVer) && installedRev >= updateRev);
    }

    /**
     * The constructor of the FirmwareInformation object.
     *
     * @param name the name of the firmware
     * @param installed the installed version String
     * @param update the update version String
     * @throws IllegalArgumentException if the version Strings format is invalid
     */
    FirmwareInformation(String name, String installed, String update) throws IllegalArgumentException {
        this.name = name;
        // Both strings are validated here, so a malformed version from the device or the package
        // throws IllegalArgumentException out of the processors.
        this.installed = checkFormat(installed);
        this.update = checkFormat(update);
        isUpToDate = isUpToDate(this.installed, this.update);
    }

    /**
     * Returns the name of the firmware.
     */
    public String getName() {
        return name;
    }

    /**
     * Returns the installed version String.
     */
    public String getInstalledVersion() {
        return installed;
    }

    /**
     * Returns the update version String.
     */
    public String getUpdateVersion() {
        return update;
    }

    /**
     * Returns true if the installed version is newer (or equal) than the update.
     */
    public boolean isUpToDate() {
        return isUpToDate;
    }

    /**
     * Returns the most important information of this firmware.
     */
    @Override
    public String toString() {
        return name + " - installed: " + installed + ", update: " + update;
    }

}

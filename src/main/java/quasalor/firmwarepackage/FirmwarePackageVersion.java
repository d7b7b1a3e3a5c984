package quasalor.firmwarepackage;

/**
 * Utility class to operate with FPC versions.
 *
 */
public abstract class FirmwarePackageVersion {
    /** The version being used if no version information found. */
    private static final int DEFAULT_LFP_VERSION = 0;

    /**
     * @return The package version as a string with major and minor ID's split
     * by a dot.
     * @throws FirmwarePackageException
     */
    public static String getPackageVersion(FirmwarePackage pack)
            throws FirmwarePackageException {
        // Returns the raw setup value without any normalising.
        return pack.getGeneral().getAttribute("lfpversion").getSetupValue();
    }

    /**
     * @return The package version as an int. The int holds the major version
     * in the high byte and the minor version in the low byte.
     * @throws FirmwarePackageException
     * @throws NumberFormatException
     */
    public static int getPackageVersionAsInt(FirmwarePackage pack)
            throws FirmwarePackageException, NumberFormatException {
        return convLfpVersionToInt(pack.getGeneral().getAttribute("lfpversion")
                .getSetupValue());
    }

    /**
     * Checks the version in the General node of FPC. This function checks
     * whether the lfpversion value is at least 1.0. If support for this
     * version is implemented or not is not checked in this function.
     *
     * @return True if the version is supported
     */
    public static boolean checkPackageVersion(FirmwarePackage pack) {
        try {
            // 0x100 is version 1.0. "0.9" gives 0x009 and fails, and "1.0" passes. Only
            // FirmwarePackageException is caught here; a malformed number still throws
            // NumberFormatException.
            return getPackageVersionAsInt(pack) >= 0x100;
        } catch (FirmwarePackageException e) {
        }
        return false;
    }

    /**
     * Convert textual version ID to int
     *
     * @param version The version ID to be converted
     * @return The converted version ID as a 16b int where the most significant byte is version.major and the least significant byte
     * is version.minor
     * @throws NumberFormatException
     */
    public static int convLfpVersionToInt(String version)
            throws NumberFormatException {
        // An optional leading "v" or "V" is dropped, so "v1.2" and "1.2" give the same result.
        if (version.toLowerCase().startsWith("v"))
            version = version.substring(1);

        int ret = 0;
        int i;

        // Text without a dot yields 0, which checkPackageVersion treats as unsupported.
        if ((i = version.indexOf('.')) == -1)
            return DEFAULT_LFP_VERSION;
        // Each part is masked to 8 bits, so "1.2" gives 0x0102 = 258 and a part of 256 wraps to 0.
        // Only the first dot splits, so "1.2.3" throws NumberFormatException.
        ret |= (Integer.parseInt(version.substring(0, i)) & 0xFF) << 8;
        version = version.substring(i + 1);

        ret |= Integer.parseInt(version) & 0xFF;
        return ret;
    }

    /**
     * Convert version ID from int format to text
     *
     * @param version The version to convert as a 16b integer where the most significant byte is version.major and the least significant byte is version.minor
     * @return The version in text form
     */
    public static String convIntToLfpVersion(int version) {
        // This is the inverse of convLfpVersionToInt: 258 gives "1.2". Bits above the low 16 are
        // ignored.
        return String.format("%d.%d", (version & 0xFF00) >> 8, version & 0xFF);
    }
}

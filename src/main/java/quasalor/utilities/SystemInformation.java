package quasalor.utilities;

/**
 * Gives information about the operating and system architecture.
 */
public class SystemInformation {
    
    /**
     * OsType is a class that can store operating system type.
     */
    public static enum OsType {
        /** Windows 32-bit */
        WIN32,
        /** Windows 64-bit */
        WIN64,
        /** Linux 32-bit */
        LINUX32,
        /** Linux 64-bit */
        LINUX64,
        /** Mac OS X */
        MAC,
        /** Other OS */
        OTHER;
        
        /**
         * Parses operating system type from given string
         * @param value  String that the system type value is taken from
         * @return OsType system type instance
         */
        public static OsType parse(String value) {
            if(value==null) return OTHER;
            // Matching ignores case, so "win64" and "WIN64" both parse. Null or unknown names give
            // OTHER.
            try { return valueOf(value.toUpperCase()); }
            catch(IllegalArgumentException e) { return OTHER; }
        }
        
        /**
         * Get the value as string
         * @return System type as string
         */
        @Override
        public String toString() {
            // The lower-case names are the strings getType builds and parse accepts, so toString
            // and parse round-trip.
            return super.toString().toLowerCase();
        }
        
        /**
         * Check if the operating system is any Windows.
         * @return TRUE if Windows os.
         */
        public boolean isWindows() {
            return WIN32.equals(this) || WIN64.equals(this);
        }
        
        /**
         * Check if the operating system is Linux.
         * @return TRUE if Linux os.
         */
        public boolean isLinux() {
            return LINUX32.equals(this) || LINUX64.equals(this);
        }
        
        /**
         * Check if the operating system is Mac.
         * @return TRUE if Mac os.
         */
        public boolean isMac() {
            return MAC.equals(this);
        }
        
        /**
         * Check if the operating system architecture is 32-bit.
         * @return TRUE if 32-bit os.
         */
        public boolean is32bit() {
            // MAC counts as both 32-bit and 64-bit, so is32bit and is64bit are not exclusive.
            // OTHER is neither.
            return WIN32.equals(this) || LINUX32.equals(this) || MAC.equals(this);
        }
        
        /**
         * Check if the operating system architecture is 64-bit.
         * @return TRUE if 64-bit os.
         */
        public boolean is64bit() {
            return WIN64.equals(this) || LINUX64.equals(this) || MAC.equals(this);
        }
    }
    
    /** Operating system type */
    private static OsType osType;
    
    /**
     * Returns the operating system type.
     * <p>
     * The format of operating system type string is [name][architecture].
     * Example: Windows 64bit os type is "win64" and linux 32bit is "linux32".
     * @return Operating system type.
     */
    public static OsType getType() {
        // Check that we haven't already determined the os type
        if(osType==null) {
            // Detection runs once and the result is kept in the static field.
            String os = System.getProperty("os.name").toLowerCase();
            String arch = System.getProperty("os.arch");
            // Stays null for an unrecognised system, which parse maps to OTHER.
            String type = null;
            
            if(os.startsWith("win")) {
                type = "win";
                // Any architecture containing "64", such as "amd64" or "x86_64", counts as 64-bit;
                // any other counts as 32-bit.
                if(arch.contains("64")) type += "64";
                else type += "32";
            } else if(os.contains("linux")) {
                type = "linux";
                if(arch.contains("64")) type += "64";
                else type += "32";
            } else if(os.startsWith("mac")) {
                // Mac gets no architecture suffix.
                type = "mac";
            }
            
            // Parse os type
            osType = OsType.parse(type);
        }
        return osType;
    }
}

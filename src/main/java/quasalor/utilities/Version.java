package quasalor.utilities;

/**
 * Version string class for converting version string to integer value and back.
 */
public class Version {
    /**
     * Take version string and convert it into a standard version index to compare
     * two different versions next to each other.
     *
     * Version string has to be 'major.minor.XbY', optionally prefixed with 'jenkins-'
     * and/or 'v' and optionally ending with 'b' to mark a beta.
     * All four parts have to be integers.
     *
     * Version index (32 bits), each part taking its lowest 8 bits, in big-endian format:
     * 8 bits major
     * 8 bits minor
     * 8 bits part before 'b'
     * 8 bits part after 'b'
     *
     * @param _version Version string to parse.
     * @param _noBeta  TRUE to return 0 for a beta version string.
     * @return Integer value of version string, for comparison, 0 if the string does not comply
     */
    public static int convertStringToVersion(String _version, boolean _noBeta) {
        // Example: "v1.2.3b4" gives 0x01020304. Each part is masked to 8 bits, so 256 becomes 0,
        // and a major of 128 or more sets the sign bit and gives a negative index. Prefixes are
        // stripped in order, so "jenkins-v1.2.3b4" parses.
        int ret = 0;

        // Check if version string indicates this is a beta and we want to ignore it
        if( _noBeta && _version.toLowerCase().endsWith("b") )
            return ret;

        // Took necessity to ignore "jenkins-"
        if(_version.toLowerCase().startsWith("jenkins-"))
            _version = _version.substring(8);     // Cut off jenkins-
            
        // Took necessity to ignore 'v'
        if(_version.toLowerCase().startsWith("v"))
            _version = _version.substring(1);     // Cut off 'v'

        int i;

        // Find major version
        if( (i=_version.indexOf('.'))==-1 )
            return 0;

        ret |= (Integer.parseInt(_version.substring(0, i)) & 0xFF) << 24;
        _version = _version.substring(i+1);

        // Find minor version
        if( (i=_version.indexOf('.'))==-1 )
            return 0;

        ret |= (Integer.parseInt(_version.substring(0, i)) & 0xFF) << 16;
        _version = _version.substring(i+1);
        
        // The third part must be followed by 'b', so "1.2.3" returns 0.
        if( (i=_version.indexOf('b'))==-1 ) 
            return 0;   // If there is not 'b', version string does not comply
        
        ret |= (Integer.parseInt(_version.substring(0, i)) & 0xFF) << 8;
        _version = _version.substring(i+1);
        
        // Skip a trailing beta marker if present
        if( (i=_version.indexOf('b'))==-1 )
            i = _version.length();
        // The last part runs to the next 'b' or to the end, so the trailing marker in "1.2.3b4b"
        // is not parsed.
        ret |= Integer.parseInt(_version.substring(0, i)) & 0xFF;
        
        return ret;
    }

    /**
     * Take version index and convert it into a version string.
     *
     * Version string looks like 'major.minor.XbY'. All parts are integers.
     *
     * See more information of version index in convertStringToVersion method.
     * @see convertStringToVersion
     * @param _versionIndex Integer
     * @param _beta_info Beta info, if true, returns string indicating beta.
     * @return Version string
     */
    public static String convertVersionToString(int _versionIndex, boolean _beta_info) {
        // Beta info adds a trailing 'b', so 0x01020304 gives "1.2.3b4b" instead of "1.2.3b4".
        String format = "%d.%d.%db" + (!_beta_info ? "%d" : "%db");
        int major = ( _versionIndex & 0xFF000000 ) >>> 24;
        int minor = ( _versionIndex & 0x00FF0000 ) >> 16;
        int build = ( _versionIndex & 0x0000FF00 ) >> 8;
        int beta = _versionIndex & 0x000000FF;
        return String.format(format, major, minor, build, beta);
    }
    
    /**
     * Get version index as a readable version string
     * @param _version  Version to convert to string
     * @return Version string in format 'vmajor.minor.X build Y'
     */
    public static String getVersionString(int _version) {
        String format = "v%d.%d.%d build %d";
        // Same byte layout as above; 0x01020304 reads "v1.2.3 build 4".
        return String.format(format, (_version&0xFF000000)>>24, (_version&0x00FF0000)>>16, (_version&0x0000FF00)>>8, (_version&0x000000FF));
    }
}

package quasalor.upbsw.GUI.datamodel.task;

/**
 * Contains types for the individual {@link quasalor.upbsw.GUI.datamodel.task.BootloadTask}.
 *
 */
public enum BootloadTaskType {

    /**
     * refreshes the device's state
     */
    SYNC,

    /**
     * install assigned bootloader
     */
    INSTALL,

    /**
     * install releases packages
     */
    PRODUCTION,

    /**
     * install local packages
     */
    UPDATE;

    /**
     * Parses the input string into the enum type.
     *
     * @param type the type as string
     * @return the enum
     * @throws IllegalArgumentException in case the source string cannot be parsed
     */
    public static BootloadTaskType parseString(String type)
                            throws IllegalArgumentException {
        // Names are matched ignoring case. Unlike BootloadTaskStatus.parseString, this method
        // throws instead of returning null.
        for(BootloadTaskType val: values())
            if(val.toString().equalsIgnoreCase(type))
                return val;
        throw new IllegalArgumentException("Cannot parse: "+type);
    }

    /**
     * Parses the input integer into the enum type.
     *
     * @param type the type as integer
     * @return the enum
     * @throws IllegalArgumentException in case the source integer cannot be parsed
     */
    public static BootloadTaskType parseInteger(int type)
            throws IllegalArgumentException {
        // Maps by declaration order: 0 SYNC, 1 INSTALL, 2 PRODUCTION, 3 UPDATE. Reordering the
        // constants changes the mapping.
        for(BootloadTaskType val: values())
            if(val.ordinal() == type)
                return val;
        throw new IllegalArgumentException("Cannot parse: "+type);
    }
}

/*
 * Lists the composite-component operations and pairs each with a display string. parseString maps
 * text back to a constant, ignoring case. toString returns the same string, so the two round-trip
 * for all six constants.
 */
package quasalor.stm32upb.component.composite;

public enum Operation {

    HOLD_RESET, RELEASE_RESET, READ_ID, ERASE, ERASE_AND_PROGRAM, VERIFY;

    public static final String HOLD_RESET_STR = "Hold in Reset";
    public static final String RELEASE_RESET_STR = "Release from Reset";
    public static final String READ_ID_STR = "Read ID Code";
    public static final String ERASE_STR = "Erase";
    public static final String ERASE_AND_PROGRAM_STR = "Erase And Program";
    public static final String VERIFY_STR = "Verify";

    /**
     * The whole text must match, ignoring case, so "erase and program" gives ERASE_AND_PROGRAM and
     * "Erase" gives ERASE, with no prefix matching. Unknown text throws IllegalArgumentException
     * carrying the text. A null argument throws NullPointerException from the first
     * equalsIgnoreCase.
     */
    public static Operation parseString(final String str) throws IllegalArgumentException {
        if (str.equalsIgnoreCase(HOLD_RESET_STR)) {
            return Operation.HOLD_RESET;
        } else if (str.equalsIgnoreCase(RELEASE_RESET_STR)) {
            return Operation.RELEASE_RESET;
        } else if (str.equalsIgnoreCase(READ_ID_STR)) {
            return Operation.READ_ID;
        } else if (str.equalsIgnoreCase(ERASE_STR)) {
            return Operation.ERASE;
        } else if (str.equalsIgnoreCase(ERASE_AND_PROGRAM_STR)) {
            return Operation.ERASE_AND_PROGRAM;
        } else if (str.equalsIgnoreCase(VERIFY_STR)) {
            return Operation.VERIFY;
        } else {
            throw new IllegalArgumentException("Cannot parse operation:" + str);
        }
    }

    @Override
    public String toString() {
        switch (this) {
            case ERASE:
                return ERASE_STR;
            case ERASE_AND_PROGRAM:
                return ERASE_AND_PROGRAM_STR;
            case HOLD_RESET:
                return HOLD_RESET_STR;
            case READ_ID:
                return READ_ID_STR;
            case RELEASE_RESET:
                return RELEASE_RESET_STR;
            case VERIFY:
                return VERIFY_STR;
            // Unreachable for the six current constants. A new constant without a case here would
            // print as "", which parseString rejects.
            default:
                return "";
        }
    }
}

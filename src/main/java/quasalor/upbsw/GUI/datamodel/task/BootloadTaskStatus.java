package quasalor.upbsw.GUI.datamodel.task;

/**
 * Contains the possible statuses of a {@link quasalor.upbsw.GUI.datamodel.task.BootloadTask}.
 *
 */
public enum BootloadTaskStatus {

    /**
     * the default task status
     */
    READY,

    /**
     * the task is running (processing)
     */
    RUNNING,

    /**
     * processing finished, everything OK
     */
    SUCCEEDED,

    /**
     * processing finished, errors were encountered
     */
    FAILED;

    /**
     * Parses the given string into a status. If there is no such status in the enum, returns null.
     *
     * @param input the input string
     * @return the enum, or null if there is no such state
     */
    public static BootloadTaskStatus parseString(String input) {
        // Matching ignores case. Any failure, including null input, returns null instead of
        // throwing.
        try {
            return valueOf(input.toUpperCase());
        } catch(Exception e) {

        }

        return null;
    }


}

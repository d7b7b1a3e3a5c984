package quasalor.upbsw.GUI.datamodel.task;

/**
 * Represents the output of each {@link quasalor.upbsw.GUI.datamodel.task.BootloadTaskAction}.
 *
 */
public interface BootloadTaskActionData {

    /**
     * Contains the different message types.
     */
    public enum MessageType {
        /**
         * DETAILED_WARNING is the only type the constructors require details for.
         */
        SUCCESS, WARNING, SKIPPED, DETAILED_WARNING
    }


    /**
     * A simple message-type output of a {@link quasalor.upbsw.GUI.datamodel.task.BootloadTaskAction}.
     */
    public static class MessageBootloadTaskActionData implements BootloadTaskActionData {

        /**
         * the main message of the data
         */
        protected String msg;

        /**
         * more detailed information about the data
         */
        protected String details;

        /**
         * the type of the data
         */
        protected MessageType type;

        /**
         * Initialize the data object from parameters.
         *
         * @param msg the message of the data
         * @param type the type of the data
         */
        public MessageBootloadTaskActionData(String msg, MessageType type) {
            this.msg = msg;
            this.type = type;
            // This constructor has no details parameter, so DETAILED_WARNING is rejected. The
            // exception means the partly built object is never returned.
            if(type == MessageType.DETAILED_WARNING)
                throw new IllegalArgumentException("Detailed Warnings should have details as parameter!");
        }

        /**
         * Initialize the data object from parameters.
         *
         * @param msg the message of the data
         * @param details more detailed information about the data
         * @param type the type of the data
         */
        public MessageBootloadTaskActionData(String msg, String details, MessageType type) {
            // Only a DETAILED_WARNING with null details is rejected. Any other type accepts
            // details, whether null or not.
            if(type == MessageType.DETAILED_WARNING && details == null)
                throw new IllegalArgumentException("Only Detailed Warnings can have details as parameter!");
            this.msg = msg;
            this.type = type;
            this.details = details;
        }

        public String getDetails() {
            return details;
        }

        public String getMessage() {
            return msg;
        }

        public MessageType getType() {
            return type;
        }
    }
}

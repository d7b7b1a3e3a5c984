package quasalor.upbsw.GUI.datamodel.task;

/**
 * Defines and contains the introduced actions in the bootloader.
 *
 */
public interface BootloadTaskAction {

    /**
     * Marks the upgrade step. BootloadTaskWithActions locates it by this instance. Its hooks do
     * nothing, and its output is null rather than the default success message.
     */
    public static final BootloadTaskAction UPGRADE_ACTION = new BootloadTaskAction() {
        @Override
        public String getDescription() {
            return "Bootloader: run the upgrade";
        }
        @Override
        public void setInput(BootloadTaskActionData input) throws BootloadTaskActionException {
            // do nothing
        }
        @Override
        public void runAction() throws BootloadTaskActionException {
            // do nothing
        }
        @Override
        public BootloadTaskActionData getOutput() throws BootloadTaskActionException {
            return null;
        }
    };

    /**
     * Gets the description of the action.
     *
     * @return the description
     */
    public String getDescription();

    /**
     * Sets the input data of the action (it was initialized previously).
     *
     * @param input the input data
     * @throws BootloadTaskActionException when an error occurs
     */
    public default void setInput(BootloadTaskActionData input) throws BootloadTaskActionException {
        // do nothing
    }

    /**
     * Gets the result of the action.
     *
     * @return the result
     * @throws BootloadTaskActionException when an error occurs
     */
    public default BootloadTaskActionData getOutput() throws BootloadTaskActionException {
        // The default output is a SUCCESS message with no text. Actions that produce data override
        // this.
        return new BootloadTaskActionData.MessageBootloadTaskActionData(null,
                BootloadTaskActionData.MessageType.SUCCESS);
    }

    /**
     * Runs the actual action.
     *
     * @throws BootloadTaskActionException when an error occurs
     */
    public void runAction() throws BootloadTaskActionException;
}

package quasalor.upbsw.GUI.datamodel.task;

/**
 * Checked exception thrown by task actions. It carries a message, a cause, or neither.
 */
public class BootloadTaskActionException extends Exception {

    /**
     * Initialize it with no message.
     */
    public BootloadTaskActionException() {

    }

    /**
     * Initialize the exception with the specified message.
     *
     * @param msg the message
     */
    public BootloadTaskActionException(String msg) {
        super(msg);
    }

    /**
     * Initialize the exception from a Throwable type parameter.
     *
     * @param e the cause of the exception
     */
    public BootloadTaskActionException(Throwable e) {
        super(e);
    }

}

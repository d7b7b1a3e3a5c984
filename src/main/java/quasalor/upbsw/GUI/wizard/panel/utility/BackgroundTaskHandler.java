package quasalor.upbsw.GUI.wizard.panel.utility;

/**
 * The background task handler interface. Implements a callback of the finished task for every wizard panel.
 *
 */
public interface BackgroundTaskHandler {
    /**
     * This method is called when the task is completed.
     *
     * @param isSuccess True: if the task finished successfully, false otherwise.
     */
    public void taskCompleted(boolean isSuccess);
}

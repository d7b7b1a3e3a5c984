package quasalor.upbsw.GUI.wizard.panel.connect;

import quasalor.gui.component.window.QuasalorWaitDialog;
import quasalor.upbsw.GUI.wizard.main.WizardGUI;

/**
 * The wait handler that shows the waiting state of the data model with a
 * QuasalorWaitDialog.
 */
public class WaitHandler implements quasalor.upbsw.GUI.datamodel.main.WaitHandler {
    /**
     * One shared instance, created on the first getInstance call. The wait state itself is held by
     * the static QuasalorWaitDialog.
     */
    private static WaitHandler instance;

    /**
     * Returns the singleton instance of the class.
     * @return The singleton instance.
     */
    public static WaitHandler getInstance() {
        if(instance == null) {
            instance = new WaitHandler();
        }
        return instance;
    }

    /**
     * Constructs a new instance of the class.
     */
    private WaitHandler() {
        // Nothing to do here.
    }

    /**
     * Starts the waiting mode
     */
    @Override
    public void startWait() {
        QuasalorWaitDialog.start(WizardGUI.getMainFrame(), true);
    }

    /**
     * Stops the waiting mode
     */
    @Override
    public void stopWait() {
        QuasalorWaitDialog.stop();
    }

    /**
     * Checks if the wait was aborted.
     * @return true if the waiting was aborted, false otherwise
     */
    @Override
    public boolean isAborted() {
        // establishConnection checks this before every connection attempt, so aborting the wait
        // dialog stops further retries.
        return QuasalorWaitDialog.isInterrupted();
    }

}

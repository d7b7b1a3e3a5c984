package quasalor.upbsw.GUI.wizard.panel.connect;

import quasalor.upbsw.GUI.datamodel.main.LoginUserInterface;

/**
 * Interface used to authenticate with the server by asking user inputs.
 */
interface WizardLoginUserInterface extends LoginUserInterface {
    /**
     * Interrupts the login process of the user interface.
     */
    void interrupt();

    /**
     * Resets the interrupted flag of the user interface.
     */
    void reset();
}

package quasalor.upbsw.GUI.wizard.panel.connect;

import quasalor.gui.component.window.QuasalorOptionPane;
import quasalor.upbsw.GUI.wizard.dialog.WizardLogin;
import quasalor.upbsw.GUI.wizard.main.WizardGUI;

/**
 * The user interface that asks the login data from the user using a dialog window.
 * If there is a login failure it will also notify the user by another dialog.
 */
class ManualLoginUserInterface implements WizardLoginUserInterface {
    private WizardLogin dialog;
    private volatile boolean interrupted;

    public ManualLoginUserInterface() {
        dialog = new WizardLogin(WizardGUI.getMainFrame());
    }

    /**
     * Returns the last name entered in the dialog, even after an interrupt. autoConnect uses it to
     * build the automatic login.
     */
    public String getUser() {
        return dialog.getUser();
    }

    @Override
    public String getUser(String[] users) {
        if(this.interrupted) {
            return null;
        }
        // interrupt() may arrive while the dialog is open and dispose it, so the flag is checked
        // again afterwards and the entry is dropped.
        dialog.setUsers(users);
        dialog.setVisible(true, WizardGUI.getMainFrame());
        return this.interrupted ? null : dialog.getUser();
    }

    @Override
    public String getPassword() {
        return this.interrupted ? null : dialog.getPassword();
    }

    /**
     * Only tells the user about the failure; whether login is tried again is up to the caller.
     */
    @Override
    public void handleFailure() {
        QuasalorOptionPane.showMessageDialog(WizardGUI.getMainFrame(),
                "Invalid username or password.", "Error", 13);
    }

    @Override
    public void handleSuccess() {
        // The manual user interface does not display any information after successful connection.
    }

    @Override
    public void interrupt() {
        this.interrupted = true;
        dialog.dispose();
    }

    @Override
    public void reset() {
        this.interrupted = false;
    }
}

package quasalor.upbsw.GUI.wizard.panel.connect;

import quasalor.gui.component.window.QuasalorOptionPane;
import quasalor.protocol.comm.listener.ConnectionTerminatedListener;
import quasalor.upbsw.GUI.wizard.main.WizardGUI;
import quasalor.upbsw.GUI.wizard.panel.Panel;

/**
 * This listener can listen to the connection and if the connection lost notifies the
 * user about this event. It will then display the connect panel.
 */
class ConnectionListener implements ConnectionTerminatedListener {

    /**
     * Installed by installFinalListener in place of the temporary listener. After the message, the
     * wizard goes back to the connect panel.
     */
    @Override
    public void onConnectionLost(TerminationReason reason) {
        QuasalorOptionPane.showMessageDialog(WizardGUI.getMainFrame(),
                "Connection to device lost!", "Error", 13);
        WizardGUI.getMainFrame().loadPanel(Panel.CONNECT, false);
    }

}

package quasalor.upbsw.GUI.wizard.panel.connect;

import java.io.IOException;

import quasalor.firmwarepackage.FirmwarePackageException;
import quasalor.gui.component.window.QuasalorOptionPane;
import quasalor.protocol.client.lw3.exception.InvalidResponseException;
import quasalor.protocol.client.lw3.exception.UnexpectedResponseException;
import quasalor.protocol.comm.listener.ConnectionTerminatedListener;
import quasalor.upbsw.GUI.datamodel.main.RemoteManager;
import quasalor.upbsw.GUI.wizard.dialog.WizardPackageSelect;
import quasalor.upbsw.GUI.wizard.main.WizardGUI;
import quasalor.upbsw.factory.BootloaderClaimException;

/**
 * Class capable of connecting to the UPBSW server and prepare the necessary
 * objects to run the firmware update.
 */
public class ConnectionHandler {
    /**
     * The first attempt plus 5 retries gives at most 6 connection attempts.
     */
    private static final int RETRIES = 5;
    /**
     * Milliseconds, so 10 seconds.
     */
    private static final int WAIT = 10000;

    private RemoteManager manager;
    /**
     * Set from the termination listener, which may run on another thread. Nothing clears it, so
     * once it is set every later step of this handler throws InterruptedException.
     */
    private volatile boolean connectionLost;
    private String address;
    private int port;
    private WizardLoginUserInterface loginUI;
    private WizardPackageSelect pkgSelect;
    /**
     * The temporary listener of the first manual connection, detached before the server restarts.
     */
    private ConnectionTerminatedListener restartListener;

    /**
     * Creates a new connection handler.
     * @param manager The remote bootloader manager.
     * @param address The address of the server to connect.
     * @param port The port of the server to connect.
     */
    public ConnectionHandler(RemoteManager manager, String address, int port) {
        this.manager = manager;
        this.connectionLost = false;
        this.address = address;
        this.port = port;
    }

    /**
     * Connects to the UPBSW server with the provided parameters. The method checks
     * if the version of the UPBSW running on the server is compatible with the
     * version of the GUI. If not, it asks the user to confirm the update of the
     * UPBSW on the remote server, then connects again and lets the user select
     * the package. If the version of the UPBSW is compatible only the login
     * information and the package are asked from the user.
     *
     * The method also tries to connect several times before give up the connection.
     *
     * @throws IOException if anything goes wrong during the connecting process.
     * @throws InterruptedException if the connection was interrupted by the user.
     * @throws InvalidResponseException if the response of the server is invalid.
     * @throws UnexpectedResponseException if the server sends the wrong response to some commands.
     * @throws FirmwarePackageException if the firmware package is not valid.
     * @throws BootloaderClaimException if the bootloader server could not found.
     */
    public void connect() throws IOException, InterruptedException, InvalidResponseException, UnexpectedResponseException, FirmwarePackageException, BootloaderClaimException {
        // manualConnect returns true only when the server was updated. In that case a second
        // connection is built with the login data from the first.
        if(manualConnect()) {
            //If the UPBSW on the remote server has been updated, reconnect automatically
            //with the previous login information.
            autoConnect();
        }
    }

    /**
     * Builds an automatic connection for future monitoring of the firmware update.
     * If the connection cannot be established or the server is still outdated,
     * the method will throw exceptions in order to terminate the remote firmware
     * update.
     * @throws IOException if anything goes wrong during the connecting process.
     * @throws InterruptedException if the connection was interrupted by the user.
     * @throws InvalidResponseException if the response of the server is invalid.
     * @throws UnexpectedResponseException if the server sends the wrong response to some commands.
     * @throws FirmwarePackageException if the firmware package is not valid.
     */
    private void autoConnect() throws IOException, InterruptedException, InvalidResponseException, UnexpectedResponseException, FirmwarePackageException {
        WaitHandler.getInstance().startWait();
        try {
            // The manual login is swapped for an automatic one with the same user and password, so
            // the user is not asked again. The password comes from the manual interface, which
            // returns null if it was interrupted.
            if(loginUI instanceof ManualLoginUserInterface) {
                //Create an automatic user interface using the previous login information.
                loginUI = new AutomaticLoginUserInterface(
                        ((ManualLoginUserInterface)loginUI).getUser(),
                        loginUI.getPassword());
            }

            //Try to connect without version check.
            ConnectionTerminatedListener tempListener = (r) -> connectionLost();
            establishConnection(loginUI, tempListener, RETRIES);
            // This check shows the dialog. If the server is still outdated after the update, the
            // user sees an error and the process is aborted.
            if(checkServerVersion()) {
                throw new InterruptedException();
            }

            //Open package selected by the user.
            loadPackage();

            installFinalListener(tempListener);
        } finally {
            WaitHandler.getInstance().stopWait();
        }
    }

    /**
     * Creates a manual connection and performs necessary steps to be able to
     * firmware update of the remote devices.
     *
     * @return true if a new bootloader has been uploaded. In this case the GUI
     *         should reconnect the server, because older firmware does not
     *         ensure reliable connection for the remote firmware update.
     * @throws IOException if anything goes wrong during the connecting process.
     * @throws InterruptedException if the connection was interrupted by the user.
     * @throws InvalidResponseException if the response of the server is invalid.
     * @throws UnexpectedResponseException if the server sends the wrong response to some commands.
     * @throws FirmwarePackageException if the firmware package is not valid.
     * @throws BootloaderClaimException if the bootloader server could not found.
     */
    private boolean manualConnect() throws IOException, InterruptedException,
                                  InvalidResponseException, UnexpectedResponseException,
                                  FirmwarePackageException, BootloaderClaimException {
        WaitHandler.getInstance().startWait();
        try {
            //Try to connect without version check.
            loginUI = new ManualLoginUserInterface();
            ConnectionTerminatedListener tempListener = (r) -> connectionLost();
            restartListener = tempListener;
            // The temporary listener watches the first connection until the update upload starts,
            // is attached again on the reconnect after an update, or is replaced by the final one.
            establishConnection(loginUI, tempListener, RETRIES);
            //We allow user to set UPBSW, if it is incompatible with the version of the GUI.
            boolean serverUpdateNeeded = checkServerVersion(false);
            if(serverUpdateNeeded) {
                updateServer();

                //Building connection with the updated bootloader server.
                establishConnection(loginUI, tempListener, RETRIES);
            } else {
                installFinalListener(tempListener);
            }

            //Open package selected by the user.
            selectPackage(false);
            loadPackage();
            // True tells connect() to build a fresh automatic connection to the updated server.
            return serverUpdateNeeded;
        } finally {
            WaitHandler.getInstance().stopWait();
        }
    }

    /**
     * Tries to establish a connection with the remote bootloader server.
     * @param loginUI The UI the connection will use to get the login information
     *                required.
     * @param listener The listener the connection will notify.
     * @param retries The number of times the manager will retry to connect to the
     *                server after the first attempt. If every attempt fails, the
     *                exception raised at the last attempt will be thrown.
     * @throws IOException if the connection cannot be established.
     * @throws InterruptedException if the connection was interrupted by the user.
     * @throws InvalidResponseException if the response of the server is invalid.
     * @throws UnexpectedResponseException if the server sends the wrong response to some commands.
     */
    private void establishConnection(WizardLoginUserInterface loginUI, ConnectionTerminatedListener listener, int retries)
            throws IOException, InterruptedException, InvalidResponseException, UnexpectedResponseException {
        // Clears an interrupt left from an earlier run, so the login interface will supply
        // credentials again.
        loginUI.reset();
        int tries = 0;
        while(true) {
            // Aborting the wait dialog is checked before every attempt, including the first.
            if(WaitHandler.getInstance().isAborted()) {
                throw new InterruptedException();
            }
            try {
                manager.connect(address, port, loginUI, listener);
                break;
            } catch(IOException e) {
                // Retries follow each other with no delay. With retries = 5, failures while tries
                // is 0 to 4 retry. The sixth failure finds tries at 5 and rethrows that
                // IOException.
                if(tries++ < retries) {
                    continue;
                } else {
                    throw e;
                }
            }
        }
    }

    /**
     * Checks if the UPBSW running on the server needs to be updated.
     * @param showDialog If it is set to true, in case of detected incompatibility,
     *       an error dialog is shown for the user, if it is set to false, only
     *       the boolean value will be returned, without showing dialogs.
     * @return true if the UPBSW is obsolete, false otherwise
     * @throws InterruptedException if the connection was interrupted by the user.
     */
    private boolean checkServerVersion(boolean showDialog) throws InterruptedException {
        checkConnection();
        if(manager.isServerUpdateNeeded()) {
            if(showDialog) {
                QuasalorOptionPane.showMessageDialog(WizardGUI.getMainFrame(),
                        "The bootloader is outdated! Please upload the latest package.",
                        "Error", 13);
            }
            return true;
        }
        return false;
    }

    /**
     * Checks if the UPBSW running on the server needs to be updated. If it does,
     * the user is notified about the situation with an error dialog window.
     * @return true if the UPBSW is obsolete, false otherwise
     * @throws InterruptedException if the connection was interrupted by the user.
     */
    private boolean checkServerVersion() throws InterruptedException {
        return checkServerVersion(true);
    }

    /**
     * Shows the dialog to allow the user to select the package offered by the server.
     * @param forceLocal Not used.
     * @throws IOException if something goes wrong during opening dialogs.
     * @throws InterruptedException if the connection was interrupted by the user.
     * @throws InvalidResponseException if the response of the server is invalid.
     * @throws UnexpectedResponseException if the server sends the wrong response to some commands.
     */
    private void selectPackage(boolean forceLocal) throws IOException, InterruptedException,
                                  InvalidResponseException, UnexpectedResponseException {
        checkConnection();
        // The dialog is created once and reused; only its package list is refreshed.
        if(pkgSelect == null) {
            pkgSelect = new WizardPackageSelect(manager, WizardGUI.getMainFrame());
        }
        pkgSelect.setPackages(manager.getPackages());
        pkgSelect.setVisible(true, WizardGUI.getMainFrame());
        String ret = pkgSelect.getPackage();
        // A null selection (for example a cancelled dialog) aborts the connection.
        if(ret == null) {
            throw new InterruptedException();
        }
    }

    /**
     * Updates the UPBSW on the server after the user has confirmed it, then waits
     * for the server to start again.
     * @throws InterruptedException if the update procedure cannot continue.
     * @throws IOException if anything goes wrong during uploading the UPBSW.
     * @throws InvalidResponseException if the response of the server is invalid.
     * @throws BootloaderClaimException if the driver of the device cannot be claimed.
     * @throws UnexpectedResponseException if the server sends the wrong response to some commands.
     */
    private void updateServer() throws IOException, InterruptedException,
                                       InvalidResponseException, BootloaderClaimException,
                                       UnexpectedResponseException {
        checkConnection();
        int opt = QuasalorOptionPane.showConfirmDialog(WizardGUI.getMainFrame(),
                "The bootloader is about to be updated. This may take a few minutes.",
                "Information", 21, 11);
        // Any answer other than 0 cancels the update.
        if(opt != 0) {
            throw new InterruptedException();
        }
        //The server restarts after the upload, so that drop is expected.
        manager.getClient().removeConnectionTerminatedListener(restartListener);
        manager.uploadUPBSW();
        //Wait for the server to start again.
        Thread.sleep(WAIT);
    }

    /**
     * Loads the package the user has choose for the update.
     * @throws IOException if something goes wrong during opening dialogs.
     * @throws InterruptedException if the loading process was interrupted by the
     *                              user.
     * @throws FirmwarePackageException if the firmware package is not valid.
     */
    private void loadPackage() throws IOException, InterruptedException, FirmwarePackageException {
        checkConnection();
        // Relies on the choice made in selectPackage. With no dialog or no selection, loading is
        // aborted.
        if(pkgSelect != null && pkgSelect.getPackage() != null) {
            manager.openPackage(pkgSelect.getPackage());
            return;
        }
        throw new InterruptedException();
    }

    /**
     * Notifies all the necessary parts of the application, that the connection
     * was terminated, so they can react accordingly.
     */
    private void connectionLost() {
        // Interrupting the login makes a pending getUser or getPassword return null. Closing the
        // package dialog stops it from waiting for a choice on a dead connection.
        connectionLost = true;
        if(loginUI != null) {
            loginUI.interrupt();
        }
        if(pkgSelect != null) {
            pkgSelect.dispose();
        }
        QuasalorOptionPane.showMessageDialog(WizardGUI.getMainFrame(),
                "Connection to device lost!", "Error", 13);
    }

    /**
     * Checks if the connection is running, i.e it was not lost.
     * @throws InterruptedException if the connection was lost already.
     */
    private void checkConnection() throws InterruptedException {
        if(connectionLost) {
            throw new InterruptedException();
        }
    }

    /**
     * The final listener is added before the temporary one is removed, so there is no moment when
     * the connection has no termination listener.
     */
    private void installFinalListener(ConnectionTerminatedListener tempListener) {
        //Establish real listener for the connection that can show error messages and
        //warn the user about the connection failure.
        manager.getClient().addConnectionTerminatedListener(new ConnectionListener());
        manager.getClient().removeConnectionTerminatedListener(tempListener);
    }
}

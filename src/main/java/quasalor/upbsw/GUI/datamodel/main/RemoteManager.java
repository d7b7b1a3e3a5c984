package quasalor.upbsw.GUI.datamodel.main;

import com.jcraft.jsch.JSchException;

import java.awt.Component;
import java.io.File;
import java.io.IOException;

import quasalor.exec.device.ssh.SshDevice;
import quasalor.firmwarepackage.FirmwarePackageException;
import quasalor.protocol.client.lw3.QuasalorProtocolClient;
import quasalor.protocol.client.lw3.Path;
import quasalor.protocol.client.lw3.command.Command;
import quasalor.protocol.client.lw3.exception.InvalidResponseException;
import quasalor.protocol.client.lw3.exception.UnexpectedResponseException;
import quasalor.protocol.client.lw3.response.MethodOutput;
import quasalor.protocol.client.lw3.response.Property;
import quasalor.protocol.client.lw3.response.Response;
import quasalor.protocol.client.lw3.response.TreeResponse;
import quasalor.protocol.comm.listener.ConnectionTerminatedListener;
import quasalor.protocol.common.lw3.QuasalorSocket;
import quasalor.ssh.TransferProgressListener;
import quasalor.ssh.sftp.SFTPClient;
import quasalor.ssh.sftp.SFTPClientFactory;
import quasalor.ssh.sftp.SFTPFile;
import quasalor.upbsw.GUI.datamodel.packages.PackageInfo;
import quasalor.upbsw.GUI.datamodel.task.BootloadTask;
import quasalor.upbsw.GUI.datamodel.task.BootloadTaskType;
import quasalor.upbsw.GUI.datamodel.task.RemoteTaskManager;
import quasalor.upbsw.UPBSWMain;
import quasalor.upbsw.factory.BootloaderClaimException;
import quasalor.upbsw.tcpdaemon.client.fwpackage.TCPFirmwarePackage;
import quasalor.upbsw.tcpdaemon.client.fwpackage.TCPSource;
import quasalor.upbuserinterface.UserInterface;
import quasalor.utilities.JARPath;
import quasalor.utilities.Version;
import quasalor.utilities.logger.LwLogger;

/**
 * Works against a device controller over LW3 and uses separate SFTP and SSH sessions to the same
 * host for file transfers. connect must succeed first, because it sets client, clientName,
 * libraryDir and applicationDir.
 */
public class RemoteManager extends Manager {

    private static final int SOCKET_TIMEOUT = 1000;

    private static final String SBC_UPDATE_OPTIONS = "EXEC; --firmware; _SBC_";
    private static final String SBC_UPDATE_LOG = LwLogger.LOG_DIRECTORY + "/sbc_update_*.html";

    private static final Path PATH_ROOT = new Path("/");
    private static final String PROP_DIRECTORY = "Directory";

    private static final Path PATH_CLIENTS = new Path("/CLIENTS");
    private static final String PROP_LOGIN = "LoginRequired";
    private static final String PROP_USERS = "AvailableUsers";
    private static final String METH_IDENTIFY = "identify";
    private static final String METH_LOGIN = "login";


    private static final Path PATH_LIBRARY = new Path("/LIBRARY");
    private static final String PROP_VERSION = "Version";
    private static final String PROP_DESCRIPTON = "Description";
    private static final String METH_LOAD = "load";
    private static final String METH_READ_LOCK = "setReadLock";
    private static final String METH_IS_WRITE_LOCK = "isWriteLock";
    private static final String NO_WRITE_LOCK_RSP = "false"; // isWriteLock response when the package has no write lock
    private static final String METH_ADD = "add";
    private static final String METH_REMOVE = "remove";

    private static final Path PATH_SETTINGS = new Path("/SETTINGS");
    private static final String PROP_LIBRARY = "app_library";
    private static final String METH_RESTART = "restart";

    private static final String TEMPORARY_FILE_NAME = "tmpUPBSW.jar";
    private static final String UPBSW_UPDATE_CMD_STOP = "systemctl stop upb";
    private static final String UPBSW_UPDATE_CMD_RESTART = "systemctl restart upb";
    /**
     * Both arguments are passed through shellQuote before formatting, because the command runs in
     * a remote shell.
     */
    private static final String UPBSW_UPDATE_CMD_MOVE = "mv %s %s";

    private String host;
    private QuasalorProtocolClient client;
    private String clientName;
    private String libraryDir;
    /**
     * Default used until connect reads the root Directory property.
     */
    private String applicationDir = "/usr/share/lwr-upb";
    private boolean serverUpdateNeeded;

    @Override
    public String[] openPackage(String path) throws IOException, FirmwarePackageException {
        // Same name mapping as checkPackageExists and uploadPackage, so a file path selects its
        // library node.
        String packNode = getPackageNodeName(path);

        try {
            loadPackage(packNode);
        } catch (Exception e) { // don't care why there was an exception
            throw new IOException(e);
        }

        TCPFirmwarePackage pack = new TCPFirmwarePackage(clientName);
        pack.open(new TCPSource(client, packNode));
        pack.processConfigFile();

        // As in Manager, the old package is closed only after the new one opened and parsed
        // without error.
        if (this.pack != null) {
            this.pack.close();
        }
        this.pack = pack;
        // Packages opened through the server always run in TCP mode, whatever their config says.
        tcpMode = true;

        return pack.getFileNames(false);
    }

    @Override
    public void closePackage() {
        // Also destroys the LW3 client, so connect has to be called again before further server
        // calls.
        closeConnection();
        super.closePackage();
    }

    public QuasalorProtocolClient getClient() {
        return client;
    }

    /**
     * Initializes client to a Quasalor Device Controller.
     * @param host Hostname or IP address
     * @param port Port number
     * @param loginUI User interface for the optional login process
     * @param listener Listener for lost connection, can be null
     * @throws IOException On I/O error
     * @throws InterruptedException If a required login failed or the user canceled it
     * @throws InvalidResponseException On communication error
     * @throws UnexpectedResponseException When the handshake response structure was unexpected
     */
    public void connect(String host, int port, LoginUserInterface loginUI,
          ConnectionTerminatedListener listener)
          throws IOException, InterruptedException, InvalidResponseException, UnexpectedResponseException {
        // Stays false unless every step below completes; any exception then tears the connection
        // down instead of leaving a half-initialized client open.
        boolean success = false;

        try {
            QuasalorSocket s = openConnection(host, port);
            makeHandshake();
            // Registered only after the handshake succeeded, so the listener is never attached to
            // a socket whose handshake failed.
            if (listener != null) {
                s.addConnectionTerminatedListener(listener);
            }
            login(loginUI);
            // clientName comes from identify and is used for getPathToClient, openPackage and
            // updateSoftware.
            clientName = identifyClient();
            libraryDir = getLibraryDirectory();
            applicationDir = getAppDirectory();

            success = true;
        } finally {
            if (!success) {
                closeConnection();
            }
        }
    }

    private QuasalorSocket openConnection(String host, int port) throws IOException {
        // Destroys any previous client first, so only one LW3 connection is held at a time.
        if (client != null) {
            closeConnection();
        }

        QuasalorSocket s = new QuasalorSocket(host, port, false, SOCKET_TIMEOUT);
        s.start();

        // Kept for the SFTP and SSH sessions, which open their own connections to this host.
        this.host = host;
        client = QuasalorProtocolClient.create(s);

        return s;
    }

    public void closeConnection() {
        if (client != null) {
            client.destroy();
        }
    }

    public boolean isServerUpdateNeeded()  {
        return serverUpdateNeeded;
    }

    /**
     * Communication test after connecting. Checks if the client can actually get responses from the server and if the
     * server software version is the same as the client software version. Does it by trying to retrieve the value of
     * /Version property.
     * @throws IOException On I/O error
     * @throws UnexpectedResponseException When the response structure was unexpected
     */
    private void makeHandshake() throws IOException, InterruptedException, InvalidResponseException, UnexpectedResponseException {
        // Reset on every handshake so a previous connection's result does not carry over.
        serverUpdateNeeded = false;
        Response rsp = client.sendAndReceive(Command.getProperty(PATH_ROOT, PROP_VERSION)); // root /Version is the server version
        if (rsp instanceof TreeResponse && ((TreeResponse) rsp).getProperty(0) != null) {
            // Any difference from the local version, older or newer, flags an update; the
            // handshake itself still succeeds.
            if (Version.convertStringToVersion(((TreeResponse) rsp).getProperty(0).getValue(), false) != UPBSWMain.APPLICATION_VERSION) {
                serverUpdateNeeded = true;
            }
        } else {
            throw new UnexpectedResponseException(rsp);
        }
    }

    /**
     * Tries to restart the application on the SBC.
     *
     * @throws IOException On I/O error such as timeout
     */
    public void restartUPBSW() throws IOException, InterruptedException, InvalidResponseException, UnexpectedResponseException{
        // Uses send, so no response is awaited.
        client.send(Command.callMethod(PATH_SETTINGS, METH_RESTART));
    }

    public String getClientName() {
        return clientName;
    }

    public Path getPathToClient() {
        return PATH_CLIENTS.getChildNode(clientName);
    }

    /**
     * Handles the login procedure if required by the Quasalor Device Controller.
     * @param loginUI User interface component for user interaction
     * @throws IOException On I/O error such as timeout
     * @throws InterruptedException When the user canceled the dialog
     * @throws UnexpectedResponseException When the response was not expected
     * @throws InvalidResponseException When the response was not a valid LW3 response
     */
    private void login(LoginUserInterface loginUI) throws IOException, InterruptedException, InvalidResponseException, UnexpectedResponseException {
        Response rsp = client.sendAndReceive(Command.getProperty(PATH_CLIENTS, PROP_LOGIN));
        if (rsp instanceof TreeResponse && ((TreeResponse) rsp).getProperty(0) != null) {
            // When no login is required, no dialog is shown at all.
            if (((TreeResponse) rsp).getProperty(0).getValueAsBoolean()) { // login required
                rsp = client.sendAndReceive(Command.getProperty(PATH_CLIENTS, PROP_USERS)); // user names required for the login
                if (rsp instanceof TreeResponse && ((TreeResponse) rsp).getProperty(0) != null) {
                    String[] users = ((TreeResponse) rsp).getProperty(0).getValueAsArray();
                    // Repeats until the server accepts the credentials or the user cancels; there
                    // is no retry limit.
                    while (true) {
                        String user = loginUI.getUser(users);
                        // An empty user name counts as a cancel.
                        if (user == null || user.isEmpty()) { // user wishes to cancel the login process
                            throw new InterruptedException();
                        }
                        String password = loginUI.getPassword();
                        // Only null cancels; an empty password is sent as is.
                        if (password == null) {
                            throw new InterruptedException();
                        }
                        rsp = client.sendAndReceive(Command.callMethod(PATH_CLIENTS, METH_LOGIN, user, password));
                        // Any response other than a method output, including an error, counts as a
                        // wrong password.
                        if (rsp instanceof MethodOutput) {
                            loginUI.handleSuccess();
                            break;
                        } else {
                            loginUI.handleFailure();
                        }
                    }
                } else {
                    throw new UnexpectedResponseException(rsp);
                }
            }
        } else {
            throw new UnexpectedResponseException(rsp);
        }
    }

    private String identifyClient() throws IOException, InterruptedException, InvalidResponseException, UnexpectedResponseException {
        Response rsp = client.sendAndReceive(Command.callMethod(PATH_CLIENTS, METH_IDENTIFY));
        if (rsp instanceof MethodOutput) {
            return ((MethodOutput) rsp).getOutput();
        } else {
            throw new UnexpectedResponseException(rsp);
        }
    }

    private String getLibraryDirectory() throws IOException, InterruptedException, InvalidResponseException, UnexpectedResponseException {
        Response rsp = client.sendAndReceive(Command.getProperty(PATH_SETTINGS, PROP_LIBRARY));
        if (rsp instanceof TreeResponse && ((TreeResponse) rsp).getProperty(0) != null) {
            return ((TreeResponse) rsp).getProperty(0).getValue();
        } else {
            throw new UnexpectedResponseException(rsp);
        }
    }

    public PackageInfo[] getPackages() throws IOException, InterruptedException, InvalidResponseException, UnexpectedResponseException {
        Response rsp = client.sendAndReceive(Command.getNodes(PATH_LIBRARY));
        if (rsp instanceof TreeResponse) {
            TreeResponse library = (TreeResponse) rsp;
            // One extra request per library node; array order follows the node order returned by
            // the server.
            PackageInfo[] packages = new PackageInfo[library.getNodeCount()];
            for (int i = 0; i < packages.length; i++) {
                rsp = client.sendAndReceive(Command.getPropertiesAndMethods(PATH_LIBRARY.getChildNode(library.getNode(i).getAlias())));
                if (rsp instanceof TreeResponse) {
                    Property version = ((TreeResponse) rsp).getProperty(PROP_VERSION);
                    Property description = ((TreeResponse) rsp).getProperty(PROP_DESCRIPTON);
                    // A node missing either Version or Description fails the whole listing.
                    if (version != null && description != null) {
                        packages[i] = new PackageInfo(library.getNode(i).getAlias(), version.getValue(), description.getValue(), false);
                    } else {
                        throw new UnexpectedResponseException(rsp);
                    }
                } else {
                    throw new UnexpectedResponseException(rsp);
                }
            }
            return packages;
        } else {
            throw new UnexpectedResponseException(rsp);
        }
    }

    public void uploadPackage(String path, TransferProgressListener listener) throws IOException, InterruptedException, InvalidResponseException, UnexpectedResponseException, PackageUploadException {
        SFTPFile rFile = null;

        try {
            String node = getPackageNodeName(path);
            // The remote file keeps the local file name; the upload goes to name + ".tmp" and is
            // renamed afterwards, so an existing package is not replaced until the transfer
            // completes.
            String remotePath = libraryDir + "/" + new File(path).getName();
            rFile = getSFTPFile(remotePath + ".tmp");

            // A lock is needed only when a package with the same node name is already in the
            // library.
            boolean lock = checkPackageExists(path);
            if (lock) {
                Response rsp = client.sendAndReceive(Command.callMethod(PATH_LIBRARY.getChildNode(node), METH_IS_WRITE_LOCK));
                if (rsp instanceof MethodOutput) {
                    // Any answer other than "false" (case-insensitive) counts as locked and aborts
                    // before anything is uploaded.
                    if (!NO_WRITE_LOCK_RSP.equalsIgnoreCase(((MethodOutput) rsp).getOutput())) {
                        throw new PackageUploadException("Package is already in use by other client(s).");
                    } else {
                        rsp = client.sendAndReceive(Command.callMethod(PATH_LIBRARY.getChildNode(node), METH_READ_LOCK, "true"));
                        if (!(rsp instanceof MethodOutput)) {
                            throw new UnexpectedResponseException(rsp, "Could not set file lock: " + rsp);
                        }
                    }
                } else {
                    throw new UnexpectedResponseException(rsp, "Could not read the write lock: " + rsp);
                }
            }

            rFile.setProgressListener(listener);
            boolean success = false;
            try {
                success = rFile.upload(path);
                if (success) { // the new file has not yet replaced the old in the repository: uploaded to a temp file first, that has to be renamed
                    // If renameTo throws, success must be false rather than keep the upload's
                    // true.
                    success = false;
                    success = rFile.renameTo(remotePath);
                }
            } catch (IOException e) {
                // failure is reported below since success stays false
            }

            // Released before success is checked, so a failed upload still frees the lock.
            if (lock) { // free file lock if previously set
                Response rsp = client.sendAndReceive(Command.callMethod(PATH_LIBRARY.getChildNode(node), METH_READ_LOCK, "false"));
                if (!(rsp instanceof MethodOutput)) {
                    throw new UnexpectedResponseException(rsp, "Could not release file lock: " + rsp);
                }
            }

            if (!success) {
                throw new PackageUploadException("Could not upload file.\nDisk is write protected or full.");
            }

            // The file is registered with the library by its full remote path, only after upload
            // and rename succeeded.
            Response rsp = client.sendAndReceive(Command.callMethod(PATH_LIBRARY, METH_ADD, remotePath));
            if (!(rsp instanceof MethodOutput)) {
                throw new UnexpectedResponseException(rsp, "Could not add file: " + rsp);
            }
        } finally {
            // Closes the SFTP session from getSFTPFile on every exit path.
            if (rFile != null) {
                rFile.close();
            }
        }
    }

    public void deletePackage(String name) throws IOException, InterruptedException, InvalidResponseException, UnexpectedResponseException {
        Response rsp = client.sendAndReceive(Command.callMethod(PATH_LIBRARY, METH_REMOVE, name));
        if (!(rsp instanceof MethodOutput)) {
            throw new UnexpectedResponseException(rsp, "Could not remove file: " + rsp);
        }
    }

    /**
     * name may be a full path; only its file name, mapped by getPackageNodeName, is compared,
     * exactly, against the node aliases.
     */
    public boolean checkPackageExists(String name) throws IOException, InterruptedException, InvalidResponseException, UnexpectedResponseException {
        String node = getPackageNodeName(name);

        Response rsp = client.sendAndReceive(Command.getNodes(PATH_LIBRARY));
        if (rsp instanceof TreeResponse) {
            TreeResponse library = (TreeResponse) rsp;
            for (int i = 0; i < library.getNodeCount(); i++) {
                if (library.getNode(i).getAlias().equals(node)) {
                    return true;
                }
            }
        } else {
            throw new UnexpectedResponseException(rsp);
        }

        return false;
    }

    private void loadPackage(String name) throws IOException, InterruptedException, InvalidResponseException, UnexpectedResponseException {
        Response rsp = client.sendAndReceive(Command.callMethod(PATH_LIBRARY.getChildNode(name), METH_LOAD));
        if (!(rsp instanceof MethodOutput)) {
            throw new UnexpectedResponseException(rsp, "Could not load remote package: " + rsp);
        }
    }

    public static String getPackageNodeName(String file) {
        // Example: "/tmp/pack-1.0.zip" gives "PACK-1_0_ZIP".
        return new File(file).getName().replace(".", "_").toUpperCase();
    }


    /**
     * Returns whether update was successful.
     *
     * @param handler Wait handler
     * @param owner Dialog owner component
     * @return True if update was successful
     * @throws IOException On I/O error
     * @throws InterruptedException When aborted
     * @throws InvalidResponseException When the response is not a valid LW3 response
     * @throws BootloaderClaimException  When bootloader claim error happened
     */
    public boolean updateSoftware(WaitHandler handler, Component owner) throws IOException, InterruptedException, InvalidResponseException, BootloaderClaimException{
        // Built from the currently open package, so a package must be open before calling.
        RemoteTaskManager taskMan = new RemoteTaskManager(pack, client, clientName);

        BootloadTask task = new BootloadTask(BootloadTaskType.UPDATE, null, SBC_UPDATE_OPTIONS, SBC_UPDATE_LOG);
        UserInterface ui = taskMan.runBackgroundTask(task, owner, null);
        // Polls once a second. Interrupts during the sleep are swallowed, so only
        // handler.isAborted ends the wait early.
        while (!ui.isFinished()) {
            if (handler.isAborted()) {
                // The task manager is told to abort before the loop is left.
                taskMan.abort();
                throw new InterruptedException("");
            }
            try {
                Thread.sleep(1000);
            } catch (InterruptedException e) {
            }
        }

        // Reports only the failure flag of the finished task.
        return !ui.isFailure();
    }

    /**
     * Uploads temporary UPBSW jar file to same directory as old application (SBC).
     *
     * @throws IOException On I/O error
     * @throws InterruptedException If the user canceled the dialog or a failure happened
     * @throws InvalidResponseException When the response is not a valid LW3 response
     * @throws UnexpectedResponseException When the response structure is was not expected
     */

    private void uploadTemporaryUPBSW() throws IOException, InterruptedException, InvalidResponseException, UnexpectedResponseException {
        SFTPFile rFile = null;

        try {
            String path = JARPath.getJARPath();

            rFile = getSFTPFile(applicationDir + "/" + TEMPORARY_FILE_NAME);

            // Progress is ignored and the transfer is never cancelled.
            rFile.setProgressListener(new TransferProgressListener() {

                @Override
                public void transferUpdated(long updated, long completed, long total) {
                }

                @Override
                public void transferStarted(TransferType type, String src, String dst, long total) {
                }

                @Override
                public void transferEnded(boolean success) {
                }

                @Override
                public boolean isTransferCancelled() {
                    return false;
                }
            });

            boolean success = false;
            try {
                success = rFile.upload(path);
            } catch (IOException e) {
                // failure is reported below since success stays false
            }

            if (!success) {
                // Upload failure is reported as InterruptedException, as the method doc states.
                throw new InterruptedException("Could not upload file.\nDisk is write protected or full.");
            }
        } finally {
            if (rFile != null) {
                rFile.close();
            }
        }
    }

    /**
     * Uploads temporary UPBSW jar file to same directory as old application (SBC), kill old application and renames the
     * new jar to the original jar's name.
     *
     * @throws IOException On I/O error such as timeout
     * @throws InterruptedException If the user canceled the dialog or a failure happened
     * @throws InvalidResponseException When the response is not a valid LW3 response
     * @throws UnexpectedResponseException When the response structure is was not expected
     */
    public void uploadUPBSW() throws IOException, InterruptedException, InvalidResponseException, UnexpectedResponseException {

        // The old application is still running during the upload; stop, move and restart run only
        // after it succeeded, since uploadTemporaryUPBSW throws otherwise.
        uploadTemporaryUPBSW();
        SshDevice sshDevice = new SshDevice(host);

        try {
            // stops the application on the SBC
            sshDevice.sendCommand(UPBSW_UPDATE_CMD_STOP);

            // replace old version with new
            final String path = JARPath.getJARPath();
            // Uses the local separator: "/opt/app/upbsw.jar" gives "upbsw.jar", so the server copy
            // takes the name of the JAR running here.
            final String jarName = path.substring(path.lastIndexOf(File.separatorChar) + 1);
            sshDevice.sendCommand(String.format(UPBSW_UPDATE_CMD_MOVE, shellQuote(applicationDir + "/" + TEMPORARY_FILE_NAME), shellQuote(applicationDir + "/" + jarName)));

            // restarts the application on the SBC
            sshDevice.sendCommand(UPBSW_UPDATE_CMD_RESTART);
        } catch (quasalor.utilities.Process.ProcessErrorException e) {
            // The SSH failure message is kept both in the text and as the cause.
            throw new IOException("Failed to send ssh command.\n" + e.getMessage(), e);
        }
    }

    private static String shellQuote(String arg) {
        // Single quotes stop all shell expansion; an embedded quote closes, escapes and reopens:
        // a'b becomes 'a'\''b'.
        return "'" + arg.replace("'", "'\\''") + "'";
    }

    private String getAppDirectory() throws IOException, InterruptedException, InvalidResponseException, UnexpectedResponseException {
        Response rsp = client.sendAndReceive(Command.getProperty(PATH_ROOT, PROP_DIRECTORY));
        if (rsp instanceof TreeResponse && ((TreeResponse) rsp).getProperty(0) != null) {
            return ((TreeResponse) rsp).getProperty(0).getValue();
        } else {
            throw new UnexpectedResponseException(rsp);
        }
    }

    /**
     * @param localPath local path where the log files should be downloaded
     * @return Local log directory
     * @throws IOException If file creation or download failed
     * @throws InterruptedException If the user canceled the dialog
     * @throws InvalidResponseException When the response is not a valid LW3 response
     * @throws UnexpectedResponseException When the response structure is was not expected
     */
    public File getLogs(String localPath, TransferProgressListener listener) throws IOException, InterruptedException, InvalidResponseException, UnexpectedResponseException {
        // Read fresh from the server here rather than taken from the cached applicationDir.
        String appDir = getAppDirectory();

        SFTPFile[] rFiles = null;

        try {
            File localDir = new File(localPath);
            // mkdirs also returns false when the directory already exists, so an existing
            // localPath fails too.
            if (!localDir.mkdirs()) {
                throw new InterruptedException("Could not create local directory.");
            }

            rFiles = getSFTPDirectory(appDir + "/log");
            // A null listing is treated as an empty directory; all files go to the same localPath,
            // and the first failed download stops the loop.
            for (int j = 0; rFiles != null && j < rFiles.length; j++) {
                rFiles[j].setProgressListener(listener);
                if (!rFiles[j].download(localPath)) {
                    throw new InterruptedException("Could not download file.");
                }
            }
            return localDir;
        }finally {
                // Every remote file is closed, even after a failed download.
                for (int j = 0; rFiles != null && j < rFiles.length; j++) {
                    rFiles[j].close();
                }
            }
        }

    private SFTPClient initSFTP() throws JSchException {
        SFTPClientFactory factory = SFTPClientFactory.createSFTPClientFactory(host);
        // throws JSchException in case there's something more concrete wrong with the connection
        return factory.make();
    }

    private SFTPFile getSFTPFile(String remotePath) throws IOException {
        SFTPClient sftp = null;
        try {
            sftp = initSFTP();
            // On success the open session is not closed here; it is handed to the returned
            // SFTPFile.
            sftp.open();

            return new SFTPFile(remotePath, sftp);
        } catch (JSchException e) {
            if (sftp != null) {
                sftp.close();
            }
            throw new IOException("Cannot initialize SSH connection.");
        }
    }

    private SFTPFile[] getSFTPDirectory(String remotePath) throws IOException {
        SFTPClient sftp = null;
        SFTPFile[] files = null;
        try {
            sftp = initSFTP();
            sftp.open();

            SFTPFile rFile = new SFTPFile(remotePath, sftp);
            files = rFile.listFiles();
            return files;
        } catch (JSchException e) {
            if (sftp != null) {
                sftp.close();
                sftp = null;
            }
            throw new IOException("Cannot initialize SSH connection.");
        } finally {
            // No returned file owns the session when the listing is empty or failed.
            if (sftp != null && (files == null || files.length == 0)) {
                sftp.close();
            }
        }
    }


    /**
     * Signals a lock conflict or a failed upload, apart from protocol errors.
     */
    public static class PackageUploadException extends Exception {

        public PackageUploadException() {
        }

        public PackageUploadException(String message, Throwable cause, boolean enableSuppression, boolean writableStackTrace) {
            super(message, cause, enableSuppression, writableStackTrace);
        }

        public PackageUploadException(String message, Throwable cause) {
            super(message, cause);
        }

        public PackageUploadException(String message) {
            super(message);
        }

        public PackageUploadException(Throwable cause) {
            super(cause);
        }
    }

}

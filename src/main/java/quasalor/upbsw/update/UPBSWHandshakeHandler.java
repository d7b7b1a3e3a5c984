package quasalor.upbsw.update;

import java.io.IOException;

import quasalor.protocol.common.lw3.QuasalorSocket;
import quasalor.utilities.Manifest;
import quasalor.utilities.Version;
import quasalor.utilities.update.VersionCheckHandshakeHandler;

/**
 * Handles the version check data between the server and the client.
 */
public class UPBSWHandshakeHandler implements VersionCheckHandshakeHandler {

    /** The supported UPBSW version */
    public static final int SUPPORTED_UPBSW_VERSION = 16908544;

    /** The connected socket @see QuasalorSocket. */
    private QuasalorSocket socket;

    /** The available update version */
    private volatile String uVersion;

    /**
     * Constructs the handler with the connected socket.
     *
     * @param socket The connected socket @see QuasalorSocket
     */
    public UPBSWHandshakeHandler(QuasalorSocket socket) {
        this.socket = socket;
    }

    /**
     * Checks the update version.
     *
     * @return The available update version
     */
    public String getUpdateVersion() {
        return uVersion;
    }

    /**
     * Checks whether there is an update for the application.
     *
     * @return TRUE if there is an update
     */
    public boolean isUpdateNeeded() {
        // uVersion is non-null only after updateNeeded was called. Being volatile, a value set on
        // another thread is seen here.
        return uVersion != null;
    }

    /** {@inheritDoc} **/
    @Override
    public void sendMessage(String message) throws IOException, InterruptedException {
        // Surrounding whitespace is removed before sending.
        socket.send(message.trim());
    }

    /** {@inheritDoc} **/
    @Override
    public String receiveMessage() throws IOException, InterruptedException {
        return socket.receive();
    }

    /** {@inheritDoc} **/
    @Override
    public int getVersion() {
        // Converts the running jar's version string to an int so it can be compared with
        // getSupportedVersion.
        return Version.convertStringToVersion(Manifest.getCurrentJarVersion(), false);
    }

    /** {@inheritDoc} **/
    @Override
    public int getSupportedVersion() {
        return SUPPORTED_UPBSW_VERSION;
    }

    @Override
    public void updateNeeded(String version) {
        // Any non-null version, even an empty one, makes isUpdateNeeded return true.
        uVersion = version;
    }

}

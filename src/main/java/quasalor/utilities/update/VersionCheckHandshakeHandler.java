package quasalor.utilities.update;

import java.io.IOException;

public interface VersionCheckHandshakeHandler {
	/**
	 * Called to send a message to the other side
	 * 
	 * @param msg message to be sent
	 * @throws IOException
	 * @throws InterruptedException
	 */
	void sendMessage(String msg) throws IOException, InterruptedException;

	/**
	 * Called to receive a message from the other side
	 * 
	 * @return the response from the other side
	 * @throws IOException
	 * @throws InterruptedException
	 */
	String receiveMessage() throws IOException, InterruptedException;

	/**
	 * Called to get the local version
	 * 
	 * @return the local version
	 */
	int getVersion();

	/**
	 * Called to get the supported version
	 * 
	 * @return the supported version
	 */
	int getSupportedVersion();

	/**
	 * Called if the handshake partner reports that an update is required. The
	 * callback must provide a notification that an update is required.
	 * 
	 * @param version version of the target
	 */
	void updateNeeded(String version);
}

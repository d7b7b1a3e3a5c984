package quasalor.protocol.server.lw3.remote;

import java.io.IOException;

import quasalor.protocol.common.lw3.QuasalorSocket;

/**
 * Interface used by {@link RemoteNode} to supply the connection streams. This is how multiple {@link RemoteNode} or
 * {@link RemoteRelay} objects can share the same connection, or allow for encrypted communication.
 */
public interface RemoteConnection {

	/**
	 * When called, the implementing class must return streams to use for QuasalorProtocol communication on the
	 * same structure as the current {@link RemoteRelay} is. This method will only be called if the previous connection
	 * was already terminated.
	 *
	 * @return Opened {@link QuasalorSocket}, or null on error
	 * @throws IOException When connection could not be opened
	 */
	QuasalorSocket openConnection() throws IOException;

	/**
	 * Will be called when the connection was terminated. This may happen when the connection was closed (the user
	 * called {@link quasalor.protocol.client.lw3.QuasalorProtocolClient#destroy} on the QuasalorProtocolClient
	 * instance for the connection), or when the connection was terminated by an error. After this method returns,
	 * {@link #openConnection} can be called again to re-establish the communication.
	 */
	void connectionLost();

	/**
	 * Will be called after connection was established or re-established.
	 */
	void connectionEstablished();

}

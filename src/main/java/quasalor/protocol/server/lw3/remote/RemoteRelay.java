package quasalor.protocol.server.lw3.remote;

import java.io.IOException;
import java.util.HashSet;

import quasalor.protocol.client.lw3.QuasalorProtocolClient;
import quasalor.protocol.client.lw3.Path;
import quasalor.protocol.client.lw3.command.Command;
import quasalor.protocol.client.lw3.exception.InvalidResponseException;
import quasalor.protocol.client.lw3.response.Manual;
import quasalor.protocol.client.lw3.response.MethodOutput;
import quasalor.protocol.client.lw3.response.Response;
import quasalor.protocol.client.lw3.response.TreeResponse;
import quasalor.protocol.comm.listener.ConnectionTerminatedListener;
import quasalor.protocol.server.lw3.tree.MethodException;
import quasalor.utilities.logger.LwLogger;

/**
 * Represents an open connection to a QuasalorProtocolServer and spares the programmer from manual work in LW:P. Will
 * only deal with "relayed content" and this object will have to be manually inserted into the tree. Useful for writing
 * more complex relays, where the tree structure can be somewhat influenced, but a method for sending commands to
 * the supplied {@link RemoteConnection} instance is still useful.
 */
class RemoteRelay {

	private Path remotePath;
	private RemoteConnection connection;
	private Thread connectionThread;
	private boolean isAutoReconnect;
	/** The milliseconds between each reconnection attempt */
	private static final long RECONNECT_DELAY = 5000;
	private QuasalorProtocolClient client;
	private RemoteEventlListener eventListener;
	private RemoteConnectionListener connectionListener;


	/**
	 * Creates a RemoteRelay for the specified remote path. Needs to be inserted into the tree structure manually.
	 * @param remotePath A valid LW:P path that specifies a node on the remote server. Does not necessarily have to be
	 * a node, methods and properties are allowed
	 * @param connection The RemoteConnection which is responsible for supplying the connection streams
	 * @param eventListener Will be connected to the {@link QuasalorProtocolClient} instance. On the "remote" side,
	 *                      this is expected to be a {@link RemoteEventlListener}, but any other instance of
	 *                      {@link quasalor.protocol.client.lw3.event.GeneralEventListener
	 *                      GeneralEventListener}/{@link quasalor.protocol.client.lw3.event.ChangeEventListener
	 *                      ChangeEventListener} would work just as fine
	 */
	public RemoteRelay(String remotePath, RemoteConnection connection, RemoteEventlListener eventListener) {
		this.remotePath = new Path(remotePath);
		this.connection = connection;
		// Reconnecting is on by default until setAutoReconnect changes it.
		this.isAutoReconnect = true;
		this.eventListener = eventListener;
		this.connectionListener = new RemoteConnectionListener();
	}

	/**
	 * Sets whether to reconnect after a lost connection (if the connection was not previously terminated)
	 * @param autoReconnect True to make an attempt to reconnect on connection loss. Likewise for false
	 */
	public void setAutoReconnect(boolean autoReconnect) {
		isAutoReconnect = autoReconnect;
	}


	/**
	 * Converts a sub-path relative to the {@link #remotePath} to a {@link Path} which is relative to the remote server
	 * as a whole
	 * @param relativePath The remote path relative to {@link #remotePath}. Can be {@code null} or blank to nick in
	 *                     front of the original {@code remotePath}
	 * @return The merged paths (although they are actually being appended to each other, hence the name merge is
	 * somewhat unfitting). Also validates the path.
	 */
	private Path convertPath(String relativePath) {
		// The relative path is appended under remotePath, so all relayed paths stay inside the
		// relayed subtree.
		return remotePath.getChildNode(relativePath);
	}


	/**
	 * @return whether there is a connection opened with the remote server
	 */
	private boolean checkConnection() {
		// client stays null until openConnection succeeds for the first time.
		return client != null && client.isWorking();
	}


	/**
	 * Sends a {@link Command} then waits for the response and returns it
	 * @param cmd A complete command with no missing parts
	 * @return The response received from the remote server and registered by the client thread, or {@code null} if
	 * there is no connection with the remote server, the wait was interrupted, or the command resulted in an
	 * {@link IOException} or {@link InvalidResponseException}
	 * @throws NullPointerException If the specified {@link Command} instance is incomplete or {@code null} itself
	 */
	private Response sendAndReceive(Command cmd) {
		// Without a connection the caller gets null at once instead of blocking or failing.
		if (!checkConnection()) {
			return null;
		}
		Response rsp = null;
		try {
			// This blocks the calling thread until the remote answers.
			rsp = client.sendAndReceive(cmd);
		}
		catch (InterruptedException e) {
			//nothing
		}
		catch (IOException | InvalidResponseException e) {
			LwLogger.logException(e);
		}
		// rsp is still null if the wait was interrupted or the I/O failed.
		return rsp;
	}


	/**
	 * @param path The relative path of the parent node
	 * @param alias The alias of a child node whose description info is needed
	 * @return the node's description, or {@code null} if the command failed
	 */
	public String getNodeDescription(String path, String alias) {
		return getDescription(Command.manualForNode(convertPath(path), alias));
	}

	/**
	 * @param path The relative path of the parent node
	 * @param alias The alias of a child property whose description info is needed
	 * @return the property's description, or {@code null} if the command failed
	 */
	public String getPropertyDescription(String path, String alias) {
		return getDescription(Command.manualForProperty(convertPath(path), alias));
	}

	/**
	 * @param path The relative path of the parent node
	 * @param alias The alias of a child method whose description info is needed
	 * @return the method's description, or {@code null} if the command failed
	 */
	public String getMethodDescription(String path, String alias) {
		return getDescription(Command.manualForMethod(convertPath(path), alias));
	}

	/**
	 * @param cmd A manual command targeted at an element of the specified type. The full path must be set
	 * @return The manual text of the {@link Manual} response, or {@code null} if command execution failed
	 */
	private String getDescription(Command cmd) {
		Response rsp = sendAndReceive(cmd);
		// Any other response type, an error for example, gives null rather than an exception.
		if (!(rsp instanceof Manual)) {
			return null;
		}
		return ((Manual)rsp).getManual();
	}

	/**
	 * @param path The relative path from this {@link RemoteRelay}'s {@link #remotePath} to the parent of the desired
	 *             elements. If left {@code null} or blank, will be set to base {@link #remotePath}
	 * @return {@link TreeResponse} that contains all children of the parent node represented by {@link #remotePath},
	 * or {@code null} if command execution encountered problems
	 */
	public TreeResponse getNodeContents(String path) {
		Response rsp = sendAndReceive(Command.getChildren(convertPath(path)));
		if (!(rsp instanceof TreeResponse)) {
			return null;
		}
		return (TreeResponse)rsp;
	}

	/**
	 * @param path The relative path from this {@link RemoteRelay}'s {@link #remotePath} to the property's parent
	 * @param alias The alias of the property
	 * @param value The new value to set
	 * @return The value actually set to the property, or {@code null} if nothing was set
	 */
	public String setProperty(String path, String alias, String value) {
		Response rsp = sendAndReceive(Command.setProperty(convertPath(path), alias, value));
		if (!(rsp instanceof TreeResponse)) {
			return null;
		}
		// The first property of the answer is the value the remote actually stored. It can differ
		// from the value requested.
		return ((TreeResponse)rsp).getProperty(0).getValue();
	}

	/**
	 * @param path The relative path from this {@link RemoteRelay}'s {@link #remotePath} to the method's parent
	 * @param alias The alias of the method
	 * @param args Input arguments to be sent to the remote device
	 * @return The output rendered by the method, or {@code null} if no method output was received
	 * @throws MethodException If the remote server answered with an
	 * {@link quasalor.protocol.client.lw3.response.Error} response. The error's message is the message that will be
	 * sent to clients
	 */
	public String callMethod(String path, String alias, String[] args) throws MethodException {
		Response rsp = sendAndReceive(Command.callMethod(convertPath(path), alias, args));
		// Check Error before MethodOutput so that the remote's error text reaches the local client
		// as a MethodException.
		if (rsp instanceof quasalor.protocol.client.lw3.response.Error) {
			throw new MethodException(((quasalor.protocol.client.lw3.response.Error)rsp).getError());
		}
		if (!(rsp instanceof MethodOutput)) {
			return null;
		}
		return ((MethodOutput)rsp).getOutput();
	}

	/**
	 * Opens an additional child's subscription on the remote server. Technically, this doesn't actually deal with the
	 * caching on the client which sent the OPEN command.
	 * @param path The path to the remote child node
	 */
	public void openNode(String path) {
		try {
			// Change events go to eventListener, which keeps the local cache of this path up to
			// date.
			client.subscribeChange(convertPath(path), eventListener);
		}
		catch (IOException | InterruptedException | InvalidResponseException e) {
			LwLogger.logException(e);
		}
	}

	/**
	 * Closes a child's subscription on the remote server. Technically, this doesn't actually deal with the caching on
	 * the client which sent the CLOSE command.
	 * @param path The path to the remote child node
	 */
	public void closeNode(String path) {
		client.unsubscribeChange(convertPath(path), eventListener);
	}

	/**
	 * This method starts a thread which will continuously try to reconnect
	 * @param subscribedPaths Optional. If this is not {@code null}, all the contained paths will be subscribed for
	 *                        the given event
	 */
	public synchronized void open(HashSet<Path> subscribedPaths) {
		// An already working client means no second connection thread is started.
		if (checkConnection()) {
			return;
		}

		// The given paths are subscribed again once the thread connects, so a reconnect keeps
		// earlier subscriptions.
		connectionThread = new RemoteConnectionThread(subscribedPaths);
		connectionThread.start();
	}

	public synchronized void open() {
		open(null);
	}

	public synchronized void close() {
		if (connectionThread != null) {
			// Interrupting ends the retry loop of a pending connection thread.
			connectionThread.interrupt();
		}
		closeConnection();
	}

	/**
	 * Attempts to open the actual connection with the remote server. Client is created and subscribed to all general
	 * events.
	 * @param subscribedPaths Optional. If this is not {@code null}, all the contained paths will be subscribed for
	 *                        the given event
	 * @throws IOException If it was not possible to connect
	 * @throws InterruptedException If the client thread was interrupted while waiting for the subscription response.
	 * @throws InvalidResponseException If the server's response to the subscription request does not have the expected
	 * pattern
	 */
	private synchronized void openConnection(HashSet<Path> subscribedPaths) throws IOException, InterruptedException, InvalidResponseException {
		// The new client lives in a local variable so that this.client never points to a
		// half-set-up connection.
		QuasalorProtocolClient client = QuasalorProtocolClient.create(connection.openConnection());

		//Subscribe here (instead of later when client has already been assigned), allows for automatic rollback in case something goes wrong.
		try {
			client.addConnectionTerminatedListener(connectionListener);
			client.addConnectionTerminatedListener(eventListener);
			client.subscribeGeneral(eventListener);
			if (subscribedPaths != null) {
				for (Path path : subscribedPaths) {
					client.subscribeChange(path, eventListener);
				}
			}
		}
		catch (Exception e) {
			// Destroy the partly set-up client so that no connection leaks. Rethrowing e keeps the
			// declared checked exceptions.
			client.destroy();
			throw e;
		}

		if (client == null || !client.isWorking()) {
			throw new IOException("Failed to connect!");
		}
		// Only a working, fully subscribed client is published, and from here on checkConnection
		// sees it.
		this.client = client;
	}

	/**
	 * Closes the client connection, if there is one
	 */
	private synchronized void closeConnection() {
		if (client == null) {
			return;
		}
		// Destroying the client makes it report termination to its listeners.
		client.destroy();
	}


	/**
	 * Try to establish the initial connection
	 */
	private class RemoteConnectionThread extends Thread {

		private HashSet<Path> openedPaths;

		public RemoteConnectionThread(HashSet<Path> subscribedPaths) {
			openedPaths = subscribedPaths;
			setName("RemoteRelay connection thread");
			// As a daemon, the retry thread does not keep the JVM alive.
			setDaemon(true);
		}

		@Override
		public void run() {
			// Keep retrying until a connection is working or the thread is interrupted.
			while (!interrupted()) {
				try {
					openConnection(openedPaths);

					if (checkConnection()) {
						break;
					}
				}
				catch (IOException | InterruptedException | InvalidResponseException e) {
					// Keep the interrupt so that the loop ends.
					if (e instanceof InterruptedException) {
						Thread.currentThread().interrupt();
					}
				}
				try {
					// Wait RECONNECT_DELAY (5000 ms) between attempts.
					Thread.sleep(RemoteRelay.RECONNECT_DELAY);
				}
				catch (InterruptedException e) {
					// Restore the flag so that the loop ends.
					Thread.currentThread().interrupt();
				}
			}
			if (checkConnection()) {
				connection.connectionEstablished();
			}
		}

	}


	/**
	 * Listener which will keep the connection alive. It does this by attempting a reconnect after the client has
	 * dropped it.
	 */
	private class RemoteConnectionListener implements ConnectionTerminatedListener {

		@Override
		public void onConnectionLost(TerminationReason reason) {
			// Tell the connection first. Per RemoteConnection, openConnection may only be called
			// again after connectionLost returns.
			connection.connectionLost();
			// Capture the subscriptions before close destroys the client, so the reconnect can
			// restore them.
			HashSet<Path> openedPaths = client == null ? null : client.getSubscribedPaths();
			close();
			if (isAutoReconnect) {
				// Reopening starts a fresh retry thread with the same subscriptions.
				open(openedPaths);
			}
		}

	}

}

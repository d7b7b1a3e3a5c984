package quasalor.protocol.server.lw3.remote;

/**
 * Class to represent a {@link quasalor.protocol.server.lw3.tree.Node} which does not have its head on the local
 * machine, but on a remote server. This class caches local copies of properties and methods, but loads child nodes on
 * demand (unless this is set to be flat, in which case only this level is loaded and no child nodes are created).
 */
public class RemoteNode extends RemoteRelayNode {

	/**
	 * Creates a new {@link RemoteNode}
	 * @param alias The alias of the node, as exported to the clients. This is how this node needs to be registered to
	 *              the parent.
	 * @param remotePath The remote node's path as seen on the other end of the connection (without the alias of the
	 *                   node itself)
	 * @param isFlat If set to true, will only load ONE level (this node), and load all the underlying objects as
	 *               cached objects, without giving the client an option to navigate deeper from here.
	 * @param autoReconnect If {@code true}, automatic reconnects will be attempted if the connection drops
	 * @param connection The RemoteConnection which is responsible for supplying the connection streams
	 */
	public RemoteNode(String alias, String remotePath, boolean isFlat, boolean autoReconnect, RemoteConnection connection) {
		// The relay cannot be passed to super, because its event listener needs a reference to
		// this node. It is assigned just after.
		super(alias, isFlat, null);
		relay = new RemoteRelay(remotePath, connection, new RemoteEventlListener(remotePath, this));
		relay.setAutoReconnect(autoReconnect);
	}

	@Override
	protected void nodeAdded() {
		if (relay == null) {
			return;
		}
		// open only starts a background connection thread and returns at once. The node stays
		// empty until a connection exists and it is loaded.
		relay.open();
	}

	@Override
	protected void nodeRemoved() {
		if (relay == null) {
			return;
		}
		// Closing interrupts any reconnect attempt and destroys the client, so a removed node
		// keeps no connection.
		relay.close();
	}

}

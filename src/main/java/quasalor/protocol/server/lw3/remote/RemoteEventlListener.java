package quasalor.protocol.server.lw3.remote;

import quasalor.protocol.client.lw3.Path;
import quasalor.protocol.client.lw3.event.Change;
import quasalor.protocol.client.lw3.event.ChangeEventListener;
import quasalor.protocol.client.lw3.event.Delete;
import quasalor.protocol.client.lw3.event.GeneralEventListener;
import quasalor.protocol.client.lw3.event.New;
import quasalor.protocol.client.lw3.event.Rename;
import quasalor.protocol.client.lw3.response.TreeResponse;
import quasalor.protocol.comm.listener.ConnectionTerminatedListener;
import quasalor.protocol.server.lw3.tree.Node;
import quasalor.protocol.server.lw3.tree.Property;

/**
 * Listens to LW:3 events coming from a {@link quasalor.protocol.client.lw3.QuasalorProtocolClient}. Upon receiving
 * events, this class repeats them (where possible) locally so other clients can enjoy the benefits. (This is one of the
 * reasons tree structure does not have to be cached on startup, only nodes that will need to be loaded).
 */
class RemoteEventlListener implements GeneralEventListener, ChangeEventListener, ConnectionTerminatedListener {

	/**
	 * The path being relayed remotely
	 */
	private String remotePath;

	/**
	 * The root node for the relay
	 */
	private RemoteRelayNode node;


	public RemoteEventlListener(String remotePath, RemoteRelayNode node) {
		this.remotePath = remotePath;
		this.node = node;
	}


	/**
	 * Finds a {@link RemoteRelayNode} with the given path
	 * @param path A full LW:3 path, therefore with a leading and closing slashes (/)
	 * @return {@code RemoteRelayNode} which represents the path, or {@code null} if the represented node was not loaded
	 */
	public RemoteRelayNode getNodeForPath(Path path) {
		// Only paths inside the relayed subtree can map to a local node. Anything else, or null,
		// yields null.
		if (path != null && path.toString().startsWith(remotePath)) {
			//Get relative path
			String relativePath = path.toString().replaceFirst(remotePath, "");

			//Cut leading slash
			if (relativePath.startsWith("/")) {
				// Strip the slashes so the split below yields bare aliases. For example, with
				// remotePath "/A/" and path "/A/B/C/", the relative path becomes "B/C" and the
				// walk visits B, then C.
				relativePath = relativePath.substring(1);
			}

			//Cut closing slash
			if (relativePath.endsWith("/")) {
				relativePath = relativePath.substring(0, relativePath.length() - 1);
			}

			//Move down to the represented node
			if (relativePath.isEmpty()) {
				// An empty relative path means the event concerns the relay root itself.
				return node;
			}
			else {
				Node node = this.node;
				for (String alias : relativePath.split("/")) {
					node = node.getNode(alias);
					if (node == null) {
						// A level that is not present locally stops the walk. Events for unloaded
						// parts of the tree are dropped and fetched on a later load.
						return null;
					}
				}
				// Every child node is created by RemoteRelayNode.addNodeInternal, so every node
				// reached here is a RemoteRelayNode.
				return (RemoteRelayNode)node;
			}
		}
		return null;
	}

	@Override
	public void newEventReceived(New event) {
		//Get element being altered
		TreeResponse.TreeResponseElement element = event.getElement();
		RemoteRelayNode parent;

		if (element instanceof quasalor.protocol.client.lw3.response.Node) {
			// The node found for this path becomes the local parent, and the new alias is added
			// under it.
			parent = getNodeForPath(element.getPath());
		}
		else {
			return;
		}

		//No need to proceed if the node was not loaded
		if (parent == null) {
			return;
		}

		//Add new element
		if (element instanceof quasalor.protocol.client.lw3.response.Node) {
			// fireEvent is true so that local clients are told about the node the remote created.
			parent.addNodeInternal(((quasalor.protocol.client.lw3.response.Node)element).getAlias(), true);
		}
	}

	@Override
	public void deleteEventReceived(Delete event) {
		//Get element being altered
		TreeResponse.TreeResponseElement element = event.getElement();
		RemoteRelayNode parent;

		if (element instanceof quasalor.protocol.client.lw3.response.Node) {
			parent = getNodeForPath(element.getPath());
		}
		else {
			return;
		}

		//No need to proceed if the node was not loaded
		if (parent == null) {
			return;
		}

		//Remove element
		if (element instanceof quasalor.protocol.client.lw3.response.Node) {
			parent.removeNodeInternal(((quasalor.protocol.client.lw3.response.Node)element).getAlias(), true);
		}
	}

	@Override
	public void renameEventReceived(Rename event) {
		//Get element being altered
		TreeResponse.TreeResponseElement oldElement = event.getOldElement();
		TreeResponse.TreeResponseElement newElement = event.getNewElement();
		RemoteRelayNode renamedNode;

		if (oldElement instanceof quasalor.protocol.client.lw3.response.Node
				&& newElement instanceof quasalor.protocol.client.lw3.response.Node) {
			renamedNode = getNodeForPath(new Path(oldElement.toString()));
		}
		else {
			return;
		}

		//No need to proceed if the node was not loaded
		if (renamedNode == null) {
			return;
		}

		//Rename element
		if (oldElement instanceof quasalor.protocol.client.lw3.response.Node
				&& newElement instanceof quasalor.protocol.client.lw3.response.Node) {
			renamedNode.setAlias((((quasalor.protocol.client.lw3.response.Node)newElement).getAlias()), true);
		}
	}

	@Override
	public void changeEventReceived(Change event) {
		RemoteRelayNode parent = getNodeForPath(event.getProperty().getPath());

		if (parent == null) {
			return;
		}

		// Only properties already cached locally are updated. Unknown aliases are ignored.
		Property prop = parent.getProperty(event.getProperty().getAlias());

		if (prop == null) {
			return;
		}

		((RemoteRelayProperty)prop).updateValue(event.getProperty().getValue());
	}

	@Override
	public void onConnectionLost(TerminationReason reason) {
		// Drop the cached tree on connection loss so that it is fetched fresh after a reconnect.
		node.unload();
	}

}

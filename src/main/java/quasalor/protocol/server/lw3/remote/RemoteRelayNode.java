package quasalor.protocol.server.lw3.remote;

import quasalor.protocol.client.lw3.response.TreeResponse;
import quasalor.protocol.server.lw3.access.Rights;
import quasalor.protocol.server.lw3.event.EventDispatcher;
import quasalor.protocol.server.lw3.tree.Method;
import quasalor.protocol.server.lw3.tree.Node;
import quasalor.protocol.server.lw3.tree.Property;

/**
 * Represents a node in the {@link Node} tree whose contents will be pulled from a remote server through a
 * {@link RemoteRelay}. {@link RemoteNode} is the root of such a subtree and creates the relay it shares with its
 * descendants.<br />
 * Properties and methods are cached locally, and child nodes are loaded on demand, one level at a time.
 */
class RemoteRelayNode extends Node {

	protected RemoteRelay relay;
	protected boolean isLoaded;
	protected boolean isFlat;


	/**
	 * Creates a new RemoteRelayNode instance
	 * @param alias The local alias this node uses
	 * @param isFlat If set to true, will only load ONE level (this node), and load all the underlying objects as
	 *               cached objects, without giving the client an option to navigate deeper from here.
	 * @param relay Optional. If non-{@code null}, node will reuse this relay. Otherwise, {@link
	 *              RemoteRelayNode#load()} will have no effect
	 */
	public RemoteRelayNode(String alias, boolean isFlat, RemoteRelay relay) {
		super(alias);
		this.isFlat = isFlat;
		this.relay = relay;
		isLoaded = false;
	}

	/**
	 * Returns this node's full path on the remote server
	 */
	public String getRemotePath() {
		// This gives the path relative to the relay's remotePath. The root gives "/". A child B of
		// the root gives "/B", and its child C gives "/B/C".
		return getRelativePath() + (getParent() instanceof RemoteRelayNode ? getAlias() : "/");
	}

	/**
	 * Returns the node's path relative to the nearest ancestor node loaded from a relay
	 */
	public String getRelativePath() {
		Node parent = getParent();
		Node parentParent = parent == null ? null : parent.getParent();

		String parentPath;
		// A parent that is not a RemoteRelayNode means this node is the relay root.
		if (!(parent instanceof RemoteRelayNode)) { //Base is not instance of RemoteRelayNode
			parentPath = "";
		}
		else if (!(parentParent instanceof RemoteRelayNode)) { //Parent is the relay root
			parentPath = "/";
		}
		else { //Inner node
			parentPath = ((RemoteRelayNode)parent).getRelativePath() + parent.getAlias();
		}

		// Inner paths get a trailing slash so that the alias can be appended, for example "/B"
		// becomes "/B/".
		if (!parentPath.equals("/") && !parentPath.isEmpty()) {
			return parentPath + "/";
		}
		return parentPath;
	}

	/**
	 * @return true if this node has loaded deeper objects from the remote
	 */
	public boolean isLoaded() {
		return isLoaded;
	}


	/**
	 * Load this node's contents
	 */
	protected synchronized void load() {
		// Contents are fetched once. A node with no relay, such as a removed one, never loads.
		if (isLoaded() || relay == null) {
			return;
		}

		//Get root information from remote server
		TreeResponse rsp = relay.getNodeContents(getRemotePath());
		if (rsp == null) {
			// A failed fetch leaves isLoaded false, so the next accessor call tries again.
			return;
		}

		//Get child nodes
		for (int i = 0; !isFlat && i < rsp.getNodeCount(); i++) {
			addNodeInternal(rsp.getNode(i).getAlias(), false);
		}

		//Get properties
		for (int i = 0; i < rsp.getPropertyCount(); i++) {
			// A property is read-only locally only when the remote reports READ rights.
			addPropertyInternal(rsp.getProperty(i).getAlias(), rsp.getProperty(i).getValue(), Rights.READ.equals(rsp.getProperty(i).getRights()));
		}

		//Get methods
		for (int i = 0; i < rsp.getMethodCount(); i++) {
			addMethodInternal(rsp.getMethod(i).getAlias());
		}

		// The flag is set only after nodes, properties and methods are all added.
		isLoaded = true;
	}

	/**
	 * Unload this node and its contents, allowing the contents to be reloaded.
	 */
	protected synchronized void unload() {
		if (!isLoaded()) {
			return;
		}

		//Remove methods
		synchronized (methodsSemaphore) {
			// Remove index 0 until the list is empty. Each removal also clears the item's relay.
			while (methods.size() > 0) {
				removeMethodInternal(methods.get(0));
			}
		}

		//Remove properties
		synchronized (propertiesSemaphore) {
			while (properties.size() > 0) {
				removePropertyInternal(properties.get(0));
			}
		}

		//Remove nodes
		synchronized (nodesSemaphore) {
			while (nodes.size() > 0) {
				((RemoteRelayNode)removeNodeInternal(nodes.get(0), false)).unload();
			}
		}

		isLoaded = false;
	}


	@Override
	public String getDescription() {
		// The relay root asks for its description under the alias "/" instead of its local alias.
		return relay == null ? null : relay.getNodeDescription(getRelativePath(), getParent() instanceof RemoteRelayNode ? getAlias() : "/");
	}


	@Override
	public void nodeOpened() {
		//open node on server
		if (relay == null) {
			return;
		}
		relay.openNode(getRemotePath());
	}

	@Override
	public void nodeClosed() {
		//close node on server
		if (relay == null) {
			return;
		}
		relay.closeNode(getRemotePath());
	}


	@Override
	public void setEventDispatcherDeep(EventDispatcher eventDispatcher) {
		this.eventDispatcher = eventDispatcher;
		// An unloaded node has no children to pass the dispatcher to.
		if (isLoaded()) {
			super.setEventDispatcherDeep(eventDispatcher);
		}
	}

	protected Node addNodeInternal(String alias, boolean fireEvent) {
		synchronized (nodesSemaphore) {
			// Children share this node's relay and are never flat, so they can be expanded in
			// turn.
			Node node = new RemoteRelayNode(alias, false, relay);
			nodes.add(node);
			setNodeParent(node, this);
			if (fireEvent) {
				fireNodeCreatedEvent(this, node);
			}
			return node;
		}
	}

	protected Node removeNodeInternal(String alias, boolean fireEvent) {
		synchronized (nodesSemaphore) {
			return removeNodeInternal(getNode(alias), fireEvent);
		}
	}

	protected Node removeNodeInternal(Node node, boolean fireEvent) {
		synchronized (nodesSemaphore) {
			if (node == null) {
				return null;
			}

			boolean success = nodes.remove(node);

			setNodeParent(node, null);
			if (node instanceof RemoteRelayNode) {
				((RemoteRelayNode)node).relay = null;
			}
			if (success && fireEvent) {
				fireNodeDeletedEvent(this, node);
			}
			// null means the node was not a child of this one.
			return success ? node : null;
		}
	}


	@Override
	public Node addNodeAt(Node node, int index) {
		// Structure comes only from the remote. Local add and remove requests do nothing, and
		// changes go through the *Internal methods.
		return null;
	}

	@Override
	public void removeNode(int index) {}

	@Override
	public Node getNode(int index) {
		// Index-based access loads the node first, so a client browsing the tree pulls in contents
		// on demand.
		load();
		return super.getNode(index);
	}

	@Override
	public int getNodeCount() {
		load();
		return super.getNodeCount();
	}

	protected Property addPropertyInternal(String alias, String value, boolean isReadonly) {
		synchronized (propertiesSemaphore) {
			Property prop = new RemoteRelayProperty(alias, value, isReadonly, relay);
			properties.add(prop);
			setPropertyParent(prop, this);
			return prop;
		}
	}

	protected Property removePropertyInternal(String alias) {
		synchronized (propertiesSemaphore) {
			return removePropertyInternal(getProperty(alias));
		}
	}

	protected Property removePropertyInternal(Property prop) {
		synchronized (propertiesSemaphore) {
			if (prop == null) {
				return null;
			}

			if (prop instanceof RemoteRelayProperty) {
				((RemoteRelayProperty)prop).relay = null;
			}

			boolean success = properties.remove(prop);
			setPropertyParent(prop, null);
			return success ? prop : null;
		}
	}


	@Override
	public Property addPropertyAt(Property property, int index) {
		return null;
	}

	@Override
	public void removeProperty(int index) {}

	@Override
	public Property getProperty(int index) {
		load();
		return super.getProperty(index);
	}

	@Override
	public int getPropertyCount() {
		load();
		return super.getPropertyCount();
	}

	protected Method addMethodInternal(String alias) {
		synchronized (methodsSemaphore) {
			Method m = new RemoteRelayMethod(alias, relay);
			methods.add(m);
			return m;
		}
	}

	protected Method removeMethodInternal(String alias) {
		synchronized (methodsSemaphore) {
			return removeMethodInternal(getMethod(alias));
		}
	}

	protected Method removeMethodInternal(Method method) {
		synchronized (methodsSemaphore) {
			if (method == null) {
				return null;
			}

			if (method instanceof RemoteRelayMethod) {
				((RemoteRelayMethod)method).relay = null;
			}

			boolean success = methods.remove(method);
			return success ? method : null;
		}
	}

	@Override
	public Method addMethodAt(Method method, int index) {
		return null;
	}

	@Override
	public void removeMethod(int index) {}

	@Override
	public Method getMethod(int index) {
		load();
		return super.getMethod(index);
	}

	@Override
	public int getMethodCount() {
		load();
		return super.getMethodCount();
	}

}

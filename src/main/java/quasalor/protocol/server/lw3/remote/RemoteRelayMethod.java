/*
 * Forwards a tree method to the remote server through the shared RemoteRelay, combining the owning
 * RemoteRelayNode's remote path with this method's alias for both the description lookup and each
 * call.
 */
package quasalor.protocol.server.lw3.remote;

import quasalor.protocol.server.lw3.access.AccessID;
import quasalor.protocol.server.lw3.tree.Method;
import quasalor.protocol.server.lw3.tree.MethodException;
import quasalor.protocol.server.lw3.tree.Node;

/**
 * Implementation of {@link Method} for use with {@link RemoteRelay} ({@link RemoteNode} or {@link RemoteRelayNode}).
 */
class RemoteRelayMethod extends Method {

	/**
	 * RemoteRelayNode sets this to null when it removes the method, after which the description is
	 * null and calls throw.
	 */
	protected RemoteRelay relay;


	public RemoteRelayMethod(String alias, RemoteRelay relay) {
		super(alias);
		this.relay = relay;
	}


	@Override
	public String getDescription(Node node) {
		return relay == null ? null : relay.getMethodDescription(((RemoteRelayNode)node).getRemotePath(), getAlias());
	}

	@Override
	public String call(Node node, String[] args, AccessID accessId) throws MethodException {
		RemoteRelay r = relay;
		if (r == null) {
			throw new MethodException("Method is not attached to a relay");
		}
		String ret = r.callMethod(((RemoteRelayNode)node).getRemotePath(), getAlias(), args);
		// Null means no connection, an interrupted wait or a non-output reply; remote Error
		// replies already threw inside callMethod.
		if (ret == null) {
			throw new MethodException("Relayed call returned null");
		}
		return ret;
	}

}

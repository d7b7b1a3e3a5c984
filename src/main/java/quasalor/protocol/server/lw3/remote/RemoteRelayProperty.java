/*
 * Mirrors a remote property: a write is sent to the remote server first and only the value it
 * returns is stored locally, while updateValue stores values pushed by remote change events
 * without sending anything back.
 */
package quasalor.protocol.server.lw3.remote;

import quasalor.protocol.server.lw3.tree.Property;

/**
 * Implementation of {@link Property} for use with {@link RemoteRelay} ({@link RemoteNode} or {@link RemoteRelayNode}).
 */
class RemoteRelayProperty extends Property {

	protected RemoteRelay relay;


	public RemoteRelayProperty(String alias, String value, boolean isReadonly, RemoteRelay relay) {
		super(alias, value, isReadonly);
		this.relay = relay;
	}


	public void updateValue(String value) {
		super.setValue(value);
	}

	@Override
	public boolean setValue(String value) {
		if (relay == null) {
			return false;
		}

		// The server's echoed value, not the requested one, is what gets stored.
		value = relay.setProperty(((RemoteRelayNode)parent).getRemotePath(), getAlias(), value);

		if (value == null) {
			return false;
		}

		return super.setValue(value);
	}

	@Override
	public String getDescription() {
		return relay == null ? null : relay.getPropertyDescription(((RemoteRelayNode)parent).getRemotePath(), getAlias());
	}

}

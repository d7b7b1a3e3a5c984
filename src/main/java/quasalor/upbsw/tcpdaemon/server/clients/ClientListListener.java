/*
 * ClientList calls these inside its client lock on each add or removal.
 */
package quasalor.upbsw.tcpdaemon.server.clients;

public interface ClientListListener {
	public void clientConnected(Client c);
	public void clientDisconnected(Client c);
}

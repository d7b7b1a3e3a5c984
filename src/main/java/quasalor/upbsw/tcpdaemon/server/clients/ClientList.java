package quasalor.upbsw.tcpdaemon.server.clients;

import java.io.IOException;
import java.util.ArrayList;

import quasalor.protocol.server.lw3.access.AccessID;
import quasalor.protocol.server.lw3.tree.MethodException;

/**
 * Contains all the currently active clients
 * 
 *
 */
public class ClientList {
	
	private ClientsNode clientsNode;
	/**
	 * Guarded by its own monitor. The listeners list is guarded separately.
	 */
	private ArrayList<Client> clients;
	
	private ArrayList<ClientListListener> listeners;
	
	/**
	 * Initializes the list of active clients
	 */
	ClientList() {
		clientsNode = new ClientsNode(new ClientListDelegate());
		clients = new ArrayList<Client>();
		
		listeners = new ArrayList<ClientListListener>();
	}
	
	/**
	 * Returns the ClientsNode instance
	 * 
	 * @return
	 */
	ClientsNode getClientsNode() {
		return clientsNode;
	}
	
	public void addClientListListener(ClientListListener listener) {
		synchronized (listeners) {
			// Registering the same listener twice has no effect.
			if(!listeners.contains(listener)) {
				listeners.add(listener);
			}
		}
	}
	
	public void removeClientListListener(ClientListListener listener) {
		synchronized (listeners) {
			listeners.remove(listener);
		}
	}
	
	/**
	 * Returns the client with the given access id, or null if there is none
	 * 
	 * @param accessId
	 * @return
	 */
	
	public Client getClient(AccessID accessId) {
		synchronized (clients) {
			for(Client client: clients) {
				// The first client whose access id equals the given one is returned.
				if(client.getAcceessId().equals(accessId)) {
					return client;
				}
			}
		}
		return null;
	}
	
	int getClientCount() {
		synchronized (clients) {
			return clients.size();
		}
	}
	
	/**
	 * Adds the given client to the client list and notifies the listeners
	 * 
	 * @param client
	 */
	void addClient(Client client) {
		synchronized (clients) {
			clients.add(client);
			clientsNode.addNode(client.getClientNode());
			// Listeners run while the clients lock is held.
			for (ClientListListener clientListListener : listeners) {
				clientListListener.clientConnected(client);
			}
		}
	}
	
	/**
	 * Removes the given client from the client list
	 * 
	 * @param client
	 */
	void removeClient(Client client) {
		synchronized (clients) {
			clients.remove(client);
			clientsNode.removeNode(client.getClientNode());
			
			for (ClientListListener clientListListener : listeners) {
				clientListListener.clientDisconnected(client);
			}
		}
	}
	
	/**
	 * Authorizes and connects the client corresponding to the accessId to a remote
	 * 
	 * @param accessId
	 * @param userName
	 * @param password
	 * @throws IOException
	 * @throws InterruptedException
	 */
	private void authorizeClient(AccessID accessId, String userName, String password) throws IOException, InterruptedException {
		Client client = getClient(accessId);
		// An unknown access id is ignored, so the login method still answers OK.
		if(client != null) {
			client.authorize(userName, password);
		}
	}
	
	/**
	 * Calls authorizeClient() with the given credentials and converts its failures to MethodExceptions.
	 * 
	 *
	 */
	private class ClientListDelegate implements ClientsNode.LoginAction {
		@Override
		public void actionLogin(AccessID accessId, String userName, String password) throws MethodException {
			try {
				authorizeClient(accessId, userName, password);
			} catch (IOException e) {
				
				throw new MethodException("Remote connection lost!");
			} catch (InterruptedException e) {
				throw new MethodException("Invalid user or password!");
			}
		}
	}
}

package quasalor.upbsw.tcpdaemon.server.clients;

import quasalor.protocol.comm.tcp.TcpCommAdaptor;
import quasalor.protocol.server.lw3.QuasalorProtocolProcessor;
import quasalor.protocol.server.lw3.access.AccessID;
import quasalor.upbsw.GUI.datamodel.devices.library.DeviceLibraryException;
import quasalor.upbsw.tcpdaemon.server.RootNode;
import quasalor.upbsw.tcpdaemon.server.remote.RemoteFactory;
import quasalor.upbsw.tcpdaemon.server.remote.UserListListener;
import quasalor.upbsw.tcpdaemon.server.settings.Settings;
import quasalor.utilities.logger.LwLogger;

/**
 * The factory for {@link Client Client}s.
 * Responsible for checking client connection limit and creating Clients on client connection request.
 * 
 *
 */
public class ClientFactory {
		
	private ClientList clientList;
	private int connectionLimit; //maximum accepted clients, 0 = nolimit
	
	private QuasalorProtocolProcessor lwpp;
	private RemoteFactory remoteFactory;
	
	private ClientDisconnected disconnectListener;
	
	/**
	 * Constructs a ClientFactory for the given {@link RootNode RootNode} with the given
	 * {@link Settings Settings}.
	 * @param rootNode
	 * @param options
	 * @throws DeviceLibraryException
	 */
	public ClientFactory(RootNode rootNode, Settings options) throws DeviceLibraryException {
		clientList = new ClientList();
		rootNode.addClientsNode(clientList.getClientsNode());
		
		connectionLimit = options.getAcceptedClients();
		
		// One protocol processor and one remote factory are shared by every client this factory
		// creates.
		lwpp = new QuasalorProtocolProcessor(rootNode);
		remoteFactory = new RemoteFactory(options, new UserListUpdater());
		
		disconnectListener = new ClientDisconnected();
	}
	
	/**
	 * Returns the list of the actually connected {@link Client Client}s.
	 * @return ClientList
	 */
	public ClientList getClientList() {
		return clientList;
	}
	
	/**
	 * Creates a client for the given {@link TcpCommAdaptor TcpCommAdaptor} if the client limit is not reached.
	 * @param socket
	 */
	public void createClient(TcpCommAdaptor socket) {
		// A limit of 0 means unlimited. With a limit of 5 and 5 clients connected, the sixth
		// connection is closed immediately.
		if(connectionLimit > 0 && (clientList.getClientCount() >= connectionLimit)) {
			LwLogger.logNotice("Connection rejected (client limit reached): " + socket.getInetAddress().getHostAddress());
			socket.closeConnection();
			return;
		}
		
		Client client = new Client(socket, lwpp, remoteFactory, disconnectListener);
		// The client is added to the list before its thread starts, so connectionClosed from that
		// thread can always find it.
		clientList.addClient(client);
		client.start();
		
		LwLogger.logNotice(ClientsNode.generateClientName(client.getAcceessId()) + " connected: " + socket.getInetAddress().getHostAddress());
	}
	
	/**
	 * Listens to changes in the the {@link Remote Remote}s user list and updates server node.
	 * Sets whether login is required or not.
	 * 
	 *
	 */
	private class UserListUpdater implements UserListListener {
		@Override
		public void userListChanged(String[] userList) {
			// A changed user list refreshes both the processor's login requirement and the users
			// shown on the clients node.
			lwpp.setLoginRequired(remoteFactory.isLoginRequired());
			clientList.getClientsNode().updateUsers(userList);
		}
	}
	
	/**
	 * Performs disconnect process
	 * 
	 *
	 */
	private class ClientDisconnected implements Client.ClientDisconnectedListener {
		@Override
		public void connectionClosed(AccessID accessId) {
			Client client = clientList.getClient(accessId);
			
			// The client may already be gone from the list. The disconnect is logged either way.
			if(client != null) {
				clientList.removeClient(client);
			}
			
			LwLogger.logNotice(ClientsNode.generateClientName(accessId) + " disconnected");
		}
	}
}

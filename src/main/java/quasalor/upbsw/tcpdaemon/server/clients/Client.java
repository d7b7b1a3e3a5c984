package quasalor.upbsw.tcpdaemon.server.clients;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;

import quasalor.firmwarepackage.FirmwarePackage;
import quasalor.protocol.comm.listener.ConnectionTerminatedListener;
import quasalor.protocol.comm.tcp.TcpCommAdaptor;
import quasalor.protocol.common.lw3.QuasalorSocket;
import quasalor.protocol.server.lw3.QuasalorProtocolProcessor;
import quasalor.protocol.server.lw3.access.AccessID;
import quasalor.protocol.server.lw3.event.ChangedEvent;
import quasalor.protocol.server.lw3.event.CreatedEvent;
import quasalor.protocol.server.lw3.event.DeletedEvent;
import quasalor.protocol.server.lw3.event.Event;
import quasalor.protocol.server.lw3.event.EventListener;
import quasalor.protocol.server.lw3.event.RenamedEvent;
import quasalor.upbsw.tcpdaemon.server.fwpackage.PackageStructure;
import quasalor.upbsw.tcpdaemon.server.remote.Remote;
import quasalor.upbsw.tcpdaemon.server.remote.RemoteFactory;
import quasalor.utilities.logger.DebugDetails;
import quasalor.utilities.logger.LwLogger;

/**
 * This class contains all the data and functions related to a connected client. 
 * On the top of handling the connection to the LW tools, handles the package upload and device firmware switch.
 * 
 *
 */
public class Client {

	private QuasalorSocket quasalorSocket;
	
	private ConnectionListener connectionListener;
	private ClientDisconnectedListener clientListener;
	
	private ClientNode clientNode;
	
	private AccessID accessId = new AccessID();
	
	private Thread thread;
	
	private EventHandler eventHandler;
	
	private QuasalorProtocolProcessor lwpp;
	
	private boolean isBootloadOwner;
	/**
	 * Monitor for isBootloadOwner. setBootloadOwner notifies on it so a waiting DelayedStopProcess
	 * can re-check the flag.
	 */
	private Object sync;
	
	private FirmwarePackage pack;
	private RemoteFactory remoteFactory;
	
	private Remote remote;
	
	/**
	 * Instantiates a Client using the given parameters
	 * 
	 * @param socket - the TcpCommAdaptor instance
	 * @param lwpp - the QuasalorProtocolProcessor instance
	 * @param factory - the RemoteFactory instance
	 * @param listener - the ClientDisconnectedListener instance
	 */
	Client(TcpCommAdaptor socket, QuasalorProtocolProcessor lwpp, RemoteFactory factory, ClientDisconnectedListener listener) {
		this.lwpp = lwpp;
		
		clientNode = new ClientNode(accessId, socket.getInetAddress().getHostAddress());
		
		isBootloadOwner = false;
		sync = new Object();
		
		clientListener = listener;
		connectionListener = new ConnectionListener();
		eventHandler = new EventHandler();
		remoteFactory = factory;
		
		quasalorSocket = new QuasalorSocket(socket);
		quasalorSocket.addConnectionTerminatedListener(connectionListener);
	}
	
	/**
	 * Starts the client by setting its name and starting the CommandProcessor thread
	 */
	void start() {
		thread = new Thread(new CommandProcessor());
		thread.setName(ClientsNode.generateClientName(accessId));
		thread.start();
	}
	
	/**
	 * Stops the client
	 */
	private void stop() {
		remoteFactory.disconnect(remote);

		// Passing null only closes the current package and loads nothing. It must run before pack
		// is cleared below, or the open package would never be closed.
		loadPackage(null);
		
		pack = null;
		remoteFactory = null;
		remote = null;
	}
	
	/**
	 * Starts the delayed stop process of the client
	 */
	private void stopDelayed() {
		Thread thread = new Thread(new DelayedStopProcess());
		thread.setDaemon(true);
		thread.setName(ClientsNode.generateClientName(accessId) + " DelayedStopProcess thread");
		thread.start();
	}
	
	/**
	 * Performs user authentication and establishes a remote communication connection
	 * with the user name and password provided
	 * 
	 * @param userName - the user name to be authorized
	 * @param password - the password of the user
	 * @throws IOException
	 * @throws InterruptedException
	 */
	void authorize(String userName, String password) throws IOException, InterruptedException {
		// Once a remote is set, further logins do nothing, so the first connection and its
		// credentials stay in force.
		if(remote != null) {
			return;
		}
		
		remote = remoteFactory.connect(accessId, userName, password);
		
		// If connect hands back an offline remote, a reconnect is started before the listener and
		// status node are attached.
		if(!remote.isOnline()) {
			remoteFactory.reconnect(remote);
		}
		
		remote.setConnectionListener(new RemoteListener());
		clientNode.connectRemote(remote.getStatusNode(accessId));
		
		// Events reach this client only after authorization, and the user is marked as allowed
		// last, after the remote and listener are in place.
		lwpp.getEventDispatcher().addGeneralListener(eventHandler);			
		
		lwpp.addAllowedUser(accessId);
	}
	
	/**
	 * Returns the binded client node of and we created with this client
	 * 
	 * @return the binded client node
	 */
	ClientNode getClientNode() {
		return clientNode;
	}
	
	public AccessID getAcceessId() {
		return accessId;
	}
	
	public Remote getRemote() {
		return remote;
	}
	
	public FirmwarePackage getPackage() {
		return pack;
	}
	
	/**
	 * Any previous package is closed first. With null it only closes, and pack and the client node
	 * are left unchanged.
	 */
	public void loadPackage(PackageStructure packStruct) {
		if(pack != null) {
			pack.close();
		}
		
		if(packStruct == null) {
			return;
		}
		
		pack = packStruct.getPackage();
		clientNode.loadPackage(packStruct.getPackageNode());
	}
	
	public void setBootloadOwner(boolean isBootloadOwner) {
		synchronized (sync) {
			this.isBootloadOwner = isBootloadOwner;
			
			// notifyAll wakes a DelayedStopProcess blocked in sync.wait so it can re-check the
			// flag.
			sync.notifyAll();
		}
	}
		
	/**
	 * Receives LW3 commands from the socket, processes them and sends back the responses.
	 * Cleans up the client when the connection ends.
	 * 
	 *
	 */
	private class CommandProcessor implements Runnable {

		@Override
		public void run() {
			try {
				quasalorSocket.start();
				
				// When no login is required, authorization uses null credentials. A failure is
				// only logged, and the client keeps running without a remote.
				if(!remoteFactory.isLoginRequired()) {
					try {
						authorize(null, null);
					} catch (Exception e) {
						LwLogger.logSwWarning("Failed to auto-authenticate!");
					}
				}
								
				while(quasalorSocket.isWorking()) {
					String line = null;
					try {
						// An IOException, an interrupt (sent by ConnectionListener) or a null line
						// ends the loop, and the finally block does the cleanup.
						line = quasalorSocket.receive(0);
					} catch (IOException e) {
						return;
					} catch (InterruptedException e) {
						return;
					}
					if(line == null) {
						return;
					}
					
					// Blank lines get no response.
					if(line.isEmpty()) {
						continue;
					}
					LwLogger.logSwDebug("LW3 command received: " + line, DebugDetails.HIGH);
					
					// The signature is stripped before processing and added back to the response
					// so the client can match the reply to its request.
					String signature = lwpp.checkSignature(line);
					if(signature != null) {
						line = lwpp.removeSignature(line);
					}
					
					// While busy, events are queued instead of sent, so they never interleave with
					// a response. setBusy(false) below flushes them after the response.
					eventHandler.setBusy(true);
					
					String ret = lwpp.processCommand(line, accessId, eventHandler);
					
					if(ret != null) {
						
						ret = lwpp.addSignature(ret, signature);
						
						LwLogger.logSwDebug("LW3 response sent: " + ret, DebugDetails.HIGH);
						quasalorSocket.send(ret);
					}
					
					eventHandler.setBusy(false);
				}
			} catch (Exception e) {
				LwLogger.logException(e);
			} finally {
				// A bootload owner is not stopped here. A separate thread waits until ownership is
				// released, so the remote and package stay available during the firmware switch.
				synchronized (sync) {
					if(isBootloadOwner) {
						stopDelayed();
					} else {
						stop();
					}
				}
				
				lwpp.getEventDispatcher().removeGeneralListener(eventHandler);
				lwpp.getEventDispatcher().removeChangeListeners(eventHandler);
				
				quasalorSocket.removeConnectionTerminatedListener(connectionListener);
				quasalorSocket.close();
				
				// The factory is told last, so the client is removed from the list only after its
				// own cleanup.
				clientListener.connectionClosed(accessId);
			}
		}
	}
	
	/**
	 * Provide methods to handle the received events from the devices
	 * 
	 *
	 */
	
	private class EventHandler implements EventListener {
		/**
		 * Written by the command thread and read by event threads. Updates also happen under the
		 * eventQueue lock, so queueing and flushing stay consistent.
		 */
		private volatile boolean isBusy;
		
		private ArrayList<Event> eventQueue;
		
		public EventHandler() {
			isBusy = false;
			eventQueue = new ArrayList<>();
		}
		
		public void setBusy(boolean isBusy) {
			synchronized (eventQueue) {
				this.isBusy = isBusy;
				if(isBusy == false) {
					sendEvents();
				}
			}
		}
		
		private void sendOrQueue(Event event) {
			synchronized (eventQueue) {
				eventQueue.add(event);
				if(!isBusy) {
					sendEvents();
				}
			}
		}
		
		/**
		 * Sends in arrival order and empties the queue. The lock is re-entrant, so callers that
		 * already hold it can call this.
		 */
		private void sendEvents() {
			synchronized (eventQueue) {
				Iterator<Event> i = eventQueue.iterator();
				while(i.hasNext()) {
					quasalorSocket.send(i.next().getFormattedMessage());
					i.remove();
				}
			}
		}
		
		@Override
		public void reportChangedEvent(ChangedEvent event) {
			sendOrQueue(event);
		}

		@Override
		public void reportCreatedEvent(CreatedEvent event) {
			sendOrQueue(event);
		}

		@Override
		public void reportDeletedEvent(DeletedEvent event) {
			sendOrQueue(event);
		}

		@Override
		public void reportRenamedEvent(RenamedEvent event) {
			sendOrQueue(event);
		}
	}
	
	/**
	 * Waits until this client is no longer the bootload owner, then stops it
	 * 
	 *
	 */
	private class DelayedStopProcess implements Runnable {
		@Override
		public void run() {
			synchronized(sync) {
				while(isBootloadOwner) {
					try {
						sync.wait();
					} catch(InterruptedException ex) {
						// An interrupt ends the wait, and the client is stopped even if it still
						// owns the bootload.
						break;
					}
				}
				stop();
			}
		}
	}
	
	/**
	 * Invoked when the client loses its connection because of some reason
	 * 
	 *
	 */
	private class ConnectionListener implements ConnectionTerminatedListener {
		@Override
		public void onConnectionLost(TerminationReason reason) {
			LwLogger.logNotice("Connection lost");
			// Interrupting the command thread unblocks receive, which ends the loop.
			thread.interrupt();
		}
	}
	
	/**
	 * Invoked when the client remote connection has been lost because of some reason
	 * 
	 *
	 */
	private class RemoteListener implements ConnectionTerminatedListener {
		@Override
		public void onConnectionLost(TerminationReason reason) {
			LwLogger.logNotice("Remote connection lost: " + reason.name() + " " + reason.toString());
			// Losing the remote only triggers a reconnect. The TCP client stays connected.
			remoteFactory.reconnect(remote);
		}
	}
	
	interface ClientDisconnectedListener {
		//to be called when the client closes it's TCP connection
		void connectionClosed(AccessID accessId);
	}
}

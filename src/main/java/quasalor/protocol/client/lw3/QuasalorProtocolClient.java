package quasalor.protocol.client.lw3;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;

import quasalor.protocol.client.lw3.command.Command;
import quasalor.protocol.client.lw3.event.Change;
import quasalor.protocol.client.lw3.event.ChangeEventListener;
import quasalor.protocol.client.lw3.event.Delete;
import quasalor.protocol.client.lw3.event.Event;
import quasalor.protocol.client.lw3.event.GeneralEventListener;
import quasalor.protocol.client.lw3.event.New;
import quasalor.protocol.client.lw3.event.Rename;
import quasalor.protocol.client.lw3.exception.InvalidEventException;
import quasalor.protocol.client.lw3.exception.InvalidResponseException;
import quasalor.protocol.client.lw3.response.Node;
import quasalor.protocol.client.lw3.response.Response;
import quasalor.protocol.comm.listener.ConnectionTerminatedListener;
import quasalor.protocol.common.lw3.QuasalorSocket;

/**
 * The QuasalorProtocolClient is a wrapper to easily communicate using the LW3 protocol. If there is a command to send
 * or a response to process, this is the easiest way.
 */
public class QuasalorProtocolClient {

	private static HashMap<QuasalorSocket, QuasalorProtocolClient> instances;
	private QuasalorSocket socket;
	private DefaultEventListener defaultListener;
	private int currentSignature;
	private ArrayList<TerminalListener> terminalListeners;
	private ArrayList<GeneralEventListener> generalListeners;
	private HashMap<Path, ArrayList<ChangeEventListener>> changeListeners;

	/**
	 * Creates a QuasalorProtocolClient object for the given socket. It also starts the socket if it's not already
	 * opened and subscribes the DefaultEventListener class.<br>
	 * <br>
	 * There can only be 1 instance of the QuasalorProtocolClient bound to the same socket object!
	 * 
	 * @param socket
	 *            - the socket object over which the client operates
	 * @return QuasalorProtocolClient object
	 */
	public static QuasalorProtocolClient create(QuasalorSocket socket) {
		if (instances == null)
			instances = new HashMap<QuasalorSocket, QuasalorProtocolClient>();
		// One client per socket. Repeated calls return the same instance until destroy() removes
		// it from the map.
		synchronized (instances) {
			QuasalorProtocolClient client = instances.get(socket);
			if (client == null) {
				client = new QuasalorProtocolClient(socket);
				instances.put(socket, client);
			}
			return client;
		}
	}

	private QuasalorProtocolClient(QuasalorSocket socket) {
		this.socket = socket;
		// The socket is started before the listener thread, because that thread reads from it
		// right away.
		if (!socket.isOpen())
			socket.start();
		defaultListener = new DefaultEventListener();
		currentSignature = 1000;
		terminalListeners = new ArrayList<TerminalListener>();
		generalListeners = new ArrayList<GeneralEventListener>();
		changeListeners = new HashMap<Path, ArrayList<ChangeEventListener>>();
		// The listener thread starts last, as it fires events to the lists above at once.
		defaultListener.start();
	}

	/**
	 * Checks if the underlying socket is opened and data can be received and sent.
	 * 
	 * @return boolean indicating whether the socket is opened
	 */
	public boolean isWorking() {
		return socket.isWorking();
	}

	/**
	 * Closes the socket, removes event listeners and releases resources.
	 */
	public void destroy() {
		if (socket.isWorking())
			socket.close();
		socket.removeAllConnectionTerminatedListener();
		defaultListener.stop();
		terminalListeners.clear();
		generalListeners.clear();
		changeListeners.clear();
		// Removing the map entry lets a later create() on the same socket build a new client.
		instances.remove(socket);
	}

	/**
	 * This method sends the command over the socket. If the socket is closed, then the method will throw an IOException.
	 * 
	 * @param command
	 *            - instance of the command class which should be sent
	 * @throws IOException
	 *             - if the socket is not running
	 */
	public void send(Command command) throws IOException {
		if (!isWorking())
			throw new IOException("Socket is closed!");
		// Terminal listeners are notified before the data is written. They are therefore also
		// notified when the write then fails.
		fireSentEvent(command.toString());
		socket.send(command.toString());
	}

	/**
	 * This method waits for the next line from the other side, then returns the parsed Response object. The timeout
	 * is passed on to the underlying socket.
	 * 
	 * @param timeout
	 *            - time in milliseconds, after which the receiving is aborted
	 * @return The parsed Response object
	 * @throws IOException
	 * @throws InvalidResponseException
	 *             - if nothing was received
	 */
	public Response receive(long timeout) throws IOException, InterruptedException, InvalidResponseException {
		if (!isWorking())
			throw new IOException("Socket is closed!");
		String rsp = socket.receive(timeout);
		if (rsp == null)
			throw new InvalidResponseException("Received null!");
		return Response.parseResponse(rsp);
	}

	/**
	 * This method is a shortcut for first sending a command, then waiting for the response and finally returning the
	 * parsed Response object.<br>
	 * <br>
	 * <b>Should not be used on commands which carries error - unless it is what we expect!</b>
	 * 
	 * @param command
	 *            - instance of the command class which should be sent
	 * @return The Response object matching the signature
	 * @throws IOException
	 * @throws InvalidResponseException
	 *             - if nothing was received
	 */
	public Response sendAndReceive(Command command) throws IOException, InterruptedException, InvalidResponseException {
		// The fresh signature makes the reply identifiable. Lines before the opening line (for
		// example "{1001") belong to other traffic and are skipped.
		command.setSignature(getNextSignature());
		send(command);
		boolean process = false;
		StringBuilder sb = new StringBuilder();
		while (true) {
			// Blocks on the socket without a timeout, so a reply that never arrives keeps this
			// call waiting. A null line is reported as an InvalidResponseException.
			String rsp = socket.receive();
			if (rsp == null)
				throw new InvalidResponseException("Received null!");
			boolean isSignature = rsp.equals(Separator.SIGN_OPEN + command.getSignature());
			if (!process && !isSignature)
				continue;
			if (isSignature) {
				process = true;
				continue;
			} else {
				if (sb.length() != 0)
					sb.append(Separator.LINE);
				// A lone "}" ends the signed block. The collected lines, joined with CRLF, are
				// parsed as one Response.
				if (process && rsp.equals(Separator.SIGN_CLOSE)) {
					return Response.parseResponse(sb.toString());
				} else
					sb.append(rsp);
			}
		}
	}

	/**
	 * Keeps signatures in 1000..9999. The first call returns 1001. After 9999 the counter is reset
	 * to 999 and pre-incremented, so the next value is 1000.
	 */
	private synchronized int getNextSignature() {
		if (currentSignature >= 9999)
			currentSignature = 999;
		return ++currentSignature;
	}

	/**
	 * Register an instance of the TerminalListener to receive any data passing through the socket. No matter if any of
	 * the previously mentioned methods are used or not, the listener will fire events. If the socket is closed, then no
	 * events fired.
	 * 
	 * @param listener
	 *            - instance of a TerminalListener
	 * @see TerminalListener
	 */
	public void addTerminalListener(TerminalListener listener) {
		synchronized (terminalListeners) {
			if (!terminalListeners.contains(listener))
				terminalListeners.add(listener);
		}
	}

	/**
	 * Removes the specified TerminalListener - if it was previously subscribed.
	 * 
	 * @param listener
	 *            - instance of a TerminalListener
	 */
	public void removeTerminalListener(TerminalListener listener) {
		synchronized (terminalListeners) {
			terminalListeners.remove(listener);
		}
	}

	/**
	 * Similarly to it's name, this method removes all TerminalListeners - if there was any.
	 */
	public void removeAllTerminalListener() {
		synchronized (terminalListeners) {
			terminalListeners.clear();
		}
	}

	/**
	 * This call is directly forwarded to the underlying QuasalorSocket. The ConnectionTerminatedListener interface is
	 * required to be implemented by the caller in order to receive any notification from the underlying socket, if it is
	 * lost.
	 * 
	 * @param listener
	 *            - ConnectionTerminatedListener implementation
	 * @see ConnectionTerminatedListener
	 */
	public void addConnectionTerminatedListener(ConnectionTerminatedListener listener) {
		socket.addConnectionTerminatedListener(listener);
	}

	/**
	 * If the socket lost connection, this will not be notified after calling this method.
	 * 
	 * @param listener
	 *            - ConnectionTerminatedListener implementation
	 * @see ConnectionTerminatedListener
	 */
	public void removeConnectionTerminatedListener(ConnectionTerminatedListener listener) {
		socket.removeConnectionTerminatedListener(listener);
	}

	/**
	 * This will subscribe the listener to general events. Supported event classes:<br>
	 * <ul>
	 * <li>New</li>
	 * <li>Delete</li>
	 * <li>Rename</li>
	 * </ul>
	 * 
	 * @param listener
	 *            - the instance of the implemented interface
	 * @see GeneralEventListener
	 */
	public void subscribeGeneral(GeneralEventListener listener) {
		synchronized (generalListeners) {
			if (!generalListeners.contains(listener))
				generalListeners.add(listener);
		}
	}

	/**
	 * Removes the event listener.
	 * 
	 * @param listener
	 *            - the instance of the subscribed listener
	 */
	public void unsubscribeGeneral(GeneralEventListener listener) {
		synchronized (generalListeners) {
			generalListeners.remove(listener);
		}
	}

	/**
	 * Removes all subscribed GeneralEventListeners.
	 */
	public void unsubscribeAllGeneral() {
		synchronized (generalListeners) {
			generalListeners.clear();
		}
	}

	/**
	 * This will subscribe the listener to events happening on or in the path. Supported event classes:<br>
	 * <ul>
	 * <li>Change</li>
	 * </ul>
	 * 
	 * @param path
	 *            - any valid path to the device
	 * @param listener
	 *            - the instance of the implemented interface
	 * @see ChangeEventListener
	 */
	public boolean subscribeChange(Path path, ChangeEventListener listener) throws IOException, InterruptedException,
			InvalidResponseException {
		synchronized (changeListeners) {
			ArrayList<ChangeEventListener> list = changeListeners.get(path);
			// An already registered listener returns true without contacting the device.
			if (list != null && list.contains(listener))
				return true;
			if (list == null) {
				list = new ArrayList<ChangeEventListener>();
				changeListeners.put(path, list);
			}
			// Only a Node reply counts as a successful open. Any other reply returns false without
			// adding the listener.
			Response rsp = sendAndReceive(Command.openPath(path));
			if (!(rsp instanceof Node))
				return false;
			list.add(listener);
			return true;
		}
	}

	/**
	 * Removes the change event listener from the subscribed listeners for the given path.
	 * 
	 * @param path
	 *            - any valid path to the device
	 * @param listener
	 *            - the instance of the subscribed listener
	 */
	public boolean unsubscribeChange(Path path, ChangeEventListener listener) {
		synchronized (changeListeners) {
			ArrayList<ChangeEventListener> list = changeListeners.get(path);
			// An unknown path counts as already unsubscribed.
			if (list == null)
				return true;
			list.remove(listener);
			// The path is closed on the device only when its last listener is gone. If the send
			// fails, the path stays registered and false is returned.
			if (list.isEmpty()) {
				try {
					send(Command.closePath(path));
				} catch (IOException e) {
					return false;
				}
				changeListeners.remove(path);
			}
			return true;
		}
	}

	/**
	 * Searches for the listener on all subscribed paths. If found, it will be removed and the subscription is rescinded.
	 * 
	 * @param listener
	 *            - a ChangeEventListener implementation
	 */
	public void unsubscribeChange(ChangeEventListener listener) {
		synchronized (changeListeners) {
			for (Iterator<Map.Entry<Path, ArrayList<ChangeEventListener>>> i = changeListeners.entrySet().iterator(); i
					.hasNext();) {
				Map.Entry<Path, ArrayList<ChangeEventListener>> entry = i.next();
				Path path = entry.getKey();
				ArrayList<ChangeEventListener> list = entry.getValue();
				if (list != null && list.contains(listener)) {
					list.remove(listener);
					if (list.isEmpty()) {
						try {
							send(Command.closePath(path));
						} catch (IOException e) {
						}
						// Removal goes through the iterator to avoid a
						// ConcurrentModificationException. Send failures are ignored, so the entry
						// is dropped anyway.
						i.remove();
					}
				}
			}
		}
	}

	/**
	 * Removes all subscribed listeners from the specified path.
	 * 
	 * @param path
	 *            - any valid path to the device
	 */
	public boolean unsubscribeChange(Path path) throws IOException, InterruptedException, InvalidResponseException {
		synchronized (changeListeners) {
			ArrayList<ChangeEventListener> list = changeListeners.get(path);
			if (list == null)
				return true;
			// Unlike the listener-based removal, this waits for a Node reply before forgetting the
			// path.
			Response rsp = sendAndReceive(Command.closePath(path));
			if (!(rsp instanceof Node))
				return false;
			list.clear();
			changeListeners.remove(path);
			return true;
		}
	}

	/**
	 * Removes all subscribed ChangeEventListeners from all paths. If the method cannot unsubscribe a listener from the
	 * path, it silently continues the unsubscribing process.
	 */
	public void unsubscribeAllChange() {
		synchronized (changeListeners) {
			for (Path path : changeListeners.keySet()) {
				try {
					// Fire-and-forget. A failed close does not stop the remaining paths from being
					// closed or the map from being cleared.
					send(Command.closePath(path));
				} catch (IOException e) {
				}
			}
			changeListeners.clear();
		}
	}

	/**
	 * It does not return the subscribed listeners, only the subscribed paths for change events.
	 * 
	 * @return HashSet value for each HashMap key from the changeListeners
	 */
	public HashSet<Path> getSubscribedPaths() {
		synchronized (changeListeners) {
			// Returns a copy, so callers can iterate it without holding the lock.
			return new HashSet<Path>(changeListeners.keySet());
		}
	}

	private void fireSentEvent(String data) {
		synchronized (terminalListeners) {
			for (TerminalListener listener : terminalListeners) {
				listener.dataSent(data);
			}
		}
	}

	private void fireReceivedEvent(String data) {
		synchronized (terminalListeners) {
			for (TerminalListener listener : terminalListeners) {
				listener.dataReceived(data);
			}
		}
	}

	private void fireNewEvent(New event) {
		synchronized (generalListeners) {
			for (GeneralEventListener listener : generalListeners) {
				listener.newEventReceived(event);
			}
		}
	}

	private void fireDeleteEvent(Delete event) {
		synchronized (generalListeners) {
			for (GeneralEventListener listener : generalListeners) {
				listener.deleteEventReceived(event);
			}
			// Lock order is generalListeners, then changeListeners. A deleted node takes all
			// subscriptions on itself and its descendants with it, locally, without sending a
			// close command.
			synchronized (changeListeners) {
				Path deleted = new Path(event.getElement().toString());
				for (Iterator<Path> i = changeListeners.keySet().iterator(); i.hasNext();) {
					Path path = i.next();
					if (path.isChildOf(deleted) || path.equals(deleted))
						i.remove();
				}
			}
		}
	}

	private void fireRenameEvent(Rename event) {
		synchronized (generalListeners) {
			for (GeneralEventListener listener : generalListeners) {
				listener.renameEventReceived(event);
			}
		}
	}

	private void fireChangeEvent(Change event) {
		synchronized (changeListeners) {
			// Only listeners of exactly this path are notified. Listeners on parent paths get
			// nothing.
			ArrayList<ChangeEventListener> list = changeListeners.get(event.getPath());
			if (list == null)
				return;
			for (ChangeEventListener listener : list) {
				listener.changeEventReceived(event);
			}
		}
	}

	private class DefaultEventListener implements Runnable, ConnectionTerminatedListener {

		private Thread thread;
		/**
		 * Volatile because stop() is called from other threads, including the connection-lost
		 * callback.
		 */
		private volatile boolean isRunning;

		public DefaultEventListener() {
			thread = new Thread(this);
			thread.setName("DefaultEventListener thread");
			// A daemon thread does not keep the JVM alive.
			thread.setDaemon(true);
			isRunning = false;
		}

		public void start() {
			// A Thread can be started only once, so a stopped listener is not restarted.
			if (!isRunning) {
				isRunning = true;
				thread.start();
			}
		}

		public void stop() {
			if (isRunning) {
				isRunning = false;
				// The interrupt breaks a blocking receive, which otherwise would keep the loop
				// from seeing the cleared flag.
				thread.interrupt();
			}
		}

		@Override
		public void onConnectionLost(TerminationReason reason) {
			stop();
		}

		@Override
		public void run() {
			// Registers itself so that losing the connection calls stop() and ends this loop. It
			// is removed again when the loop exits for any reason.
			socket.addConnectionTerminatedListener(QuasalorProtocolClient.this.defaultListener);
			while (isRunning) {
				String line = null;
				try {
					line = socket.receive(0l);
				} catch (IOException e) {
					break;
				} catch (InterruptedException e) {
					break;
				}
				if (line == null)
					break;
				// Fire received event for all other listeners.
				fireReceivedEvent(line);
				if (line.isEmpty())
					continue;
				Event event = null;
				try {
					event = Event.parseEvent(line);
				} catch (InvalidEventException e) {
					// Lines that are not events, such as replies to commands, are dropped here
					// after the terminal listeners have seen them.
					continue;
				}
				if (event instanceof Change)
					fireChangeEvent((Change) event);
				else if (event instanceof New)
					fireNewEvent((New) event);
				else if (event instanceof Delete)
					fireDeleteEvent((Delete) event);
				else if (event instanceof Rename)
					fireRenameEvent((Rename) event);
			}
			socket.removeConnectionTerminatedListener(QuasalorProtocolClient.this.defaultListener);
		}

	}

}

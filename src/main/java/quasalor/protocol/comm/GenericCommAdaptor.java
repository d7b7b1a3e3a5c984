package quasalor.protocol.comm;

import java.util.Iterator;
import java.util.concurrent.CopyOnWriteArraySet;

import quasalor.protocol.comm.listener.ConnectionTerminatedListener;
import quasalor.protocol.comm.listener.DataReceivedListener;
import quasalor.protocol.comm.listener.DataSentListener;

/**
 * The adaptor is a template adaptor class for data communication which provides generic
 * {@link ConnectionTerminatedListener} and {@link DataReceivedListener} objects.
 */
public abstract class GenericCommAdaptor {
	// ATTRIBUTES---------------------------------------------------------------
	protected CopyOnWriteArraySet<DataReceivedListener> dataReceivedListenerList;
	protected CopyOnWriteArraySet<DataSentListener> dataSentListenerList;

	/**
	 * Server listener sets are kept apart from the plain ones. Only the removeAll methods touch
	 * both kinds at once.
	 */
	protected CopyOnWriteArraySet<DataReceivedListener> dataReceivedServerListenerList;
	protected CopyOnWriteArraySet<DataSentListener> dataSentServerListenerList;
	protected CopyOnWriteArraySet<ConnectionTerminatedListener> connectionTerminatedListenerList;

	// CONSTRUCTOR--------------------------------------------------------------
	/**
	 * Default constructor.
	 */
	protected GenericCommAdaptor() {
		// Copy-on-write sets let listeners be added or removed while another thread, or a callback
		// itself, is iterating. Each iteration sees the set as it was when the iteration began.
		this.dataReceivedListenerList = new CopyOnWriteArraySet<DataReceivedListener>();
		this.dataSentListenerList = new CopyOnWriteArraySet<DataSentListener>();

		this.dataReceivedServerListenerList = new CopyOnWriteArraySet<DataReceivedListener>();
		this.dataSentServerListenerList = new CopyOnWriteArraySet<DataSentListener>();
		this.connectionTerminatedListenerList = new CopyOnWriteArraySet<ConnectionTerminatedListener>();
	}

	// METHODS------------------------------------------------------------------
	/**
	 * Registers {@code DataReceivedListener} object to the adaptor if it is
	 * not registered yet.
	 * 
	 * @param listener
	 *            object to be added.
	 */
	public void addDataReceivedListener(DataReceivedListener listener) {
		// A set never holds the same listener twice, so registering an already registered listener
		// leaves the set unchanged.
		if (!this.dataReceivedListenerList.contains(listener)) {
			this.dataReceivedListenerList.add(listener);
		}
	}

	/**
	 * De-registers {@code DataReceivedListener} object from the array.
	 * 
	 * @param listener
	 *            object to be removed.
	 * @return the result of the remove operation.
	 */
	public boolean removeDataReceivedListener(DataReceivedListener listener) {
		// Returns false when the listener was not registered.
		return this.dataReceivedListenerList.remove(listener);
	}

	/**
	 * Registers server {@code DataReceivedListener} object to the adaptor if
	 * it is not registered yet.
	 * 
	 * @param listener
	 *            object to be added.
	 */
	public void addDataReceivedServerListener(DataReceivedListener listener) {
		if (!this.dataReceivedServerListenerList.contains(listener)) {
			this.dataReceivedServerListenerList.add(listener);
		}
	}

	/**
	 * De-registers server {@code DataReceivedListener} object from the array.
	 * 
	 * @param listener
	 *            object to be removed.
	 * @return the result of the remove operation.
	 */
	public boolean removeDataReceivedServerListener(DataReceivedListener listener) {
		return this.dataReceivedServerListenerList.remove(listener);
	}

	/**
	 * Removes all {@link DataReceivedListener} from the array lists.
	 */
	public void removeAllDataReceivedListeners() {
		// Clears both the plain and the server received sets. Sent and termination listeners are
		// left as they are.
		this.dataReceivedListenerList.clear();
		this.dataReceivedServerListenerList.clear();
	}

	/**
	 * @return the iterator of {@code DataReceivedListener} objects.
	 */
	public Iterator<DataReceivedListener> getDataReceivedListenerIterator() {
		// The iterator walks a snapshot, so later adds or removes are not seen. Its remove()
		// throws UnsupportedOperationException.
		return this.dataReceivedListenerList.iterator();
	}

	/**
	 * @return the iterator of server {@code DataReceivedListener} objects.
	 */
	public Iterator<DataReceivedListener> getDataReceivedServerListenerIterator() {
		return this.dataReceivedServerListenerList.iterator();
	}

	/**
	 * Registers {@code DataSentListener} object to the adaptor.
	 * 
	 * @param listener
	 *            object to be added.
	 */
	public void addDataSentListener(DataSentListener listener) {
		// Registering a listener that is already present leaves the set unchanged.
		this.dataSentListenerList.add(listener);
	}

	/**
	 * De-registers {@code DataSentListener} object from the array.
	 * 
	 * @param listener
	 *            object to be removed.
	 * @return the result of the remove operation.
	 */
	public boolean removeDataSentListener(DataSentListener listener) {
		return this.dataSentListenerList.remove(listener);
	}

	/**
	 * Registers server {@code DataSentListener} object to the adaptor.
	 * 
	 * @param listener
	 *            object to be added.
	 */
	public void addDataSentServerListener(DataSentListener listener) {
		this.dataSentServerListenerList.add(listener);
	}

	/**
	 * De-registers server {@code DataSentListener} object from the array.
	 * 
	 * @param listener
	 *            object to be removed.
	 * @return the result of the remove operation.
	 */
	public boolean removeDataSentServerListener(DataSentListener listener) {
		return this.dataSentServerListenerList.remove(listener);
	}

	/**
	 * Removes all {@link DataSentListener} from the array lists.
	 */
	public void removeAllDataSentListeners() {
		// Clears both the plain and the server sent sets.
		this.dataSentListenerList.clear();
		this.dataSentServerListenerList.clear();
	}

	/**
	 * @return the iterator of {@code DataSentListener} objects.
	 */
	public Iterator<DataSentListener> getDataSentListenerIterator() {
		return this.dataSentListenerList.iterator();
	}

	/**
	 * @return the iterator of server {@code DataSentListener} objects.
	 */
	public Iterator<DataSentListener> getDataSentServerListenerIterator() {
		return this.dataSentServerListenerList.iterator();
	}

	/**
	 * Registers {@code ConnectionTerminatedListener} object to the adaptor.
	 * 
	 * @param listener
	 *            object to be added.
	 */
	public void addConnectionTerminatedListener(ConnectionTerminatedListener listener) {
		this.connectionTerminatedListenerList.add(listener);
	}

	/**
	 * De-registers {@code ConnectionTerminatedListener} object from the array.
	 * 
	 * @param listener
	 *            object to be removed.
	 * @return the result of the remove operation.
	 */
	public boolean removeConnectionTerminatedListener(ConnectionTerminatedListener listener) {
		return this.connectionTerminatedListenerList.remove(listener);
	}

	/**
	 * Removes all {@link ConnectionTerminatedListener} from the array lists.
	 */
	public void removeAllConnectionTerminatedListeners() {
		// There is only one termination set, with no server counterpart.
		this.connectionTerminatedListenerList.clear();
	}

	/**
	 * @return the iterator of {@code ConnectionTerminatedListener} objects.
	 */
	public Iterator<ConnectionTerminatedListener> getConnectionTerminatedListenerIrerator() {
		// Snapshot iterator, as with the others; listeners added afterwards are not included.
		return this.connectionTerminatedListenerList.iterator();
	}

	/**
	 * Method to send data string to the device.
	 * 
	 * @param data
	 *            to be sent.
	 */
	public abstract void sendData(String data);

	/**
	 * Starts the data channel of the device.
	 * 
	 * @return the operation result.
	 */
	public abstract boolean start();

	/**
	 * Closes connection on the data channel.
	 */
	public abstract void closeConnection();

	/**
	 * @return the status of the connection with the device.
	 */
	public abstract boolean isOpen();
}

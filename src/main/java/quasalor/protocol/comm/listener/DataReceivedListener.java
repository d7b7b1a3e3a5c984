package quasalor.protocol.comm.listener;

import quasalor.protocol.comm.exception.DataReceivedException;

/**
 * Callback listener interface to inform about data arrival over data channel of
 * adaptor.
 */
public interface DataReceivedListener {
	// METHODS------------------------------------------------------------------
	/**
	 * Callback when data has arrived on the data channel.
	 * 
	 * @param data
	 *            is a {@code String} data, extracted from the data byte array.
	 * @throws DataReceivedException
	 */
	public void onDataReceived(String data) throws DataReceivedException;
}

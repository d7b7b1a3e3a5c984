package quasalor.protocol.comm.listener;

/**
 * Callback listener interface to inform about data sent over data channel of
 * adaptor.
 */
public interface DataSentListener {
	// METHODS-------------------------------------------------------------------
	/**
	 * Callback when data is sent on the data channel.
	 * 
	 * @param data
	 *            is a {@code String} data, extracted from the data byte array.
	 */
	public void onDataSent(String data);
}

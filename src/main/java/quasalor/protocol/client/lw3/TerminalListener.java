package quasalor.protocol.client.lw3;

/**
 * An implementation of this interface is necessary for the QuasalorProtocolClient's TerminalListener.
 */
public interface TerminalListener {

	/**
	 * This is when something is sent over to the other side.
	 * 
	 * @param data
	 *            - any data that is sent over the socket
	 */
	void dataSent(String data);

	/**
	 * This is when something is received from the other side.
	 * 
	 * @param data
	 *            - any data that is received over the socket
	 */
	void dataReceived(String data);

}

package quasalor.upbscript.protocol.client;

/**
 * Wraps a device. Subclasses add framing in send and pick the response out of the incoming bytes
 * in receive.
 */
public abstract class QuasalorProtocol {

	protected QuasalorDevice device;
	
	public QuasalorProtocol(QuasalorDevice device) {
		this.device = device;
	}
	
	/**
	 * Opens the device.
	 * @return	<b>true</b> if the device was opened
	 */
	public boolean open() {
		return device.open();
	}
	
	/**
	 * Sends data to the device.
	 * @param data	the data to be sent
	 * @return		<b>true</b> if data was sent successfully
	 */
	public boolean send(byte[] data) {
		// Only -1 counts as failure, so a partial byte count still reports success.
		return device.send(data) != -1;
	}
	
	/**
	 * Receives data from the device.
	 * @return		the byte array of the response, or empty array in case of any failure
	 */
	public byte[] receive() {
		// This class has no framing to find a response by, so it always returns the empty failure
		// value.
		return new byte[0];
	}
	
	/**
	 * Closes the device.
	 * @return <b>true</b> if the device was closed
	 */
	public boolean close() {
		return device.close();
	}
	
	/**
	 * Gets the protocol version implemented.
	 * @return specified string
	 */
	public abstract String getVersion();
	
	/**
	 * Gets the actual version of implementation.
	 * @return specified string
	 */
	public abstract String getImplementationVersion();

}

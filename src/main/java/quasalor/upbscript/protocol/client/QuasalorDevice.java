package quasalor.upbscript.protocol.client;

/**
 * Byte transport beneath a protocol. Failures are reported as -1 rather than thrown, and
 * QuasalorProtocol tests for exactly that value.
 */
public interface QuasalorDevice {
	/**
	 * Interface method.
	 * Opens the device.
	 * @return	<b>true</b> if the device was opened
	 */
	boolean open();
	/**
	 * Interface method.
	 * Sends data to the device.
	 * @param data	the data to be sent
	 * @return		the number of bytes sent successfully, or -1 in case of any error
	 */
	int send(byte[] data);
	/**
	 * Interface method.
	 * Receives data from the device.
	 * <i>This method may return with different number of bytes received each time.</i>
	 * @param data	the data to be received
	 * @return		the number of bytes received, or -1 in case of timeout or error
	 */
	int receive(byte[] data);
	/**
	 * Interface method.
	 * Closes the device.
	 * @return	<b>true</b> if the device was closed
	 */
	boolean close();
}

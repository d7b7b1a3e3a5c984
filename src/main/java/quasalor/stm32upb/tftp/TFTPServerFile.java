package quasalor.stm32upb.tftp;

/**
 * <p>A simple TFTP server file object containing byte content and the
 * download counter.</p>
 */
public class TFTPServerFile {
	private String filename;
	private byte[] binary;
	private int counter;

	/**
	 * Creates an object from TFTPServerFile class with the initialized
	 * parameters.
	 *
	 * @param filename - The name of the file.
	 * @param binary - The binary content of the file.
	 */
	public TFTPServerFile(String filename, byte[] binary) {
		this.filename = filename;
		this.binary = binary;
		this.counter = 0;
	}

	/**
	 * Returns the name of the TFTP server file.
	 *
	 * @return The file name.
	 */
	public synchronized String getFileName() {
		return filename;
	}

	/**
	 * Returns the binary content of the file.
	 *
	 * @return The binary data.
	 */
	public synchronized byte[] getBinary() {
		return binary;
	}

	/**
	 * Increments the download counter, when the file is uploaded to the other device.
	 */
	public synchronized void incrementDownloadCounter() {
		counter++;
	}

	/**
	 * Returns the download counter for the file.
	 *
	 * @return The download counter.
	 */
	public synchronized int getDownloadCounter() {
		return counter;
	}
}

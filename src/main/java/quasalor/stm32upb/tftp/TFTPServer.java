package quasalor.stm32upb.tftp;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.SocketException;
import java.util.ArrayList;

import quasalor.upbuserinterface.UserInterface;

/**
 * <p>The {@code TFTPServer} class implements a simple TFTP Server, used
 * to transfer files to and from the <b>STM32UPB</b>.</p>
 */
public class TFTPServer extends TFTP {
	public static final int TFTPSERVER_STATE_NOT_LISTENING = 0;
	public static final int TFTPSERVER_STATE_LISTENING = 1;
	public static final int TFTPSERVER_STATE_TRANSFERING = 2;
	public static final int TFTPSERVER_STATE_ABORTED = 3;

	private int state = TFTPSERVER_STATE_NOT_LISTENING;
	private volatile boolean abort = false;
	private String localIP;
	private ArrayList<TFTPServerFile> files;
	private TFTPServerListener serverListener;

	/**
	 * Creates an object from TFTPServer class with the initialized
	 * parameters.
	 */
	public TFTPServer(UserInterface ui, String localIP) {
		this.localIP = localIP;
		this.files = new ArrayList<TFTPServerFile>();
		setListener(ui);

		try {
			Class.forName("java.net.DatagramSocket");
		} catch (ClassNotFoundException e) {
		}
	}

	public void setServerListener(TFTPServerListener serverListener) {
		this.serverListener = serverListener;
	}

	/**
	 * Adds a binary image to the TFTP server so we can download it from the
	 * <b>STM32UPB</b> with TFTP in another thread. Adding a file with an
	 * existing name replaces the previous one.
	 *
	 * @param filename - The file's name, what we want to download
	 *            [<b>NotNull</b>].
	 * @param binary - The binary content of the image
	 *            [<b>NotNull</b>].
	 */
	public synchronized void addFile(String filename, byte[] binary) {
		TFTPServerFile file = getFile(filename);
		if (file != null) files.remove(file);
		files.add(new TFTPServerFile(filename, binary));
	}

	/**
	 * Returns the number of files added to the server.
	 *
	 * @return The number of files.
	 */
	public synchronized int getFileCount() {
		return files.size();
	}

	/**
	 * Returns the file indexed in the files buffer by the index parameter.
	 *
	 * @param index
	 *            Index of the file we want to received.
	 * @return TFTPServerFile object with the filename and binary data.
	 */
	public synchronized TFTPServerFile getFile(int index) {
		if (index >= 0 && index < files.size()) return files.get(index);
		return null;
	}

	/**
	 * Returns a filename from the files collection.
	 *
	 * @param filename Filename we want to search for and get back [<b>NotNull</b>].
	 * @return TFTPServerFile object with the filename and binary data.
	 */
	public synchronized TFTPServerFile getFile(String filename) {
		for (int i = 0; i < files.size(); i++) {
			if (files.get(i).getFileName().equalsIgnoreCase(filename)) return files.get(i);
		}
		return null;
	}

	/**
	 * Checks if all the files are uploaded to the <b>STM32UPB</b>.
	 * (The download counter is non-zero in the {@link TFTPServerFile}.)
	 *
	 * @return TRUE if all the files are uploaded, FALSE otherwise.
	 */
	public synchronized boolean isAllFilesUploaded() {
		for (int i = 0; i < files.size(); i++) {
			if (files.get(i).getDownloadCounter() == 0) return false;
		}
		return true;
	}

	/**
	 * Checks if the file given by name is uploaded to the <b>STM32UPB</b>.
	 * (The download counter is non-zero in the {@link TFTPServerFile}.)
	 *
	 * @param filename Name of the file [<b>NotNull</b>].
	 * @return TRUE if the file is uploaded, FALSE otherwise.
	 */
	public synchronized boolean isFileUploaded(String filename) {
		if (getFile(filename).getDownloadCounter() == 0) return false;
		return true;
	}

	/**
	 * This method waits till all files are uploaded to the <b>STM32UPB</b>.
	 * When all files are downloaded, the method returns TRUE. When the timeout
	 * occurs, the method returns false. Please make sure yourself that you added
	 * the right amount of files, otherwise the method may return TRUE too early.
	 *
	 * @param timeout - The timeout time for file downloads in seconds.
	 * @return TRUE if all files are uploaded, FALSE when timeout is reached.
	 */
	public boolean waitForAllFilesUploaded(int timeout) {
		timeout *= 10;
		while (isAlive() && (timeout > 0)) {
			// making sure the TFTP server is still alive
			try {
				if (!isAllFilesUploaded()) {
					Thread.sleep(100);
					timeout--;
				} else {
					return true;
				}
			} catch (InterruptedException e) {
			}
		}
		return false;
	}

	/**
	 * This method waits till the file, indicated in the filename parameter is
	 * uploaded to the <b>STM32UPB</b>. When the file is uploaded, the method returns
	 * TRUE. When the timeout occurs, the method returns false. The file must
	 * have been added to the server.
	 *
	 * @param filename - The name of the file.
	 * @param timeout - The timeout time for file downloads in seconds.
	 * @return TRUE if the file is uploaded, FALSE when timeout is reached.
	 */
	public boolean waitForFileUploaded(String filename, int timeout) {
		timeout *= 10;
		while (isAlive() && (timeout > 0)) {
			// making sure the TFTP server is still alive
			try {
				if (!isFileUploaded(filename)) {
					Thread.sleep(100);
					timeout--;
				} else {
					return true;
				}
			} catch (InterruptedException e) {
			}
		}
		return false;
	}

	/**
	 * Terminates the TFTP server thread.
	 */
	public void terminate() {
		abort = true;
		while (isAlive()) {
			try {
				Thread.sleep(200);
			} catch (InterruptedException e) {
			}
		}
	}

	/**
	 * Runs the TFTP server in a background thread.
	 */
	public void run() {
		byte[] buffer;
		DatagramPacket receivePacket;

		if (getFileCount() == 0) return;
		DatagramSocket socket;
		try {
			if (localIP != null)
				socket = new DatagramSocket(new InetSocketAddress(localIP, UDPPORT_TFTP));
			else
				socket = new DatagramSocket(UDPPORT_TFTP);
			socket.setSoTimeout(SOCKET_TIMEOUT);
		} catch (SocketException ex) {
			errorOccured(TFTPERROR_SOCKETERROR, "Can not create socket or set socket option.");
			return;
		}
		state = TFTPSERVER_STATE_LISTENING;
		// main loop
		buffer = new byte[1500];
		receivePacket = new DatagramPacket(buffer, buffer.length);
		while (!abort) {
			// packets loop
			while (!abort) {
				// receive loop
				try {
					socket.receive(receivePacket);
					break;
				} catch (IOException ex) {
				}
			}
			if (abort) {
				state = TFTPSERVER_STATE_ABORTED;
				break;
			}
			if (receivePacket.getLength() < 2) {
				errorOccured(TFTPERROR_ILLEGALOPERATION, "Illegal TFTP operation.");
			} else {
				if (((buffer[1] & 0xFF) == TFTPOPCODE_RRQ) && ((buffer[0] & 0xFF) == 0)) {
					sendFile(socket, receivePacket);
				} else {
					if (((buffer[1] & 0xFF) == TFTPOPCODE_WRQ) && ((buffer[0] & 0xFF) == 0)) {
						receiveFile(socket, receivePacket);
					} else {
						errorOccured(TFTPERROR_ILLEGALOPERATION, "Illegal TFTP operation.");
					}
				}
			}
			if (abort) {
				state = TFTPSERVER_STATE_ABORTED;
				break;
			}
		}
		socket.close();
	}

	private void sendFile(DatagramSocket socket, DatagramPacket receivePacket) {
		int block;
		int retries;
		byte[] data;
		DatagramPacket transmitPacket;

		byte[] buffer = receivePacket.getData();
		int i;
		for (i = 2; (i < receivePacket.getLength()) && (buffer[i] != 0x0); i++) {
		}
		TFTPServerFile reqfile = getFile(new String(buffer, 2, i - 2));
		if (reqfile == null) {
			errorOccured(TFTPERROR_ACCESSVIOLATION, "File '" + new String(buffer, 2, i - 2) + "' access denied.");
			return;
		}

		state = TFTPSERVER_STATE_TRANSFERING;
		if (listener != null) listener.transferStarted("TFTP read request accepted.");
		if (serverListener != null) serverListener.readRequestForFile(reqfile.getFileName());
		block = 0;
		// send packets loop

		while (!abort) {
			data = TFTPDataPacket(block, reqfile.getBinary());
			transmitPacket = new DatagramPacket(data, data.length, receivePacket.getAddress(), receivePacket.getPort());
			try {
				socket.send(transmitPacket);
				retries = RETRY_NUMBER;
			} catch (IOException ex) {
				errorOccured(TFTPERROR_SOCKETERROR, "Can not send TFTP data.");
				abort = true;
				return;
			}

			// receive loop
			while (retries > 0) {
				try {
					socket.receive(receivePacket);
					break;
				} catch (IOException ex) {
				}
				retries--;
			}

			if (retries == 0) {
				errorOccured(TFTPERROR_NOMORERETRIES,
						String.format("No answer received for TFTP data block %d.", block));
				state = TFTPSERVER_STATE_LISTENING;
				break;
			}
			if (receivePacket.getLength() != 4) {
				errorOccured(TFTPERROR_WRONG_DATAGRAMSIZE, "Wrong datagram size.");
				state = TFTPSERVER_STATE_LISTENING;
				break;
			}
			if (((buffer[1] & 0xFF) != TFTPOPCODE_ACK) || ((buffer[0] & 0xFF) != 0)) {
				errorOccured(TFTPERROR_ILLEGALOPERATION, "Wrong TFTP opcode.");
				state = TFTPSERVER_STATE_LISTENING;
				break;
			}
			block = ((buffer[2] & 0xFF) << 8) | (buffer[3] & 0xFF);
			if (listener != null) listener.transferEvent(TFTPBlockToTransferedBytes(block, reqfile.getBinary()),
					reqfile.getBinary().length, "bytes");
			if (TFTPBlockToTransferedBytes(block - 1, reqfile.getBinary()) >= reqfile.getBinary().length) {
				if (state == TFTPSERVER_STATE_TRANSFERING) {
					reqfile.incrementDownloadCounter();
					if (listener != null) listener.transferCompleted(reqfile.getBinary().length, "bytes");
					state = TFTPSERVER_STATE_LISTENING;
				}
				break;
			}
		}
	}

	private void receiveFile(DatagramSocket socket, DatagramPacket receivePacket) {
		int block;
		int retries;
		byte[] data;
		DatagramPacket transmitPacket;

		byte[] buffer = receivePacket.getData();
		int i;
		for (i = 2; (i < receivePacket.getLength()) && (buffer[i] != 0x0); i++) {
		}
		String fileName = new String(buffer, 2, i - 2);
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		state = TFTPSERVER_STATE_TRANSFERING;
		if (listener != null) listener.transferStarted("TFTP write request accepted.");
		data = TFTPAckPacket(0);
		transmitPacket = new DatagramPacket(data, data.length, receivePacket.getAddress(), receivePacket.getPort());
		try {
			socket.send(transmitPacket);
			block = 1;
		} catch (IOException ex) {
			errorOccured(TFTPERROR_SOCKETERROR, "Can not send TFTP data.");
			abort = true;
			return;
		}

		// receive packets loop
		while (!abort) {
			// receive loop
			retries = RETRY_NUMBER;
			while (retries > 0) {
				try {
					socket.receive(receivePacket);
					break;
				} catch (IOException ex) {
				}
				retries--;
			}

			if (retries == 0) {
				errorOccured(TFTPERROR_NOMORERETRIES,
						String.format("No answer received for TFTP data block %d.", block));
				state = TFTPSERVER_STATE_LISTENING;
				break;
			}
			if (receivePacket.getLength() < 4) {
				errorOccured(TFTPERROR_WRONG_DATAGRAMSIZE, "Wrong datagram size.");
				state = TFTPSERVER_STATE_LISTENING;
				break;
			}
			if (((buffer[1] & 0xFF) != TFTPOPCODE_DATA) || ((buffer[0] & 0xFF) != 0)) {
				errorOccured(TFTPERROR_ILLEGALOPERATION, "Wrong TFTP opcode.");
				state = TFTPSERVER_STATE_LISTENING;
				break;
			}
			int recvBlock = ((buffer[2] & 0xFF) << 8) | (buffer[3] & 0xFF);
			data = TFTPAckPacket(recvBlock);
			transmitPacket = new DatagramPacket(data, data.length, receivePacket.getAddress(), receivePacket.getPort());
			try {
				socket.send(transmitPacket);
			} catch (IOException ex) {
				errorOccured(TFTPERROR_SOCKETERROR, "Can not send TFTP data.");
				abort = true;
				return;
			}
			if (recvBlock != (block & 0xFFFF)) continue;
			block = recvBlock + 1;
			bos.write(receivePacket.getData(), 4, receivePacket.getLength() - 4);
			if (listener != null) listener.transferEvent(bos.size(), -1, "bytes");
			if (receivePacket.getLength() - 4 < BLOCK_SIZE) {
				if (state == TFTPSERVER_STATE_TRANSFERING) {
					synchronized (this) {
						TFTPServerFile reqFile = getFile(fileName);
						if (reqFile != null) files.remove(reqFile);
						addFile(fileName, bos.toByteArray());
					}
					if (listener != null) listener.transferCompleted(bos.size(), "bytes");
					if (serverListener != null) serverListener.writeRequestForFile(fileName);
					state = TFTPSERVER_STATE_LISTENING;
				}
				break;
			}
		}
		try {
			bos.close();
		} catch (IOException e) {
		}
	}
}

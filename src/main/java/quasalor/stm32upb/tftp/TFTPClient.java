/*
 * Reads or writes one whole file on a device in lock step over a datagram socket supplied by the
 * DeviceManager. Each send is followed by a receive, and when the receive throws the same packet
 * is sent again, up to RETRY_NUMBER attempts. getFile sends a read request, acknowledges DATA
 * packets and gathers their payloads until one is shorter than a full block, then joins them.
 * putFile sends a write request and then the blocks built by TFTPDataPacket, moving on according
 * to the block number each ACK carries. Every call opens and closes its own socket, reports to the
 * listener and adds to the inherited counters.
 */
package quasalor.stm32upb.tftp;

import java.io.IOException;
import java.net.DatagramPacket;
import java.util.ArrayList;

import quasalor.stm32upb.device.AbstractDatagramSocket;
import quasalor.stm32upb.device.DeviceManager;

/**
 * <p>The {@code TFTPClient} class implements a TFTP Client, used
 * to read/write files in the <b>STM32UPB</b>.</p>
 */
public class TFTPClient extends TFTP {
	protected DeviceManager	deviceManager;
	protected String		filename;
	/**
	 * When null, toString shows filename instead and getAlias returns an empty string.
	 */
	protected String		alias;

	/**
	 * Constructor of TFTPClient class.
	 *
	 * @param devicemanager - Reference to the DeviceManager class, used in
	 *            the TFTP client to obtain Datagram Socket object
	 *            [<b>NotNull</b>].
	 * @param filename - The name of the file we want to read/write
	 *            [<b>NotNull</b>].
	 */
	public TFTPClient(DeviceManager devicemanager, String filename) {
		deviceManager = devicemanager;
		this.filename = filename;
		this.alias = null;
	}

	public TFTPClient(DeviceManager devicemanager, String filename, String alias) {
		deviceManager = devicemanager;
		this.filename = filename;
		this.alias = alias;
	}

	/**
	 * This method converts the TFTP object to string format.
	 *
	 * @return The filename and device string separated with '@'.
	 */
	@Override
	public String toString() {
		if (alias == null) return String.format("%s@%s", filename, deviceManager.toString());
		return String.format("%s@%s", alias, deviceManager.toString());
	}

	public String getFileName() {
		return filename;
	}

	public String getAlias() {
		if (alias == null) return "";
		return alias;
	}

	public void setAlias(String alias) {
		this.alias = alias;
	}

	/**
	 * Reads the file back and passes total only for progress; true when the read-back is at least
	 * as long as data and starts with the same bytes, so a longer read-back also matches.
	 */
	public boolean verifyFile(byte[] data, int total) {
		byte[] mem;
		mem = getFile(total);
		if ((mem == null) || (mem.length < data.length)) return false;
		for (int i = 0; i < data.length; i++) {
			if (mem[i] != data[i]) return false;
		}
		return true;
	}

	/**
	 * Returns the joined payload, or null after reporting through errorOccured when the socket, a
	 * send, the retries or the peer's reply fails; total is only the expected size passed to
	 * progress events.
	 */
	public byte[] getFile(int total) {
		byte[] data;
		boolean receive;
		AbstractDatagramSocket socket;
		try {
			socket = deviceManager.getDatagramSocket();
			socket.open();
		} catch (Exception ex) {
			errorOccured(TFTPERROR_SOCKETERROR, "Can not create socket.");
			return null;
		}
		try {
			byte[] rrq = TFTPRequestPacket(true, filename, "octet");
			DatagramPacket packet = new DatagramPacket(new byte[1600], 1600);
			// Starting at 15 and giving up when a failed receive finds 1 left, the request is sent
			// at most 15 times and 14 retransmissions are counted.
			int retries = RETRY_NUMBER;
			receive = false;
			while (!receive) {
				// request loop
				try {
					// Every packet of the exchange, acknowledgements included, is addressed to
					// port 69 of the socket's address.
					socket.send(new DatagramPacket(rrq, rrq.length, socket.getInetAddress(), UDPPORT_TFTP));
					totalPacketsTransmitted++;
				} catch (IOException ex) {
					socket.close();
					errorOccured(TFTPERROR_SOCKETERROR, "Can not send TFTP read request.");
					return null;
				}
				try {
					socket.receive(packet);
					totalPacketsReceived++;
					receive = true;
				} catch (IOException ex) {
					if (retries == 1) {
						errorOccured(TFTPERROR_NOMORERETRIES, "No answer received for TFTP read request.");
						socket.close();
						return null;
					}
					totalPacketsRetransmitted++;
					retries--;
				}
			}
			// A reply that is not DATA is read as an ERROR packet whose bytes 2 and 3 hold the
			// error code handed to errorOccured.
			opcode = ((packet.getData()[0] & 0xFF) << 8) | (packet.getData()[1] & 0xFF);
			if (opcode != TFTPOPCODE_DATA) {
				socket.close();
				errorOccured(((packet.getData()[2] & 0xFF) << 8) | (packet.getData()[3] & 0xFF),
						"Answer for TFTP read request.");
				return null;
			}
			if (listener != null) listener.transferStarted("Read request accepted.");
			int lastReadBlock = ((packet.getData()[2] & 0xFF) << 8) | (packet.getData()[3] & 0xFF);
			byte[] ack = TFTPAckPacket(lastReadBlock);
			// With the usual first block number 1 this equals the first payload length.
			if (listener != null) listener.transferEvent(lastReadBlock * (packet.getLength() - 4), total, "byte");
			ArrayList<byte[]> packets = new ArrayList<byte[]>();
			data = new byte[packet.getLength() - 4];
			int transfered = packet.getLength() - 4;
			System.arraycopy(packet.getData(), 4, data, 0, packet.getLength() - 4);
			packets.add(data);
			// A full packet is 4 header bytes plus 512 data bytes; a shorter one, including a bare
			// 4-byte header, is the last block and ends the loop.
			while (packet.getLength() == 516) {
				// packets loop
				retries = RETRY_NUMBER;
				receive = false;
				while (!receive) {
					// send ack and receive packet loop
					try {
						socket.send(new DatagramPacket(ack, ack.length, socket.getInetAddress(), UDPPORT_TFTP));
						totalPacketsTransmitted++;
					} catch (IOException ex) {
						socket.close();
						errorOccured(TFTPERROR_SOCKETERROR,
								String.format("Can not send TFTP acknowledgement on block %d.", lastReadBlock));
						return null;
					}
					try {
						socket.receive(packet);
						totalPacketsReceived++;
						receive = true;
					} catch (IOException ex) {
						if (retries == 1) {
							socket.close();
							errorOccured(TFTPERROR_NOMORERETRIES,
									String.format("No answer receiced for TFTP acknowledgement on block %d.",
											lastReadBlock));
							return null;
						}
						totalPacketsRetransmitted++;
						retries--;
					}
				}
				opcode = ((packet.getData()[0] & 0xFF) << 8) | (packet.getData()[1] & 0xFF);
				if (opcode != TFTPOPCODE_DATA) {
					socket.close();
					errorOccured(((packet.getData()[2] & 0xFF) << 8) | (packet.getData()[3] & 0xFF),
							"Answer for TFTP acknowledgement.");
					return null;
				}
				// The ack is rebuilt for every reply, but a block number equal to the previous one
				// is a duplicate: it is acknowledged again and not stored or counted.
				int readBlock = ((packet.getData()[2] & 0xFF) << 8) | (packet.getData()[3] & 0xFF);
				ack = TFTPAckPacket(readBlock);
				if (lastReadBlock != readBlock) {
					lastReadBlock = readBlock;
					data = new byte[packet.getLength() - 4];
					transfered += packet.getLength() - 4;
					System.arraycopy(packet.getData(), 4, data, 0, packet.getLength() - 4);
					packets.add(data);
					if (listener != null) listener.transferEvent(transfered, total, "byte");
				}
			}
			// The final short block still needs its acknowledgement, because the loop exits before
			// sending it.
			try {
				socket.send(new DatagramPacket(ack, ack.length, socket.getInetAddress(), UDPPORT_TFTP));
				totalPacketsTransmitted++;
			} catch (IOException ex) {
				socket.close();
				errorOccured(TFTPERROR_SOCKETERROR, "Can not send last acknowledgement.");
				return null;
			}

			// Payloads are joined in arrival order to build the returned array.
			int size = 0;
			for (byte[] item : packets) {
				size += item.length;
			}
			byte[] ret = new byte[size];
			int location = 0;
			for (int i = 0; i < packets.size(); i++) {
				byte[] temp = packets.get(i);
				System.arraycopy(temp, 0, ret, location, temp.length);
				location += temp.length;
			}
			if (listener != null) listener.transferCompleted(ret.length, "byte");
			return ret;
		} finally {
			socket.close();
		}
	}

	/**
	 * This method writes a file in the <b>STM32UPB</b>. The Datagram
	 * Socket is opened each time we want to transfer data.
	 * 
	 * @param data - The binary content of the file wee want to write
	 *            [<b>NotNull</b>].
	 */
	public boolean putFile(byte[] data) {
		AbstractDatagramSocket socket;
		try {
			socket = deviceManager.getDatagramSocket();
			socket.open();
		} catch (Exception ex) {
			errorOccured(TFTPERROR_SOCKETERROR, "Can not create socket.");
			return false;
		}
		// Returns true only after every block is acknowledged; any failure is reported through
		// errorOccured and returns false.
		try {
			byte[] wrq = TFTPRequestPacket(false, filename, "octet");
			DatagramPacket packet = new DatagramPacket(new byte[1600], 1600);
			int retries = RETRY_NUMBER;
			boolean receive = false;
			while (!receive) {
				// request loop
				try {
					socket.send(new DatagramPacket(wrq, wrq.length, socket.getInetAddress(), UDPPORT_TFTP));
					totalPacketsTransmitted++;
				} catch (IOException ex) {
					socket.close();
					errorOccured(TFTPERROR_SOCKETERROR, "Can not send TFTP write request.");
					return false;
				}
				try {
					socket.receive(packet);
					totalPacketsReceived++;
					receive = true;
				} catch (IOException ex) {
					if (retries == 1) {
						socket.close();
						errorOccured(TFTPERROR_NOMORERETRIES, "No answer received for TFTP write request.");
						return false;
					}
					totalPacketsRetransmitted++;
					retries--;
				}
			}
			opcode = ((packet.getData()[0] & 0xFF) << 8) | (packet.getData()[1] & 0xFF);
			if (opcode != TFTPOPCODE_ACK) {
				socket.close();
				errorOccured(((packet.getData()[2] & 0xFF) << 8) | (packet.getData()[3] & 0xFF),
						"Answer for TFTP write request.");
				return false;
			}
			if (listener != null) listener.transferStarted("Write request accepted.");
			// Index of the next block to send. For 1300 bytes indexes 0, 1 and 2 go out as wire
			// blocks 1, 2 and 3 (the last with 276 bytes); an exact multiple of 512 ends with an
			// empty block.
			int writeblock = 0;
			while (writeblock <= (data.length >> 9)) {
				// packets loop
				byte[] dat = TFTPDataPacket(writeblock, data);
				retries = RETRY_NUMBER;
				receive = false;
				while (!receive) {
					try {
						socket.send(new DatagramPacket(dat, dat.length, socket.getInetAddress(), UDPPORT_TFTP));
						totalPacketsTransmitted++;
					} catch (IOException ex) {
						socket.close();
						errorOccured(TFTPERROR_SOCKETERROR, "Can not send TFTP data.");
						return false;
					}
					try {
						socket.receive(packet);
						totalPacketsReceived++;
						receive = true;
					} catch (IOException ex) {
						if (retries == 1) {
							socket.close();
							errorOccured(TFTPERROR_NOMORERETRIES,
									String.format("No answer received for TFTP data block %d.", writeblock));
							return false;
						}
						totalPacketsRetransmitted++;
						retries--;
					}
				}
				opcode = ((packet.getData()[0] & 0xFF) << 8) | (packet.getData()[1] & 0xFF);
				if (opcode != TFTPOPCODE_ACK) {
					socket.close();
					errorOccured(((packet.getData()[2] & 0xFF) << 8) | (packet.getData()[3] & 0xFF),
							String.format("Answer for TFTP data block %d.", writeblock));
					return false;
				}
				// The acknowledged wire number equals the next zero-based index, so ACK 3 for 1300
				// bytes exceeds 1300 >> 9 = 2 and ends the loop, while a repeated older ACK makes
				// the same index be sent again.
				writeblock = ((packet.getData()[2] & 0xFF) << 8) | (packet.getData()[3] & 0xFF);
				if (listener != null) listener.transferEvent(TFTPBlockToTransferedBytes(writeblock, data), data.length,
						"byte");
			}
			if (listener != null) listener.transferCompleted(data.length, "byte");
			return true;
		} finally {
			socket.close();
		}
	}

	/**
	 * Returns statistics from TFTP communication. The method calls
	 * {@link TFTP#getStatistics(String)} method.
	 * 
	 * @return Statistics containing information about the connection.
	 */
	public String[] getStatistics() {
		return super.getStatistics(filename);
	}
}

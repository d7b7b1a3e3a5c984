/*
 * Builds and parses the byte layouts of TFTP packets and maps error codes to messages shared by
 * the client and server transfer code. Opcodes and block numbers are two bytes, high byte first,
 * and data is cut into 512-byte blocks addressed by zero-based index with the wire number one
 * higher. Failures go through errorOccured to an optional TransferEventListener. The packet
 * counters here are updated by subclasses and reported by getStatistics.
 */
package quasalor.stm32upb.tftp;

import quasalor.upbuserinterface.eventlistener.TransferEventListener;

/**
 * <p>The <b>TFTP</b> (Trivial File Transfer Protocol) class implements common
 * methods used by STM32UPB TFTP client and TFTP server class,
 * like error handling, packet parsing and user interface updating...</p>
 *
 */
public class TFTP extends Thread {
	protected static final int	UDPPORT_TFTP								= 69;
	protected static final int	SOCKET_TIMEOUT								= 5000;
	/**
	 * Number of receive attempts allowed for each packet before a transfer gives up.
	 */
	protected static final int	RETRY_NUMBER								= 15;
	/**
	 * Payload bytes in a full DATA packet; the shifts by 9 below divide or multiply by this value.
	 */
	protected static final int	BLOCK_SIZE									= 512;
	protected static final int	TFTPOPCODE_RRQ								= 1;
	protected static final int	TFTPOPCODE_WRQ								= 2;
	protected static final int	TFTPOPCODE_DATA								= 3;
	protected static final int	TFTPOPCODE_ACK								= 4;
	protected static final int	TFTPOPCODE_ERROR							= 5;
	/**
	 * Codes 1 to 6 match TFTP ERROR packet numbering, so a code read from a peer's ERROR packet
	 * can be passed straight to errorOccured; 7, 100, 200 and 300 are raised only locally.
	 */
	public static final int		TFTPERROR_NOERROR							= 0;
	public static final int		TFTPERROR_FILENOTFOUND						= 1;
	public static final int		TFTPERROR_ACCESSVIOLATION					= 2;
	public static final int		TFTPERROR_DISKFULL							= 3;
	public static final int		TFTPERROR_ILLEGALOPERATION					= 4;
	public static final int		TFTPERROR_UNKNOWNTRANSFERID					= 5;
	public static final int		TFTPERROR_FILEALREADYEXISTS					= 6;
	public static final int		TFTPERROR_WRONG_DATAGRAMSIZE				= 7;
	public static final int		TFTPERROR_TIMEOUT							= 100;
	public static final int		TFTPERROR_NOMORERETRIES						= 200;
	public static final int		TFTPERROR_SOCKETERROR						= 300;
	public static final int		TFPTSERVERSTATE_NOTRUNNING					= 0;
	public static final int		TFPTSERVERSTATE_LISTENING					= 1;
	public static final int		TFPTSERVERSTATE_CONNECTED					= 2;
	public static final int		TFPTSERVERSTATE_TRANSFERING					= 3;
	public static final int		TFPTSERVERSTATE_COMPLETED					= 4;
	public static final int		TFPTSERVERSTATE_REFUSED						= 5;
	public static final int		TFPTSERVERSTATE_ABORTED						= 6;
	protected TransferEventListener	listener;
	protected int				opcode;
	/**
	 * Only incremented, never reset, so they add up over every transfer made with the same object.
	 */
	protected int				totalPacketsTransmitted						= 0;
	protected int				totalPacketsReceived						= 0;
	protected int				totalPacketsRetransmitted					= 0;

	public void setListener(TransferEventListener listener) {
		this.listener = listener;
	}

	/**
	 * Bytes covered once the given number of blocks is done, capped at the data length; for 1300
	 * bytes (1300 >> 9 = 2), block 1 gives 512 and block 2 or more gives 1300.
	 */
	protected int TFTPBlockToTransferedBytes(int block, byte[] data) {
		if (block < (data.length >> 9)) {
			return block * BLOCK_SIZE;
		} else {
			return data.length;
		}
	}

	/**
	 * For name "a.bin" and mode "octet" this yields 2 + 5 + 1 + 5 + 1 = 14 bytes; strings use the
	 * platform default charset.
	 */
	protected byte[] TFTPRequestPacket(boolean readrequest, String filename, String mode) {
		byte[] packet;
		byte[] filenameBytes = filename.getBytes();
		byte[] modeBytes = mode.getBytes();
		packet = new byte[2 + filenameBytes.length + 1 + modeBytes.length + 1];
		if (readrequest) {
			packet[0] = 0;
			packet[1] = (byte) TFTPOPCODE_RRQ;
		} else {
			packet[0] = 0;
			packet[1] = (byte) TFTPOPCODE_WRQ;
		}
		System.arraycopy(filenameBytes, 0, packet, 2, filenameBytes.length);
		packet[2 + filenameBytes.length] = 0;
		System.arraycopy(modeBytes, 0, packet, 3 + filenameBytes.length, modeBytes.length);
		packet[3 + filenameBytes.length + modeBytes.length] = 0;
		return packet;
	}

	/**
	 * Only the low 16 bits of the block number are kept, so 65536 is sent as 0.
	 */
	protected byte[] TFTPAckPacket(int block) {
		byte[] packet;
		packet = new byte[4];
		packet[0] = 0;
		packet[1] = (byte) TFTPOPCODE_ACK;
		packet[2] = (byte) ((block & 0xFF00) >> 8);
		packet[3] = (byte) (block & 0x00FF);
		return packet;
	}

	/**
	 * Index block holds data bytes from block * 512; for 1300 bytes index 2 gives a 4 + 1300 -
	 * 1024 = 280 byte packet numbered 3, and for exactly 1024 bytes index 2 gives a bare 4-byte
	 * header that ends the transfer.
	 */
	protected byte[] TFTPDataPacket(int block, byte[] data) {
		byte[] packet;
		if (block < (data.length >> 9)) {
			packet = new byte[4 + BLOCK_SIZE];
		} else {
			packet = new byte[4 + data.length - (block << 9)];
		}
		packet[0] = 0;
		packet[1] = (byte) TFTPOPCODE_DATA;
		packet[2] = (byte) (((block + 1) & 0xFF00) >> 8);
		packet[3] = (byte) ((block + 1) & 0x00FF);
		if (packet.length > 4) {
			System.arraycopy(data, (block << 9), packet, 4, packet.length - 4);
		}
		return packet;
	}

	/**
	 * Codes without a case, such as TFTPERROR_NOERROR and TFTPERROR_WRONG_DATAGRAMSIZE, produce no
	 * callback.
	 */
	protected void errorOccured(int code, String details) {
		if (listener == null) return;
		switch (code) {
			case TFTPERROR_FILENOTFOUND:
				listener.transferFailed("File not found.", details);
				break;
			case TFTPERROR_ACCESSVIOLATION:
				listener.transferFailed("File access violation.", details);
				break;
			case TFTPERROR_DISKFULL:
				listener.transferFailed("Disk is full.", details);
				break;
			case TFTPERROR_ILLEGALOPERATION:
				listener.transferFailed("Illegal operation.", details);
				break;
			case TFTPERROR_UNKNOWNTRANSFERID:
				listener.transferFailed("Unknown transfer ID.", details);
				break;
			case TFTPERROR_FILEALREADYEXISTS:
				listener.transferFailed("File already exists.", details);
				break;
			case TFTPERROR_TIMEOUT:
				listener.transferFailed("Time out occured during transfer.", details);
				break;
			case TFTPERROR_NOMORERETRIES:
				listener.transferFailed("No more retries, terminating transfer.", details);
				break;
			case TFTPERROR_SOCKETERROR:
				listener.transferFailed("Socket error.", details);
				break;
		}
	}

	/**
	 * A title and the file name, then label and value pairs for sent, received and retransmitted
	 * packets.
	 */
	public String[] getStatistics(String filename) {
		return new String[] {"TFTP Statistics", filename, "Total Packets Sent",
				String.format("%d", totalPacketsTransmitted), "Total Packets Received",
				String.format("%d", totalPacketsReceived), "Total Packets Retransmitted",
				String.format("%d", totalPacketsRetransmitted)};
	}
}

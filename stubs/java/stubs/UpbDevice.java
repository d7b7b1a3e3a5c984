package stubs;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.BiFunction;

import quasalor.stm32upb.datastruct.bir.BIR;
import quasalor.stm32upb.datastruct.bir.BIRVersion10;
import quasalor.stm32upb.datastruct.bir.BIRVersion20;
import quasalor.stm32upb.datastruct.uid.UID;
import quasalor.stm32upb.datastruct.uid.UIDVersion10;
import quasalor.stm32upb.datastruct.uid.UIDVersion11;
import quasalor.stm32upb.datastruct.uid.UIDVersion12;
import quasalor.stm32upb.datastruct.uid.UIDVersion13;
import quasalor.utilities.Version;

/**
 * Stand-in for one board running the UPB bootloader: not part of the product; it takes the place
 * of a real board for the tests and the README.
 * <p>
 * Usage: {@code java -cp target/test-classes:target/upbsw.jar stubs.UpbDevice BOARD BIR_VERSION UID_VERSION [PORTID:PRODUCT[:VERSION] ...] [ADDRESS] [--hid PORT SERIAL]}
 * <ul>
 * <li>BOARD: the board name kept in the main UID (I2CEEPROM0), e.g. DEMO-STM32;</li>
 * <li>BIR_VERSION: the bootloader version kept in the BIR (INTFLASH1, UPB.INR), e.g. 1.2.0b0; below
 * 2.0.0b0 the record has layout 1.0, 2.0.0b0 gives layout 2.0;</li>
 * <li>UID_VERSION: the layout of the main UID, 1.0, 1.1, 1.2 or 1.3;</li>
 * <li>PORTID:PRODUCT[:VERSION]: a device behind the VS100 programmer (EXTn), e.g. 0x0101:0x01:v1.0.0b0:
 * its port id, its product code (the codes of the program's TpsDevice.txt) and the firmware
 * version it reports (none if left out);</li>
 * <li>ADDRESS: the loopback address to listen on, 127.0.0.1 if left out (e.g. 127.0.0.2 for a
 * second board).</li>
 * <li>--hid PORT SERIAL: the board is also a USB HID device (manufacturer "quasalor", product
 * "UPB_" + BOARD, that serial) for the hid_wrapper stand-in (HID_STANDIN_PORT=PORT), on TCP PORT of
 * 127.0.0.1: each connection gets the line "quasalor\tUPB_BOARD\tSERIAL\n", then 64-byte reports.
 * As USBDatagramSocket lays them out, [0] report count, [1] its index from 1, [2] bytes used of the
 * 60 from [4]; these 60-byte pieces join to 8 header bytes (big-endian sender port, receiver port,
 * length + 8, 0) and the datagram, which is answered as on that UDP port; the answer goes back
 * split the same way.</li>
 * </ul>
 * It listens on ADDRESS, UDP 49990 (control), 49995 (file I/O) and 69 (TFTP; every packet of a
 * transfer goes to port 69), and prints "READY" once it listens (port 69 needs root, e.g. inside
 * an own network namespace).
 * <p>
 * Frames: "UPB", command, u32 id (little-endian), u16 length (little-endian), u16 checksum (the
 * 16-bit words of the whole frame XOR to 0), file name, NUL, padding to 4 bytes, payload. Replies
 * echo the id and carry no file name: A3 acknowledged, A5 read / A7 write acknowledged, A4 / A6
 * read / write refused, A0 no such file, A1 not supported, A2 refused.
 * <p>
 * Files, kept in memory (what is written is read back):
 * <ul>
 * <li>BOOTCTRL0: STATUS byte 16 holds 0x80 application running and 0x02 UID valid, byte 17 holds
 * 0x40 bootloader running. RESET (2) restarts the bootloader and drops every file's configuration;
 * run-application (0x41) leaves the bootloader, after which the board answers only STATUS (as
 * application running) until the stand-in is started again.</li>
 * <li>INTFLASHn: a window (SETCONFIG: base, size, access) onto 1 MiB of internal flash at
 * 0x08000000. INTFLASH0 is the bootloader (0x08000000, 0x8000), INTFLASH1 the BIR inside it
 * (0x08007F00, 0x100), INTFLASH2 the application (0x08008000 to the end).</li>
 * <li>I2CEEPROMn: the EEPROM chip at the configured I2C address (SETCONFIG: address, speed, page
 * length, size code, SCK, SDA, base). Chip 0xA0 (1 KiB) holds the UID, and I2CEEPROM0 points to
 * it unless configured otherwise; any other chip starts erased (0xFF).</li>
 * <li>SPIFLASH0: a window (SETCONFIG: speed, sector size, base, size, SEL, CLK, DI, DO) onto
 * 8 MiB of SPI flash.</li>
 * <li>GPIOn: a pin (SETCONFIG), WRITE (17) and READ (16) on port 49995.</li>
 * <li>EXTn: the VS100 external programmer. SETCONFIG (component id, little-endian port id) selects
 * a device behind it, whose 64 KiB flash TFTP then writes and reads; FW info (0x60), port list
 * (0x61), HDCD entity (0x62: 0x0C version text, 0x0D vendor, 0x0E product), VS100 reset (0x63)
 * and link status (0x64: HDBT while a device is selected).</li>
 * </ul>
 * Every file answers STATUS (1: configured flag, control / read / write counters, acknowledged and
 * refused counters, then its own bytes) and RESET (2). File kinds are looked up by name prefix in
 * {@link #FILES}; a further kind is one more entry there.
 */
public class UpbDevice
{
	static final int PORT_CONTROL = 49990;
	static final int PORT_IO = 49995;
	static final int PORT_TFTP = 69;
	static final int FLASH_BASE = 0x08000000;
	static final int UID_EEPROM = 0xA0;

	static final int ACK = 0xA3;
	static final int NACK = 0xA2;
	static final int NOT_FOUND = 0xA0;
	static final int NOT_SUPPORTED = 0xA1;

	/** File kinds by name prefix; the digits after the prefix are the file's number. */
	static final Map<String, BiFunction<UpbDevice, Integer, UpbFile>> FILES = new LinkedHashMap<>();

	static
	{
		FILES.put("BOOTCTRL", BootCtrl::new);
		FILES.put("INTFLASH", IntFlash::new);
		FILES.put("I2CEEPROM", Eeprom::new);
		FILES.put("SPIFLASH", SpiFlash::new);
		FILES.put("GPIO", Gpio::new);
		FILES.put("EXT", Ext::new);
	}

	final byte[] flash = new byte[0x100000];
	final byte[] spiFlash = new byte[0x800000];
	final Map<Integer, byte[]> eeproms = new HashMap<>();
	final Map<Integer, Remote> remotes = new LinkedHashMap<>();
	private final Map<String, UpbFile> files = new HashMap<>();
	private final Map<SocketAddress, Transfer> transfers = new HashMap<>();
	boolean application;

	public static void main(String[] args) throws Exception
	{
		if(args.length < 3)
		{
			System.out.println("usage: UpbDevice BOARD BIR_VERSION UID_VERSION [PORTID:PRODUCT[:VERSION] ...] [ADDRESS] [--hid PORT SERIAL]");
			System.exit(2);
		}
		final UpbDevice board = new UpbDevice(args[0], args[1], args[2]);
		InetAddress host = InetAddress.getLoopbackAddress();
		for(int i = 3; i < args.length; i++)
		{
			if(args[i].equals("--hid"))
			{
				final ServerSocket hid = new ServerSocket(Integer.parseInt(args[i + 1]), 50, InetAddress.getLoopbackAddress());
				final String line = "quasalor\tUPB_" + args[0] + "\t" + args[i + 2] + "\n";
				new Thread(() -> board.serveHid(hid, line)).start();
				i += 2;
				continue;
			}
			final String[] remote = args[i].split(":");
			if(remote.length == 1)
			{
				host = InetAddress.getByName(args[i]);
				continue;
			}
			board.remotes.put((int) (long) Long.decode(remote[0]), new Remote(Integer.decode(remote[1]), remote.length > 2 ? remote[2] : ""));
		}
		final DatagramSocket control = new DatagramSocket(new InetSocketAddress(host, PORT_CONTROL));
		final DatagramSocket io = new DatagramSocket(new InetSocketAddress(host, PORT_IO));
		final DatagramSocket tftp = new DatagramSocket(new InetSocketAddress(host, PORT_TFTP));
		new Thread(() -> board.serve(control, false)).start();
		new Thread(() -> board.serve(io, true)).start();
		new Thread(() -> board.serve(tftp, false)).start();
		System.out.println("READY " + args[0] + " BIR " + args[1] + " UID " + args[2]);
	}

	/**
	 * Builds the board: internal and SPI flash erased, the BIR placed in the bootloader image and
	 * the main UID in EEPROM chip 0xA0.
	 */
	UpbDevice(String name, String birVersion, String uidVersion)
	{
		Arrays.fill(flash, (byte) 0xFF);
		Arrays.fill(spiFlash, (byte) 0xFF);

		final int version = Version.convertStringToVersion(birVersion, false);
		final BIR bir = BIR.createBlank(version);
		if(bir instanceof BIRVersion10)
		{
			((BIRVersion10) bir).setBootloaderVersion(version);
			((BIRVersion10) bir).setUIDEEPROMAddress(UID_EEPROM);
			((BIRVersion10) bir).setUIDEEPROMPageLength(16);
			((BIRVersion10) bir).setUIDEEPROMMemSize(3);
		}
		else if(bir instanceof BIRVersion20)
		{
			((BIRVersion20) bir).setBootloaderVersion(version);
			((BIRVersion20) bir).setUIDEEPROMAddress(UID_EEPROM);
			((BIRVersion20) bir).setUIDEEPROMPageLength(16);
		}
		else
		{
			throw new IllegalArgumentException("No BIR layout for version " + birVersion);
		}
		bir.customizeBootloader(flash);

		final UIDVersion10 uid;
		switch(uidVersion)
		{
			case "1.0":
				uid = new UIDVersion10();
				break;
			case "1.1":
				uid = new UIDVersion11();
				break;
			case "1.2":
				uid = new UIDVersion12();
				break;
			case "1.3":
				uid = new UIDVersion13();
				break;
			default:
				throw new IllegalArgumentException("No UID layout for version " + uidVersion);
		}
		uid.setName(name);
		eeproms.put(UID_EEPROM, uid.getData());
	}

	/**
	 * Answers the datagrams of one port until the socket fails.
	 */
	void serve(DatagramSocket socket, boolean io)
	{
		final byte[] buffer = new byte[2048];
		try
		{
			while(true)
			{
				final DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
				socket.receive(packet);
				final byte[] request = Arrays.copyOf(packet.getData(), packet.getLength());
				final byte[] reply = answer(socket.getLocalPort(), packet.getSocketAddress(), request);
				if(reply != null)
				{
					socket.send(new DatagramPacket(reply, reply.length, packet.getSocketAddress()));
				}
			}
		}
		catch(IOException e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Answers a datagram sent to that port of the board (TFTP, file I/O or control); null when
	 * nothing is to be sent.
	 */
	synchronized byte[] answer(int port, SocketAddress client, byte[] request)
	{
		return port == PORT_TFTP ? tftp(client, request) : frame(request, port == PORT_IO);
	}

	/**
	 * Accepts the USB HID connections of hid_wrapper (see --hid) until the server socket fails.
	 */
	void serveHid(ServerSocket server, String line)
	{
		try
		{
			while(true)
			{
				final Socket connection = server.accept();
				new Thread(() -> hid(connection, line)).start();
			}
		}
		catch(IOException e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Sends the device line, then joins the reports of one connection into datagrams and sends
	 * the answers back as reports, until hid_wrapper closes the connection.
	 */
	void hid(Socket connection, String line)
	{
		try(Socket socket = connection)
		{
			socket.setTcpNoDelay(true);
			final DataInputStream in = new DataInputStream(socket.getInputStream());
			final OutputStream out = socket.getOutputStream();
			out.write(line.getBytes(StandardCharsets.US_ASCII));
			final byte[] report = new byte[64];
			final ByteArrayOutputStream received = new ByteArrayOutputStream();
			while(true)
			{
				in.readFully(report);
				if((report[2] < 0) || (report[2] > 60))
				{
					// Not a report of this layout (the wizard's LW3 probe over USB sends text): dropped.
					continue;
				}
				if(report[1] == 1)
				{
					received.reset();
				}
				received.write(report, 4, report[2]);
				if(report[0] != report[1])
				{
					continue;
				}
				final ByteBuffer request = ByteBuffer.wrap(received.toByteArray());
				final int from = request.getShort() & 0xFFFF;
				final int to = request.getShort() & 0xFFFF;
				final byte[] reply = answer(to, InetSocketAddress.createUnresolved("usb", from), Arrays.copyOfRange(request.array(), 8, request.limit()));
				if(reply == null)
				{
					continue;
				}
				final ByteBuffer sent = ByteBuffer.allocate(8 + reply.length).putShort((short) to).putShort((short) from)
					.putShort((short) (8 + reply.length)).putShort((short) 0).put(reply);
				final int count = (sent.capacity() + 59) / 60;
				for(int i = 0; i < count; i++)
				{
					Arrays.fill(report, (byte) 0);
					report[0] = (byte) count;
					report[1] = (byte) (i + 1);
					report[2] = (byte) Math.min(60, sent.capacity() - 60 * i);
					System.arraycopy(sent.array(), 60 * i, report, 4, report[2]);
					out.write(report);
				}
			}
		}
		catch(IOException e)
		{
			// The connection ended.
		}
	}

	/**
	 * Returns the file of that name, made on first use, or null if the board has no such file.
	 */
	UpbFile file(String name)
	{
		UpbFile file = files.get(name);
		if(file == null)
		{
			for(Map.Entry<String, BiFunction<UpbDevice, Integer, UpbFile>> kind : FILES.entrySet())
			{
				final String number = name.substring(Math.min(kind.getKey().length(), name.length()));
				if(name.startsWith(kind.getKey()) && number.matches("\\d{1,3}"))
				{
					file = kind.getValue().apply(this, Integer.parseInt(number));
					file.name = name;
					files.put(name, file);
					break;
				}
			}
		}
		return file;
	}

	/**
	 * Restarts the bootloader: the files lose their configuration and counters, memory stays.
	 */
	void restart()
	{
		application = false;
		files.clear();
		transfers.clear();
	}

	/**
	 * Answers one UPB frame; null for a frame that is not valid (the program then sends it again).
	 */
	byte[] frame(byte[] frame, boolean io)
	{
		if((frame.length < 13) || (frame[0] != 'U') || (frame[1] != 'P') || (frame[2] != 'B')
				|| (checksum(frame) != 0) || (((frame[8] & 0xFF) | ((frame[9] & 0xFF) << 8)) != frame.length))
		{
			return null;
		}
		int end = 12;
		while((end < frame.length) && (frame[end] != 0))
		{
			end++;
		}
		final String name = new String(frame, 12, end - 12, StandardCharsets.US_ASCII);
		final byte[] payload = Arrays.copyOfRange(frame, Math.min((end + 4) & ~3, frame.length), frame.length);
		final int command = frame[3] & 0xFF;
		final UpbFile file = file(name);

		final Reply reply;
		if(application)
		{
			// The application does not speak UPB; only the boot control still tells its state.
			if(!(file instanceof BootCtrl) || io || (command != 1))
			{
				return null;
			}
			reply = file.command(command, payload);
		}
		else if(file == null)
		{
			reply = new Reply(NOT_FOUND, null);
		}
		else if(io)
		{
			reply = file.io(command, payload);
		}
		else
		{
			file.control++;
			reply = file.command(command, payload);
		}
		if(file != null)
		{
			if((reply.code == ACK) || (reply.code == 0xA5) || (reply.code == 0xA7))
			{
				file.acked++;
			}
			else
			{
				file.refused++;
			}
		}
		if(command != 1)
		{
			System.out.println(String.format("%s command 0x%02X (%d bytes): 0x%02X", name, command, payload.length, reply.code));
		}

		final byte[] data = (reply.data == null ? new byte[0] : reply.data);
		final byte[] answer = new byte[12 + data.length];
		answer[0] = 'U';
		answer[1] = 'P';
		answer[2] = 'B';
		answer[3] = (byte) reply.code;
		System.arraycopy(frame, 4, answer, 4, 4);
		answer[8] = (byte) answer.length;
		answer[9] = (byte) (answer.length >> 8);
		System.arraycopy(data, 0, answer, 12, data.length);
		final int sum = checksum(answer);
		answer[10] = (byte) (sum >> 8);
		answer[11] = (byte) sum;
		return answer;
	}

	/**
	 * XOR of the frame's 16-bit words, first byte high; an odd last byte counts as low byte.
	 */
	static int checksum(byte[] frame)
	{
		int sum = 0;
		for(int i = 0; i < frame.length; i += 2)
		{
			sum ^= (i + 1 < frame.length) ? ((frame[i] & 0xFF) << 8) | (frame[i + 1] & 0xFF) : (frame[i] & 0xFF);
		}
		return sum;
	}

	/**
	 * Answers one TFTP packet (RRQ, WRQ, DATA, ACK) of the client at that address; null when
	 * nothing is to be sent.
	 */
	byte[] tftp(SocketAddress client, byte[] packet)
	{
		if(application || (packet.length < 4))
		{
			return null;
		}
		final int opcode = ((packet[0] & 0xFF) << 8) | (packet[1] & 0xFF);
		final int block = ((packet[2] & 0xFF) << 8) | (packet[3] & 0xFF);
		Transfer transfer = transfers.get(client);
		switch(opcode)
		{
			case 1:
			case 2:
				int end = 2;
				while((end < packet.length) && (packet[end] != 0))
				{
					end++;
				}
				final UpbFile file = file(new String(packet, 2, end - 2, StandardCharsets.US_ASCII));
				if(file == null)
				{
					return tftpError(1, "File not found");
				}
				if(!file.accessible(opcode == 2))
				{
					file.refused++;
					return tftpError(2, "Access violation");
				}
				transfer = new Transfer(file, opcode == 1 ? file.read() : null);
				transfers.put(client, transfer);
				if(opcode == 1)
				{
					file.read++;
					return tftpData(transfer, 1);
				}
				file.write++;
				return tftpAck(0);
			case 3:
				if((transfer == null) || (transfer.received == null))
				{
					return tftpError(5, "Unknown transfer ID");
				}
				if(block == transfer.block + 1)
				{
					transfer.received.write(packet, 4, packet.length - 4);
					transfer.block = block;
					transfer.file.acked++;
					if(packet.length - 4 < 512)
					{
						transfers.remove(client);
						final byte[] data = transfer.received.toByteArray();
						if(!transfer.file.write(data))
						{
							transfer.file.refused++;
							return tftpError(3, "Disk full");
						}
						System.out.println(String.format("%s written (%d bytes)", transfer.file.name, data.length));
					}
				}
				return tftpAck(block);
			case 4:
				if((transfer == null) || (transfer.data == null))
				{
					return null;
				}
				if(block == transfer.data.length / 512 + 1)
				{
					transfers.remove(client);
					System.out.println(String.format("%s read (%d bytes)", transfer.file.name, transfer.data.length));
					return null;
				}
				transfer.file.acked++;
				return tftpData(transfer, block + 1);
			default:
				return tftpError(4, "Illegal operation");
		}
	}

	static byte[] tftpData(Transfer transfer, int block)
	{
		final int from = (block - 1) * 512;
		final int length = Math.max(0, Math.min(512, transfer.data.length - from));
		final byte[] packet = new byte[4 + length];
		packet[1] = 3;
		packet[2] = (byte) (block >> 8);
		packet[3] = (byte) block;
		System.arraycopy(transfer.data, from, packet, 4, length);
		return packet;
	}

	static byte[] tftpAck(int block)
	{
		return new byte[] {0, 4, (byte) (block >> 8), (byte) block};
	}

	static byte[] tftpError(int code, String message)
	{
		final byte[] text = message.getBytes(StandardCharsets.US_ASCII);
		final byte[] packet = new byte[5 + text.length];
		packet[1] = 5;
		packet[3] = (byte) code;
		System.arraycopy(text, 0, packet, 4, text.length);
		return packet;
	}

	static int int32(byte[] data, int offset)
	{
		return (data[offset] & 0xFF) | ((data[offset + 1] & 0xFF) << 8) | ((data[offset + 2] & 0xFF) << 16) | ((data[offset + 3] & 0xFF) << 24);
	}

	/** Reply code and payload (may be null) of one command. */
	static final class Reply
	{
		final int code;
		final byte[] data;

		Reply(int code, byte[] data)
		{
			this.code = code;
			this.data = data;
		}
	}

	/** A device behind the VS100 programmer: product code, reported version and flash. */
	static final class Remote
	{
		final int product;
		final String version;
		final byte[] flash = new byte[0x10000];

		Remote(int product, String version)
		{
			this.product = product;
			this.version = version;
			Arrays.fill(flash, (byte) 0xFF);
		}
	}

	/** A TFTP read (data set) or write (received set) in progress. */
	static final class Transfer
	{
		final UpbFile file;
		final byte[] data;
		final ByteArrayOutputStream received;
		int block;

		Transfer(UpbFile file, byte[] data)
		{
			this.file = file;
			this.data = data;
			this.received = (data == null ? new ByteArrayOutputStream() : null);
		}
	}

	/**
	 * One file of the board. The base answers STATUS, RESET and SETCONFIG; the kinds add their
	 * configuration, their own status bytes, file I/O commands and TFTP content.
	 */
	abstract static class UpbFile
	{
		final UpbDevice board;
		final int number;
		String name;
		boolean configured;
		int control;
		int read;
		int write;
		int acked;
		int refused;

		UpbFile(UpbDevice board, int number)
		{
			this.board = board;
			this.number = number;
			reset();
		}

		Reply command(int command, byte[] payload)
		{
			switch(command)
			{
				case 1:
					final byte[] own = status();
					final byte[] status = Arrays.copyOf(new byte[] {(byte) (configured ? 1 : 0), 0,
						(byte) control, (byte) (control >> 8), (byte) read, (byte) (read >> 8), (byte) write, (byte) (write >> 8),
						(byte) acked, (byte) (acked >> 8), (byte) (acked >> 16), (byte) (acked >> 24),
						(byte) refused, (byte) (refused >> 8), (byte) (refused >> 16), (byte) (refused >> 24)}, 16 + own.length);
					System.arraycopy(own, 0, status, 16, own.length);
					return new Reply(ACK, status);
				case 2:
					reset();
					return new Reply(ACK, null);
				case 3:
					configured = configure(payload);
					return new Reply(configured ? ACK : NACK, null);
				default:
					return new Reply(NOT_SUPPORTED, null);
			}
		}

		/** Answers a command to the file I/O port. */
		Reply io(int command, byte[] payload)
		{
			return new Reply(NOT_SUPPORTED, null);
		}

		/** Returns to the state after power-up. */
		void reset()
		{
			configured = false;
		}

		/** Takes a SETCONFIG payload; false if it is not valid for this file. */
		boolean configure(byte[] payload)
		{
			return false;
		}

		/** Status bytes of this kind, following the 16 general bytes. */
		byte[] status()
		{
			return new byte[0];
		}

		/** True if TFTP may read (or write) the file now. */
		boolean accessible(boolean write)
		{
			return false;
		}

		/** Content read over TFTP. */
		byte[] read()
		{
			return null;
		}

		/** Stores content written over TFTP; false if it does not fit. */
		boolean write(byte[] data)
		{
			return false;
		}
	}

	/** A file that is a window onto a memory (flash or an EEPROM chip). */
	abstract static class Window extends UpbFile
	{
		byte[] memory;
		int offset;
		int size;
		int access;

		Window(UpbDevice board, int number)
		{
			super(board, number);
		}

		/** Points the window to memory[offset, offset + size); false if that is outside it. */
		boolean window(byte[] memory, int offset, int size, int access)
		{
			if((offset < 0) || (size <= 0) || (offset > memory.length - size))
			{
				return false;
			}
			this.memory = memory;
			this.offset = offset;
			this.size = size;
			this.access = access;
			return true;
		}

		@Override
		boolean accessible(boolean write)
		{
			return configured && ((access & (write ? 0x20 : 0x10)) != 0);
		}

		@Override
		byte[] read()
		{
			return Arrays.copyOfRange(memory, offset, offset + size);
		}

		@Override
		boolean write(byte[] data)
		{
			if(data.length > size)
			{
				return false;
			}
			System.arraycopy(data, 0, memory, offset, data.length);
			return true;
		}
	}

	/** BOOTCTRL0: bootloader state, restart and start of the application. */
	static class BootCtrl extends UpbFile
	{
		BootCtrl(UpbDevice board, int number)
		{
			super(board, number);
		}

		@Override
		void reset()
		{
			configured = true;
		}

		@Override
		Reply command(int command, byte[] payload)
		{
			switch(command)
			{
				case 2:
					board.restart();
					return new Reply(ACK, null);
				case 0x41:
					board.application = true;
					return new Reply(ACK, null);
				default:
					return super.command(command, payload);
			}
		}

		@Override
		byte[] status()
		{
			final boolean uid = UID.createFromMemoryFile(board.eeproms.get(UID_EEPROM)) != null;
			return new byte[] {(byte) ((board.application ? 0x80 : 0) | (uid ? 0x02 : 0)), (byte) (board.application ? 0 : 0x40)};
		}
	}

	/** INTFLASHn: window onto the internal flash. */
	static class IntFlash extends Window
	{
		IntFlash(UpbDevice board, int number)
		{
			super(board, number);
		}

		@Override
		void reset()
		{
			switch(number)
			{
				case 0:
					configured = window(board.flash, 0, 0x8000, 0x31);
					break;
				case 1:
					configured = window(board.flash, 0x7F00, 0x100, 0x31);
					break;
				case 2:
					configured = window(board.flash, 0x8000, board.flash.length - 0x8000, 0x31);
					break;
				default:
					configured = false;
			}
		}

		@Override
		boolean configure(byte[] payload)
		{
			return (payload.length == 12) && window(board.flash, int32(payload, 0) - FLASH_BASE, int32(payload, 4), payload[8] & 0xFF);
		}
	}

	/** I2CEEPROMn: window onto the EEPROM chip at the configured I2C address. */
	static class Eeprom extends Window
	{
		Eeprom(UpbDevice board, int number)
		{
			super(board, number);
		}

		@Override
		void reset()
		{
			configured = (number == 0) && window(board.eeproms.get(UID_EEPROM), 0, 1024, 0x30);
		}

		@Override
		boolean configure(byte[] payload)
		{
			if(payload.length != 24)
			{
				return false;
			}
			final byte[] chip = board.eeproms.computeIfAbsent(payload[0] & 0xFE, a -> {
				final byte[] erased = new byte[128 << (payload[3] & 0x0F)];
				Arrays.fill(erased, (byte) 0xFF);
				return erased;
			});
			final int base = int32(payload, 20);
			return window(chip, base, chip.length - base, 0x30);
		}
	}

	/** SPIFLASH0: window onto the SPI flash. */
	static class SpiFlash extends Window
	{
		int written;

		SpiFlash(UpbDevice board, int number)
		{
			super(board, number);
		}

		@Override
		boolean configure(byte[] payload)
		{
			return (payload.length == 40) && window(board.spiFlash, ((payload[2] & 0xFF) << 8) | ((payload[3] & 0xFF) << 16), int32(payload, 4), 0x30);
		}

		@Override
		boolean write(byte[] data)
		{
			written = data.length;
			return super.write(data);
		}

		/** File size, memory id, type and capacity (2^0x17 bytes), status register. */
		@Override
		byte[] status()
		{
			return new byte[] {(byte) written, (byte) (written >> 8), (byte) (written >> 16), (byte) (written >> 24), 0x01, 0x40, 0x17, 0x00};
		}
	}

	/** GPIOn: one pin; its level is written and read on the file I/O port. */
	static class Gpio extends UpbFile
	{
		int level;

		Gpio(UpbDevice board, int number)
		{
			super(board, number);
		}

		@Override
		void reset()
		{
			configured = false;
			level = 0;
		}

		@Override
		boolean configure(byte[] payload)
		{
			return payload.length == 8;
		}

		@Override
		Reply io(int command, byte[] payload)
		{
			if((command == 17) && (payload.length == 4))
			{
				write++;
				if(!configured)
				{
					return new Reply(0xA6, null);
				}
				level = (payload[0] & 0xFF) | ((payload[1] & 0xFF) << 8);
				return new Reply(0xA7, null);
			}
			if(command == 16)
			{
				read++;
				return configured ? new Reply(0xA5, new byte[] {(byte) level, (byte) (level >> 8)}) : new Reply(0xA4, null);
			}
			return super.io(command, payload);
		}
	}

	/** EXTn: the VS100 programmer; a window onto the flash of the device at the configured port. */
	static class Ext extends Window
	{
		byte[] id = new byte[4];
		Remote remote;

		Ext(UpbDevice board, int number)
		{
			super(board, number);
		}

		@Override
		void reset()
		{
			configured = false;
			remote = null;
		}

		@Override
		boolean configure(byte[] payload)
		{
			if(payload.length != 8)
			{
				return false;
			}
			id = Arrays.copyOf(payload, 4);
			remote = board.remotes.get(int32(payload, 4));
			return (remote != null) && window(remote.flash, 0, remote.flash.length, 0x30);
		}

		@Override
		Reply command(int command, byte[] payload)
		{
			switch(command)
			{
				case 0x60:
					// Remote chip firmware 1.0.0.0, direction RX (byte 12), chip VS100 (byte 15).
					return configured ? new Reply(ACK, new byte[] {1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0}) : new Reply(NACK, null);
				case 0x61:
					final ByteBuffer ports = ByteBuffer.allocate(4 * board.remotes.size()).order(ByteOrder.LITTLE_ENDIAN);
					board.remotes.keySet().forEach(ports::putInt);
					return new Reply(ACK, ports.array());
				case 0x62:
					return configured ? entity(payload) : new Reply(NACK, null);
				case 0x63:
					return new Reply(configured ? ACK : NACK, null);
				case 0x64:
					return new Reply(ACK, new byte[] {(byte) (configured ? 1 : 0)});
				default:
					return super.command(command, payload);
			}
		}

		/** HDCD entity (big-endian id, length): 0x0C version text, 0x0D vendor, 0x0E product. */
		Reply entity(byte[] payload)
		{
			final int entity = (payload.length == 3 ? ((payload[0] & 0xFF) << 8) | (payload[1] & 0xFF) : -1);
			final byte[] data = (entity == 0x0C ? (remote.version + "\0").getBytes(StandardCharsets.US_ASCII)
				: entity == 0x0D ? new byte[] {0, 0, 0, 0x4C} : entity == 0x0E ? new byte[] {(byte) remote.product, 0} : null);
			return (data == null ? new Reply(NOT_SUPPORTED, null) : new Reply(ACK, Arrays.copyOf(data, Math.min(data.length, payload[2] & 0xFF))));
		}

		/** File size, component id, link status. */
		@Override
		byte[] status()
		{
			final int size = configured ? remote.flash.length : 0;
			return new byte[] {(byte) size, (byte) (size >> 8), (byte) (size >> 16), (byte) (size >> 24), id[0], id[1], id[2], id[3], (byte) (configured ? 1 : 0), 0, 0, 0};
		}
	}
}

package stubs;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.TreeMap;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Stand-in for an AM18xx CPU on a serial line: not part of the product. On the serial line of
 * SerialLine (FOLDER/port is the program's side), its ROM speaks the TI
 * AIS UART boot as AISParser drives it: "BOOTME " each second until the host's start word, the
 * ping words, an ack for each opcode (section load and fill, function call, boot table, read-wait,
 * CRC on/off, jumps; no CRC request) with the arguments each one takes, keeping the loaded
 * sections. Jump-and-close starts the serial flasher: START, BOOTUBL, CMD with the command, then
 * either the erase keeping the MAC sector (SIZE, SENDING for each erased sector, DONE, DONE) or the
 * flashing of UBL and U-Boot (SENDIMG, ACK and header, BEGIN, the image, SENDING for each written
 * sector, DONE, and a final DONE). The images are kept as FOLDER/ubl.bin and FOLDER/u-boot.bin.
 * After each command the CPU restarts: into the ROM while its flash holds no U-Boot, otherwise as
 * the board of Am18xxBoard (also at start when the folder holds a U-Boot from an earlier run).
 * With --ftdi it also serves the FT245 pins of an MX160 board (Ft245) on the Unix socket
 * FOLDER/ftdi and restarts only when CPU1's reset (pin 5, high active) is released: into the ROM
 * while the firmware-upgrade pin 3 is high, otherwise as above.
 * Usage: stubs.Am18xxCpu FOLDER [--ftdi]; prints "READY &lt;program side pts&gt;" once it listens.
 */
public final class Am18xxCpu
{
	private static final int PING = 0x5853590B;
	private static final int ERASE_KEEP_MAC = 0x55424C40;
	private static final int FLASH = 0x55424C10;
	private static final int BINARY_BOOT = 0x55424CBB;
	/** The 64 KiB flash sectors outside the MAC sector. */
	private static final int SECTORS = 126;
	private static final int SECTOR = 0x10000;
	
	private final BlockingQueue<Integer> in = new LinkedBlockingQueue<>();
	private final OutputStream out;
	private final Path folder;
	/** Sections loaded by the AIS boot, by address. */
	private final TreeMap<Integer, byte[]> memory = new TreeMap<>();
	/** Set when the last reset was released with the firmware-upgrade pin high. */
	private volatile boolean romBoot;
	
	private Am18xxCpu(InputStream tty, OutputStream out, Path folder)
	{
		this.out = out;
		this.folder = folder;
		final Thread reader = new Thread(() -> {
			try
			{
				for(int b; (b = tty.read()) >= 0;)
				{
					in.add(b);
				}
			}
			catch(IOException e)
			{
			}
			in.add(-1);
		});
		reader.setDaemon(true);
		reader.start();
	}
	
	public static void main(String[] args) throws IOException, InterruptedException
	{
		final Path folder = Paths.get(args[0]).toAbsolutePath();
		final RandomAccessFile tty = SerialLine.open(folder);
		final Am18xxCpu cpu = new Am18xxCpu(new FileInputStream(tty.getFD()), new FileOutputStream(tty.getFD()), folder);
		final boolean ftdi = args.length > 1 && args[1].equals("--ftdi");
		final Thread thread = Thread.currentThread();
		if(ftdi)
		{
			Ft245.serve(folder.resolve("ftdi"), (before, after) -> {
				if((before & ~after & 0x20) != 0)
				{
					cpu.romBoot = (after & 0x08) != 0;
					thread.interrupt();
				}
			});
		}
		System.out.println("READY " + folder.resolve("port").toRealPath());
		while(true)
		{
			try
			{
				final Path uboot = folder.resolve("u-boot.bin");
				if(!cpu.romBoot && Files.exists(uboot))
				{
					Am18xxBoard.boot(folder, Files.readAllBytes(uboot));
					// The board runs on until it is stopped or reset.
					Thread.currentThread().join();
				}
				if(cpu.rom())
				{
					cpu.flasher();
					if(ftdi)
					{
						Thread.currentThread().join();
					}
				}
			}
			catch(InterruptedException e)
			{
				// Reset through the FTDI pins; what the host sent before is lost.
				cpu.in.clear();
			}
		}
	}
	
	/**
	 * ROM UART boot up to jump-and-close; false when the host sends what the ROM does not take.
	 */
	private boolean rom() throws IOException, InterruptedException
	{
		memory.clear();
		int b;
		do
		{
			send("BOOTME \0");
		}
		while((b = read(1000)) != 0x58);
		out.write(0x52);
		// The host repeats the start word while it reads BOOTMEs that were queued before it listened.
		while((b = read(0)) == 0x58)
		{
		}
		if((b | read(0) << 8 | read(0) << 16 | read(0) << 24) != PING)
		{
			return false;
		}
		ack(PING);
		final int n = word();
		sendWord(n);
		for(int i = 0; i < n; i++)
		{
			sendWord(word());
		}
		while(true)
		{
			final int opcode = word();
			switch((opcode & 0xFFFFFF00) == 0x58535900 ? opcode & 0xFF : -1)
			{
				case 0x01:
				case 0x09:
				{
					ack(opcode);
					final int address = word();
					final int size = word();
					memory.put(address, bytes((size + 3) & ~3));
					System.out.printf("AIS: %d bytes loaded at 0x%08X%n", size, address);
					break;
				}
				case 0x0A:
				{
					ack(opcode);
					final int address = word();
					final int size = word();
					word();
					final int pattern = word();
					final byte[] fill = new byte[size];
					for(int i = 0; i < size; i++)
					{
						fill[i] = (byte) (pattern >> (8 * (i & 3)));
					}
					memory.put(address, fill);
					System.out.printf("AIS: %d bytes filled at 0x%08X%n", size, address);
					break;
				}
				case 0x0D:
					ack(opcode);
					bytes((word() & ~0x3FFF) >>> 14);
					break;
				case 0x07:
					ack(opcode);
					bytes(20);
					break;
				case 0x14:
					ack(opcode);
					bytes(12);
					break;
				case 0x03:
				case 0x04:
				case 0x63:
					ack(opcode);
					break;
				case 0x05:
					ack(opcode);
					word();
					break;
				case 0x06:
					ack(opcode);
					System.out.printf("AIS: jump and close to 0x%08X, %d sections held%n", word(), memory.size());
					send("   DONE\0");
					return true;
				default:
					System.out.printf("AIS: opcode 0x%08X not taken%n", opcode);
			}
		}
	}
	
	/**
	 * The serial flasher that the AIS boot started: one command, then the CPU restarts.
	 */
	private void flasher() throws IOException, InterruptedException
	{
		if(!string().equals("START"))
		{
			return;
		}
		send("BOOTUBL\0");
		if(!string().equals("CMD"))
		{
			return;
		}
		final int command = hex(8);
		System.out.printf("SFT: command 0x%08X%n", command);
		if(command == ERASE_KEEP_MAC)
		{
			send("   DONE\0");
			send("   SIZE\0");
			Files.deleteIfExists(folder.resolve("ubl.bin"));
			Files.deleteIfExists(folder.resolve("u-boot.bin"));
			for(int i = 0; i < SECTORS; i++)
			{
				send("SENDING\0");
			}
			send("   DONE\0");
			send("   DONE\0");
			System.out.println("SFT: flash erased");
		}
		else if(command == FLASH)
		{
			send("   DONE\0");
			final byte[] ubl = image();
			if(ubl == null)
			{
				return;
			}
			final byte[] uboot = image();
			if(uboot == null)
			{
				return;
			}
			Files.write(folder.resolve("ubl.bin"), ubl);
			Files.write(folder.resolve("u-boot.bin"), uboot);
			send("   DONE\0");
			System.out.println("SFT: UBL and U-Boot flashed");
		}
		else
		{
			send("BOOTUBL\0");
		}
	}
	
	/**
	 * Receives one image: SENDIMG, then ACK, magic, start address, size, load address and "0000";
	 * null when the header is refused.
	 */
	private byte[] image() throws IOException, InterruptedException
	{
		send("SENDIMG\0");
		if(!string().equals("ACK"))
		{
			return null;
		}
		final int magic = hex(8);
		final int start = hex(8);
		final int size = hex(8);
		final int load = hex(8);
		hex(4);
		if(magic != BINARY_BOOT)
		{
			send("   FAIL\0");
			return null;
		}
		send("  BEGIN\0");
		final byte[] image = bytes(size);
		for(int i = 0; i < size; i += SECTOR)
		{
			send("SENDING\0");
		}
		send("   DONE\0");
		System.out.printf("SFT: %d-byte image, start 0x%08X, load 0x%08X%n", size, start, load);
		return image;
	}
	
	private void ack(int opcode) throws IOException
	{
		sendWord((opcode & 0xF0FFFFFF) | 0x02000000);
	}
	
	private void send(String s) throws IOException
	{
		out.write(s.getBytes(StandardCharsets.US_ASCII));
	}
	
	private void sendWord(int w) throws IOException
	{
		out.write(new byte[] {(byte) w, (byte) (w >> 8), (byte) (w >> 16), (byte) (w >> 24)});
	}
	
	/**
	 * Next byte from the host; -2 when none came within timeout ms (0 waits without limit).
	 */
	private int read(long timeout) throws IOException, InterruptedException
	{
		final Integer b = timeout == 0 ? in.take() : in.poll(timeout, TimeUnit.MILLISECONDS);
		if(b == null)
		{
			return -2;
		}
		if(b < 0)
		{
			throw new IOException("serial line closed");
		}
		return b;
	}
	
	private int word() throws IOException, InterruptedException
	{
		return read(0) | read(0) << 8 | read(0) << 16 | read(0) << 24;
	}
	
	private byte[] bytes(int n) throws IOException, InterruptedException
	{
		final byte[] data = new byte[n];
		for(int i = 0; i < n; i++)
		{
			data[i] = (byte) read(0);
		}
		return data;
	}
	
	/** A NUL-terminated string from the host, without its padding spaces. */
	private String string() throws IOException, InterruptedException
	{
		final StringBuilder sb = new StringBuilder();
		for(int b; (b = read(0)) != 0;)
		{
			sb.append((char) b);
		}
		return sb.toString().trim();
	}
	
	private int hex(int digits) throws IOException, InterruptedException
	{
		return (int) Long.parseLong(new String(bytes(digits), StandardCharsets.US_ASCII), 16);
	}
}

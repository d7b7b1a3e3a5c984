package stubs;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;

/**
 * Stand-in for an STM32F2 board in its ROM bootloader on a serial line: not part of the product.
 * On the serial line of SerialLine (FOLDER/port is the program's side), it speaks the ROM bootloader exchange that UARTDFU drives: the 0x7F sync answered by ACK, then
 * commands sent with their complement, each answered by ACK or NACK (GET, GET ID, READ MEMORY, GO,
 * WRITE MEMORY and the mass erase of EXTENDED ERASE). It keeps 1 MiB of flash at 0x08000000, so
 * what is written is read back; on GO it saves the flash to FOLDER/flash.bin and waits for the
 * next sync, as a board reset into its bootloader again.
 * Usage: stubs.Stm32RomBootloader FOLDER; prints "READY &lt;program side pts&gt;" once it listens.
 */
public final class Stm32RomBootloader
{
	private static final int ACK = 0x79;
	private static final int NACK = 0x1F;
	private static final int FLASH_ADDRESS = 0x08000000;
	/** GET, GET ID, READ MEMORY, GO, WRITE MEMORY, EXTENDED ERASE. */
	private static final byte[] COMMANDS = {0x00, 0x02, 0x11, 0x21, 0x31, 0x44};
	
	private final byte[] flash = new byte[1024 * 1024];
	private final InputStream in;
	private final OutputStream out;
	private final Path dump;
	
	private Stm32RomBootloader(InputStream in, OutputStream out, Path dump)
	{
		this.in = in;
		this.out = out;
		this.dump = dump;
		Arrays.fill(flash, (byte) 0xFF);
	}
	
	public static void main(String[] args) throws IOException, InterruptedException
	{
		final Path folder = Paths.get(args[0]).toAbsolutePath();
		final RandomAccessFile tty = SerialLine.open(folder);
		final Stm32RomBootloader bootloader = new Stm32RomBootloader(new BufferedInputStream(new FileInputStream(tty.getFD())), new FileOutputStream(tty.getFD()), folder.resolve("flash.bin"));
		System.out.println("READY " + folder.resolve("port").toRealPath());
		bootloader.serve();
	}
	
	private void serve() throws IOException
	{
		while(true)
		{
			// The first byte after reset is the 0x7F that starts the bootloader.
			while(read() != 0x7F)
			{
			}
			out.write(ACK);
			System.out.println("SYNC");
			while(command())
			{
			}
		}
	}
	
	/**
	 * Answers one command; false after GO, when the board has left the bootloader.
	 */
	private boolean command() throws IOException
	{
		final int cmd = read();
		if((read() ^ cmd) != 0xFF || !supports(cmd))
		{
			out.write(NACK);
			return true;
		}
		out.write(ACK);
		switch(cmd)
		{
			case 0x00:
				out.write(COMMANDS.length);
				out.write(0x31);
				out.write(COMMANDS);
				out.write(ACK);
				break;
			case 0x02:
				out.write(new byte[] {1, 0x04, 0x11, ACK});
				break;
			case 0x11:
			{
				final int offset = address();
				if(offset >= 0)
				{
					out.write(ACK);
					final int n = read();
					if((read() ^ n) != 0xFF || offset + n >= flash.length)
					{
						out.write(NACK);
						break;
					}
					out.write(ACK);
					out.write(flash, offset, n + 1);
				}
				break;
			}
			case 0x21:
			{
				final int offset = address();
				if(offset >= 0)
				{
					Files.write(dump, flash);
					out.write(ACK);
					System.out.printf("GO 0x%08X%n", FLASH_ADDRESS + offset);
					return false;
				}
				break;
			}
			case 0x31:
			{
				final int offset = address();
				if(offset >= 0)
				{
					out.write(ACK);
					final int n = read();
					final byte[] data = in.readNBytes(n + 1);
					int checksum = n;
					for(byte b : data)
					{
						checksum ^= b & 0xFF;
					}
					if(checksum != read() || offset + n >= flash.length)
					{
						out.write(NACK);
						break;
					}
					// Programming flash only clears bits.
					for(int i = 0; i <= n; i++)
					{
						flash[offset + i] &= data[i];
					}
					out.write(ACK);
				}
				break;
			}
			case 0x44:
			{
				final int high = read();
				final int low = read();
				// Only the mass erase (0xFFFF) is served.
				if(high != 0xFF || low != 0xFF || read() != (high ^ low))
				{
					out.write(NACK);
					break;
				}
				Arrays.fill(flash, (byte) 0xFF);
				System.out.println("ERASED");
				out.write(ACK);
				break;
			}
		}
		return true;
	}
	
	/**
	 * Reads an address with its XOR checksum: its offset in the flash, or -1 after a NACK. The
	 * caller ACKs a good one.
	 */
	private int address() throws IOException
	{
		int address = 0;
		int checksum = 0;
		for(int i = 0; i < 4; i++)
		{
			final int b = read();
			address = (address << 8) | b;
			checksum ^= b;
		}
		final int offset = address - FLASH_ADDRESS;
		if(checksum != read() || offset < 0 || offset >= flash.length)
		{
			out.write(NACK);
			return -1;
		}
		return offset;
	}
	
	private static boolean supports(int cmd)
	{
		for(byte c : COMMANDS)
		{
			if(c == cmd)
			{
				return true;
			}
		}
		return false;
	}
	
	private int read() throws IOException
	{
		final int b = in.read();
		if(b < 0)
		{
			throw new IOException("serial line closed");
		}
		return b;
	}
}

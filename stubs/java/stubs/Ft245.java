package stubs;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.StandardProtocolFamily;
import java.net.UnixDomainSocketAddress;
import java.nio.channels.Channels;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.function.BiConsumer;

/**
 * Stand-in for the FT245 USB chip (0x0403:0x6001) of an MX160 board, as ftdi_wrapper.c reaches it
 * over a Unix socket when FTDI_DEVICE_SOCKET names it: not part of the product. Each request is an
 * opcode and two 16-bit arguments, each answer libftdi1's result and the pins: 'O' open (vendor,
 * product; -3 "usb device not found" for any other chip), 'B' set bit mode (mask, mode; 0 is
 * BITMODE_RESET, any other bit-bang), 'W' write (value), 'R' read pins. In bit-bang mode the mask's
 * pins drive the last value written; the other pins, and all outside bit-bang, are pulled low. The
 * levels stay when the program closes the chip. Each change of the pins goes to the listener
 * (before, after).
 */
final class Ft245
{
	private int mask;
	private boolean bitbang;
	private int latch;
	
	private Ft245()
	{
	}
	
	static void serve(Path socket, BiConsumer<Integer, Integer> listener) throws IOException
	{
		Files.deleteIfExists(socket);
		final ServerSocketChannel server = ServerSocketChannel.open(StandardProtocolFamily.UNIX);
		server.bind(UnixDomainSocketAddress.of(socket));
		final Ft245 chip = new Ft245();
		final Thread thread = new Thread(() -> {
			while(true)
			{
				try(SocketChannel client = server.accept())
				{
					final DataInputStream in = new DataInputStream(Channels.newInputStream(client));
					final DataOutputStream out = new DataOutputStream(Channels.newOutputStream(client));
					while(true)
					{
						final int op = in.read();
						final int a = in.readUnsignedShort();
						final int b = in.readUnsignedShort();
						final int before = chip.pins();
						int result = 0;
						if(op == 'O' && (a != 0x0403 || b != 0x6001))
						{
							result = -3;
						}
						else if(op == 'B')
						{
							chip.mask = a;
							chip.bitbang = b != 0;
						}
						else if(op == 'W')
						{
							chip.latch = a;
							result = 1;
						}
						out.write(new byte[] {(byte) result, (byte) chip.pins()});
						if(chip.pins() != before)
						{
							listener.accept(before, chip.pins());
						}
					}
				}
				catch(IOException e)
				{
					// The program closed the chip.
				}
			}
		});
		thread.setDaemon(true);
		thread.start();
	}
	
	private int pins()
	{
		return bitbang ? latch & mask : 0;
	}
}

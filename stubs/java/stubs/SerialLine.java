package stubs;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.nio.file.Path;

/**
 * Serial line of the stand-ins for boards on a UART: not part of the product. It starts Debian's
 * socat with a pair of linked pseudo-terminals, FOLDER/device (the board's side, returned open) and
 * FOLDER/port (the program's side, opened through -Dgnu.io.rxtx.SerialPorts=&lt;that pts&gt;).
 */
final class SerialLine
{
	private SerialLine()
	{
	}
	
	static RandomAccessFile open(Path folder) throws IOException, InterruptedException
	{
		final Path device = folder.resolve("device");
		final Path port = folder.resolve("port");
		Files.createDirectories(folder);
		Files.deleteIfExists(device);
		Files.deleteIfExists(port);
		final Process socat = new ProcessBuilder("socat", "pty,raw,echo=0,link=" + device, "pty,raw,echo=0,link=" + port).inheritIO().start();
		Runtime.getRuntime().addShutdownHook(new Thread(socat::destroy));
		while(!Files.exists(device) || !Files.exists(port))
		{
			if(!socat.isAlive())
			{
				throw new IOException("socat ended with " + socat.exitValue());
			}
			Thread.sleep(50);
		}
		return new RandomAccessFile(device.toFile(), "rw");
	}
}

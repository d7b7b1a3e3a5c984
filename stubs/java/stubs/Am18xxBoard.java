package stubs;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.CRC32;

/**
 * The AM18xx board after reset, for Am18xxCpu: not part of the product. Its U-Boot reads the
 * environment stored behind the U-Boot image at 0x2FFEC (CRC-32, then name=value entries), waits
 * bootdelay seconds and fetches bootfile over TFTP from serverip, UDP 69 (from ipaddr). The kernel
 * then reports on NetConsole (UDP 49981 of serverip), and its installer fetches the setup script
 * named by script= in bootargs and runs it as a small shell: NAME="value" lines, $NAME (the U-Boot
 * environment included), echo (sent as !INFO) and "tftp -g -r FILE HOST", each download reported
 * with !START, !DONE and !PROGRESS; any other command or a failed download ends it with !ERROR, and
 * !END follows the script. What it fetched is kept in FOLDER/board.
 */
public final class Am18xxBoard
{
	private static final int ENVIRONMENT = 0x2FFEC;
	private static final int NETCONSOLE = 49981;
	private static final Pattern ASSIGNMENT = Pattern.compile("(\\w+)=\"(.*)\"");
	private static final Pattern VARIABLE = Pattern.compile("\\$\\{?(\\w+)\\}?");
	
	private final DatagramSocket socket;
	private final InetAddress server;
	private final Path board;
	
	private Am18xxBoard(DatagramSocket socket, InetAddress server, Path board)
	{
		this.socket = socket;
		this.server = server;
		this.board = board;
	}
	
	static void boot(Path folder, byte[] uboot) throws IOException, InterruptedException
	{
		final Map<String, String> env = environment(uboot);
		if(env == null)
		{
			System.out.println("U-Boot: bad environment CRC");
			return;
		}
		Thread.sleep(1000L * Integer.parseInt(env.getOrDefault("bootdelay", "0")));
		final Path board = Files.createDirectories(folder.resolve("board"));
		try(DatagramSocket socket = new DatagramSocket(0, InetAddress.getByName(env.get("ipaddr"))))
		{
			final Am18xxBoard b = new Am18xxBoard(socket, InetAddress.getByName(env.get("serverip")), board);
			System.out.println("U-Boot: loading " + env.get("bootfile"));
			b.get(b.server, env.get("bootfile"));
			b.report("!INFO Kernel " + env.get("bootfile") + " started.");
			String script = null;
			for(String arg : env.getOrDefault("bootargs", "").split(" "))
			{
				if(arg.startsWith("script="))
				{
					script = arg.substring(7);
				}
			}
			b.run(script, new String(b.get(b.server, script), StandardCharsets.UTF_8), new HashMap<>(env));
		}
		catch(SocketTimeoutException e)
		{
			System.out.println("TFTP: no answer");
		}
	}
	
	/**
	 * Runs the setup script; the downloads are counted up front for !PROGRESS.
	 */
	private void run(String name, String script, Map<String, String> vars) throws IOException
	{
		final int downloads = script.split("\n\\s*tftp ", -1).length - 1;
		int done = 0;
		for(String line : script.split("\n"))
		{
			line = line.trim();
			final Matcher assignment = ASSIGNMENT.matcher(line);
			if(line.isEmpty() || line.startsWith("#"))
			{
				continue;
			}
			if(assignment.matches())
			{
				vars.put(assignment.group(1), expand(assignment.group(2), vars));
				continue;
			}
			final String command = expand(line, vars).replace("\"", "");
			final String[] words = command.split("\\s+");
			if(words[0].equals("echo"))
			{
				report("!INFO " + command.substring(4).trim());
			}
			else if(words.length == 5 && words[0].equals("tftp") && words[1].equals("-g") && words[2].equals("-r"))
			{
				report("!START " + words[3] + " Downloading " + words[3] + "...");
				try
				{
					final byte[] file = get(InetAddress.getByName(words[4]), words[3]);
					report("!DONE " + words[3] + " " + words[3] + " written (" + file.length + " bytes).");
					report("!PROGRESS " + ++done + " " + downloads);
				}
				catch(IOException e)
				{
					report("!FAILED " + words[3] + " " + words[3] + " not received.");
					report("!ERROR " + name + ": tftp " + words[3] + " failed.");
					return;
				}
			}
			else
			{
				report("!ERROR " + name + ": " + line + ": not supported.");
				return;
			}
		}
		report("!END Setup completed.");
	}
	
	private static String expand(String text, Map<String, String> vars)
	{
		final Matcher m = VARIABLE.matcher(text);
		final StringBuilder sb = new StringBuilder();
		while(m.find())
		{
			m.appendReplacement(sb, Matcher.quoteReplacement(vars.getOrDefault(m.group(1), "")));
		}
		return m.appendTail(sb).toString();
	}
	
	/** Sends one NetConsole line. */
	private void report(String line) throws IOException
	{
		System.out.println("NetConsole: " + line);
		final byte[] data = (line + "\n").getBytes(StandardCharsets.UTF_8);
		socket.send(new DatagramPacket(data, data.length, server, NETCONSOLE));
	}
	
	/** Reads a file over TFTP and keeps it in FOLDER/board. */
	private byte[] get(InetAddress host, String file) throws IOException
	{
		final byte[] data = tftp(socket, host, file);
		Files.write(board.resolve(file), data);
		return data;
	}
	
	/**
	 * Reads a file over TFTP (RRQ, octet); the request is repeated each second, 60 times at most,
	 * and not after the thread is interrupted (a reset of Am18xxCpu).
	 */
	public static byte[] tftp(DatagramSocket socket, InetAddress host, String file) throws IOException
	{
		final byte[] request = ("\0\1" + file + "\0octet\0").getBytes(StandardCharsets.US_ASCII);
		final ByteArrayOutputStream data = new ByteArrayOutputStream();
		final DatagramPacket packet = new DatagramPacket(new byte[516], 516);
		socket.setSoTimeout(1000);
		int block = 0;
		for(int tries = 0; ; )
		{
			if(block == 0)
			{
				socket.send(new DatagramPacket(request, request.length, host, 69));
			}
			try
			{
				socket.receive(packet);
			}
			catch(SocketTimeoutException e)
			{
				if(block > 0 || ++tries == 60 || Thread.currentThread().isInterrupted())
				{
					throw e;
				}
				continue;
			}
			final byte[] d = packet.getData();
			if(d[1] != 3)
			{
				continue;
			}
			final int n = (d[2] & 0xFF) << 8 | (d[3] & 0xFF);
			if(n == block + 1)
			{
				data.write(d, 4, packet.getLength() - 4);
				block = n;
			}
			socket.send(new DatagramPacket(new byte[] {0, 4, d[2], d[3]}, 4, packet.getSocketAddress()));
			if(n == block && packet.getLength() < 516)
			{
				return data.toByteArray();
			}
		}
	}
	
	/**
	 * The U-Boot environment behind the image, or null when its CRC does not match.
	 */
	private static Map<String, String> environment(byte[] uboot)
	{
		if(uboot.length < ENVIRONMENT + 4)
		{
			return null;
		}
		final CRC32 crc = new CRC32();
		crc.update(uboot, ENVIRONMENT + 4, uboot.length - ENVIRONMENT - 4);
		if((int) crc.getValue() != ByteBuffer.wrap(uboot, ENVIRONMENT, 4).order(ByteOrder.LITTLE_ENDIAN).getInt())
		{
			return null;
		}
		final Map<String, String> env = new HashMap<>();
		for(String entry : new String(uboot, ENVIRONMENT + 4, uboot.length - ENVIRONMENT - 4, StandardCharsets.ISO_8859_1).split("\0"))
		{
			if(entry.isEmpty())
			{
				break;
			}
			env.put(entry.substring(0, entry.indexOf('=')), entry.substring(entry.indexOf('=') + 1));
		}
		return env;
	}
}

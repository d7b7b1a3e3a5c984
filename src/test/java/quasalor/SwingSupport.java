package quasalor;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.IOException;
import java.net.Inet4Address;
import java.net.InterfaceAddress;
import java.net.NetworkInterface;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.prefs.Preferences;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.swing.AbstractButton;
import javax.swing.JLabel;
import javax.swing.SwingUtilities;

import quasalor.upbsw.UPBSWMain;

/**
 * For the GUI tests that start the program in this JVM: finds components in the visible windows
 * (Window.getWindows() and their component trees), clicks them on the event thread and waits with
 * a timeout. Also keeps the log records of the program's "quasalor" logger.
 */
public final class SwingSupport
{
	public static final long TIMEOUT = 60_000;
	public static final List<LogRecord> LOG = new ArrayList<>();
	
	private SwingSupport()
	{
	}
	
	/**
	 * Points the user preferences and the temporary folder (logs, downloads) of this JVM at
	 * {@code dir}, loads UPBSWMain (which sets up the file log) and then starts collecting log
	 * records. Call before the program's classes load.
	 */
	public static void isolate(Path dir) throws Exception
	{
		System.setProperty("java.util.prefs.userRoot", dir.resolve("prefs").toString());
		System.setProperty("java.io.tmpdir", dir.toString());
		Class.forName("quasalor.upbsw.UPBSWMain");
		Logger.getLogger("quasalor").addHandler(new Handler()
		{
			@Override
			public void publish(LogRecord record)
			{
				synchronized(LOG)
				{
					LOG.add(record);
				}
			}
			
			@Override
			public void flush()
			{
			}
			
			@Override
			public void close()
			{
			}
		});
	}
	
	/**
	 * Sets the update check's `proxy` preference (host:port), so the version check that the
	 * wizard runs on start reaches the update stand-in, or a closed port here, and never the
	 * update host it names.
	 */
	public static void proxy(String hostPort)
	{
		Preferences.userRoot().node("quasalor/upbsw/update/update").put("proxy", hostPort);
	}
	
	/**
	 * Starts the program in this JVM as {@code java -jar target/upbsw.jar args} does, on its own
	 * thread: the start's version check may show a modal dialog.
	 */
	public static Thread start(String... args)
	{
		final Thread main = new Thread(() -> UPBSWMain.main(args), "main");
		main.start();
		return main;
	}
	
	/** Whether some log record's message or exception contains {@code text}. */
	public static boolean logged(String text)
	{
		synchronized(LOG)
		{
			return LOG.stream().anyMatch(r -> String.valueOf(r.getMessage()).contains(text)
				|| (r.getThrown() != null && r.getThrown().toString().contains(text)));
		}
	}
	
	/**
	 * Zips the package folder packages/wizard and the .bin files of packages/stm32demo, which its
	 * fu_config.xml names, into {@code lfp}.
	 */
	public static Path wizardPackage(Path lfp) throws IOException
	{
		final Path packages = Paths.get("src", "test", "resources", "packages");
		try(ZipOutputStream zip = new ZipOutputStream(Files.newOutputStream(lfp));
			Stream<Path> wizard = Files.list(packages.resolve("wizard"));
			Stream<Path> demo = Files.list(packages.resolve("stm32demo")))
		{
			for(Path file : (Iterable<Path>) Stream.concat(wizard,
				demo.filter(f -> f.toString().endsWith(".bin")))::iterator)
			{
				zip.putNextEntry(new ZipEntry(file.getFileName().toString()));
				Files.copy(file, zip);
				zip.closeEntry();
			}
		}
		return lfp;
	}
	
	/** A loopback TCP port that is free now. */
	public static int freePort() throws Exception
	{
		try(ServerSocket socket = new ServerSocket(0))
		{
			return socket.getLocalPort();
		}
	}
	
	/**
	 * The wizard's device discovery (Bonjour) sends mDNS on every live IPv4 interface other than
	 * loopback. Tests that open it run only where there is none, e.g. inside a network namespace.
	 */
	public static boolean loopbackOnly() throws Exception
	{
		for(NetworkInterface nif : Collections.list(NetworkInterface.getNetworkInterfaces()))
		{
			if(nif.isUp() && !nif.isLoopback() && !nif.isVirtual())
			{
				for(InterfaceAddress address : nif.getInterfaceAddresses())
				{
					if(address.getAddress() instanceof Inet4Address)
					{
						return false;
					}
				}
			}
		}
		return true;
	}
	
	/** Waits until a showing component of {@code type} matches, and returns it. */
	public static <T extends Component> T find(Class<T> type, Predicate<T> match) throws Exception
	{
		final long end = System.currentTimeMillis() + TIMEOUT;
		while(System.currentTimeMillis() < end)
		{
			final List<T> found = new ArrayList<>();
			SwingUtilities.invokeAndWait(() -> {
				for(Window window : Window.getWindows())
				{
					if(window.isShowing())
					{
						collect(window, type, match, found);
					}
				}
			});
			if(!found.isEmpty())
			{
				return found.get(0);
			}
			Thread.sleep(200);
		}
		throw new AssertionError("No showing " + type.getSimpleName() + " matched within " + TIMEOUT + " ms");
	}
	
	/** Waits for a showing button with this text. */
	public static AbstractButton button(String text) throws Exception
	{
		return find(AbstractButton.class, b -> text.equals(b.getText()));
	}
	
	/** Waits for a showing label whose text contains {@code text}. */
	public static JLabel label(String text) throws Exception
	{
		return find(JLabel.class, l -> l.getText() != null && l.getText().contains(text));
	}
	
	/** Waits until the button with this text is showing and enabled, then clicks it on the event thread. */
	public static void click(String text) throws Exception
	{
		click(find(AbstractButton.class, b -> text.equals(b.getText()) && b.isEnabled()));
	}
	
	/** Clicks later on the event thread, so a modal dialog that the click opens does not block the test. */
	public static void click(AbstractButton button)
	{
		SwingUtilities.invokeLater(button::doClick);
	}
	
	/** Waits until {@code condition}, read on the event thread, holds. */
	public static void waitFor(String what, BooleanSupplier condition) throws Exception
	{
		final long end = System.currentTimeMillis() + TIMEOUT;
		final boolean[] ok = new boolean[1];
		while(System.currentTimeMillis() < end)
		{
			SwingUtilities.invokeAndWait(() -> ok[0] = condition.getAsBoolean());
			if(ok[0])
			{
				return;
			}
			Thread.sleep(200);
		}
		throw new AssertionError("Timed out waiting for " + what);
	}
	
	private static <T extends Component> void collect(Component c, Class<T> type, Predicate<T> match, List<T> found)
	{
		if(type.isInstance(c) && c.isShowing() && match.test(type.cast(c)))
		{
			found.add(type.cast(c));
		}
		if(c instanceof Container)
		{
			for(Component child : ((Container) c).getComponents())
			{
				collect(child, type, match, found);
			}
		}
	}
}

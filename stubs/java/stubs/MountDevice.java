package stubs;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Timer;
import java.util.TimerTask;

import quasalor.protocol.server.lw3.QuasalorProtocolProcessor;
import quasalor.protocol.server.lw3.access.AccessID;
import quasalor.protocol.server.lw3.event.ChangedEvent;
import quasalor.protocol.server.lw3.event.CreatedEvent;
import quasalor.protocol.server.lw3.event.DeletedEvent;
import quasalor.protocol.server.lw3.event.EventListener;
import quasalor.protocol.server.lw3.event.RenamedEvent;
import quasalor.protocol.server.lw3.tree.Method;
import quasalor.protocol.server.lw3.tree.MethodException;
import quasalor.protocol.server.lw3.tree.Node;
import quasalor.protocol.server.lw3.tree.Property;
import quasalor.upbsw.GUI.datamodel.devices.DeviceStatus;
import quasalor.upbsw.GUI.datamodel.devices.library.DeviceLibrary;

/**
 * Stand-in for the "mount" board of a device (its CPU, which tcp_server reaches over LW3/TCP): not
 * part of the product; it takes the place of the real device for the tests and the README.
 * <p>
 * Usage: {@code java -cp target/test-classes:target/upbsw.jar stubs.MountDevice [DEVICES_XML [DEVICE]]}
 * <p>
 * It reads the device library the way tcp_server does (DEVICES_XML, else the bundled devices.xml;
 * DEVICE defaults to 25G), listens on the mount board's first IP address at the mount port and
 * prints "READY" once it listens. It greets every connection with "active cpu", sends a heartbeat
 * line every 2 s and answers the lines ("nnnn#COMMAND" too) with the program's own LW3 server
 * classes from this tree, where NODE is the device's node path:
 * <ul>
 * <li>NODE.BOARD (read-only): one "o&lt;status&gt;;" per board of that type (as many as its
 * "offline" count), all 7 (operational) at start; OPEN NODE sends their changes as CHG lines;</li>
 * <li>NODE/SLOT: one node per board, SLOT is BOARD for a single board, else BOARD1, BOARD2...;
 * SLOT.State (read-only) is the name of its status;</li>
 * <li>NODE/SLOT:reset() turns the status to 5 (connecting) and 3 s later to 7;
 * NODE/SLOT:firmwareUpgradeEthernet() to A, NODE/SLOT:firmwareUpgradeSerial() to B;</li>
 * <li>NODE/SLOT/UID (read-write): ProductName (SLOT at start), ProductSerialNumber,
 * ProductPartNumber, FirmwareVersion and AdditionalFirmwareVersions ("-" at start).</li>
 * </ul>
 */
public class MountDevice
{
	private static final Timer TIMER = new Timer(true);

	public static void main(String[] args) throws Exception
	{
		final String device = args.length > 1 ? args[1] : "25G";
		DeviceLibrary.loadLibrary(args.length > 0 ? args[0] : null);
		final DeviceLibrary library = DeviceLibrary.getInstance();

		final Node root = new Node("/");
		Node system = root;
		for(String name : library.getDeviceNode(device).substring(1).split("/"))
		{
			system = system.addNode(name);
		}
		for(int i = 0; i < library.getLibrarySize(device); i++)
		{
			final String board = library.getNode(device, i);
			final int count = library.getOffline(device, board);
			final Property statuses = system.addProperty(board, "o7;".repeat(count), true);
			for(int slot = 1; slot <= count; slot++)
			{
				system.addNode(new Slot(count == 1 ? board : board + slot, statuses, slot));
			}
		}
		final QuasalorProtocolProcessor processor = new QuasalorProtocolProcessor(root);

		final String mount = library.getMount(device);
		final ServerSocket server = new ServerSocket(library.getMountPort(device), 5,
			InetAddress.getByName(library.getIPAddresses(device, mount)[0]));
		System.out.println("READY mount " + mount + " of " + device + " on " + server.getLocalSocketAddress());
		while(true)
		{
			final Socket client = server.accept();
			new Thread(() -> serve(processor, client)).start();
		}
	}

	/**
	 * One board: its status is one character of the board type's status property.
	 */
	private static class Slot extends Node
	{
		private final Property statuses;
		private final int slot;

		Slot(String alias, Property statuses, int slot)
		{
			super(alias);
			this.statuses = statuses;
			this.slot = slot;
			addProperty("State", DeviceStatus.OPERATIONAL.getName(), true);
			final Node uid = addNode("UID");
			uid.addProperty("ProductName", alias, false);
			for(String name : new String[] {"ProductSerialNumber", "ProductPartNumber", "FirmwareVersion", "AdditionalFirmwareVersions"})
			{
				uid.addProperty(name, "-", false);
			}
			addMethod(new StatusMethod("reset", DeviceStatus.CONNECTING));
			addMethod(new StatusMethod("firmwareUpgradeEthernet", DeviceStatus.ETH_BL));
			addMethod(new StatusMethod("firmwareUpgradeSerial", DeviceStatus.SERIAL_BL));
		}

		synchronized void setStatus(DeviceStatus status)
		{
			final StringBuilder sb = new StringBuilder(statuses.getValue());
			sb.setCharAt((slot - 1) * 3 + 1, status.getCharacter());
			statuses.setValue(sb.toString());
			getProperty("State").setValue(status.getName());
		}

		/**
		 * Puts the board into a status; a reset brings it back to operational 3 s later.
		 */
		private class StatusMethod extends Method
		{
			private final DeviceStatus status;

			StatusMethod(String alias, DeviceStatus status)
			{
				super(alias);
				this.status = status;
			}

			@Override
			public String getDescription(Node node)
			{
				return "[] Sets the board status to: " + status.getName();
			}

			@Override
			public String call(Node node, String[] args, AccessID id) throws MethodException
			{
				setStatus(status);
				if(status == DeviceStatus.CONNECTING)
				{
					TIMER.schedule(new TimerTask()
					{
						@Override
						public void run()
						{
							setStatus(DeviceStatus.OPERATIONAL);
						}
					}, 3000);
				}
				return "OK";
			}
		}
	}

	/**
	 * Answers the lines of one connection until it closes; changes of opened nodes go out as CHG
	 * lines.
	 */
	private static void serve(QuasalorProtocolProcessor processor, Socket client)
	{
		final AccessID id = new AccessID();
		final Timer heartbeat = new Timer(true);
		try(Socket socket = client;
			BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8)))
		{
			final OutputStream out = socket.getOutputStream();
			final EventListener events = new EventListener()
			{
				@Override
				public void reportCreatedEvent(CreatedEvent event)
				{
				}

				@Override
				public void reportDeletedEvent(DeletedEvent event)
				{
				}

				@Override
				public void reportRenamedEvent(RenamedEvent event)
				{
				}

				@Override
				public void reportChangedEvent(ChangedEvent event)
				{
					write(out, event.getFormattedMessage());
				}
			};
			write(out, "active cpu\r\n");
			heartbeat.schedule(new TimerTask()
			{
				@Override
				public void run()
				{
					write(out, "heartbeat\r\n");
				}
			}, 2000, 2000);
			String line;
			try
			{
				while((line = in.readLine()) != null)
				{
					final String signature = processor.checkSignature(line);
					if(signature != null)
					{
						line = processor.removeSignature(line);
					}
					final String answer = processor.processCommand(line, id, events);
					System.out.println(line);
					if(answer != null)
					{
						write(out, processor.addSignature(answer, signature));
					}
				}
			}
			finally
			{
				processor.getEventDispatcher().removeChangeListeners(events);
			}
		}
		catch(IOException e)
		{
			System.out.println(e);
		}
		heartbeat.cancel();
	}

	private static void write(OutputStream out, String text)
	{
		synchronized(out)
		{
			try
			{
				out.write(text.getBytes(StandardCharsets.UTF_8));
				out.flush();
			}
			catch(IOException e)
			{
				// The connection is gone; its reader ends the connection
			}
		}
	}
}

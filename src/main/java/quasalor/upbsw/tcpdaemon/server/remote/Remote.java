/*
 * Represents one link to a remote device: it owns a socket, logs in through LoginManager and
 * mirrors board statuses into a RemoteStatusNode. mountOnline reads all nodes with one GET, trims
 * the reply to library boards in library order, builds a RemoteStatus and starts a background
 * thread that reads change lines; status changes flow to the node through RemoteNodeUpdater.
 * mountOffline uses a status text built once in the constructor from the library's offline counts.
 * setup must come before login and mountOnline, and it unmounts and closes any earlier socket
 * first. Node methods come back through RemoteDelegate into sendCommand.
 */
package quasalor.upbsw.tcpdaemon.server.remote;

import java.io.IOException;
import java.util.concurrent.TimeoutException;

import quasalor.protocol.comm.listener.ConnectionTerminatedListener;
import quasalor.protocol.common.lw3.QuasalorSocket;
import quasalor.protocol.server.lw3.access.AccessID;
import quasalor.protocol.server.lw3.tree.MethodException;
import quasalor.upbsw.GUI.datamodel.devices.DeviceStatus;
import quasalor.upbsw.GUI.datamodel.devices.NodeNameSplitter;
import quasalor.upbsw.GUI.datamodel.devices.library.DeviceLibrary;
import quasalor.upbsw.GUI.datamodel.devices.library.DeviceLibraryException;
import quasalor.upbsw.tcpdaemon.common.remote.RemoteBoard;
import quasalor.upbsw.tcpdaemon.common.remote.RemoteStatus;
import quasalor.upbsw.tcpdaemon.common.remote.RemoteStatusListener;

public class Remote
{
	/**
	 * Filled with the device node, board and property, e.g. node "X", board "B", property "P" give
	 * "GET X/B/UID.P".
	 */
	private static final String CMD_UID_INFO = "GET %s/%s/UID.%s";

	private QuasalorSocket remote;
	private LoginManager loginMan = new LoginManager();
	
	private ConnectionTerminatedListener listener;

	private RemoteStatusNode statusNode;
	private RemoteChangeListener changeListener;

	private String device;
	private String deviceNode;
	private String offlineStatusGenerator;
	private RemoteBoardSorter boardSorter;
	private String activeDevice;
	private RemoteStatus status;
	/**
	 * Cleared by destroy; the reconnect loop polls it to stop retrying.
	 */
	private volatile boolean isAlive = true;


	/**
	 * Builds the offline status text up front, one entry per library node with a positive offline
	 * count, so mountOffline needs no library access later.
	 */
	Remote(String device, AccessID owner) throws IllegalStateException, DeviceLibraryException
	{
		this.device = device;
		this.deviceNode = DeviceLibrary.getInstance().getDeviceNode(device);
		this.statusNode = new RemoteStatusNode(owner, new RemoteDelegate());
		this.changeListener = new RemoteChangeListener();
		this.boardSorter = new RemoteBoardSorter(device);
		
		final StringBuilder sb = new StringBuilder();
		final int len = DeviceLibrary.getInstance().getLibrarySize(device);
		for (int i = 0; i < len; i++)
		{
			final String node = DeviceLibrary.getInstance().getNode(device, i);
			final int count = DeviceLibrary.getInstance().getOffline(device, node);
			if (count > 0)
			{
				sb.append(RemoteStatus.generateResponseForOffline(node, count));
			}
		}
		this.offlineStatusGenerator = sb.toString();
	}


	// Management
	void setup(QuasalorSocket remote, String activeDevice)
	{
		// Unmounting first stops the change listener thread before its socket is replaced;
		// disconnect then closes the old socket.
		unmount();
		disconnect();
		this.remote = remote;
		this.activeDevice = activeDevice;
		// The stored termination listener is attached to each new socket, so it survives
		// reconnects.
		if (remote != null && listener != null)
		{
			remote.addConnectionTerminatedListener(listener);
		}
	}

	boolean login(String user, String password) throws IOException
	{
		return loginMan.login(remote, user, password);
	}

	boolean login() throws IOException
	{
		return loginMan.login(remote);
	}

	void disconnect()
	{
		if (remote != null)
		{
			remote.close();
		}
	}

	void mountOnline() throws IOException, InterruptedException
	{
		// The bulk read is bracketed by startExclusive and stopExclusive; its reply is then sorted
		// into library order before RemoteStatus parses it.
		remote.startExclusive();
		String ret = remote.sendAndReceive("GET " + deviceNode + ".*");
		remote.stopExclusive();
		boardSorter.reset();
		boardSorter.addBoard(ret);
		status = new RemoteStatus(boardSorter.toString());
		status.addStatusListener(new RemoteNodeUpdater());
		// The listener thread starts only after status exists, since its loop calls
		// status.parseResponse.
		changeListener.start();
		statusNode.setLinkStatus(true);
		statusNode.setActiveDevice(activeDevice);
		statusNode.setStatuses(status);
	}

	void mountOffline()
	{
		// Leaves the link property and change thread untouched; statuses come from the precomputed
		// offline text and the active device shows as empty.
		status = new RemoteStatus(offlineStatusGenerator);
		statusNode.setActiveDevice("");
		statusNode.setStatuses(status);
	}

	void unmount()
	{
		if (status != null)
		{
			// Detaching listeners keeps the discarded status from pushing updates into the node.
			status.removeAllStatusListener();
		}
		changeListener.stop();
		statusNode.setLinkStatus(false);
	}
	
	void destroy()
	{
		isAlive = false;
	}
	
	boolean isAlive()
	{
		return isAlive;
	}


	// Access
	public void setConnectionListener(ConnectionTerminatedListener listener)
	{
		// Removes the earlier listener from the current socket so only one is registered; the new
		// one is stored so setup can add it to later sockets.
		if (remote != null && this.listener != null)
		{
			remote.removeConnectionTerminatedListener(this.listener);
		}
		this.listener = listener;
		if (remote != null)
		{
			remote.addConnectionTerminatedListener(listener);
		}
	}

	public RemoteStatusNode getStatusNode(AccessID accessId)
	{
		// The access ID is not used; every caller gets the same node, whose rights were set for
		// the owner.
		return statusNode;
	}
	
	public boolean isOnline()
	{
		return remote != null && remote.isOpen();
	}

	public String getActiveDevice()
	{
		return activeDevice;
	}

	public DeviceStatus getStatus(RemoteBoard board)
	{
		return status.getStatus(board);
	}

	public void waitForStatus(RemoteBoard board, DeviceStatus status) throws TimeoutException, InterruptedException
	{
		this.status.waitForStatus(board, status);
	}

	public void waitForStatus(RemoteBoard board, DeviceStatus status, long timeout) throws TimeoutException, InterruptedException
	{
		this.status.waitForStatus(board, status, timeout);
	}

	/**
	 * Synchronized, so only one command at a time runs its send-and-receive through this object;
	 * an interrupt surfaces as an IOException.
	 */
	public synchronized String sendCommand(String command) throws IOException
	{
		if (!isOnline())
		{
			throw new IOException("Connection is offline!");
		}
		try
		{
			return remote.sendAndReceive(command);
		}
		catch (InterruptedException e)
		{
			throw new IOException("Failed to send command!");
		}
	}


	/**
	 * Background reader started by mountOnline and stopped by unmount; it applies each received
	 * change line to the shared status.
	 */
	private class RemoteChangeListener implements Runnable
	{
		private Thread thread;
		private volatile boolean shutdown;

		public void start()
		{
			// A fresh thread is made on each start, and stop interrupts only the latest one.
			thread = new Thread(this);
			thread.setName("RemoteChangeListener thread");
			thread.setDaemon(true);
			thread.start();
		}

		public void stop()
		{
			shutdown = true;
			if (thread != null)
			{
				thread.interrupt();
			}
		}

		@Override
		public void run()
		{
			// Clearing the flag here lets the listener run again after an earlier stop.
			shutdown = false;
			remote.send("OPEN " + deviceNode);
			while (!shutdown)
			{
				String line = null;
				try
				{
					// A read error leaves line null, which ends the loop the same way as a closed
					// connection.
					line = remote.receive(0);
				}
				catch (IOException | InterruptedException e)
				{
				}
				if (line == null)
				{
					break;
				}
				// Change lines pass through the same sorter as the bulk reply, so lines for nodes
				// outside the library are dropped before parsing.
				boardSorter.reset();
				boardSorter.addBoard(line);
				status.parseResponse(boardSorter.toString());
			}
			// CLOSE is sent only when the loop ended through stop, not after a dropped connection.
			if (shutdown)
			{
				remote.send("CLOSE " + deviceNode);
			}
		}
	};

	/**
	 * Forwards each board status change to the node; structure changes are ignored.
	 */
	private class RemoteNodeUpdater implements RemoteStatusListener
	{
		@Override
		public void statusStructureChanged()
		{
		}

		@Override
		public void deviceStatusChanged(RemoteBoard board, DeviceStatus oldStatus, DeviceStatus newStatus)
		{
			statusNode.setStatus(board, newStatus);
		}
	};

	/**
	 * Connects the node's methods to this remote, turning IOException and library errors into
	 * MethodException.
	 */
	private class RemoteDelegate implements RemoteStatusNode.RemoteStatusAction
	{
		@Override
		public String actionExecute(String command) throws MethodException
		{
			try
			{
				return sendCommand(command);
			}
			catch (IOException e)
			{
				throw new MethodException(e.getMessage());
			}
		}

		@Override
		public String actionGetBootloadInformation(String board) throws MethodException
		{
			try
			{
				// The board text is split into name and index; a name not in the library gives an
				// empty string instead of an error.
				NodeNameSplitter splitter = new NodeNameSplitter(board);
				if (!DeviceLibrary.getInstance().contains(device, splitter.getName()))
				{
					return "";
				}
				return DeviceLibrary.getInstance().getInformation(device, splitter.getName(), splitter.getIndex());
			}
			catch (IllegalStateException | DeviceLibraryException e)
			{
				throw new MethodException(e.getMessage());
			}
		}
		
		@Override
		public String actionGetUIDInformation(String board, String property) throws MethodException
		{
			try
			{
				String rsp = sendCommand(String.format(CMD_UID_INFO, deviceNode, board, property));
				// A reply containing '%' is returned from that sign onward; otherwise the text
				// after the first '=' is returned, or the whole reply if there is none, e.g.
				// "X/B/UID.P=abc" gives "abc".
				int index = rsp.indexOf("%");
				if (index >= 0)
				{
					return rsp.substring(index);
				}
				index = rsp.indexOf("=");
				if (index < 0)
				{
					return rsp;
				}
				return rsp.substring(index+1);
			}
			catch (IOException e)
			{
				throw new MethodException(e.getMessage());
			}
		}
	};
}

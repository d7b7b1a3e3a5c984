/*
 * Creates and maintains Remote objects for the configured device. findActiveDevice probes every
 * library address of the mount node in parallel and returns the socket of one that reports itself
 * active; connect then sets up the Remote, logs in if users are listed and mounts it online, or
 * mounts it offline when no address is active. reconnect runs a background loop that retries every
 * second until a probe finds a device, login or mounting fails, or the remote is destroyed.
 * disconnect unmounts, closes and marks the remote dead, which stops a reconnect loop at its next
 * check.
 */
package quasalor.upbsw.tcpdaemon.server.remote;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;

import quasalor.protocol.common.lw3.QuasalorSocket;
import quasalor.protocol.server.lw3.access.AccessID;
import quasalor.upbsw.GUI.datamodel.devices.library.DeviceLibrary;
import quasalor.upbsw.GUI.datamodel.devices.library.DeviceLibraryException;
import quasalor.upbsw.tcpdaemon.server.settings.Settings;
import quasalor.utilities.logger.DebugDetails;
import quasalor.utilities.logger.LwLogger;

public class RemoteFactory
{
	public static final boolean USE_SSL = false;

	/**
	 * Queried when the first received line is not an active-cpu greeting.
	 */
	private static final String ACTIVE_PROP = "/LOGIN.IsActiveCpu";
	private static final String ACTIVE_CPU = "active cpu";
	private static final String USERS = "available users: ";
	private static final String SUCCESS = "login successful";

	private static final String USERS_SEPARATOR = ";";

	private String device;
	private String mountNode;
	private ArrayList<String> addresses;
	/**
	 * Written by probe threads under the factory's lock and read back after the probes are joined.
	 */
	QuasalorSocket activeSocket;
	private String usedAddress;
	private int port;
	private boolean enableRelay;

	private String[] users;
	private UserListListener listener;


	public RemoteFactory(Settings options, UserListListener listener) throws DeviceLibraryException
	{
		this.device = options.getDeviceName();
		this.enableRelay = options.getRemoteRelay();
		this.mountNode = DeviceLibrary.getInstance().getMount(device);
		this.port = DeviceLibrary.getInstance().getMountPort(device);
		this.addresses = new ArrayList<String>(Arrays.asList(DeviceLibrary.getInstance().getIPAddresses(device, mountNode)));
		this.listener = listener;
		this.users = new String[0];
	}


	// Management
	public Remote connect(AccessID accessId, String user, String password) throws IOException, InterruptedException
	{
		QuasalorSocket s = findActiveDevice();
		Remote remote;
		try
		{
			// A library error here closes the probed socket before being rethrown as an
			// IOException.
			remote = new Remote(device, accessId);
		}
		catch (IllegalStateException | DeviceLibraryException e)
		{
			if (s != null)
			{
				s.close();
			}
			throw new IOException(e);
		}
		if (s != null)
		{
			// The active device name is the mount node plus the 1-based position of the used
			// address, e.g. the second address gives mount node followed by "2".
			remote.setup(s, getName(s));
			try
			{
				if (isLoginRequired())
				{
					if (!remote.login(user, password))
					{
						// A rejected login is raised as InterruptedException so the catch below
						// closes the socket and rethrows it.
						throw new InterruptedException();
					}
				}
				remote.mountOnline();
			}
			catch (Exception e)
			{
				s.close();
				throw e;
			}
			LwLogger.logNotice("Remote connected to " + s.toString());
		}
		else
		{
			try
			{
				remote.mountOffline();
			}
			catch (Exception e)
			{
				LwLogger.logException(e);
				throw new IOException("Failed to initialize in offline mode!");
			}
			LwLogger.logNotice("Remote is in offline mode");
		}
		return remote;
	}

	public void reconnect(final Remote remote)
	{
		// Runs on a daemon thread so the caller returns at once.
		Thread thread = new Thread(new Runnable()
		{
			@Override
			public void run()
			{
				// Stops the change listener and marks the link down before retrying.
				remote.unmount();
				boolean firstRun = true;
				while (remote.isAlive())
				{
					try
					{
						// Waits one second before each probe; an interrupt only shortens the wait.
						Thread.sleep(1000);
					}
					catch (InterruptedException e)
					{
					}
					QuasalorSocket s = findActiveDevice();
					if (s == null)
					{
						// Offline statuses are mounted only on the first miss, so later misses
						// don't rebuild them.
						if (firstRun)
						{			
							remote.mountOffline();
							firstRun = false;
						}
					}
					else
					{
						// The probe can take seconds, so the remote may have been destroyed
						// meanwhile; then the found socket is closed instead of used.
						if (!remote.isAlive())
						{
							remote.mountOffline();
							s.close();
						}
						else
						{
							remote.setup(s, getName(s));
							try
							{
								if (isLoginRequired())
								{
									// Uses the credentials kept from the last successful login.
									if (!remote.login())
									{
										LwLogger.logSwError("Could not reconnect due to incorrect credentials!");
										s.close();
										return;
									}
								}
								remote.mountOnline();
							}
							catch (Exception e)
							{
								LwLogger.logException(e);
								remote.mountOffline();
								s.close();
								return;
							}
							LwLogger.logNotice("Remote connected to " + s.toString());
						}
						// Any found socket ends the loop, whether mounting succeeded or the remote
						// was already dead.
						break;
					}
				}
			}
		}, "RemoteReconnect thread");
		thread.setDaemon(true);
		thread.start();
	}

	public void disconnect(Remote remote)
	{
		if (remote != null)
		{
			remote.unmount();
			remote.disconnect();
			remote.destroy();
		}
	}
	

	// Helper methods
	// Probes every address in its own thread; returns the active socket once every probe has finished
	private QuasalorSocket findActiveDevice()
	{
		// Reset so a socket from an earlier search is never returned.
		activeSocket = null;
		usedAddress = null;
		ArrayList<Thread> probes = new ArrayList<Thread>();
		QuasalorSocket[] s = new QuasalorSocket[addresses.size()];
		for (final String address : addresses)
		{
			final int index = addresses.indexOf(address);
			Thread probe = new Thread(new Runnable()
			{
				@Override
				public void run()
				{
					try
					{
						LwLogger.logSwDebug("Connecting to " + address, DebugDetails.LOW);
						s[index] = new QuasalorSocket(address, port, USE_SSL, 5000);
						s[index].start();

						boolean isActive = isActiveDevice(s[index]);
						LwLogger.logSwDebug("Connection successful.", DebugDetails.LOW);
						if (isActive)
						{
							// The lock guards the address and socket pair written together by
							// probe threads.
							synchronized (RemoteFactory.this)
							{
								usedAddress = address;
								activeSocket = s[index];
							}
						}
						else
						{
							s[index].close();
						}
					}
					catch (IOException e)
					{
						if (s[index] != null)
						{
							s[index].close();
						}
						LwLogger.logSwDebug("Connection failed for address: " + address + ".", DebugDetails.LOW);
					}
				}
			}
			, "ConnectionProbingThread");
			probes.add(probe);
			probe.start();
		}

		// Waits for every probe; an interrupt restores the flag and stops waiting early, returning
		// whatever was found so far.
		for (Thread probe : probes)
		{
			try
			{
				probe.join();
			}
			catch (InterruptedException e)
			{
				Thread.currentThread().interrupt();
				break;
			}
		}

		synchronized (this)
		{
			return activeSocket;
		}
	}

	private boolean isActiveDevice(QuasalorSocket socket) throws IOException
	{
		try
		{
			// The first received line decides activity; if reading throws, the property is queried
			// instead and the device is active when the reply contains "/LOGIN.IsActiveCpu=true".
			String line = socket.receive(4000);
			if (line == null)
			{
				throw new IOException("Connection closed");
			}
			return line.toLowerCase().startsWith(ACTIVE_CPU);
		}
		catch (InterruptedException | IOException e)
		{
			try
			{
				String active = socket.sendAndReceive("GET " + ACTIVE_PROP);
				if (active == null)
				{
					throw new IOException("Connection closed");
				}
				return active.contains(ACTIVE_PROP + "=true");
			}
			catch (InterruptedException e1)
			{
				throw new IOException("Communication interrupted", e1);
			}
		}
	}

	private String getName(QuasalorSocket s)
	{
		// Returns null when no address was used.
		for (String address : addresses)
		{
			if (address.equals(usedAddress))
			{
				return mountNode + (addresses.indexOf(address) + 1);
			}
		}
		return null;
	}


	// Control users
	public boolean isLoginRequired()
	{
		// Login is required exactly when the user list is non-empty.
		return getUsers().length > 0;
	}
	
	public String[] getUsers()
	{
		return users == null ? new String[0] : users;
	}
	
	private void updateUsersList()
	{
	}
}

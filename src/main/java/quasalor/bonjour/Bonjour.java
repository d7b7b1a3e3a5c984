/*
 * Singleton that keeps one BonjourServiceListener per live IPv4 address on an up, non-virtual,
 * non-loopback interface. All listeners share one BonjourDeviceClassList of discovered devices.
 * start schedules refresh on a Timer, immediately and then every period. Each refresh compares
 * interface addresses with the listeners, stops listeners whose address vanished, restarts
 * listeners flagged as lost and starts listeners for new addresses. deviceLost removes a device
 * and flags the listeners on its subnet, so the next refresh restarts them. serviceListeners is
 * the lock shared by refresh, logLostNetwork and stopServiceListeners.
 */
package quasalor.bonjour;

import java.io.IOException;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InterfaceAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import quasalor.utilities.logger.LwLogger;

/**
 * This is the Bonjour Services library interface. Use the instance of this
 * library to add listeners for device list change and to get and iterator of
 * Bonjour device lists.
 * 
 * Typical usage: <code>
 * Bonjour instance = Bonjour.getInstance();
 * instance.start();
 * </code>
 * 
 * 
 */
public class Bonjour {

	/**
	 * Set by start and cleared by stop; it says nothing about whether any listener actually
	 * started.
	 */
	private boolean isRunning = false;
	/**
	 * Holds at most one listener per IPv4 address. It is guarded by synchronizing on the list
	 * itself.
	 */
	private ArrayList<BonjourServiceListener> serviceListeners = new ArrayList<BonjourServiceListener>();
	/**
	 * Filled by logLostNetwork and drained by refresh, so each flag causes a single restart.
	 */
	private ArrayList<BonjourServiceListener> lostServiceListeners;
	/**
	 * Passed to every listener created here, so all interfaces report into one device set.
	 */
	private BonjourDeviceClassList bonjourDeviceClassList = new BonjourDeviceClassList();
	private Timer refreshTimer;
	private static Bonjour instance;

	/**
	 * Lazily creates the instance on the first call; the private constructor leaves this as the
	 * only way to get one.
	 */
	public static Bonjour getInstance() {
		if (instance == null) {
			instance = new Bonjour();
		}
		return instance;
	}

	private Bonjour() {
		lostServiceListeners = new ArrayList<BonjourServiceListener>();
	}

	/**
	 * Search for the remote devices.
	 * 
	 * Note: that the default parameters of the Bonjour are used.
	 */
	public void start() {
		start(60);// Will set refreshPeriod to 60s
	}

	/**
	 * refreshPeriod is in seconds and is raised to at least CACHING_TIME. For example, 5 becomes
	 * 10, which schedules every 10000 ms. The delay of 0 makes the first refresh run at once on
	 * the timer thread.
	 */
	public void start(int refreshPeriod) {
		if (refreshPeriod < BonjourDeviceClassList.CACHING_TIME) {
			refreshPeriod = BonjourDeviceClassList.CACHING_TIME;
		}

		refreshTimer = new Timer();
		refreshTimer.schedule(new TimerTask() {

			@Override
			public void run() {
				refresh();
			}

		}, 0, refreshPeriod * 1000);

		isRunning = true;
	}

	/**
	 * Runs on the timer thread under the serviceListeners lock, so it cannot overlap
	 * logLostNetwork or the copy-and-clear in stopServiceListeners.
	 */
	private void refresh() {
		synchronized (serviceListeners) {
			try {
				Enumeration<NetworkInterface> nets = NetworkInterface
						.getNetworkInterfaces();

				ArrayList<InterfaceAddress> currentIFaceAddresses = getLivePhysicalIPAddresses(nets);
				ArrayList<InetAddress> deletedAddresses = getDeletedAddresses(currentIFaceAddresses);
				ArrayList<InterfaceAddress> newAddresses = getNewIFaceAddresses(currentIFaceAddresses);

				/*
				 * Update the Bonjour Service listeners.
				 */
				Iterator<BonjourServiceListener> iterator = new ArrayList<BonjourServiceListener>(
						serviceListeners).iterator();

				// The loop walks the copy made above because removeBonjourServiceListener deletes
				// from serviceListeners. Iterating the original list would throw
				// ConcurrentModificationException.
				while (iterator.hasNext()) {
					BonjourServiceListener serviceListener = iterator.next();

					// A listener flagged after a lost device is stopped and started again so that
					// it rebuilds its discovery on that network.
					if (lostServiceListeners.contains(serviceListener)) {
						try {
							serviceListener.stop();
							serviceListener.start();
						} catch (IOException e) {
							LwLogger.logException(e);
						}
					}

					// deletedAddresses was computed before the loop, so removals during the loop
					// do not change which listeners match.
					if (deletedAddresses.contains(serviceListener.getIPAddress())) {
						removeBonjourServiceListener(serviceListener);
					}
				}

				// Cleared only after every listener was checked, so each flag leads to exactly one
				// restart.
				lostServiceListeners.clear();

				/*
				 * Add new interfaces to bonjour discovery
				 */
				for (InterfaceAddress address : newAddresses) {
					addBonjourServiceListener(address);
				}
			} catch (Exception e) {
				LwLogger.logException(e);
			}
		}
	}

	/**
	 * If stop throws, the listener stays in the list; its address is still missing next time, so
	 * removal is retried on the next refresh.
	 */
	private void removeBonjourServiceListener(BonjourServiceListener listener) {
		try {
			listener.stop();
			serviceListeners.remove(listener);
		} catch (IOException e) {
			LwLogger.logException(e);
		}
	}

	/**
	 * The listener joins the list only after start succeeds. On failure the address still counts
	 * as new and is retried on the next refresh.
	 */
	private void addBonjourServiceListener(InterfaceAddress address) {
		try {
			BonjourServiceListener listener = new BonjourServiceListener(
					address, bonjourDeviceClassList);

			listener.start();

			serviceListeners.add(listener);
		} catch (IOException e) {
			LwLogger.logException(e);
		}
	}

	/**
	 * Addresses held by listeners that no live interface reports any more; comparison is by
	 * InetAddress equality.
	 */
	private ArrayList<InetAddress> getDeletedAddresses(
			ArrayList<InterfaceAddress> currentIFaceAddresses) {
		ArrayList<InetAddress> deletedAddresses = new ArrayList<InetAddress>();
		ArrayList<InetAddress> currentAddresses = getAddressesfromIFaceAddress(currentIFaceAddresses);

		for (BonjourServiceListener listener : serviceListeners) {
			if (!currentAddresses.contains(listener.getIPAddress()))
				deletedAddresses.add(listener.getIPAddress());
		}

		return deletedAddresses;
	}

	private ArrayList<InetAddress> getAddressesfromIFaceAddress(
			ArrayList<InterfaceAddress> IFaceAddresses) {
		ArrayList<InetAddress> addresses = new ArrayList<InetAddress>();

		for (InterfaceAddress address : IFaceAddresses) {
			addresses.add(address.getAddress());
		}

		return addresses;
	}

	/**
	 * Live addresses that no listener has yet; only the InetAddress is compared, not the prefix
	 * length.
	 */
	private ArrayList<InterfaceAddress> getNewIFaceAddresses(
			ArrayList<InterfaceAddress> currentIFaceAddresses) {
		ArrayList<InterfaceAddress> newIFaceAddresses = new ArrayList<InterfaceAddress>();
		ArrayList<InetAddress> bonjourAddresses = getAddressFromBonjourServiceListener(serviceListeners);

		for (InterfaceAddress address : currentIFaceAddresses) {
			if (!bonjourAddresses.contains(address.getAddress()))
				newIFaceAddresses.add(address);
		}

		return newIFaceAddresses;
	}

	private ArrayList<InetAddress> getAddressFromBonjourServiceListener(
			ArrayList<BonjourServiceListener> bonjourListeners) {
		ArrayList<InetAddress> addresses = new ArrayList<InetAddress>();

		for (BonjourServiceListener listener : bonjourListeners) {
			addresses.add(listener.getIPAddress());
		}

		return addresses;
	}

	/**
	 * Any exception ends the scan early and returns the interfaces collected so far.
	 */
	private ArrayList<NetworkInterface> getLivePhysicalInterfaces(
			Enumeration<NetworkInterface> networkInterfaces) {
		ArrayList<NetworkInterface> livePhysicalInterfaces = new ArrayList<NetworkInterface>();
		NetworkInterface netint;

		try {
			while (networkInterfaces.hasMoreElements()) {
				netint = networkInterfaces.nextElement();

				// Make sure it has addresses, it is up and it is not a virtual
				// or loopback interface
				if (!netint.getInterfaceAddresses().isEmpty()
						&& netint.isUp() && !netint.isVirtual()
						&& !netint.isLoopback()) {

					livePhysicalInterfaces.add(netint);
				}
			}
		} catch (Exception e) {
		}

		return livePhysicalInterfaces;
	}

	/**
	 * An interface with several IPv4 addresses yields one entry per address, and each entry later
	 * gets its own listener.
	 */
	private ArrayList<InterfaceAddress> getLivePhysicalIPAddresses(
			Enumeration<NetworkInterface> networkInterfaces) {
		ArrayList<InterfaceAddress> livePhysicalIPAddresses = new ArrayList<InterfaceAddress>();

		for (NetworkInterface networkInterface : getLivePhysicalInterfaces(networkInterfaces)) {
			List<InterfaceAddress> addresses = networkInterface
					.getInterfaceAddresses();

			// Only accept IPV4 addresses
			for (InterfaceAddress address : addresses) {
				if (address.getAddress() instanceof Inet4Address)
					livePhysicalIPAddresses.add(address);
			}
		}

		return livePhysicalIPAddresses;
	}

	/**
	 * Stops the refresh timer, clears the device list and stops all the
	 * opened BonjourServiceListener objects.
	 */
	public void stop() {
		if (refreshTimer != null) {
			refreshTimer.cancel();
			refreshTimer.purge();
		}

		// The device list is cleared without any removal callbacks, because clear does not notify
		// listeners.
		synchronized (bonjourDeviceClassList) {
			bonjourDeviceClassList.clear();
		}
		stopServiceListeners();
		isRunning = false;
	}

	/**
	 * Stops the opened BonjourServiceListener objects by stop method and
	 * searches devices again by start method.
	 */
	public void restart() {
		stop();
		start();
	}

	public void restart(int refreshPeriod) {
		stop();
		start(refreshPeriod);
	}

	/**
	 * The copy and clear happen under the lock, so the next refresh sees no listeners and creates
	 * fresh ones for every live address. Stopping runs on a separate thread, so stop returns
	 * without waiting for shutdown. After restart, new listeners may start while the old ones are
	 * still stopping.
	 */
	private void stopServiceListeners() {
		final ArrayList<BonjourServiceListener> serviceListenersTmpCopy = new ArrayList<BonjourServiceListener>();
		synchronized (serviceListeners) {
			serviceListenersTmpCopy.addAll(serviceListeners);
			serviceListeners.clear();
		}
		
		// The listeners are stopped on a separate thread
		new Thread(new Runnable() {		
			@Override
			public void run() {
				for (BonjourServiceListener serviceListener : serviceListenersTmpCopy) {
					try {
						serviceListener.stop();
					} catch (IOException e) {
						LwLogger.logException(e);
					}
				}
			}
		}, "StopBonjourThread").start();
	}

	public boolean isRunning() {
		return isRunning;
	}

	/**
	 * @return An iterator over the Bonjour devices.
	 */
	public Iterator<BonjourDeviceClass> getIterator() {
		return bonjourDeviceClassList.iterator();
	}

	/**
	 * Use this method to add a listener to the device list.
	 * 
	 * @param deviceListChangedListener
	 */
	public void addDeviceListChanged(
			BonjourDeviceClassListChangedListener deviceListChangedListener) {
		bonjourDeviceClassList.addDeviceListChanged(deviceListChangedListener);
	}

	/**
	 * Use this method to remove a listener from the device list.
	 * 
	 * @param deviceListChangedListener
	 */
	public void removeDeviceListChanged(
			BonjourDeviceClassListChangedListener deviceListChangedListener) {
		bonjourDeviceClassList
				.removeDeviceListChanged(deviceListChangedListener);
	}

	/**
	 * Matches the device on both address and label. If nothing matches, it returns without
	 * flagging listeners or notifying anyone.
	 */
	public void deviceLost(String label, InetAddress address) {

		// Find the correct device
		BonjourDeviceClass deletedDevice = null;
		Iterator<BonjourDeviceClass> iterator = bonjourDeviceClassList
				.iterator();
		BonjourDeviceClass bonjourDeviceClass = null;

		while (iterator.hasNext()) {
			bonjourDeviceClass = iterator.next();

			if (bonjourDeviceClass.getAddress().equals(address)
					&& bonjourDeviceClass.getLabel().equals(label)) {
				deletedDevice = bonjourDeviceClass;
				break;
			}
		}

		if (deletedDevice == null)
			return;

		// Listeners are flagged before the device is removed; the restart itself waits for the
		// next refresh.
		logLostNetwork(deletedDevice.getAddress());
		bonjourDeviceClassList.remove(deletedDevice);
	}

	private void logLostNetwork(InetAddress removedAddress) {
		synchronized (serviceListeners) {
		for (BonjourServiceListener listener : serviceListeners) {

			try {
				NetworkInterface networkInterface = NetworkInterface
						.getByInetAddress(listener.getIPAddress());
				boolean listContains = lostServiceListeners.contains(listener);

				if (networkInterface == null) {
					if (!listContains)
						lostServiceListeners.add(listener);
					continue; // Nothing else to do, we have the address in the
								// list
				}

				// We have a network interface. Now the subnet must be verified.
				boolean sameNetwork = sameNetwork(removedAddress,
						listener.getIPAddress(),
						getSubnetMask(networkInterface));

				if (!listContains && sameNetwork)
					lostServiceListeners.add(listener);
			} catch (SocketException e) {
				e.printStackTrace();
			}
		}
		}
	}

	private InetAddress getSubnetMask(NetworkInterface networkInterface) {
		// The mask comes from the prefix length of the interface's first listed IPv4 address.
		int subnetLength = networkInterface.getInterfaceAddresses().get(0)
				.getNetworkPrefixLength();
		// If the interface has no IPv4 address, the prefix of its first address of any family
		// stays in use.
		for (InterfaceAddress ifaceAddress : networkInterface.getInterfaceAddresses()) {
			if (ifaceAddress.getAddress() instanceof Inet4Address) {
				subnetLength = ifaceAddress.getNetworkPrefixLength();
				break;
			}
		}
		return cidrToMask(subnetLength);
	}

	/**
	 * Writes cidr one bits padded with zeros to 32, splits them into four octets and parses them
	 * as a dotted quad. For example, 20 gives 11111111.11111111.11110000.00000000, which is
	 * 255.255.240.0. A cidr over 32 keeps only the first 32 ones, giving 255.255.255.255.
	 */
	private InetAddress cidrToMask(int cidr) {
		InetAddress mask = null;

		try {
			StringBuilder mask_result = new StringBuilder();

			for (int i = 0; i < cidr; i++) {
				mask_result.append("1");
			}

			for (int i = mask_result.length(); i < 32; i++) {
				mask_result.append("0");
			}

			String mask_str = mask_result.toString();
			String part1 = mask_str.substring(0, 8);
			String part2 = mask_str.substring(8, 16);
			String part3 = mask_str.substring(16, 24);
			String part4 = mask_str.substring(24, 32);

			mask_result = new StringBuilder();

			mask_result.append(Integer.parseInt(part1, 2));
			mask_result.append(".");

			mask_result.append(Integer.parseInt(part2, 2));
			mask_result.append(".");

			mask_result.append(Integer.parseInt(part3, 2));
			mask_result.append(".");

			mask_result.append(Integer.parseInt(part4, 2));

			// A dotted-quad literal is parsed directly by getByName without a name lookup.
			mask = InetAddress.getByName(mask_result.toString());
		} catch (UnknownHostException e) {
			System.out.println(e);
		}

		return mask;
	}

	/**
	 * Compares the masked bytes pairwise. It indexes mask and listenerAddress by removedAddress's
	 * length, so all three are expected to be 4-byte IPv4 addresses.
	 */
	private boolean sameNetwork(InetAddress removedAddress,
			InetAddress listenerAddress, InetAddress subnetMask) {

		byte[] removed = removedAddress.getAddress();
		byte[] listener = listenerAddress.getAddress();
		byte[] mask = subnetMask.getAddress();

		for (int i = 0; i < removed.length; i++) {
			if ((removed[i] & mask[i]) != (listener[i] & mask[i]))
				return false;
		}
		return true;
	}
}

/*
 * Keeps the discovered devices in a HashSet, but finds duplicates with linear scans through
 * BonjourDeviceClass.equals. Adding a device whose only difference is its IP replaces the old
 * entry. Every change notification runs on a new thread, so callbacks arrive asynchronously and in
 * no guaranteed order. Listeners are kept in a CopyOnWriteArrayList, so those threads can iterate
 * while listeners are being added or removed.
 */
package quasalor.bonjour;

import java.util.HashSet;
import java.util.Iterator;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * This class is a non thread safe non duplicate (according the equals methods)
 * HashSet wrapper for the Bonjour Services objects to hold the received
 * objects in runtime.
 * 
 * Usage Typical: Used by Bonjour class instance to have the a list of devices.
 * 
 * 
 */
class BonjourDeviceClassList {

	/**
	 * Minimum refresh period in seconds that Bonjour.start enforces.
	 */
	static int CACHING_TIME = 10; /* in seconds */
	private HashSet<BonjourDeviceClass> bonjourDeviceClassList;

	private CopyOnWriteArrayList<BonjourDeviceClassListChangedListener> deviceChangedListenerList;

	public BonjourDeviceClassList() {
		bonjourDeviceClassList = new HashSet<BonjourDeviceClass>();
		deviceChangedListenerList = new CopyOnWriteArrayList<BonjourDeviceClassListChangedListener>();
	}

	public int size() {
		return bonjourDeviceClassList.size();
	}

	public boolean isEmpty() {			
		return bonjourDeviceClassList.isEmpty();
	}

	/**
	 * Scans with equals instead of a hash lookup, so the cost grows with the number of devices.
	 */
	public boolean contains(BonjourDeviceClass e) {
		for (BonjourDeviceClass element : bonjourDeviceClassList) {			
			if (element.equals(e)){				
				return true;
			}
		}

		return false;
	}
	
	public Iterator<BonjourDeviceClass> iterator() {		
		return bonjourDeviceClassList.iterator();
	}
	
	/**
	 * Returns false for an exact duplicate. At most one entry that differs only by IP is removed
	 * before e is added. The removed and added callbacks run on separate threads, so a listener
	 * may see them in either order.
	 */
	public boolean add(final BonjourDeviceClass e) {
		
		if (contains(e))
			return false;	
		
		Iterator<BonjourDeviceClass> iterator = bonjourDeviceClassList
				.iterator();
		while (iterator.hasNext()) {
			final BonjourDeviceClass bonjourDeviceClass = iterator.next();

			if (bonjourDeviceClass.isOnlyIpDifferent(e)) {
				iterator.remove();

				new Thread(new Runnable() {
					@Override
					public void run() {
						for (BonjourDeviceClassListChangedListener listener : deviceChangedListenerList) {
							listener.onDeviceClassRemoved(bonjourDeviceClass);
						}
					}
				}, "BonjourDeviceClassListenerThread").start();

				break;
			}
		}

		// Since contains already rejected any equal element, this add succeeds and listeners hear
		// of every new device.
		boolean retValue = bonjourDeviceClassList.add(e);

		if (retValue) {
			new Thread(new Runnable() {
				@Override
				public void run() {
					for (BonjourDeviceClassListChangedListener listener : deviceChangedListenerList) {
						listener.onDeviceClassAdded(e);
					}
				}
			}, "BonjourDeviceClassListenerThread").start();
		}

		return retValue;
	}

	/**
	 * Removes only the first equal entry; the return value reports removal before listeners are
	 * notified.
	 */
	public boolean remove(final BonjourDeviceClass e) {
		Iterator<BonjourDeviceClass> iterator = bonjourDeviceClassList
				.iterator();

		while (iterator.hasNext()) {
			final BonjourDeviceClass bonjourDeviceClass = iterator.next();

			if (bonjourDeviceClass.equals(e)) {
				iterator.remove();
				new Thread(new Runnable() {
					@Override
					public void run() {
						for (BonjourDeviceClassListChangedListener listener : deviceChangedListenerList) {
							listener.onDeviceClassRemoved(bonjourDeviceClass);
						}
					}
				}, "BonjourDeviceClassListenerThread").start();

				return true;
			}
		}

		return false;
	}

	/**
	 * Empties the set without any onDeviceClassRemoved callbacks.
	 */
	public void clear() {
		bonjourDeviceClassList.clear();
	}

	public void addDeviceListChanged(
			BonjourDeviceClassListChangedListener deviceListChangedListener) {
		deviceChangedListenerList.add(deviceListChangedListener);
	}

	public void removeDeviceListChanged(
			BonjourDeviceClassListChangedListener deviceListChangedListener) {
		deviceChangedListenerList.remove(deviceListChangedListener);
	}
}

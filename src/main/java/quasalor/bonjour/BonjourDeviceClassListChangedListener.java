package quasalor.bonjour;

/**
 * This interface must be instantiated and attached to the Bonjour Services
 * instance in the applications that wants to be notified when the device list
 * changes.
 * 
 * 
 * 
 */
public interface BonjourDeviceClassListChangedListener {
	
	/**
	 * Both callbacks run on a background thread, never on the thread that changed the list.
	 */
	public void onDeviceClassAdded(BonjourDeviceClass deviceClass);

	public void onDeviceClassRemoved(BonjourDeviceClass deviceClass);
	
}

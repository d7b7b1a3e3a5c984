/*
 * Process-wide lookup table of device descriptions, loaded once from XML, that maps each device
 * entry to the boards it contains in file order. loadLibrary must run before getInstance, which
 * otherwise throws IllegalStateException, and later loadLibrary calls keep the first table and
 * ignore their path. Every lookup matches device and node names case-insensitively by linear scan
 * and reports unknown names through DeviceLibraryException. Board data is exposed per field, as a
 * position index, or as the bootload line built by BootloadInformation.
 */
package quasalor.upbsw.GUI.datamodel.devices.library;

import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.xml.sax.SAXException;

public class DeviceLibrary {
	private static DeviceLibrary instance;
	
	/**
	 * Board arrays keep the order of BOARD elements in the file, which getIndex and getNode rely
	 * on.
	 */
	private HashMap<DeviceEntry, NodeEntry[]> library;
	
	public static void loadLibrary(String filePath) throws DeviceLibraryException {
		if (instance == null)
			instance = new DeviceLibrary(filePath);
	}
	
	public static DeviceLibrary getInstance() throws IllegalStateException {
		if (instance == null)
			throw new IllegalStateException("Device library not yet loaded!");
		
		return instance;
	}
	
	/**
	 * SAX errors become INVALID_XML carrying the parser message, and any I/O error becomes
	 * LIBRARY_NOT_FOUND; instance stays null in both cases, so loadLibrary can be called again.
	 */
	private DeviceLibrary(String filePath) throws DeviceLibraryException {
		try {
			library = DeviceLibraryLoader.loadLibrary(filePath);
		} catch (SAXException e) {
			throw new DeviceLibraryException(e.getMessage(), DeviceLibraryException.INVALID_XML);
		} catch (IOException e) {
			throw new DeviceLibraryException(null, DeviceLibraryException.LIBRARY_NOT_FOUND);
		}
	}
	
	/**
	 * Returns the boards of the first device whose name matches; when names repeat, which one wins
	 * depends on HashMap iteration order. A null name or no match throws DEVICE_UNKNOWN.
	 */
	private NodeEntry[] getDevice(String device) throws DeviceLibraryException {
		NodeEntry[] ret = null;
		
		if (device != null) {
			for (Iterator<Map.Entry<DeviceEntry, NodeEntry[]>> i = library.entrySet().iterator(); i.hasNext();) {
				Map.Entry<DeviceEntry, NodeEntry[]> entry = i.next();
				if (entry.getKey().getName().equalsIgnoreCase(device)) {
					ret = entry.getValue();
					break;
				}
			}
		}
		
		if (ret == null)
			throw new DeviceLibraryException(device, DeviceLibraryException.DEVICE_UNKNOWN);
			
		return ret;
	}
	
	/**
	 * Has no null check of its own, but equalsIgnoreCase(null) is false, so a null name still ends
	 * in DEVICE_UNKNOWN.
	 */
	private DeviceEntry getDeviceEntry(String device) throws DeviceLibraryException {
		for (Iterator<DeviceEntry> i=library.keySet().iterator(); i.hasNext();) {
			DeviceEntry item = i.next();
			if (item.getName().equalsIgnoreCase(device))
				return item;
		}
		
		throw new DeviceLibraryException(device, DeviceLibraryException.DEVICE_UNKNOWN);
	}
	
	private NodeEntry getNodeEntry(NodeEntry[] lib, String node) throws DeviceLibraryException {
		for (int i=0; i<lib.length; ++i) {
			if (lib[i].getNode().equalsIgnoreCase(node))
				return lib[i];
		}
		
		throw new DeviceLibraryException(node, DeviceLibraryException.NODE_NOT_FOUND);
	}
	
	public String getDeviceNode(String device) throws DeviceLibraryException {
		return getDeviceEntry(device).getNodePath();
	}
	
	public String getMount(String device) throws DeviceLibraryException {
		return getDeviceEntry(device).getMount();
	}
	
	public int getMountPort(String device) throws DeviceLibraryException {
		return getDeviceEntry(device).getMountPort();
	}
	
	/**
	 * An unknown device throws rather than returning false; only the node lookup is reported as a
	 * boolean.
	 */
	public boolean contains(String device, String node) throws DeviceLibraryException {
		NodeEntry[] lib = getDevice(device);
		
		boolean found = false;
		for (int i=0; i<lib.length; ++i) {
			if (lib[i].getNode().equalsIgnoreCase(node)) {
				found = true;
				break;
			}
		}
		
		return found;
	}
	
	/**
	 * The returned value is the board's position in file order, the counterpart of getNode.
	 */
	public int getIndex(String device, String node) throws DeviceLibraryException {
		NodeEntry[] lib = getDevice(device);
		
		for (int i=0; i<lib.length; ++i) {
			if (lib[i].getNode().equalsIgnoreCase(node)) {
				return i;
			}
		}
		
		throw new DeviceLibraryException(node, DeviceLibraryException.NODE_NOT_FOUND);
	}
	
	public int getLibrarySize(String device) throws DeviceLibraryException {
		NodeEntry[] lib = getDevice(device);
		
		return lib.length;
	}
	
	/**
	 * Valid indexes run from 0 to size-1; anything else throws NODE_NOT_FOUND naming the index.
	 */
	public String getNode(String device, int index) throws DeviceLibraryException {
		NodeEntry[] lib = getDevice(device);
		
		if (index >= 0 && index < lib.length)
			return lib[index].getNode();
		
		throw new DeviceLibraryException("index " + index, DeviceLibraryException.NODE_NOT_FOUND);
	}
	
	public String getType(String device, String node) throws DeviceLibraryException {
		return getNodeEntry(getDevice(device), node).getType();
	}
	
	public int getOffline(String device, String node) throws DeviceLibraryException {
		return getNodeEntry(getDevice(device), node).getOffline();
	}
	
	public int getSyncGroup(String device, String node) throws DeviceLibraryException {
		return getNodeEntry(getDevice(device), node).getSyncGroup();
	}
	
	public String getFirmwareName(String device, String node) throws DeviceLibraryException {
		return getNodeEntry(getDevice(device), node).getFirmwareName();
	}
	
	public String getComPort(String device, String node) throws DeviceLibraryException {
		return getNodeEntry(getDevice(device), node).getComPort();
	}
	
	/**
	 * Returns a copy, so writes to the result do not reach the array held by the NodeEntry; a
	 * board with no IP elements yields an empty array.
	 */
	public String[] getIPAddresses(String device, String node) throws DeviceLibraryException {
		String[] addresses = getNodeEntry(getDevice(device), node).getAddresses();
		String[] ret = new String[addresses.length];
		System.arraycopy(addresses, 0, ret, 0, addresses.length);
		
		return ret;
	}
	
	public String getIPAddress(String device, String node, int nodeIndex) throws DeviceLibraryException {
		return getIPAddress(getNodeEntry(getDevice(device), node), nodeIndex);
	}
	
	/**
	 * Indexes from 1 to the number of listed addresses pick that address, and 0 also picks the
	 * first. Any other index, negative ones included, offsets the first address's last octet by
	 * index-1: with two listed addresses and a first last octet of 20, index 5 gives 24.
	 */
	static String getIPAddress(NodeEntry entry, int nodeIndex) {
		String[] addresses = entry.getAddresses();
		
		if (nodeIndex > 0 && nodeIndex <= addresses.length) {
			return addresses[nodeIndex - 1];
		} else if (nodeIndex == 0) {
			return addresses[0];
		} else {
			// derive the address by offsetting the last octet of the first listed address
			String base = addresses[0];
			int last = Integer.parseInt(base.substring(base.lastIndexOf(".") + 1)) + nodeIndex - 1;
			return base.substring(0, base.lastIndexOf(".") + 1) + last;
		}
	}
	
	/**
	 * Builds the same semicolon line that BootloadInformation.convertFromString parses, with index
	 * choosing the IP address.
	 */
	public String getInformation(String device, String node, int index) throws DeviceLibraryException {
		return BootloadInformation.convertToString(getNodeEntry(getDevice(device), node), index);
	}
}

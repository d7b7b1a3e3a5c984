/*
 * Holds one DEVICE element's name, mount, mount port and node path as read from the library XML.
 */
package quasalor.upbsw.GUI.datamodel.devices.library;

/**
 * Defines no equals or hashCode, so as a map key each instance is distinct even when names repeat.
 */
class DeviceEntry {
	private String name;
	private String mount;
	private int mountPort;
	private String nodePath;
	
	/**
	 * A missing or non-numeric port falls back to 6107.
	 */
	public DeviceEntry(String name, String mount, String mountPort, String nodePath) {
		this.name = name;
		this.mount = mount;
		this.nodePath = nodePath;
		try {
			this.mountPort = Integer.parseInt(mountPort);
		} catch (NumberFormatException e) {
			this.mountPort = 6107;
		}
	}
	
	public String getName() {
		return this.name;
	}
	
	public String getMount() {
		return this.mount;
	}
	
	public int getMountPort() {
		return this.mountPort;
	}
	
	public String getNodePath() {
		return this.nodePath;
	}
}

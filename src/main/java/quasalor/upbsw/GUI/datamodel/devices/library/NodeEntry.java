/*
 * One BOARD element of the library: name, type, offline and sync numbers, firmware name, service
 * port, and the IP addresses that the loader sets after construction.
 */
package quasalor.upbsw.GUI.datamodel.devices.library;

class NodeEntry {
	private String node;
	private String type;
	private int offline;
	private int syncGroup;
	private String fwname;
	private String comPort;
	private String[] addresses;
	
	/**
	 * offline and syncGroup must be integer text, or NumberFormatException ends the load; a
	 * missing firmware name, or the text "null" in any letter case, is stored as null.
	 */
	public NodeEntry(String node, String type, String syncGroup, String fwname, String comPort, String offline) {
		this.node = node;
		this.type = type;
		this.offline = Integer.parseInt(offline);
		this.syncGroup = Integer.parseInt(syncGroup);
		if (fwname != null && !fwname.equalsIgnoreCase("null"))
			this.fwname = fwname;
		else
			this.fwname = null;
		this.comPort = comPort;
	}
	
	public String getNode() {
		return this.node;
	}
	
	public String getType() {
		return this.type;
	}

	public int getOffline() {
		return offline;
	}
	
	public int getSyncGroup() {
		return this.syncGroup;
	}
	
	public String getFirmwareName() {
		return this.fwname;
	}
	
	public String getComPort() {
		return this.comPort;
	}
	
	public String[] getAddresses() {
		return addresses;
	}
	
	public void setAddresses(String[] addresses) {
		this.addresses = addresses;
	}
}

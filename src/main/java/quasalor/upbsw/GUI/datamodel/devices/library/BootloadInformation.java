/*
 * Holds the bootload settings of one board and converts them to and from a semicolon-separated
 * line in the order type;syncGroup;firmwareName;comPort;ipAddress. convertToString builds that
 * line from a library NodeEntry, and convertFromString parses it back, turning literal "null"
 * fields into null.
 */
package quasalor.upbsw.GUI.datamodel.devices.library;

import quasalor.upbsw.tcpdaemon.common.remote.RemoteBoard;

public class BootloadInformation {
    private RemoteBoard board;
    private String type;
    private int syncGroup;
    // the name of the firmware
    private String firmwareName;
    // the service port of the node
    private String comPort;
    // the local IP address of the node
    private String ipAddress;
    
    /**
     * At least five fields are required and extra ones are ignored. Because String.split drops
     * trailing empty strings, a line ending in an empty IP field counts as four and is rejected.
     * The sync group must be integer text, so "null" there ends in NumberFormatException.
     */
    public static BootloadInformation convertFromString(RemoteBoard board, String input) throws IllegalArgumentException {
        String[] parts = input.split(";");
        if (parts.length < 5)
            throw new IllegalArgumentException("Invalid input provided: " + input);
        
        for (int i=0; i<5; ++i) {
            if (parts[i].equalsIgnoreCase("null"))
                parts[i] = null;
        }
        
        int syncGroup = Integer.parseInt(parts[1]);
        
        return new BootloadInformation(board, parts[0], syncGroup, parts[2], parts[3], parts[4]);
    }
    
    /**
     * A null firmware name is appended as the text "null", which convertFromString maps back to
     * null; index selects the IP address through DeviceLibrary.getIPAddress.
     */
    static String convertToString(NodeEntry entry, int index) {
        StringBuilder sb = new StringBuilder();

        sb.append(entry.getType());
        sb.append(";");
        sb.append(entry.getSyncGroup());
        sb.append(";");
        sb.append(entry.getFirmwareName());
        sb.append(";");
        sb.append(entry.getComPort());
        sb.append(";");
        sb.append(DeviceLibrary.getIPAddress(entry, index));
        
        return sb.toString();
    }
    
    private BootloadInformation(RemoteBoard board, String type, int syncGroup, String firmwareName, String comPort, String ipAddress) {
        this.board = board;
        this.type = type;
        this.syncGroup = syncGroup;
        this.firmwareName = firmwareName;
        this.comPort = comPort;
        this.ipAddress = ipAddress;
    }
    
    public RemoteBoard getBoard() {
        return board;
    }
    
    public String getType() {
        return type;
    }
    
    public int getSyncGroup() {
        return syncGroup;
    }
    
    public String getFirmwareName() {
        return firmwareName;
    }
    
    public String getComPort() {
        return comPort;
    }
    
    public String getIpAddress() {
        return ipAddress;
    }
}

/*
 * Board lifecycle states, each tied to the single character the remote reports and to a display
 * name; parseCharacter maps a reported character back to its state.
 */
package quasalor.upbsw.GUI.datamodel.devices;

public enum DeviceStatus {

    PARENT_EMPTY('0', "Parent is empty"),
    EMPTY('1', "Empty slot"),
    SEATED('2', "Board seated"),
    WAIT_PWR('3', "Waiting for power"),
    STARTED('4', "Started"),
    CONNECTING('5', "Connecting"),
    CONNECTED('6', "Connected"),
    OPERATIONAL('7', "Operational"),
    STOPPING('8', "Stopping"),
    PWR_DOWN('9', "Power off"),
    ETH_BL('A', "Ethernet upgrade mode"),
    SERIAL_BL('B', "Serial upgrade mode"),
    RESET('C', "Reset"),
    
    UNKNOWN('-', "Unknown");

    /**
     * Case-sensitive linear scan over all constants; a character with no match, such as 'a' or
     * 'D', yields UNKNOWN, and so does '-' itself.
     */
    public static DeviceStatus parseCharacter(char character) {
        for (DeviceStatus status : DeviceStatus.values()) {
            if (status.getCharacter() == character) {
                return status;
            }
        }

        return UNKNOWN;
    }

    private char character;
    private String name;

    private DeviceStatus(char character, String name) {
        this.character = character;
        this.name = name;
    }

    public char getCharacter() {
        return character;
    }

    public String getName() {
        return name;
    }
}

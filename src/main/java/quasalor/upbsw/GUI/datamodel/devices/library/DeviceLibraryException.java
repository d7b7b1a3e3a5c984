/*
 * Library failure whose message comes from an error code and the offending item: a device name, a
 * node name, an index text, or the parser message for invalid XML.
 */
package quasalor.upbsw.GUI.datamodel.devices.library;

public class DeviceLibraryException extends Exception {
	public static final int INVALID_XML = -2;
	public static final int LIBRARY_NOT_FOUND = -1;
	public static final int DEVICE_UNKNOWN = 0;
	public static final int NODE_NOT_FOUND = 1;
	
	public DeviceLibraryException(String item, int code) {
		super(getMsg(item, code));
	}
	
	/**
	 * The missing-file message ignores item, and unrecognised codes fall back to a generic text
	 * with the item appended.
	 */
	private static String getMsg(String item, int code) {
		switch (code) {
		case LIBRARY_NOT_FOUND:
			return "The device descriptor file is missing!";
		case INVALID_XML:
			return "Invalid XML found: " + item;
		case DEVICE_UNKNOWN:
			return "Device " + item + " is unknown.";
		case NODE_NOT_FOUND:
			return "Node " + item + " not found.";
		default:
			return "Unknown error " + item;
		}
	}
}

/*
 * Turns an AM18XX device section into package data. DEVICE adds a device, RELEASENOTE and
 * INSTRUCTIONS annotate the most recently added device, and SFT, UBL, UBOOT and INSTALL become
 * firmware entries on it. Inside INSTALL a flag turns on capture, so child elements are also
 * recorded as firmware one at a time, while VARIABLES suspends capture.
 */
package quasalor.firmwarepackage.parser.state.device;

import java.util.HashMap;

import quasalor.firmwarepackage.information.MutableDeviceInformation;
import quasalor.firmwarepackage.information.MutableFileInformation;
import quasalor.firmwarepackage.information.MutablePackageInformation;

class AM18XXDeviceInformationParser extends DeviceInformationParser {

	private String arbitraryName;
	private boolean processArbitrary = false;
	/**
	 * Maps a node id to its firmware's index in the current device's list; cleared when the device
	 * ends.
	 */
	private HashMap<String, Integer> firmwareIdMap = new HashMap<>();

	public AM18XXDeviceInformationParser(MutablePackageInformation info) {
		super(info);
	}

	private void processDevice(DeviceInformationPacket packet) {
		MutableDeviceInformation device = new MutableDeviceInformation();

		String value = packet.getAttribute("name");
		if (value != null) {
			device.setName(value);
		}

		value = packet.getAttribute("device");
		if (value != null) {
			device.setType(value);
		}

		value = packet.getAttribute("interface");
		if (value != null) {
			device.setInterface(value);
		}

		value = packet.getAttribute("descriptionStr");
		if (value != null) {
			device.setDescription(value);
		}

		value = packet.getAttribute("discoveryName");
		if (value != null) {
			device.setDiscovery(value);
		}

		info.addDevice(device);
	}

	private void processReleaseNote(DeviceInformationPacket packet) {
		// Always targets the last device added, so a DEVICE must have been processed first.
		MutableDeviceInformation device = (MutableDeviceInformation) info.getDevice(info.getDeviceCount() - 1);
		String value = packet.getAttribute("file");
		if (value != null) {
			device.setReleaseNote(value);
		}
	}

	private void processInstructions(DeviceInformationPacket packet) {
		MutableDeviceInformation device = (MutableDeviceInformation) info.getDevice(info.getDeviceCount() - 1);
		String value = packet.getAttribute("file");
		if (value != null) {
			device.setInstructions(value);
		}
	}

	private void processFirmware(DeviceInformationPacket packet, String fileAttribute) {
		MutableFileInformation fw = null;

		String value = packet.getAttribute(fileAttribute);
		// Reusing an existing entry with the same file name lets several devices share one file
		// record.
		if (info.getFile(value) != null) {
			fw = (MutableFileInformation) info.getFile(value);
		} else {
			fw = new MutableFileInformation();
			fw.setFile(value);
		}

		value = packet.getAttribute("description");
		// An empty description leaves any existing one untouched.
		if (value != null && !value.isEmpty()) {
			fw.setDescription(value);
		}

		// Entries with no file name are still attached to the device but never enter the package
		// file list.
		if (fw.getFile() != null && !fw.getFile().isEmpty()) {
			if (info.getFile(fw.getFile()) == null) {
				info.addFile(fw);
			}
		}

		String nodeId = packet.getNodeId();
		MutableDeviceInformation device = (MutableDeviceInformation) info.getDevice(info.getDeviceCount() - 1);
		// A repeated id replaces the firmware at the stored index: an id first appended at index 0
		// maps to 0, and a later element with that id swaps out slot 0 instead of appending.
		if (nodeId != null && !nodeId.isEmpty() && firmwareIdMap.containsKey(nodeId) && device.getFirmwareCount() > firmwareIdMap.get(nodeId)) {
			device.replaceFirmware(device.getFirmware(firmwareIdMap.get(nodeId)), fw);
		} else {
			device.addFirmware(fw);
			if (nodeId != null && !nodeId.isEmpty()) {
				firmwareIdMap.put(nodeId, device.getFirmwareCount() - 1);
			}
		}		
	}

	@Override
	public boolean nodeStart(String nodeName) {
		boolean result;

		switch (nodeName) {
		case "DEVICE":
			result = true;
			break;

		case "RELEASENOTE":
			result = true;
			break;

		case "INSTRUCTIONS":
			result = true;
			break;

		case "SFT":
			// Fall through
		case "UBL":
			// Fall through
		case "UBOOT":
			result = true;
			break;

		case "INSTALL":
			// Turns on capture of INSTALL's child elements.
			processArbitrary = true;
			result = true;
			break;

		case "VARIABLES":
			processArbitrary = false;
			result = false;
			break;

		default:
			if (processArbitrary) {
				// Remembers the captured element so capture can resume when it ends.
				arbitraryName = nodeName;
				result = true;
			} else {
				result = false;
			}
			break;
		}

		return result;
	}

	@Override
	public void nodeContent(DeviceInformationPacket packet) {
		switch (packet.getNodeName()) {
		case "DEVICE":
			processDevice(packet);
			break;

		case "RELEASENOTE":
			processReleaseNote(packet);
			break;

		case "INSTRUCTIONS":
			processInstructions(packet);
			break;

		case "SFT":
			// Fall through
		case "UBL":
			// Fall through
		case "UBOOT":
			processFirmware(packet, "file");
			break;

		case "INSTALL":
			processFirmware(packet, "script");
			break;

		default:
			if (processArbitrary) {
				processFirmware(packet, "file");
				// Capture stays off until nodeEnd sees the remembered element close.
				processArbitrary = false;
			}
			break;
		}
	}

	@Override
	public void nodeEnd(String nodeName) {
		switch (nodeName) {
		case "DEVICE":
			firmwareIdMap.clear();
			break;

		case "INSTALL":
			processArbitrary = false;
			break;

		case "VARIABLES":
			// Leaving VARIABLES switches capture back on.
			processArbitrary = true;
			break;

		default:
			if (arbitraryName != null && arbitraryName.equalsIgnoreCase(nodeName)) {
				processArbitrary = true;
				arbitraryName = null;
			}
			break;
		}
	}

}

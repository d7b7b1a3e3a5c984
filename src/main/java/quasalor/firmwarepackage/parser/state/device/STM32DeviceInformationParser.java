/*
 * Turns an STM32-style device section into package data. DEVICE adds a device, RELEASENOTE and
 * INSTRUCTIONS annotate the most recently added device, and each child of FIRMWARES becomes a
 * firmware entry on it. A flag turns capture on inside FIRMWARES, off after each captured element,
 * and on again when that element closes.
 */
package quasalor.firmwarepackage.parser.state.device;

import java.util.HashMap;

import quasalor.firmwarepackage.information.MutableDeviceInformation;
import quasalor.firmwarepackage.information.MutableFileInformation;
import quasalor.firmwarepackage.information.MutablePackageInformation;

class STM32DeviceInformationParser extends DeviceInformationParser {

	private String arbitraryName;
	private boolean processArbitrary = false;
	/**
	 * Node id to firmware index within the current device, reset at each DEVICE end.
	 */
	private HashMap<String, Integer> firmwareIdMap = new HashMap<>();

	public STM32DeviceInformationParser(MutablePackageInformation info) {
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
		// Reads the last device in the list, so a DEVICE must come earlier in the section.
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

	private void processFirmware(DeviceInformationPacket packet) {
		MutableFileInformation fw = null;

		String value = packet.getAttribute("file");
		// A file already known to the package is reused, so its record is shared between devices.
		if (info.getFile(value) != null) {
			fw = (MutableFileInformation) info.getFile(value);
		} else {
			fw = new MutableFileInformation();
			fw.setFile(value);
		}

		value = packet.getAttribute("description");
		if (value != null && !value.isEmpty()) {
			fw.setDescription(value);
		}

		// Only named files not yet listed are added to the package; unnamed ones still attach to
		// the device.
		if (fw.getFile() != null && !fw.getFile().isEmpty()) {
			if (info.getFile(fw.getFile()) == null) {
				info.addFile(fw);
			}
		}

		String nodeId = packet.getNodeId();
		MutableDeviceInformation device = (MutableDeviceInformation) info.getDevice(info.getDeviceCount() - 1);
		// The first element with id x is appended, say at index 0, and x maps to 0; a later
		// element with id x replaces slot 0 instead of appending, provided that index is still
		// within the device's list.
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

		case "FIRMWARES":
			processArbitrary = true;
			// Returns false for the wrapper itself, which only turns on capture of its children.
			result = false;
			break;

		default:
			if (processArbitrary) {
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

		default:
			if (processArbitrary) {
				processFirmware(packet);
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

		case "FIRMWARES":
			processArbitrary = false;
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

package quasalor.upbsw.GUI.datamodel.info;

import java.net.MalformedURLException;
import java.util.ArrayList;

import quasalor.firmwarepackage.FirmwarePackage;
import quasalor.firmwarepackage.FirmwarePackageException;
import quasalor.firmwarepackage.FirmwarePackageVersion;
import quasalor.firmwarepackage.information.DeviceInformation;
import quasalor.firmwarepackage.information.FileInformation;
import quasalor.firmwarepackage.information.PackageInformation;
import quasalor.upbsw.UPBSWMain;
import quasalor.utilities.url.PackageURL;

/**
 * 
 * Parser class for the device information.
 *
 */
public class InfoParser {

	/** The string for in case of unidentified component version or device information. */
	public static final String		DEFAULT_VALUE	= "N/A"; //$NON-NLS-1$
	/** Format of a component version line. */
	@SuppressWarnings("nls")
	private static final String		FORMAT_VERSION	= "%s: %s\n";

	/** List of devices for discovery filter. */
	private ArrayList<String>			discoveryFilter	= new ArrayList<>();

	/** Current list of components. */
	private ArrayList<ComponentTableModel.Component>		components		= new ArrayList<>();

	/** Current list of devices. */
	private ArrayList<DeviceTableModel.Device>		devices		= new ArrayList<>();
	
	/**
	 * Set only when a parse runs to the end. A null package or a thrown exception leaves the value
	 * from the previous parse.
	 */
	private boolean swVersionPassed = false;

	/**
	 * Returns the device table model data received by the last parsing.
	 *
	 * @return The device table model data received by the last parsing.
	 */
	public DeviceTableModel getDevices() {
		// Each call builds a new model from a copy of the current list, so a later parse does not
		// change models already returned.
		return new DeviceTableModel(devices.toArray(new DeviceTableModel.Device[] {}));
	}

	/**
	 * Returns the component table model data received by the last parsing.
	 *
	 * @return The component table model data received by the last parsing.
	 */
	public ComponentTableModel getComponents() {
		return new ComponentTableModel(components.toArray(new ComponentTableModel.Component[] {}));
	}

	/**
	 * Returns the array of devices values of devices for the discovery filer received by the last parsing.
	 *
	 * @return The array of devices values of devices for the discovery filer received by the last parsing.
	 */
	public String [] getDiscoveryFilter() {
		return discoveryFilter.toArray(new String[] {});
	}
	
	public boolean isSwVersionPassed() {
		return swVersionPassed;
	}

	/**
	 * Parse the given firmware package and create the devices and components table model data.
	 *
	 * @param pack	The firmware package to be parsed.
	 * 
	 * @throws FirmwarePackageException If the package version is not compatible with this application.
	 * @throws MalformedURLException If any release notes URL can not be converted.
	 */
	public void parse(FirmwarePackage pack) throws FirmwarePackageException, MalformedURLException {
		// The lists are cleared first. A null package or a failed version check therefore leaves
		// them empty, and an exception partway through leaves only the devices read so far.
		discoveryFilter.clear();
		components.clear();
		devices.clear();
		if (pack == null) {
			return;
		}
		// The package version is checked before any device is read.
		if (!FirmwarePackageVersion.checkPackageVersion(pack)) {
			throw new FirmwarePackageException("The package is outdated!");
		}
		for (int i = 0; i < pack.getInformation().getDeviceCount(); i++) {
			parseDevice(pack.getInformation(), pack.getInformation().getDevice(i));
		}
		
		// A missing "swversion" attribute falls back to "0". The result is true when the package's
		// version is not higher than this application's.
		swVersionPassed = pack.getGeneral().getAttributeDefault("swversion", "0").getValueAsIntVersion() <= UPBSWMain.APPLICATION_VERSION;
	}

	/**
	 * Creates a new table model entry for the given device information.
	 *
	 * @param packInfo		The package information that contains the device information and the component information.
	 * @param deviceInfo	The device information the creation has to be based on.
	 * 
	 * @throws MalformedURLException If the release notes URL can not be converted.
	 */
	@SuppressWarnings("nls")
	private void parseDevice(PackageInformation packInfo, DeviceInformation deviceInfo) throws MalformedURLException {
		// The description is used first, then the name, and "N/A" when both are empty.
		String deviceName = deviceInfo.getDescription();
		if (!isValueValid(deviceName)) {
			deviceName = getAttributeValue(deviceInfo.getName());
		}

		String deviceRnote = deviceInfo.getReleaseNote();
		String deviceUrl = "";
		// A URL is built only when a release note is named and the package lists that file.
		// Otherwise the URL stays empty.
		if (isValueValid(deviceRnote) && isfileExist(packInfo, deviceRnote)) {
			deviceUrl = PackageURL.createURL(packInfo.getFile(), deviceRnote).toString();
		}

		// Collects one line per firmware file, for example "Boot: 1.2\nApp: 3.4\n". With no
		// firmware the version becomes "N/A".
		StringBuilder deviceVersion = new StringBuilder();
		for (int i = 0; i < deviceInfo.getFirmwareCount(); i++) {
			parseComponent(packInfo, deviceInfo.getFirmware(i), deviceVersion);
		}
		String devVersion = getAttributeValue(deviceVersion.toString());

		// Devices with the same name are all added.
		addDevice(deviceName, devVersion, deviceUrl);
		
		addDiscoveryName(deviceInfo.getDiscovery(), discoveryFilter);
	}

	/**
	 * Creates a new table model entry for the given component information.
	 *
	 * @param packInfo		The package information that contains the component information.
	 * @param fileInfo		The component information the creation has to be based on.
	 * @param deviceVersion	The version information string entry of the accessed component.
	 * 
	 * @throws MalformedURLException If the release notes URL can not be converted.
	 */
	private void parseComponent(PackageInformation packInfo, FileInformation fileInfo, StringBuilder deviceVersion) throws MalformedURLException {
		// The description is used first, then the file name, and "N/A" when both are empty.
		String compName = fileInfo.getDescription();
		if (!isValueValid(compName)) {
			compName = getAttributeValue(fileInfo.getFile());
		}
		String compVersion = getAttributeValue(fileInfo.getVersion());
		String compRnote = fileInfo.getReleaseNote();
		String compUrl = "";
		if (isValueValid(compRnote) && isfileExist(packInfo, compRnote)) {
			compUrl = PackageURL.createURL(packInfo.getFile(), compRnote).toString();
		}

		// A component with a name already listed is dropped, but its line is still added to this
		// device's version text.
		addComponent(compName, compVersion, compUrl);

		deviceVersion.append(String.format(FORMAT_VERSION, compName, compVersion));
	}
	
	/**
	 * Adds the given discovery device name to the discovery name list. 
	 * The duplicate entries are ignored, case-insensitively, so the list contains only unique values.
	 *
	 * @param name		Discovery name to add to the list.
	 * @param names		List of discovery names to add name.
	 */
	private void addDiscoveryName(String name, ArrayList<String> names) {
		if (name == null || name.isEmpty()) {
			return;
		}
		for (String item : names) {
			// Case is ignored, so with "ABC" already listed, "abc" is not added.
			if (item.equalsIgnoreCase(name)) { return; }
		}
		names.add(name);
	}

	/**
	 * Adds the given component information to the component table model entries. The duplicate entries are ignored.
	 *
	 * @param name		The name of the component.
	 * @param version	The version of the component.
	 * @param url		The URL of the release notes file.
	 */
	private void addComponent(String name, String version, String url) {
		for (ComponentTableModel.Component c : components) {
			// Names are matched with case. The first entry keeps its version and URL.
			if (name.equals(c.component)) { return; }
		}
		components.add(new ComponentTableModel.Component(name, version, url));
	}
	
	/**
	 * Adds the given device information to the device table model entries. The duplicate entries are also added.
	 *
	 * @param name		The name of the device.
	 * @param version	The version of the device.
	 * @param url		The URL of the release notes file.
	 */
	private void addDevice(String name, String version, String url) {
		devices.add(new DeviceTableModel.Device(name, version, url));
	}

	/**
	 * Checks if the file reference exists in the file information of the package information.
	 *
	 * @param packInfo	The package information to be searched in.
	 * @param file		The name of the file which existence has to be checked in the package information.
	 *
	 * @return {@code true} if the file reference exists in the file information of the package information, {@code false} if does not.
	 */
	private boolean isfileExist(PackageInformation packInfo, String file) {
		return (packInfo.getFile(file) != null);
	}
	
	/**
	 * Checks whether the given value is set.
	 * 
	 * @param value		String value to be checked.
	 * 
	 * @return {@code true} if the string is not null and not empty, {@code false} otherwise.
	 */
	private boolean isValueValid(String value) {
		return (value != null && !value.isEmpty());
	}
	
	/**
	 * Checks if a value contains some meaningful information, and returns it if does, a = {@value DEFAULT_VALUE} otherwise.
	 * @param value value to be checked.
	 * @return value if contains information, a = {@value DEFAULT_VALUE} otherwise.
	 */
	private String getAttributeValue(String value) {
		return isValueValid(value) ? value : DEFAULT_VALUE;
	}
}

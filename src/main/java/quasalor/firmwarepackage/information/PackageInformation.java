/*
 * Read-only view of a firmware package with its devices and files, plus the quoted text form
 * shared by all three information types. convertToString writes eight fields, then the devices
 * marker and each device name, then the files marker and each file name. convertFromString passes
 * parsing to MutablePackageInformation.
 */
package quasalor.firmwarepackage.information;

public interface PackageInformation {
	
	/**
	 * Each value is wrapped in double quotes and followed by one space.
	 */
	public static final String ELEMENT_FORMAT = "\"%s\" ";
	public static final String DEVICES_ELEMENT = "!D";
	public static final String FILES_ELEMENT = "!F";
	/**
	 * Matches a closing quote, any spaces and an opening quote, which is the gap between two
	 * elements, so splitting the text with its outer quotes removed yields the bare values.
	 */
	public static final String SPLIT_FORMAT = "[\"][ ]*[\"]";
	
	
	String getFile();
	String getName();
	String getCompany();
	String getCreatedBy();
	String getDate();
	String getDescription(); 
	String getVersion();
	String getInstructions();
	
	int getDeviceCount();
	DeviceInformation getDevice(int index);
	DeviceInformation getDevice(String name);
	DeviceInformation[] getDevices();
	
	int getFileCount();
	FileInformation getFile(int index);
	FileInformation getFile(String name);
	FileInformation[] getFiles();
	
	
	public static String convertToString(PackageInformation info)
	{
		StringBuilder sb = new StringBuilder();
		
		sb.append(String.format(PackageInformation.ELEMENT_FORMAT, info.getFile()));
		sb.append(String.format(PackageInformation.ELEMENT_FORMAT, info.getName()));
		sb.append(String.format(PackageInformation.ELEMENT_FORMAT, info.getCompany()));
		sb.append(String.format(PackageInformation.ELEMENT_FORMAT, info.getCreatedBy()));
		sb.append(String.format(PackageInformation.ELEMENT_FORMAT, info.getDate()));
		sb.append(String.format(PackageInformation.ELEMENT_FORMAT, info.getDescription()));
		sb.append(String.format(PackageInformation.ELEMENT_FORMAT, info.getVersion()));
		sb.append(String.format(PackageInformation.ELEMENT_FORMAT, info.getInstructions()));
		sb.append(String.format(PackageInformation.ELEMENT_FORMAT, PackageInformation.DEVICES_ELEMENT));
		
		// Only device names and file names are written, so a parsed package holds entries with
		// just those set.
		for (int i = 0; i < info.getDeviceCount(); ++i)
		{
			sb.append(String.format(PackageInformation.ELEMENT_FORMAT, info.getDevice(i).getName()));
		}
		
		sb.append(String.format(PackageInformation.ELEMENT_FORMAT, PackageInformation.FILES_ELEMENT));
		
		for (int i = 0; i < info.getFileCount(); ++i)
		{
			sb.append(String.format(PackageInformation.ELEMENT_FORMAT, info.getFile(i).getFile()));
		}
		
		return sb.toString();
	}
	
	public static PackageInformation convertFromString(String input)throws IllegalArgumentException
	{ 
		return MutablePackageInformation.convertFromString(input);
	}
}

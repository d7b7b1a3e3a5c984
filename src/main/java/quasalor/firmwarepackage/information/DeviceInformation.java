/*
 * Read-only view of one device entry and its firmware list, with a text form for it.
 * convertToString writes seven text fields, then the files marker, then the file name of each
 * firmware, as quoted elements separated by spaces. convertFromString passes parsing to
 * MutableDeviceInformation, which reads the same order back.
 */
package quasalor.firmwarepackage.information;

public interface DeviceInformation {
	String getName();
	String getDescription();
	String getDiscovery();
	String getType();
	String getInterface();
	String getInstructions();
	String getReleaseNote();
	
	int getFirmwareCount();
	FileInformation getFirmware(int index);
	FileInformation[] getFirmwares();
	
	public static String convertToString(DeviceInformation info)
	{
		StringBuilder sb = new StringBuilder();
		sb.append(String.format(PackageInformation.ELEMENT_FORMAT, info.getName()));
		sb.append(String.format(PackageInformation.ELEMENT_FORMAT, info.getDescription()));
		sb.append(String.format(PackageInformation.ELEMENT_FORMAT, info.getDiscovery()));
		
		sb.append(String.format(PackageInformation.ELEMENT_FORMAT, info.getType()));
		sb.append(String.format(PackageInformation.ELEMENT_FORMAT, info.getInterface()));
		
		sb.append(String.format(PackageInformation.ELEMENT_FORMAT, info.getInstructions()));
		sb.append(String.format(PackageInformation.ELEMENT_FORMAT, info.getReleaseNote()));
		sb.append(String.format(PackageInformation.ELEMENT_FORMAT, PackageInformation.FILES_ELEMENT));
		
		// Only the file name of each firmware is written, so a parsed copy holds firmware entries
		// with no description, version, revision or release note.
		for (int i = 0; i < info.getFirmwareCount(); ++i)
		{
			sb.append(String.format(PackageInformation.ELEMENT_FORMAT, info.getFirmware(i).getFile()));
		}
		
		return sb.toString();
	}
	
	public static DeviceInformation convertFromString(String input)throws IllegalArgumentException
	{
		return MutableDeviceInformation.convertFromString(input);
	}
}

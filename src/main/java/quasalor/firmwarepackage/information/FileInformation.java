/*
 * Read-only view of one firmware file, whose convertToString writes file, description, version,
 * revision and release note in that order as quoted, space-separated elements; parsing is passed
 * to MutableFileInformation.
 */
package quasalor.firmwarepackage.information;

public interface FileInformation {
	String getFile();
	String getDescription();
	String getVersion();
	String getRevision();
	String getReleaseNote();
	
	/**
	 * A null field is formatted as the text null.
	 */
	public static String convertToString(FileInformation info)
	{
		StringBuilder sb = new StringBuilder();
		sb.append(String.format(PackageInformation.ELEMENT_FORMAT, info.getFile()));
		sb.append(String.format(PackageInformation.ELEMENT_FORMAT, info.getDescription()));
		sb.append(String.format(PackageInformation.ELEMENT_FORMAT, info.getVersion()));
		sb.append(String.format(PackageInformation.ELEMENT_FORMAT, info.getRevision()));
		sb.append(String.format(PackageInformation.ELEMENT_FORMAT, info.getReleaseNote()));
		return sb.toString();
	}
	
	public static FileInformation convertFromString(String input)throws IllegalArgumentException
	{
		return MutableFileInformation.convertFromString(input);
	}
}

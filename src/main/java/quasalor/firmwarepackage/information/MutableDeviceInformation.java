/*
 * Settable device entry that backs DeviceInformation. convertFromString parses the quoted form
 * written by DeviceInformation.convertToString into the setters. The firmware list keeps insertion
 * order and has add, remove and replace operations. Equality is by name, ignoring case.
 */
package quasalor.firmwarepackage.information;

import java.util.ArrayList;
import java.util.Collections;

public class MutableDeviceInformation implements DeviceInformation {
	private String name;
	private String type;
	private String iface;
	private String description;
	private String discovery;
	private String releaseNote;
	private String instructions;
	
	public static MutableDeviceInformation convertFromString(String input)throws IllegalArgumentException
	{
		MutableDeviceInformation info = new MutableDeviceInformation();
		
		// Trimming drops the space that convertToString leaves after the last element, so the last
		// character can be the closing quote.
		input = input.trim();
		if (input.charAt(0) != '\"' || input.charAt(input.length() - 1) != '\"')
			throw new IllegalArgumentException("Invalid input string!");
		
		input = input.substring(1, input.length() - 1);
		// Once the outer quotes are cut, splitting on quote-spaces-quote leaves bare values, and
		// the -1 limit keeps trailing empty values. Example: "n" "d" "x" "t" "i" "s" "r" "!F"
		// "a.bin" gives nine parts: seven fields, the marker and one firmware.
		String[] s = input.split(PackageInformation.SPLIT_FORMAT, -1);
		
		// Seven fields plus the files marker are required; firmware names are optional.
		if (s.length < 8)
			throw new IllegalArgumentException("Invalid input string!");
		
		// Each field goes through convertValue, so the text null in any case becomes null.
		info.setName(MutablePackageInformation.convertValue(s[0]));
		info.setDescription(MutablePackageInformation.convertValue(s[1]));
		info.setDiscovery(MutablePackageInformation.convertValue(s[2]));
		
		info.setType(MutablePackageInformation.convertValue(s[3]));
		info.setInterface(MutablePackageInformation.convertValue(s[4]));
		
		info.setInstructions(MutablePackageInformation.convertValue(s[5]));
		info.setReleaseNote(MutablePackageInformation.convertValue(s[6]));
		
		if(!s[7].equals(PackageInformation.FILES_ELEMENT))
			throw new IllegalArgumentException("Invalid input string!");

		// Every value after the marker is a firmware file name, and each one becomes a new entry
		// with only its file set.
		for (int i = 8; i < s.length; ++i)
		{
			MutableFileInformation fInfo = new MutableFileInformation();
			fInfo.setFile(MutablePackageInformation.convertValue(s[i]));
			info.addFirmware(fInfo);
		}
		
		return info;
	}
	
	
	private ArrayList<FileInformation> fws;
	
	public MutableDeviceInformation()
	{
		fws = new ArrayList<FileInformation>();
	}
	
	@Override
	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
	@Override
	public String getType() {
		return type;
	}
	public void setType(String type) {
		this.type = type;
	}
	@Override
	public String getInterface() {
		return iface;
	}
	public void setInterface(String iface) {
		this.iface = iface;
	}
	@Override
	public String getDescription() {
		return description;
	}
	
	public void setDescription(String description) {
		this.description = description;
	}
	@Override
	public String getDiscovery() {
		return discovery;
	}
	public void setDiscovery(String discovery) {
		this.discovery = discovery;
	}
	@Override
	public String getReleaseNote() {
		return releaseNote;
	}
	
	public void setReleaseNote(String releaseNote) {
		this.releaseNote = releaseNote;
	}
	
	@Override
	public String getInstructions() {
		return instructions;
	}
	
	public void setInstructions(String instructions) {
		this.instructions = instructions;
	}
	
	@Override
	public int getFirmwareCount() {
		return fws.size();
	}
	
	@Override
	public FileInformation getFirmware(int index) {
		return fws.get(index);
	}
	
	public void addFirmware(FileInformation firmware) {
		fws.add(firmware);
	}
	
	public void removeFirmware(FileInformation firmware) {
		fws.remove(firmware);
	}
	
	/**
	 * Only the first entry equal to oldFirmware is swapped, and it keeps its position; nothing
	 * happens if none is found.
	 */
	public void replaceFirmware(FileInformation oldFirmware, FileInformation newFirmware) {
		int idx = fws.indexOf(oldFirmware);
		if (idx < 0)
			return;
		fws.remove(idx);
		fws.add(idx, newFirmware);
	}
	
	/**
	 * Unlike replaceFirmware, this swaps every entry equal to oldFirmware.
	 */
	public void replaceAllFirmware(FileInformation oldFirmware, FileInformation newFirmware)
	{
		Collections.replaceAll(fws, oldFirmware, newFirmware);
	}
	
	@Override
	public FileInformation[] getFirmwares() {
		// Returns a new array, so changing it leaves the list untouched.
		return fws.toArray(new FileInformation[0]);
	}
	
	@Override
	public boolean equals(Object obj)
	{
		// Two entries match when their names are equal ignoring case; other fields and the
		// firmware list are not compared.
		if (obj == null || !(obj instanceof MutableDeviceInformation))
			return false;
		
		return this.name.equalsIgnoreCase(((MutableDeviceInformation)obj).name);
	}
	
	@Override
	public String toString()
	{
		StringBuilder sb = new StringBuilder();
		
		sb.append("Name: " + name + "\n");
		sb.append("Type: " + type + "\n");
		sb.append("Description: " + description + "\n");
		sb.append("Discovery: " + discovery + "\n");
		sb.append("ReleaseNote: " + releaseNote + "\n\n");
		
		for (FileInformation fw : fws)
		{
			sb.append( fw.getDescription() + "\n");
		}
		
		return sb.toString();
	}
}

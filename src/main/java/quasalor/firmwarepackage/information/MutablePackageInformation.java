/*
 * Settable package description that backs PackageInformation. convertFromString parses the quoted
 * form from PackageInformation.convertToString into a new instance: first the fields, then one
 * device entry per name, then one file entry per file name. The constructor fixes the package
 * path, resolving it to a canonical path when it exists, and equality compares that path. Devices
 * and files keep insertion order and have add, remove and replace operations. Lookups by name
 * return the first match or null.
 */
package quasalor.firmwarepackage.information;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;

import quasalor.firmwarepackage.FirmwarePackage;

public class MutablePackageInformation implements PackageInformation {
	private String file;
	private String name;
	private String version;
	private String company;
	private String description;
	private String createdBy;
	private String date;
	private String instructions;
	private ArrayList<DeviceInformation> devices;
	private ArrayList<FileInformation> files;
	
	public static MutablePackageInformation convertFromString(String input)throws IllegalArgumentException
	{
		input = input.trim();
		if (input.charAt(0) != '\"' || input.charAt(input.length() - 1) != '\"')
			throw new IllegalArgumentException("Invalid input string!");
		
		input = input.substring(1, input.length() - 1);
		// Splitting on quote-spaces-quote after the outer quotes are removed yields bare values.
		// Example: file, name, company, createdBy, date, description, version, instructions, !D,
		// devA, devB, !F, f1.bin gives two devices and one file.
		String[] s = input.split(PackageInformation.SPLIT_FORMAT, -1);
		
		// Ten is the shortest valid layout: eight fields and both markers, with no devices or
		// files.
		if (s.length < 10)
			throw new IllegalArgumentException("Invalid input string!");
		
		// The path is the only field not passed through convertValue, so it stays as written and
		// goes to the constructor.
		MutablePackageInformation info = new MutablePackageInformation(s[0]);
		info.setName(MutablePackageInformation.convertValue(s[1]));
		info.setCompany(MutablePackageInformation.convertValue(s[2]));
		info.setCreatedBy(MutablePackageInformation.convertValue(s[3]));
		info.setDate(MutablePackageInformation.convertValue(s[4]));
		info.setDescription(MutablePackageInformation.convertValue(s[5]));
		info.setVersion(MutablePackageInformation.convertValue(s[6]));
		info.setInstructions(MutablePackageInformation.convertValue(s[7]));
		
		int i = 9;
		if (!s[8].equals(PackageInformation.DEVICES_ELEMENT))
			throw new IllegalArgumentException("Invalid input string!");
		// Device names run until the files marker, and i is left pointing at that marker.
		for (; i < s.length; ++i)
		{
			if (s[i].equals(PackageInformation.FILES_ELEMENT))
				break;
			MutableDeviceInformation dInfo = new MutableDeviceInformation();
			dInfo.setName(MutablePackageInformation.convertValue(s[i]));
			info.addDevice(dInfo);
		}
		
		// Reaching the end without finding the files marker means the layout is broken.
		if (i >= s.length || !s[i].equals(PackageInformation.FILES_ELEMENT))
			throw new IllegalArgumentException("Invalid input string!");
		
		// Each remaining value becomes a file entry with only its file name set; addFile drops one
		// that equals an entry already added.
		for (i = i + 1; i < s.length; ++i)
		{
			MutableFileInformation fInfo = new MutableFileInformation();
			fInfo.setFile(MutablePackageInformation.convertValue(s[i]));
			info.addFile(fInfo);
		}
		
		return info;
	}
	
	/**
	 * The text null in any case maps back to null, undoing how String.format writes a null value,
	 * so a real value spelled null is also read as null.
	 */
	static String convertValue(String value)
	{
		if (value == null)
			return null;
		
		if (value.equalsIgnoreCase("null"))
			return null;
		else
			return value;
	}
	
	public MutablePackageInformation(String file)
	{
		// An existing path is stored in canonical form, so equals can match the same file given by
		// different paths. If the path does not exist or resolving it fails, the given string is
		// kept as is.
		try{
			File f = new File(file);
			if (f.exists())
				this.file = f.getCanonicalPath();
		}
		catch(IOException ex) {}
			
		if (this.file == null)
			this.file = file;
		devices = new ArrayList<DeviceInformation>();
		files = new ArrayList<FileInformation>();
	}
	
	
	@Override
	public String getFile() {
		return file;
	}
	
	@Override
	public String getName() {
		return name;
	}
	
	public void setName(String name) {
		this.name = name;
	}
	
	@Override
	public String getVersion() {
		return version;
	}
	
	public void setVersion(String version) {
		this.version = version;
	}
	
	@Override
	public String getCompany() {
		return company;
	}
	
	public void setCompany(String company) {
		this.company = company;
	}
	
	@Override
	public String getDescription() {
		return description;
	}
	
	public void setDescription(String description) {
		this.description = description;
	}
	
	@Override
	public String getCreatedBy() {
		return createdBy;
	}
	
	public void setCreatedBy(String createdBy) {
		this.createdBy = createdBy;
	}
	
	@Override
	public String getDate() {
		return date;
	}
	
	public void setDate(String date) {
		this.date = date;
	}
	
	@Override
	public String getInstructions() {
		return instructions;
	}
	
	public void setInstructions(String instructions) {
		this.instructions = instructions;
	}
	
	@Override
	public int getDeviceCount() {
		return devices.size();
	}
	
	@Override
	public DeviceInformation getDevice(int index) {
		return devices.get(index);
	}
	
	@Override
	public DeviceInformation getDevice(String name) {
		for (DeviceInformation device : devices)
		{
			// Name matching is left to FirmwarePackage.matchDeviceNames, and the first match wins.
			if (FirmwarePackage.matchDeviceNames(device.getName(), name))
				return device;
		}
		
		return null;
	}
	
	public void addDevice(DeviceInformation device) {
		devices.add(device);
	}
	
	public void removeDevice(DeviceInformation device) {
		devices.remove(device);
	}
	
	public void replaceDevice(DeviceInformation oldDevice, DeviceInformation newDevice)
	{
		Collections.replaceAll(devices, oldDevice, newDevice);
	}
	
	@Override
	public DeviceInformation[] getDevices()
	{
		return devices.toArray(new DeviceInformation[0]);
	}
	
	@Override
	public int getFileCount() {
		return files.size();
	}
	
	@Override
	public FileInformation getFile(int index)
	{
		return files.get(index);
	}
	
	@Override
	public FileInformation getFile(String file)
	{
		for (FileInformation fw : files)
		{
			// File names match ignoring case, while equals compares package paths
			// case-sensitively.
			if (fw.getFile().equalsIgnoreCase(file))
				return fw;
		}
		
		return null;
	}
	
	public void addFile(FileInformation file) {
		// A file is not added twice, judged by its equals; addDevice has no such check.
		if (!files.contains(file))
			files.add(file);
	}
	
	public void removeFile(FileInformation file) {
		files.remove(file);
	}
	
	public void replaceFile(FileInformation oldFile, FileInformation newFile)
	{
		// Only the first equal entry is replaced in place, and nothing happens if it is absent;
		// neither replace method applies the duplicate check that addFile uses.
		int idx = files.indexOf(oldFile);
		if (idx < 0)
			return;
		files.remove(idx);
		files.add(idx, newFile);
	}
	
	public void replaceAllFile(FileInformation oldFile, FileInformation newFile)
	{
		Collections.replaceAll(files, oldFile, newFile);
	}
	
	@Override
	public FileInformation[] getFiles()
	{
		return files.toArray(new FileInformation[0]);
	}
	
	@Override
	public boolean equals(Object obj)
	{
		if (obj == null || !(obj instanceof MutablePackageInformation))
			return false;
		
		return this.file.equals(((MutablePackageInformation)obj).file);
	}
	
	@Override
	public String toString()
	{
		StringBuilder sb = new StringBuilder();
		
		sb.append("File: " + file + "\n");
		sb.append("Name: " + name + "\n");
		sb.append("Version: " + version + "\n");
		sb.append("Company: " + company + "\n");
		sb.append("Description: " + description + "\n");
		sb.append("CreatedBy: " + createdBy + "\n");
		sb.append("Date: " + date + "\n\n");
		sb.append("Devices: \n");
		for (DeviceInformation device : devices)
		{
			sb.append(device.getName() + "\n");
		}
		
		sb.append("\n");
		for (FileInformation fw : files)
		{
			sb.append(fw.getDescription() + "\n");
		}
		
		return sb.toString();
	}
}

package quasalor.firmwarepackage.information;

/**
 * A file record whose equals matches on the file name, ignoring case, like getFile(String) of the
 * package information.
 */
public class MutableFileInformation implements FileInformation {
	private String file;
	private String description;
	private String version;
	private String revision;
	private String releaseNote;
	
	/**
	 * Reads the five quoted elements written by FileInformation.convertToString. A written null
	 * reads back as null. An empty string fails at charAt(0).
	 */
	public static MutableFileInformation convertFromString(String input)throws IllegalArgumentException
	{
		input = input.trim();
		if (input.charAt(0) != '\"' || input.charAt(input.length() - 1) != '\"')
			throw new IllegalArgumentException("Invalid input string!");
		
		input = input.substring(1, input.length() - 1);
		String[] s = input.split(PackageInformation.SPLIT_FORMAT, -1);
		
		if (s.length != 5)
			throw new IllegalArgumentException("Invalid input string!");
		
		MutableFileInformation info = new MutableFileInformation();
		info.setFile(MutablePackageInformation.convertValue(s[0]));
		info.setDescription(MutablePackageInformation.convertValue(s[1]));
		info.setVersion(MutablePackageInformation.convertValue(s[2]));
		info.setRevision(MutablePackageInformation.convertValue(s[3]));
		info.setReleaseNote(MutablePackageInformation.convertValue(s[4]));
		return info;
	}
	
	@Override
	public String getFile() {
		return file;
	}
	
	public void setFile(String file) {
		this.file = file;
	}
	
	@Override
	public String getDescription() {
		return description;
	}
	
	public void setDescription(String description) {
		this.description = description;
	}
	
	@Override
	public String getVersion() {
		return version;
	}
	
	public void setVersion(String version) {
		this.version = version;
	}
	
	@Override
	public String getRevision() {
		return revision;
	}
	
	public void setRevision(String revision) {
		this.revision = revision;
	}
	
	@Override
	public String getReleaseNote() {
		return releaseNote;
	}
	
	public void setReleaseNote(String releaseNote) {
		this.releaseNote = releaseNote;
	}
	
	@Override
	public boolean equals(Object obj)
	{
		if (obj == null || !(obj instanceof MutableFileInformation))
			return false;
		
		// A firmware may have no file name, so two null names compare equal.
		String other = ((MutableFileInformation)obj).file;
		return file == null ? other == null : file.equalsIgnoreCase(other);
	}
	
	@Override
	public int hashCode()
	{
		if (file == null)
			return 0;
		
		// Folds each character the way equalsIgnoreCase compares it.
		int hash = 0;
		for (int i = 0; i < file.length(); i++)
			hash = 31 * hash + Character.toLowerCase(Character.toUpperCase(file.charAt(i)));
		return hash;
	}
}

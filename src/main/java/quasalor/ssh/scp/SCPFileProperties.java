package quasalor.ssh.scp;

/**
 * Name, size in bytes and times in milliseconds of a file sent or received by SCPClient.
 */
public class SCPFileProperties {
	
	private String name;
	private long size;
	private long lastModified;
	private long lastAccessed;
	
	public SCPFileProperties(String name, long size, long lastModified, long lastAccessed) {
		this.name = name;
		this.size = size;
		this.lastModified = lastModified;
		this.lastAccessed = lastAccessed;
	}
	
	public String getName() {
		return name;
	}
	
	public long getSize() {
		return size;
	}
	
	public long getLastModified() {
		return lastModified;
	}
	
	public long getLastAccessed() {
		return lastAccessed;
	}
}

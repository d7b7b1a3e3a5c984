package quasalor.upbsw.tcpdaemon.server.library;

import java.io.File;
import java.io.IOException;
import java.util.HashSet;

import quasalor.firmwarepackage.FirmwarePackage;
import quasalor.firmwarepackage.FirmwarePackageException;
import quasalor.firmwarepackage.parser.PackageParser;
import quasalor.firmwarepackage.source.PackageSource;
import quasalor.protocol.server.lw3.access.AccessID;

import org.xml.sax.SAXException;

/**
 * Package class
 */
class Package
{
	/**
	 * The access id of the lock owner 
	 */
	private AccessID lock;

	/**
	 * Node name
	 */
	private String name;

	/**
	 * Package file
	 */
	private String file;

	/**
	 * Firmware version
	 */
	private String version;

	/**
	 * Description
	 */
	private String description;

	/**
	 * Modification time
	 */
	private long lastModified;
	
	/**
	 * Collection of opened clients
	 */
	private HashSet<AccessID> openedClients;

	/**
	 * Constructor
	 * @param name Node name
	 * @param file Package file
	 * @throws IOException
	 * @throws FirmwarePackageException
	 */
	public Package(String name, String file) throws IOException, FirmwarePackageException
	{
		this.name = name;
		// The canonical path is stored so lookups in Library compare against the same form that
		// getPathForFile produces.
		this.file = new File(file).getCanonicalPath();

		openedClients = new HashSet<AccessID>();

		// Parsing happens at construction, so a Package only exists for a file that opened and
		// parsed.
		processPackage();
	}

	/**
	 * Parse the package and set package attributes
	 * @throws IOException
	 * @throws FirmwarePackageException
	 */
	private void processPackage() throws IOException, FirmwarePackageException
	{
		FirmwarePackage pack = null;

		try
		{
			pack = new FirmwarePackage(new PackageParser());

			//Open the package file
			pack.open(new PackageSource(file));

			//Pre-process config file to get basic information
			pack.processConfigFile();

			//Get basic information from the package
			version = pack.getInformation().getVersion();
			description = pack.getInformation().getDescription();
			// File.lastModified gives 0 if the file is missing or cannot be read.
			lastModified = new File(file).lastModified();
		}
		catch(SAXException e)
		{
			// SAX errors become IOException, so callers treat them like unreadable files; Library
			// deletes such files.
			throw new IOException("Parser error occurred: " + e.getMessage());
		}
		finally
		{
			// Closed on both success and failure; pack is still null if the FirmwarePackage
			// constructor threw.
			if(null != pack)
			{
				pack.close();
			}
		}
	}

	/**
	 * Update package
	 * @param pack The new package
	 */
	public void update(Package pack)
	{
		// Only parsed metadata is copied; this object keeps its own name, file, lock owner and
		// opened clients.
		version = pack.version;
		description = pack.description;
		lastModified = pack.lastModified;
	}

	/**
	 * Lock or unlock a package
	 * @param accessId The access id of the lock owner
	 * @param lock Lock or unlock the package 
	 */
	public void setLock(AccessID accessId, boolean lock)
	{
		synchronized(this)
		{
			// Unlocking clears the owner whoever calls, so callers must check ownership first.
			this.lock = lock ? accessId : null;
		}
	}

	/**
	 * Check that the Package is locked
	 * @param accessId AccessId
	 * @return true if the Package locked for this client, else false
	 */
	public boolean isLocked(AccessID accessId)
	{
		synchronized(this)
		{
			// True only when someone else holds the lock; the owner sees false. A null id sees any
			// lock.
			return lock != null && !lock.equals(accessId);
		}
	}

	/**
	 * Check that the Package is locked
	 * @return true if the Package is locked
	 */
	public boolean isLocked()
	{
		return lock != null;
	}

	/**
	 * Get node name
	 * @return Node name
	 */
	public String getName()
	{
		return name;
	}

	/**
	 * Get package file
	 * @return Package file
	 */
	public String getFile()
	{
		return file;
	}

	/**
	 * Get package version
	 * @return Package version
	 */
	public String getVersion()
	{
		return version;
	}

	/**
	 * Get package description
	 * @return Package description
	 */
	public String getDescription()
	{
		return description;
	}

	/**
	 * Get modification time
	 * @return Modification time
	 */
	public long getLastModified()
	{
		return lastModified;
	}
	
	/**
	 * Add a newly loaded client
	 * @param accessId AccessId
	 */
	public void addOpenedClient(AccessID accessId)
	{
		// A set, so a client that loads the same package twice counts once.
		openedClients.add(accessId);
	}
	
	/**
	 * Remove a client
	 * @param accessId AccessId
	 */
	public void removeOpenedClient(AccessID accessId)
	{
		openedClients.remove(accessId);
	}
	
	/**
	 * Identifies if this package is write locked or not
	 * @return true if this package is write locked, else false
	 */
	public boolean isWriteLocked()
	{
		// Write lock means at least one client has loaded this package through
		// Library.loadPackage.
		return !openedClients.isEmpty();
	}
}

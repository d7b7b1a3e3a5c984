package quasalor.upbsw.tcpdaemon.server.library;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

import quasalor.firmwarepackage.FirmwarePackageException;
import quasalor.protocol.server.lw3.access.AccessID;
import quasalor.upbsw.tcpdaemon.server.RootNode;
import quasalor.upbsw.tcpdaemon.server.clients.Client;
import quasalor.upbsw.tcpdaemon.server.clients.ClientList;
import quasalor.upbsw.tcpdaemon.server.clients.ClientListListener;
import quasalor.upbsw.tcpdaemon.server.fwpackage.PackageStructure;
import quasalor.upbsw.tcpdaemon.server.settings.Settings;
import quasalor.utilities.logger.LwLogger;

import org.xml.sax.SAXException;

/**
 * Library class
 */
public class Library
{
	/** 
	 * Auto refresh time
	 */	
	private static final long AUTO_REFRESH = 60000;

	/** 
	 * File filter (contains only the extensions)
	 */
	private static final String[] FILE_FILTER = {".lfp"};

	/** 
	 * Library path
	 */
	private String libraryPath;

	/**
	 * Package collection
	 */
	private ArrayList<Package> packages;

	/**
	 * Client list
	 */
	private ClientList clientList;

	/**
	 * Library node
	 */
	private LibraryNode libraryNode;

	/**
	 * Constructor
	 * @param clientList Client list
	 * @param rootNode Root node
	 * @param options Options
	 * @throws FileNotFoundException
	 */
	public Library(ClientList clientList, RootNode rootNode, Settings options) throws FileNotFoundException
	{
		this.clientList = clientList;
		this.clientList.addClientListListener(new LibraryClientListener());

		packages = new ArrayList<Package>();
		libraryPath = options.getLibrary();

		// A missing configured path falls back to the default library, which is not checked here.
		// If that is not a directory either, updatePackages below makes the constructor throw.
		if(!new File(libraryPath).exists())
		{
			LwLogger.logSwWarning("Invalid library path detected: " + libraryPath);
			libraryPath = options.getDefaultLibrary();
		}

		libraryNode = new LibraryNode(new LibraryDelegate());
		rootNode.addLibraryNode(libraryNode);

		// The first scan runs before the timer starts, so the node tree is already filled when
		// construction returns.
		updatePackages();

		// Daemon timer, so it does not keep the JVM alive. The first rescan comes AUTO_REFRESH ms
		// (60 s) after construction, then every 60 s.
		Timer timer = new Timer("LibraryObserver thread", true);
		timer.schedule(new LibraryObserver(), AUTO_REFRESH, AUTO_REFRESH);
	}
	
	/**
	 * Get full path for specified file
	 * @param file File name
	 * @return Full path for file
	 */
	private String getPathForFile(String file)
	{
		// Only the last name part of the argument is kept, so the path always resolves inside the
		// library directory, e.g. "sub/fw.lfp" becomes libraryPath/fw.lfp.
		String result = libraryPath + File.separator + new File(file).getName();

		try
		{
			// Canonical form matches what Package stores in getFile(). If resolving fails, the
			// plain joined path is returned.
			result = new File(result).getCanonicalPath();
		}
		catch(IOException e)
		{
		}

		return result;
	}
	
	/**
	 * Get node id for specified file
	 * @param file File name
	 * @return Node id for file
	 */
	private String getNodeForFile(String file)
	{
		// The node id comes from the file name alone, e.g. "fw.v2.lfp" gives "FW_V2_LFP". Names
		// differing only in dot versus underscore or in case give the same id.
		return new File(file).getName().replace(".", "_").toUpperCase();
	}

	/**
	 * Get package for specified file
	 * @param file File name
	 * @return Package for file, or null if no package found
	 */
	private Package getPackageForFile(String file)
	{
		synchronized(packages)
		{
			for(Package pack : packages)
			{
				// Compared against the canonical path stored by Package, ignoring case.
				if(pack.getFile().equalsIgnoreCase(file))
				{
					return pack;
				}
			}
		}

		return null;
	}

	/**
	 * Check file extensions according to the filter
	 * @param file File name
	 * @return true if file extension valid, false otherwise
	 */
	private boolean checkFileExtension(String file)
	{
		boolean result = false;
		String name = file.toLowerCase();

		for(int i = 0; i < FILE_FILTER.length; i++)
		{
			if(name.endsWith(FILE_FILTER[i]))
			{
				result = true;
				break;
			}
		}

		return result;
	}

	/**
	 * Create a new package
	 * @param file File name
	 * @return The created Package object
	 * @throws FirmwarePackageException
	 */
	private Package createPackage(String file) throws FirmwarePackageException
	{
		Package result = null;
		String path = getPathForFile(file);

		// Directories and names without a listed extension (case-insensitive) give null, not an
		// exception.
		if(!new File(path).isDirectory() &&
			checkFileExtension(path))
		{
			try
			{
				result = new Package(getNodeForFile(file), path);
			}
			catch(IOException e)
			{
				// A file that fails to open or parse (IOException, including wrapped SAX errors)
				// is deleted from disk, not just skipped. A FirmwarePackageException propagates
				// and leaves the file in place.
				new File(path).delete();
				LwLogger.logSwWarning("Deleted invalid package: \"" + path + "\". Reason: " + e.getMessage());
			}
		}

		return result;
	}

	/**
	 * Get all packages from the library
	 * @return Array of packages from the library
	 * @throws FileNotFoundException
	 */
	private ArrayList<Package> getPackages() throws FileNotFoundException
	{
		// list() gives null when the path is not a readable directory. An empty directory gives an
		// empty list, and then updatePackages removes every package.
		String[] files = new File(libraryPath).list();
		if(null == files)
		{
			throw new FileNotFoundException("The specified path is not a valid directory: \"" + libraryPath + "\"");
		}

		ArrayList<Package> packages = new ArrayList<Package>();

		for(String file : files)
		{
			try
			{
				// A FirmwarePackageException skips only this file.
				Package pack = createPackage(file);

				if(null != pack)
				{
					packages.add(pack);
				}
			}
			catch(FirmwarePackageException e)
			{
			}
		}

		return packages;
	}

	/**
	 * Add a package to the library 
	 * @param pack The new package
	 */
	private void addPackage(Package pack)
	{
		synchronized(this)
		{
			// The list and the node tree are changed together under the Library monitor, so they
			// stay in step.
			packages.add(pack);
			PackageNode node = new PackageNode(pack, new PackageDelegate());
			libraryNode.addNode(node);
		}
	}

	/**
	 * Remove a package from the library
	 * @param pack Package to remove
	 */
	private void removePackage(Package pack)
	{
		synchronized(this)
		{
			packages.remove(pack);
			libraryNode.removeNode(pack.getName());
		}
	}

	/**
	 * Update an existing package
	 * @param oldPack Package to update
	 * @param newPack New package
	 */
	private void updatePackage(Package oldPack, Package newPack)
	{
		synchronized(this)
		{
			oldPack.update(newPack);
			// Assumes the node under this name is the PackageNode created in addPackage.
			PackageNode node = (PackageNode)libraryNode.getNode(oldPack.getName());
			node.update(newPack);
		}
	}

	/**
	 * Lock a package
	 * @param pack Package to lock
	 * @param accessId The lock owner
	 * @param lock Lock or unlock
	 */
	private void lockPackage(Package pack, AccessID accessId, boolean lock)
	{
		synchronized(this)
		{
			// Lock state lives in two places, the Package and the node's ReadLock property; both
			// are set here.
			pack.setLock(accessId, lock); //Lock

			//Setting read lock extra property
			PackageNode node = (PackageNode)libraryNode.getNode(pack.getName());
			node.lock(accessId, lock);
		}
	}

	/**
	 * Load the specified package
	 * @param pack The package to load
	 * @param accessID The client access id
	 * @return The package structure
	 * @throws IOException
	 * @throws SAXException
	 * @throws FirmwarePackageException
	 */
	private PackageStructure loadPackage(Package pack, AccessID accessID) throws IOException, SAXException, FirmwarePackageException
	{
		// A client has at most one opened package: it is detached from all of them before being
		// attached here. While attached, the package reports isWriteLocked.
		for(Package tempPack : packages)
		{
			tempPack.removeOpenedClient(accessID);
		}

		pack.addOpenedClient(accessID);
		return new PackageStructure(getPathForFile(pack.getFile()), accessID);
	}

	/**
	 * Update packages in the library
	 * @throws FileNotFoundException
	 */
	private void updatePackages() throws FileNotFoundException
	{
		// Scanning and parsing run before the monitor is taken. removedPackages starts as every
		// current package, and whatever is not matched below gets removed.
		ArrayList<Package> packages = getPackages();
		ArrayList<Package> newPackages = new ArrayList<Package>();
		ArrayList<Package> removedPackages = new ArrayList<Package>(this.packages);

		synchronized(this)
		{
			for(Package newPack : packages)
			{
				Package oldPack = getPackageForFile(newPack.getFile());

				if(null != oldPack)
				{
					// Existing Package objects are updated in place, so their lock owner and
					// opened clients survive a rescan.
					updatePackage(oldPack, newPack);
					newPackages.add(oldPack);
				}
				else
				{
					addPackage(newPack);
					newPackages.add(newPack);
				}
			}

			// Package does not override equals, so this removes by identity. That works because
			// matched entries add oldPack itself.
			removedPackages.removeAll(newPackages);

			for(Package removedPack : removedPackages)
			{
				removePackage(removedPack);
			}
		}

		packages.clear();
		newPackages.clear();
		removedPackages.clear();
	}

	/**
	 * Client list listener
	 */
	private class LibraryClientListener implements ClientListListener
	{

		@Override
		public void clientConnected(Client client)
		{
		}

		@Override
		public void clientDisconnected(Client client)
		{
			synchronized(Library.this)
			{
				AccessID accessId = client.getAcceessId();

				for(Package pack : packages)
				{
					pack.removeOpenedClient(client.getAcceessId());

					// isLocked(accessId) is false when this client owns the lock, so only the
					// disconnecting client's own lock is released.
					if(pack.isLocked() && !pack.isLocked(accessId))
					{
						lockPackage(pack, accessId, false);
					}
				}
			}
		}
	}

	/**
	 * Library actions delegate
	 */
	private class LibraryDelegate implements LibraryNode.LibraryActions
	{
		@Override
		public boolean isPackageLocked(String file, AccessID accessId)
		{
			synchronized(Library.this)
			{
				Package pack = getPackageForFile(file);
				return null != pack && pack.isLocked(accessId);
			}
		}

		@Override
		public boolean addPackage(String file)
		{
			Package newPack;

			try
			{
				// Null means a directory, a wrong extension, or an unreadable file, which has just
				// been deleted.
				newPack = createPackage(file);
			}
			catch(FirmwarePackageException e)
			{
				LwLogger.logSwWarning("Cannot add package: " + e.getMessage());
				return false;
			}

			Package oldPack = getPackageForFile(file);

			// Both exist: refresh in place. Only old: the file is no longer valid, so drop the
			// entry. Only new: add it. Without a new package (e.g. a missing file) it fails.
			if(null != oldPack && null != newPack)
			{
				updatePackage(oldPack, newPack);
			}
			else if(null != oldPack)
			{
				Library.this.removePackage(oldPack);
			}
			else if(null != newPack)
			{
				Library.this.addPackage(newPack);
			}

			return null != newPack;
		}

		@Override
		public boolean removePackage(String file)
		{
			Package pack = getPackageForFile(file);

			if(null == pack)
			{
				return false;
			}

			Library.this.removePackage(pack);
			// The entry leaves the library even if deleting the file fails; the return value
			// reports only the delete.
			return new File(getPathForFile(file)).delete();
		}
	}

	/**
	 * Package actions delegate
	 */
	private class PackageDelegate implements PackageNode.PackageActions
	{
		@Override
		public boolean isPackageLocked(String file, AccessID accessId)
		{
			synchronized(Library.this)
			{
				Package pack = getPackageForFile(file);
				return null != pack && pack.isLocked(accessId);
			}
		}

		@Override
		public boolean lockPackage(String file, AccessID accessId, boolean lock)
		{
			synchronized(Library.this)
			{
				boolean result = false;

				// False when there is no lock or the caller owns it, so only the owner, or anyone
				// while unlocked, may lock or unlock.
				Package pack = getPackageForFile(file);

				if(null != pack && !isPackageLocked(file, accessId))
				{
					Library.this.lockPackage(pack, accessId, lock);
					result = true;
				}

				return result;
			}
		}

		@Override
		public boolean loadPackage(String file, AccessID accessId)
		{
			// Looked up before the library lock: a disconnect holds the client list lock while it
			// waits for the library lock.
			Client client = clientList.getClient(accessId);

			synchronized(Library.this)
			{
				// A null id makes any lock block loading, including one held by the requesting
				// client.
				if(!isPackageLocked(file, null))
				{
					if(null != client)
					{
						try
						{
							client.loadPackage(Library.this.loadPackage(getPackageForFile(file), accessId));
							return true;
						}
						catch(Exception e)
						{
							// Parse and load failures are logged and reported to the caller as
							// false.
							LwLogger.logException(e);
						}
					}
				}

				return false;
			}
		}

		@Override
		public boolean isPackageWriteLocked(String file, AccessID accessId)
		{
			synchronized(Library.this)
			{
				Package pack = getPackageForFile(file);
				return pack != null && pack.isWriteLocked();
			}
		}
	}

	/**
	 * The library observer
	 */
	private class LibraryObserver extends TimerTask
	{
		@Override
		public void run()
		{
			try
			{
				// A missing directory leaves the current package list untouched; the next tick
				// tries again.
				updatePackages();
			}
			catch(FileNotFoundException e)
			{
				//The path is invalid
			}
		}
	}
}

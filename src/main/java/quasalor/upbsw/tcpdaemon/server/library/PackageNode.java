package quasalor.upbsw.tcpdaemon.server.library;

import java.io.File;

import quasalor.protocol.server.lw3.access.AccessID;
import quasalor.protocol.server.lw3.tree.Method;
import quasalor.protocol.server.lw3.tree.MethodException;
import quasalor.protocol.server.lw3.tree.Node;

/**
 * Package node
 */
class PackageNode extends Node
{
	/**
	 * File property
	 */
	private static final String PROP_FILE = "File";

	/**
	 * File property description
	 */
	private static final String DESC_FILE = "Package file path";

	/**
	 * Description property
	 */
	private static final String PROP_DESC = "Description";

	/**
	 * Description property description
	 */
	private static final String DESC_DESC = "Package description";

	/**
	 * Version property
	 */
	private static final String PROP_VER = "Version";

	/**
	 * Version property description
	 */
	private static final String DESC_VER = "Package version";

	/**
	 * LastModified property
	 */
	private static final String PROP_MOD = "LastModified";

	/**
	 * LastModified property description
	 */
	private static final String DESC_MOD = "Package last modification date";

	/**
	 * ReadLock property
	 */
	private static final String PROP_LOCK = "ReadLock";

	/**
	 * ReadLock property description
	 */
	private static final String DESC_LOCK = "Package read lock";

	/**
	 * Load method
	 */
	private static final String METH_LOAD = "load";

	/**
	 * Load method description
	 */
	private static final String DESC_LOAD = "[] Load the package";

	/**
	 * Set read lock method
	 */
	private static final String METH_SET_LOCK = "setReadLock";

	/**
	 * Set read lock method description
	 */
	private static final String DESC_SET_LOCK = "[bool] Lock/unlock a package before/after updating the contents";

	/**
	 * Is write lock method
	 */
	private static final String METH_IS_WRITE_LOCK = "isWriteLock";

	/**
	 * Is write lock method description
	 */
	private static final String DESC_IS_WRITE_LOCK = "[] Returns true if write lock is active, else false";

	/**
	 * Package actions
	 */
	private PackageActions packageActions;

	/**
	 * Constructor
	 * @param pack The package the node is based on
	 * @param packageActions Package actions
	 */
	public PackageNode(Package pack, PackageActions packageActions)
	{
		// The node name must equal Package.getName(), since Library looks nodes up and removes
		// them by it.
		super(pack.getName());

		this.packageActions = packageActions;

		// "File" holds the canonical path. Every method here and LibraryNode.RemoveMethod read it
		// to find the package, and update never changes it.
		addProperty(PROP_FILE, pack.getFile(), true).setDescription(DESC_FILE);
		addProperty(PROP_DESC, pack.getDescription(), true).setDescription(DESC_DESC);
		addProperty(PROP_VER, pack.getVersion(), true).setDescription(DESC_VER);
		addProperty(PROP_MOD, Long.toString(pack.getLastModified()), true).setDescription(DESC_MOD);
		// An empty value means unlocked; lock() fills it with the owner.
		addProperty(PROP_LOCK, "", true).setDescription(DESC_LOCK);

		addMethod(new LoadMethod());
		addMethod(new SetReadLockMethod());
		addMethod(new IsWriteLockMethod());
	}

	/**
	 * Update the node properties
	 * @param pack The package the node is based on
	 */
	public void update(Package pack)
	{
		getProperty(PROP_DESC).setValue(pack.getDescription());
		getProperty(PROP_VER).setValue(pack.getVersion());
		getProperty(PROP_MOD).setValue(Long.toString(pack.getLastModified()));
	}

	/**
	 * Lock the node
	 * @param accessId The access id of the lock owner
	 * @param lock Lock or unlock the package
	 */
	public void lock(AccessID accessId, boolean lock)
	{
		// An id printing as 5 gives "CLIENT5"; unlocking resets the value to the empty string.
		getProperty(PROP_LOCK).setValue(lock ? "CLIENT" + accessId.toString() : "");
	}

	/**
	 * Interface for package actions
	 */
	interface PackageActions
	{
		public boolean isPackageLocked(String file, AccessID accessId);
		
		public boolean isPackageWriteLocked(String file, AccessID accessId);
		public boolean lockPackage(String file, AccessID accessId, boolean lock);

		public boolean loadPackage(String file, AccessID accessId);
	}

	/**
	 * Load method
	 */
	private class LoadMethod extends Method
	{
		/**
		 * Constructor
		 */
		public LoadMethod()
		{
			super(METH_LOAD);
		}

		@Override
		public String call(Node node, String[] args, AccessID accessId) throws MethodException
		{
			// Library creates a separate PackageDelegate for each node, so this only serialises
			// loads on this node. The delegate takes the Library monitor itself.
			synchronized(packageActions)
			{
				String filePath = getProperty(PROP_FILE).getValue();

				// A null id means any lock blocks loading, even the caller's own.
				if(packageActions.isPackageLocked(filePath, null))
				{
					throw new MethodException("File locked for read access!");
				}

				// The file can vanish between library rescans, so its existence is checked at call
				// time.
				if(!new File(filePath).exists())
				{
					throw new MethodException("File does not exist!");
				}

				if(!packageActions.loadPackage(filePath, accessId))
				{
					throw new MethodException("Failed to load package!");
				}

				return "OK";
			}
		}

		@Override
		public String getDescription(Node node)
		{
			return DESC_LOAD;
		}
	}

	/**
	 * Set read lock method
	 */
	private class SetReadLockMethod extends Method
	{
		/**
		 * Constructor
		 */
		public SetReadLockMethod()
		{
			super(METH_SET_LOCK);
		}

		@Override
		public String call(Node node, String[] args, AccessID accessId) throws MethodException
		{
			checkArgumentCount(args, 1);

			String filePath = getProperty(PROP_FILE).getValue();
			// Fails for both locking and unlocking while another client holds the lock.
			if(!packageActions.lockPackage(filePath, accessId, convertArgumentToBool(args[0])))
			{
				throw new MethodException("Access denied!");
			}

			return "OK";
		}

		@Override
		public String getDescription(Node node)
		{
			return DESC_SET_LOCK;
		}
	}

	/**
	 * Is write lock method
	 */
	private class IsWriteLockMethod extends Method
	{
		/**
		 * Constructor
		 */
		public IsWriteLockMethod()
		{
			super(METH_IS_WRITE_LOCK);
		}

		@Override
		public String call(Node node, String[] args, AccessID accessId) throws MethodException
		{
			String filePath = getProperty(PROP_FILE).getValue();
			
			// True whenever any client, including the caller, has this package loaded.
			if(packageActions.isPackageWriteLocked(filePath, accessId))
			{
				return "true";
			}
			else
			{
				return "false";
			}
		}

		@Override
		public String getDescription(Node node)
		{
			return DESC_IS_WRITE_LOCK;
		}
	}
}

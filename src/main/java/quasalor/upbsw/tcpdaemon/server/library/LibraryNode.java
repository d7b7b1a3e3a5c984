/*
 * Exposes the package library on the protocol tree as a node aliased LIBRARY with two callable
 * methods, add and remove. Each method checks its single argument and asks the injected
 * LibraryActions whether another client holds the package lock. Only then does it delegate the
 * change to LibraryActions. Errors reach the caller as MethodException messages, and success
 * returns OK.
 */
package quasalor.upbsw.tcpdaemon.server.library;

import quasalor.protocol.server.lw3.access.AccessID;
import quasalor.protocol.server.lw3.tree.Method;
import quasalor.protocol.server.lw3.tree.MethodException;
import quasalor.protocol.server.lw3.tree.Node;
import quasalor.protocol.server.lw3.tree.Property;

/**
 * Library node
 */
public class LibraryNode extends Node
{
	/**
	 * Node identifier
	 */
	public static final String NODE_ALIAS = "LIBRARY";

	/**
	 * Add method
	 */
	private static final String METH_ADD = "add";

	/**
	 * Add method description 
	 */
	private static final String DESC_ADD = "[<filePath>] Add a package to the library";

	/**
	 * Remove method
	 */
	private static final String METH_REMOVE = "remove";

	/**
	 * Remove method description 
	 */
	private static final String DESC_REMOVE = "[<packageName>] Remove a package from the library";

	/**
	 * Library actions
	 */
	private LibraryActions libraryActions;

	/**
	 * Constructor
	 */
	LibraryNode(LibraryActions libraryActions)
	{
		super(NODE_ALIAS);

		this.libraryActions = libraryActions;

		// Registered in the constructor so every library node offers both methods; both rely on
		// libraryActions, which is assigned just before.
		addMethod(new AddMethod());
		addMethod(new RemoveMethod());
	}

	/**
	 * Interface for library actions
	 */
	interface LibraryActions
	{
		public boolean isPackageLocked(String file, AccessID accessId);
		public boolean addPackage(String file);
		public boolean removePackage(String file);
	}

	/**
	 * Add method
	 */
	private class AddMethod extends Method
	{
		/**
		 * Constructor
		 */
		public AddMethod()
		{
			super(METH_ADD);
		}

		@Override
		public String call(Node node, String[] args, AccessID accessId) throws MethodException
		{
			checkArgumentCount(args, 1);

			// The lock test comes before the add, so a package held by another client is neither
			// refreshed nor dropped.
			if(libraryActions.isPackageLocked(args[0], accessId))
			{
				throw new MethodException("Access denied!");
			}

			if(!libraryActions.addPackage(args[0]))
			{
				throw new MethodException("Invalid package!");
			}

			return "OK";
		}

		@Override
		public String getDescription(Node node)
		{
			return DESC_ADD;
		}
	}

	/**
	 * Remove method
	 */
	private class RemoveMethod extends Method
	{
		/**
		 * Constructor
		 */
		public RemoveMethod()
		{
			super(METH_REMOVE);
		}

		@Override
		public String call(Node node, String[] args, AccessID accessId) throws MethodException
		{
			checkArgumentCount(args, 1);

			// Remove takes a node name, not a path: the path comes from that node's File property,
			// which package nodes fill with the canonical package file.
			Node packNode = getNode(args[0]);
			if(null == packNode)
			{
				throw new MethodException("Node not found!");
			}

			Property prop = packNode.getProperty("File");
			if(null == prop)
			{
				throw new MethodException("Property not found!");
			}

			String filePath = prop.getValue();
			if(libraryActions.isPackageLocked(filePath, accessId))
			{
				throw new MethodException("Access denied!");
			}

			// With the library's delegate this fails when no package matches the path or when the
			// file cannot be deleted.
			if(!libraryActions.removePackage(filePath))
			{
				throw new MethodException("Failed to remove package!");
			}

			return "OK";
		}

		@Override
		public String getDescription(Node node)
		{
			return DESC_REMOVE;
		}
	}
}

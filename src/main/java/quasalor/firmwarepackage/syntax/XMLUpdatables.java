/*
 * Decides whether a firmware-package node is an XML item this library can update. It matches the
 * node's lower-cased alias, and its parent's alias, against a fixed table and returns the table
 * index. That index is then used to look up the attribute that carries the update.
 */
package quasalor.firmwarepackage.syntax;

import quasalor.firmwarepackage.node.FirmwarePackageNode;

public abstract class XMLUpdatables {

	protected static class Updatable {
		public String alias;
		public String parent;
		public String exception;
		public String attribute;
		
		public Updatable(String alias, String exception, String parent,
				String attribute) {
			super();
			this.alias = alias;
			this.exception = exception;
			this.parent = parent;
			this.attribute = attribute;
		}
		
		
	}
	
	// XML ITEM that can be updated from this library
		// updatables[i] = { "updatableitem_alias", "exception_to_alias", "parentItem_for_the_updatableitem", "updatableitem's_update_attribute" }
	private static final Updatable[] updatables =
		{
				new Updatable( "file", null, "files", "file" )
		};
		
	
	/**
	 * The alias and exception are used as regular expressions, while the parent must be equal. A
	 * root node gets parent "" and so never matches "files". For example, a node "File" under
	 * "files" gives index 0, because the exception is null; any node with no match gives -1.
	 */
	public static int getUpdatableIndex(FirmwarePackageNode node) {
		String child = node.getAlias().toLowerCase();
		String parent = "";
		if(node.getParent() != null)
			parent = node.getParent().getAlias().toLowerCase();
		
		for (int i = 0; i < updatables.length; i++) {
			if(child.matches(updatables[i].alias) && parent.equals(updatables[i].parent)) {
				if(updatables[i].exception == null ||
						(updatables[i].exception != null && !child.matches(updatables[i].exception)) )
					return i;
			}
		}
		
		return -1;
	}
	
	/**
	 * Returns null for -1 or any index outside the table, so a failed lookup passes straight
	 * through.
	 */
	public static String getUpdatableAttribute(int index) {
		return (index >= 0 && index < updatables.length) ? 
				updatables[index].attribute : null;
	}
}

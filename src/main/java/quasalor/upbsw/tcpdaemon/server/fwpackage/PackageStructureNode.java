/*
 * LW3 node that wraps a FirmwarePackageNode and registers six methods: add, remove and rename, for
 * child nodes and for attributes. Each method changes the backing package node and the matching
 * LW3 children or properties. It does so while holding a lock on the nodes or properties
 * collection, so the two trees change together. Default rights are read; the owner gets read-write
 * on the node and on each method. In the LW3 tree, child node aliases are upper-cased when added,
 * removed or looked up, while the package node keeps the case the caller gave.
 */
package quasalor.upbsw.tcpdaemon.server.fwpackage;

import quasalor.firmwarepackage.FirmwarePackageException;
import quasalor.firmwarepackage.attribute.FirmwarePackageAttribute;
import quasalor.firmwarepackage.node.FirmwarePackageNode;
import quasalor.protocol.server.lw3.access.AccessID;
import quasalor.protocol.server.lw3.access.Rights;
import quasalor.protocol.server.lw3.tree.Method;
import quasalor.protocol.server.lw3.tree.MethodException;
import quasalor.protocol.server.lw3.tree.Node;
import quasalor.protocol.server.lw3.tree.Property;

class PackageStructureNode extends Node {

	private static final String METH_ADD_NODE = "addNode";
	private static final String DESC_ADD_NODE = "[<nodeAlias>] Add a node to the Firmware Package structure";
	
	private static final String METH_ADD_ATTR = "addAttribute";
	private static final String DESC_ADD_ATTR = "[<attributeAlias>, <attributeValue>] Add an attribute to the Firmware Package structure";
	
	private static final String METH_REM_NODE = "removeNode";
	private static final String DESC_REM_NODE = "[<nodeAlias>] Remove a node from the Firmware Package structure";
	
	private static final String METH_REM_ATTR = "removeAttribute";
	private static final String DESC_REM_ATTR = "[<attributeAlias>] Remove an attribute from the Firmware Package structure";
	
	private static final String METH_REN_NODE = "renameNode";
	private static final String DESC_REN_NODE = "[<oldNodeAlias>, <newNodeAlias>] Rename a node in the Firmware Package structure";
	
	private static final String METH_REN_ATTR = "renameAttribute";
	private static final String DESC_REN_ATTR = "[<oldAttributeAlias>, <newAttributeAlias>] Rename an attribute in the Firmware Package structure";
	

	/**
	 * Null for device placeholders until they are loaded through setPackageNode.
	 */
	protected FirmwarePackageNode fwNode;
	
	
	public PackageStructureNode(String alias, FirmwarePackageNode node, AccessID owner) {
		super(alias);
		
		this.fwNode = node;

		access.setDefaultRights(Rights.READ);
		access.setRights(owner, Rights.READ_WRITE);
		
		// Every node instance registers its own method objects, each carrying the owner's rights.
		addMethod(new AddNodeMethod(owner));
		addMethod(new AddAttributeMethod(owner));
		addMethod(new RemoveNodeMethod(owner));
		addMethod(new RemoveAttributeMethod(owner));
		addMethod(new RenameNodeMethod(owner));
		addMethod(new RenameAttributeMethod(owner));

	}
	
	void setPackageNode(FirmwarePackageNode fwNode) {
		this.fwNode = fwNode;
	}
	
	
	
	
	private class AddNodeMethod extends Method {

		public AddNodeMethod(AccessID owner) {
			super(METH_ADD_NODE);

			access.setDefaultRights(Rights.READ);
			access.setRights(owner, Rights.READ_WRITE);
		}
		
		@Override
		public String call(Node node, String[] args, AccessID accessId)	throws MethodException {
			checkArgumentCount(args, 1);
			
			// The duplicate check and the insert run under the same lock on nodes.
			synchronized (nodes) {
				
				if (getNode(args[0]) != null) {
					throw new MethodException("Node already exists!");
				}
				
				FirmwarePackageNode child = fwNode.addNode(new FirmwarePackageNode(args[0]));
				// The caller's accessId becomes the owner of the new child, so the caller gets
				// read-write on it.
				addNode(new PackageStructureNode(args[0].toUpperCase(), child, accessId));
			}

			return "OK";
		}

		@Override
		public String getDescription(Node node) {
			return DESC_ADD_NODE;
		}
		
	}
	
	
	private class AddAttributeMethod extends Method {

		public AddAttributeMethod(AccessID owner) {
			super(METH_ADD_ATTR);

			access.setDefaultRights(Rights.READ);
			access.setRights(owner, Rights.READ_WRITE);
		}
		
		@Override
		public String call(Node node, String[] args, AccessID accessId)	throws MethodException {
			checkArgumentCount(args, 2);
			
			synchronized (properties) {
				
				if (getProperty(args[0]) != null) {
					throw new MethodException("Attribute already exists!");
				}
				
				// The attribute is added to the package first, and the returned instance backs the
				// new property, so later value edits reach the package.
				FirmwarePackageAttribute child = fwNode.addAttribute(FirmwarePackageAttribute.createAttributeAnyway(args[0], args[1], fwNode));
				addProperty(new PackageStructureProperty(args[0], child, accessId));

			}

			return "OK";
		}

		@Override
		public String getDescription(Node node) {
			return DESC_ADD_ATTR;
		}
		
	}
	
	
	private class RemoveNodeMethod extends Method {

		public RemoveNodeMethod(AccessID owner) {
			super(METH_REM_NODE);

			access.setDefaultRights(Rights.READ);
			access.setRights(owner, Rights.READ_WRITE);
		}
		
		@Override
		public String call(Node node, String[] args, AccessID accessId)	throws MethodException {
			checkArgumentCount(args, 1);
			
			synchronized (nodes) {
				try {

					// The package node is removed first. If it does not exist, the tree is left
					// unchanged.
					// On a device node this lookup triggers the lazy load, so fwNode is set.
					getNode(args[0].toUpperCase());
					// The package lookup uses the alias as given. The LW3 removal below
					// upper-cases it: "Fw" removes package child "Fw" and LW3 child "FW".
					FirmwarePackageNode child = fwNode.getNode(args[0]);
					fwNode.removeNode(child);
					
				}
				catch (FirmwarePackageException e) {
					throw new MethodException("Node does not exist!");
				}
				
				// Reached only after the package removal succeeded; a missing package node throws
				// before the LW3 tree changes.
				removeNode(args[0].toUpperCase());
			}

			return "OK";
		}

		@Override
		public String getDescription(Node node) {
			return DESC_REM_NODE;
		}
		
	}
	
	
	private class RemoveAttributeMethod extends Method {

		public RemoveAttributeMethod(AccessID owner) {
			super(METH_REM_ATTR);

			access.setDefaultRights(Rights.READ);
			access.setRights(owner, Rights.READ_WRITE);
		}
		
		@Override
		public String call(Node node, String[] args, AccessID accessId)	throws MethodException {
			checkArgumentCount(args, 1);
			
			synchronized (properties) {
				try {

					// On a device node this lookup triggers the lazy load, so fwNode is set.
					getProperty(args[0]);
					FirmwarePackageAttribute child = fwNode.getAttribute(args[0]);
					fwNode.removeAttribute(child);
					
				}
				catch (FirmwarePackageException e) {
					throw new MethodException("Attribute does not exist!");
				}

				// Runs only after the attribute was removed from the package node.
				removeProperty(args[0]);

			}

			return "OK";
		}

		@Override
		public String getDescription(Node node) {
			return DESC_REM_ATTR;
		}
		
	}
	
	
	private class RenameNodeMethod extends Method {

		public RenameNodeMethod(AccessID owner) {
			super(METH_REN_NODE);

			access.setDefaultRights(Rights.READ);
			access.setRights(owner, Rights.READ_WRITE);
		}
		
		@Override
		public String call(Node node, String[] args, AccessID accessId)	throws MethodException {
			checkArgumentCount(args, 2);
			
			synchronized (nodes) {

				FirmwarePackageNode child = null;
				// First the target alias must be free in both trees. A FirmwarePackageException
				// from the package lookup counts as absent.
				Node packChild = getNode(args[1].toUpperCase());

				try {
					child = fwNode.getNode(args[1]);
				}
				catch (FirmwarePackageException e) { /* Do nothing */ }

				if (child != null || packChild != null) {
					throw new MethodException("Node already exists!");
				}
				
				// If this point is reached, child is still null, so the next lookup alone decides
				// whether the source exists in the package.
				packChild = getNode(args[0].toUpperCase());
				
				try {
					child = fwNode.getNode(args[0]);
				}
				catch (FirmwarePackageException e) { /* Do nothing */ }
				
				
				// The source must exist in both trees; otherwise neither is renamed.
				if (child == null || packChild == null) {
					throw new MethodException("Node does not exist!");
				}
				
				// Both sides get the new alias together, inside the lock.
				child.setAlias(args[1]);
				packChild.setAlias(args[1]);
				
			}
			
			return "OK";
		}

		@Override
		public String getDescription(Node node) {
			return DESC_REN_NODE;
		}
		
	}
	
	
	private class RenameAttributeMethod extends Method {

		public RenameAttributeMethod(AccessID owner) {
			super(METH_REN_ATTR);

			access.setDefaultRights(Rights.READ);
			access.setRights(owner, Rights.READ_WRITE);
		}
		
		@Override
		public String call(Node node, String[] args, AccessID accessId)	throws MethodException {
			checkArgumentCount(args, 2);
			
			synchronized (properties) {

				FirmwarePackageAttribute child = null;
				Property packChild = getProperty(args[1]);

				try {
					child = fwNode.getAttribute(args[1]);
				}
				catch (FirmwarePackageException e) { /* Do nothing */ }

				if (child != null || packChild != null) {
					throw new MethodException("Attribute already exists!");
				}
				
				packChild = getProperty(args[0]);
				
				try {
					child = fwNode.getAttribute(args[0]);
				}
				catch (FirmwarePackageException e) { /* Do nothing */ }
				
				
				if (child == null || packChild == null) {
					throw new MethodException("Attribute does not exist!");
				}
				
				child.setAlias(args[1]);
				// For a PackageStructureProperty, setAlias also renames its attribute, so child is
				// set to the same alias twice.
				packChild.setAlias(args[1]);
				
			}
			
			return "OK";
		}

		@Override
		public String getDescription(Node node) {
			return DESC_REN_ATTR;
		}
		
	}
	
}

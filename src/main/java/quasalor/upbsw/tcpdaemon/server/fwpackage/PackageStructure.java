/*
 * Builds an LW3 node tree that mirrors a firmware package opened from a file path. The constructor
 * parses the package and creates a root node whose delegate reads package information. It then
 * copies the general, files and tasks sections into nested PackageStructureNode children, turning
 * each package attribute into a property. Each device gets an empty placeholder node, which the
 * delegate's loadDevice fills the first time the node is read. The owner AccessID is passed to
 * every node and property built here, and each of them grants it read-write rights.
 */
package quasalor.upbsw.tcpdaemon.server.fwpackage;

import java.io.IOException;
import java.util.HashMap;

import quasalor.firmwarepackage.FirmwarePackage;
import quasalor.firmwarepackage.FirmwarePackageException;
import quasalor.firmwarepackage.attribute.FirmwarePackageAttribute;
import quasalor.firmwarepackage.information.DeviceInformation;
import quasalor.firmwarepackage.information.FileInformation;
import quasalor.firmwarepackage.information.PackageInformation;
import quasalor.firmwarepackage.node.FirmwarePackageNode;
import quasalor.firmwarepackage.parser.PackageParser;
import quasalor.firmwarepackage.source.PackageSource;
import quasalor.protocol.server.lw3.access.AccessID;
import quasalor.protocol.server.lw3.tree.MethodException;
import quasalor.protocol.server.lw3.tree.Node;
import quasalor.utilities.logger.LwLogger;

import org.xml.sax.SAXException;

public class PackageStructure {

	private PackageStructureNode packNode;
	private FirmwarePackage pack;
	private AccessID owner;
	
	
	public static final String NODE_ALIAS = "PACKAGE";
	/**
	 * Format for the suffix that separates siblings with the same alias; index 2 gives "_i2".
	 */
	public static final String NODE_ALIAS_INDEX = "_i%d";
	
	
	
	public PackageStructure(String filePath, AccessID owner) throws IOException, SAXException, FirmwarePackageException {

		this.owner = owner;
		pack = new FirmwarePackage(new PackageParser());
		pack.open(new PackageSource(filePath));
		pack.processConfigFile();
		
		// The root wraps the parent of the general section, so that parent's attributes become the
		// root's own properties.
		packNode = new PackageStructureRootNode(NODE_ALIAS, pack.getGeneral().getParent(), owner, new PackageStructureDelegate());
		processAttributes(pack.getGeneral().getParent(), packNode);
		
		
		processGeneralNode(pack.getGeneral());
		processGeneralNode(pack.getFiles());
		// The tasks section is optional: if it throws a FirmwarePackageException, the tree is
		// built without a tasks branch.
		try {
			processGeneralNode(pack.getTasks());
		}
		catch (FirmwarePackageException e) {}
		// Device branches are added last and start empty; their contents come from
		// PackageStructureDelegate.loadDevice.
		processDeviceNodes();
		
	}
	
	
	
	public FirmwarePackage getPackage() {
		return pack;
	}
	
	public Node getPackageNode() {
		return packNode;
	}

	
	
	/**
	 * The parameter shadows the field, so the root is reached as this.packNode, and each section
	 * hangs under it by its own alias.
	 */
	private void processGeneralNode(FirmwarePackageNode packNode) {
		
		// general
		PackageStructureNode node = new PackageStructureNode(packNode.getAlias(), packNode, owner);
		this.packNode.addNode(node);
		
		processNodes(packNode, node);
		
	}
	
	private void processDeviceNodes() {
		// Creates one node per device, named DEVICE0, DEVICE1 and so on, with no backing package
		// node yet.
		for (int i = 0; i < pack.getInformation().getDeviceCount(); i++) {
			// devices
			PackageStructureDeviceNode node = new PackageStructureDeviceNode("DEVICE" + i, owner, i);
			packNode.addNode(node);
		}
	}
	
	/**
	 * Recursively copies the attributes and children of packNode into node, depth first.
	 */
	private void processNodes(FirmwarePackageNode packNode, PackageStructureNode node) {
		
		processAttributes(packNode, node);
		
		
		// Maps each original child alias to the last suffix index used for it among these
		// siblings.
		HashMap<String, Integer> indexMap = new HashMap<String, Integer>();
		
		
		for (int i = 0; i < packNode.getNodeCount(); i++) {
			try {

				FirmwarePackageNode child = packNode.getNode(i);
				
				String alias = child.getAlias();
				int index = 0;
				// Trace for three children aliased A: the first stays "A" and the map gets A→0.
				// The second finds 0, renames the first to "A0" and becomes "A_i1". The third
				// finds 1 and becomes "A_i2".
				if (indexMap.containsKey(alias)) {
					index = indexMap.get(alias);
					if (index == 0) {
						// The earlier sibling is still registered under the bare alias, so it can
						// be looked up by it.
						node.getNode(alias).setAlias(alias + index);
					}
					alias = alias + String.format(NODE_ALIAS_INDEX, ++index);
				}
				
				PackageStructureNode packChild = new PackageStructureNode(alias, child, owner);
				node.addNode(packChild);
				// The map is keyed by the unsuffixed alias, so later duplicates keep counting from
				// this index.
				indexMap.put(child.getAlias(), index);
				
				processNodes(child, packChild);
			} 
			catch (FirmwarePackageException e) { }
		}
		
	}
	
	/**
	 * Each attribute that can be read becomes a property; one whose retrieval throws is skipped.
	 */
	private void processAttributes(FirmwarePackageNode packNode, PackageStructureNode node) {

		
		for (int i = 0; i < packNode.getAttributeCount(); i++) {
			try {

				FirmwarePackageAttribute attr = packNode.getAttribute(i);
				node.addProperty(new PackageStructureProperty(attr.getAlias(), attr, owner));
				
			} 
			catch (FirmwarePackageException e) { }
		}
		
	}
	
	
	
	/**
	 * Binds the placeholder to the real device node and then builds its children and properties.
	 */
	private void loadActualDevice(FirmwarePackageNode packNode, PackageStructureNode node) {
		node.setPackageNode(packNode);
		processNodes(packNode, node);
	}
	
	/**
	 * Fallback binding: a new DEVICE node holding only a name attribute. No properties or children
	 * are built for it.
	 */
	private void loadEmptyDevice(String name, PackageStructureNode node) {
		
		FirmwarePackageNode newNode = new FirmwarePackageNode("DEVICE");
		
		try {
			newNode.addAttribute("name", name);
		} 
		catch (FirmwarePackageException e) { /* This should never happen */ }
		
		node.setPackageNode(newNode);
		
	}
	
	
	
	/**
	 * Gives the root node access to package information without the root holding the
	 * FirmwarePackage.
	 */
	private class PackageStructureDelegate implements PackageStructureRootNode.FirmwarePackageActions {

		
		public String getPackageInfo() throws MethodException {
			return PackageInformation.convertToString(pack.getInformation());
		}

		
		public String getDeviceInfo(int index) throws MethodException {
			// Valid indices run from 0 to deviceCount-1; anything else becomes a MethodException.
			if (index < 0 || index >= pack.getInformation().getDeviceCount()) {
				throw new MethodException("Invalid device identifier: " + index);
			}
			return DeviceInformation.convertToString(pack.getInformation().getDevice(index));
		}

		
		public String getFileInfo(int index) throws MethodException {
			if (index < 0 || index >= pack.getInformation().getFileCount()) {
				throw new MethodException("Invalid file identifier: " + index);
			}
			return FileInformation.convertToString(pack.getInformation().getFile(index));
		}

	
		/**
		 * A numeric id is used as the index directly. Otherwise the first device whose name
		 * matches is taken. "1" gives 1 and is then range checked; a name with no match leaves -1
		 * and throws.
		 */
		public int getDeviceIndex(String id) throws MethodException {
			int index = -1;
			
			try {
				index = Integer.parseInt(id);
			}
			catch (NumberFormatException e) {
				DeviceInformation[] devices = pack.getInformation().getDevices();
				for (int i = 0; i < devices.length; i++) {
					if (FirmwarePackage.matchDeviceNames(id, devices[i].getName())) {
						index = i;
						break;
					}
				}
			}
			
			if (index < 0 || index >= pack.getInformation().getDeviceCount()) {
				throw new MethodException("Invalid device identifier: " + id);
			}
			
			return index;
		}
	
	
		public void loadDevice(int index, PackageStructureNode node) {
			// An out-of-range index returns without binding, so the node's fwNode stays null.
			if (index < 0 || index >= pack.getInformation().getDeviceCount()) {
				return;
			}

			String name = pack.getInformation().getDevice(index).getName();
			
			try {
				loadActualDevice(pack.getDevice(name).getDevice(), node);
			}
			catch (Exception e) {
				
				LwLogger.logException(e);
				
				loadEmptyDevice(name, node);
			}
			
		}
		
	}
	
	
	
}

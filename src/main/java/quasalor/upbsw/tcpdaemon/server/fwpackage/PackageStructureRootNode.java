/*
 * Root of the package tree. On top of the inherited edit methods it adds four query methods:
 * package information, device information, file information and device node alias. All four
 * forward to a FirmwarePackageActions delegate supplied by the creator. It also passes lazy device
 * loading from device nodes on to the same delegate.
 */
package quasalor.upbsw.tcpdaemon.server.fwpackage;

import quasalor.firmwarepackage.node.FirmwarePackageNode;
import quasalor.protocol.server.lw3.access.AccessID;
import quasalor.protocol.server.lw3.tree.Method;
import quasalor.protocol.server.lw3.tree.MethodException;
import quasalor.protocol.server.lw3.tree.Node;

class PackageStructureRootNode extends PackageStructureNode {

	private static final String METH_PACK_INFO = "getPackageInformation";
	private static final String DESC_PACK_INFO = "[] Returns the package information";
	
	private static final String METH_DEV_INFO = "getDeviceInformation";
	private static final String DESC_DEV_INFO = "[deviceId] Returns the device information for the specified device identifier";
	
	private static final String METH_FILE_INFO = "getFileInformation";
	private static final String DESC_FILE_INFO = "[fileId] Returns the file information for the specified file identifier";
	
	private static final String METH_DEV_NODE = "getDeviceNode";
	private static final String DESC_DEV_NODE = "[deviceId] Returns the device node name for the specified device identifier";

	
	/**
	 * Supplied once in the constructor; every query and device load goes through it.
	 */
	private FirmwarePackageActions packActions;
	
	
	public PackageStructureRootNode(String alias, FirmwarePackageNode node, AccessID owner, FirmwarePackageActions packActions) {
		super(alias, node, owner);
		
		this.packActions = packActions;

		addMethod(new PackageInfoMethod());
		addMethod(new DeviceInfoMethod());
		addMethod(new FileInfoMethod());
		addMethod(new DeviceNodeMethod());
		
	}
	
	
	/**
	 * Linear scan of the direct children; returns the first device node with the given index, or
	 * null if there is none.
	 */
	private PackageStructureNode getDeviceNode(int deviceIndex) {
		
		for (Node node : nodes) {

			if (!(node instanceof PackageStructureDeviceNode)) {
				continue;
			}

			if (deviceIndex != ((PackageStructureDeviceNode)node).getDeviceIndex()) {
				continue;
			}

			return (PackageStructureDeviceNode)node;
			
		}
		
		return null;
	}
	
	//----------------------------------------------------------------------------------------------
	// Call only by PackageStructureDeviceNode
	//----------------------------------------------------------------------------------------------
	
	void loadDevice(PackageStructureNode lwNode) {
		// Only device nodes are forwarded; any other node is ignored.
		if (lwNode instanceof PackageStructureDeviceNode) {
			packActions.loadDevice(((PackageStructureDeviceNode)lwNode).getDeviceIndex(), lwNode);
		}
	}
	
	

	private class PackageInfoMethod extends Method {
		
		public PackageInfoMethod() {
			super(METH_PACK_INFO);
		}
		
		@Override
		public String call(Node node, String[] args, AccessID accessId) throws MethodException {
			return packActions.getPackageInfo();
		}

		@Override
		public String getDescription(Node node) {
			return DESC_PACK_INFO;
		}
		
	}
	
	private class DeviceInfoMethod extends Method {
		
		public DeviceInfoMethod() {
			super(METH_DEV_INFO);
		}
		
		@Override
		public String call(Node node, String[] args, AccessID accessId) throws MethodException {
			checkArgumentCount(args, 1);
			// The argument is converted to an int here; the delegate then range checks it and
			// throws a MethodException if it is out of range.
			return packActions.getDeviceInfo(convertArgumentToInt(args[0]));
		}

		@Override
		public String getDescription(Node node) {
			return DESC_DEV_INFO;
		}
		
	}
	
	private class FileInfoMethod extends Method {
		
		public FileInfoMethod() {
			super(METH_FILE_INFO);
		}
		
		@Override
		public String call(Node node, String[] args, AccessID accessId) throws MethodException {
			checkArgumentCount(args, 1);
			return packActions.getFileInfo(convertArgumentToInt(args[0]));
		}

		@Override
		public String getDescription(Node node) {
			return DESC_FILE_INFO;
		}
		
	}
	
	private class DeviceNodeMethod extends Method {
		
		public DeviceNodeMethod() {
			super(METH_DEV_NODE);
		}
		
		@Override
		public String call(Node node, String[] args, AccessID accessId) throws MethodException {
			checkArgumentCount(args, 1);
			// The id may be an index or a device name. For example, "0" resolves to index 0 and
			// returns "DEVICE0".
			PackageStructureNode deviceNode = getDeviceNode(packActions.getDeviceIndex(args[0]));
			// A valid index can still have no node, for example after removeNode deleted that
			// device branch.
			if (deviceNode == null) {
				throw new MethodException("Node not found!");
			}
			return deviceNode.getAlias();
		}

		@Override
		public String getDescription(Node node) {
			return DESC_DEV_NODE;
		}
		
	}
	
	
	/**
	 * Implemented by PackageStructure's inner delegate, which reads from the open FirmwarePackage.
	 */
	interface FirmwarePackageActions {
		
		public String getPackageInfo() throws MethodException;
		public String getDeviceInfo(int index) throws MethodException;
		public String getFileInfo(int index) throws MethodException;
		public int getDeviceIndex(String id) throws MethodException;
		
		public void loadDevice(int index, PackageStructureNode node);
		
	}
	
	
	
}

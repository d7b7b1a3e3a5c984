/*
 * Placeholder node for one device, whose backing package node is attached only when its children
 * or properties are first read. Each overridden read accessor calls loadDevice first. That method
 * asks the root parent to bind and populate this node, then applies the event dispatcher to the
 * whole new subtree.
 */
package quasalor.upbsw.tcpdaemon.server.fwpackage;

import quasalor.protocol.server.lw3.access.AccessID;
import quasalor.protocol.server.lw3.event.EventDispatcher;
import quasalor.protocol.server.lw3.tree.Node;
import quasalor.protocol.server.lw3.tree.Property;

class PackageStructureDeviceNode extends PackageStructureNode {

	private int deviceIndex;
	
	public PackageStructureDeviceNode(String alias, AccessID owner, int deviceIndex) {
		super(alias, null, owner);
		this.deviceIndex = deviceIndex;
	}
	
	
	public int getDeviceIndex() {
		return deviceIndex;
	}
	
	
	/**
	 * Synchronized together with the fwNode check, so a load binds once. If the delegate leaves
	 * fwNode null, for example for an invalid index, every later access tries again.
	 */
	private synchronized void loadDevice() {
		if (fwNode != null) {
			return;
		}
		
		// The dispatcher is detached while the subtree is built and then passed down to all the
		// new children in one step.
		EventDispatcher temp = eventDispatcher;
		eventDispatcher = null;
		((PackageStructureRootNode)parent).loadDevice(this);
		setEventDispatcherDeep(temp);
		
	}
	
	/**
	 * Before loading, the dispatcher is only stored; loadDevice later pushes it down to the
	 * subtree.
	 */
	@Override
	public synchronized void setEventDispatcherDeep(EventDispatcher eventDispatcher) {

		if (fwNode != null) {
			
			super.setEventDispatcherDeep(eventDispatcher);
			
		}
		else {
		
			this.eventDispatcher = eventDispatcher;
			
		}
		
	}
	
	
	//----------------------------------------------------------------------------------------------
	// Node
	//----------------------------------------------------------------------------------------------
	
	@Override
	public int getNodeCount() {
		
		loadDevice();
		
		return super.getNodeCount();
	}
	
	@Override
	public Node getNode(String alias) {
		
		loadDevice();
		
		return super.getNode(alias);
	}
	
	@Override
	public Node getNode(int index) {
		
		loadDevice();
		
		return super.getNode(index);
	}
	
	@Override
	public int getPropertyCount() {
		
		loadDevice();
		
		return super.getPropertyCount();
	}
	
	@Override
	public Property getProperty(int index) {
		
		loadDevice();
		
		return super.getProperty(index);
	}
	
	@Override
	public Property getProperty(String alias) {
		
		loadDevice();
		
		return super.getProperty(alias);
	}


	
}

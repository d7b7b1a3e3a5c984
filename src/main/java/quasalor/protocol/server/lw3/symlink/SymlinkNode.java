package quasalor.protocol.server.lw3.symlink;

import quasalor.protocol.server.lw3.event.EventDispatcher;
import quasalor.protocol.server.lw3.tree.Method;
import quasalor.protocol.server.lw3.tree.Node;
import quasalor.protocol.server.lw3.tree.Property;

/**
 * The SymlinkNode object is symlinking another node within the protocol tree.<br>
 * <br>
 * Via this symlink object, external software components can implement symlinking functionality under a static location within the protocol<br>
 * tree (when a node is more dynamic than the tree itself).<br>
 * <br>
 * A SymlinkNode object can be attached anywhere within the protocol tree, as a child to another node object. The SymlinkNode object provides <br>
 * symlinking functionality to the specified target node object.<br>
 * <br>
 * Example.: A SymlinkNode object with the alias of "timecode" is attached as a child of the "tally" node-object. The SymlinkNode object is <br>
 * symlinking (has target set to) the "timecode" node within the "Device Specific" node object. Accessing the "timecode" node object via the <br>
 * protocol, both the original node (in the "Device Specific" node object) and its symlinked copy (in the "tally" node object) can be used <br>
 * for accessing the same "timecode" object functionality and data.<br>
 * <br>
 * By default, the node holds symlinked child elements first and then the physical child elements next. To have the physical child<br>
 * elements first and then the symlinked child elements next, create the node via createWithSymlinkedSortedLast(...).<br>
 * <br>
 * The getPhysicalNodeCount() etc methods count only the physical child objects, while the getSymlinkedNodeCount() etc methods count<br>
 * only the symlinked ones. When the getNodeCount() (etc) methods is called, both the physical and symlinked counts summed<br>
 * together is returned as a result. This results in that the chain of ID's will always be valid and correct within the symlinked nodes, even<br>
 * if using getNode(...) to access elements via the sorted linear ID.
 */
public class SymlinkNode extends Node {
	/** The node being symlinked */
	private Node target;
	/** The symlink sort object */
	private SymlinkSort sort;
	/** The symlink event interceptor */
	private SymlinkEventInterceptor interceptor;

	/**
	 * Symlinks the given target node object; creates the symlinked version of the target with the given alias name.<br>
	 * <br>
	 * When the symlinked version is sorted (i.e. when the properties etc are listed back to the client), props etc are sorted as such that<br>
	 * the symlinked (virtual) objects comes first, and then the originals after that.
	 * @param alias The symlink name/alias
	 * @param target The target (node) to symlink
	 * @param isPublic True to make the symlink public (trusted clients can discover this), or false to hide the symlink (from trusted clients)
	 * @return SymlinkNode
	 */
	public static SymlinkNode createWithSymlinkedSortedFirst(final String alias, final Node target, final boolean isPublic) {
		return new SymlinkNode(alias, target, isPublic, true);
	}

	/**
	 * Symlinks the given target node object; creates the symlinked version of the target with the given alias name.<br>
	 * <br>
	 * When the symlinked version is sorted (i.e. when the properties etc are listed back to the client), props etc are sorted as such that<br>
	 * the originals comes first, and then the symlinked (virtual) objects after that.
	 * @param alias The symlink name/alias
	 * @param target The target (node) to symlink
	 * @param isPublic True to make the symlink public (trusted clients can discover this), or false to hide the symlink (from trusted clients)
	 * @return SymlinkNode
	 */
	public static SymlinkNode createWithSymlinkedSortedLast(final String alias, final Node target, final boolean isPublic) {
		return new SymlinkNode(alias, target, isPublic, false);
	}

	/**
	 * Symlinks the given target node object; creates the symlinked version of the target with the given alias name.<br>
	 * Notice that this is marked as a hidden object, so this symlink cannot be accessed publicly (i.e. it cannot be discovered by trusted clients).<br>
	 * <br>
	 * When the symlinked version is sorted (i.e. when the properties etc are listed back to the client), props etc are sorted as such that<br>
	 * the symlinked (virtual) objects comes first, and then the originals after that.
	 * @param alias The symlink name/alias
	 * @param target The target (node) to symlink
	 */
	public SymlinkNode(final String alias, final Node target) {
		this(alias, target, false);
	}

	/**
	 * Symlinks the given target node object; creates the symlinked version of the target with the given alias name.<br>
	 * <br>
	 * When the symlinked version is sorted (i.e. when the properties etc are listed back to the client), props etc are sorted as such that<br>
	 * the symlinked (virtual) objects comes first, and then the originals after that.
	 * @param alias The symlink name/alias
	 * @param target The target (node) to symlink
	 * @param isPublic True to make the symlink public (trusted clients can discover this), or false to hide the symlink (from trusted clients)
	 */
	public SymlinkNode(final String alias, final Node target, final boolean isPublic) {
		this(alias, target, isPublic, true);
	}

	/**
	 * Symlinks the given target node object; creates the symlinked version of the target with the given alias name.<br>
	 * @param alias The symlink name/alias
	 * @param target The target (node) to symlink
	 * @param isPublic True to make the symlink public (trusted clients can discover this), or false to hide the symlink (from trusted clients)
	 * @param sortSymlinkedFirst True to sort the symlinked objects in the beginning, and then the physical ones in the end, or false for vice versa
	 */
	private SymlinkNode(final String alias, final Node target, final boolean isPublic, boolean sortSymlinkedFirst) {
		super(alias, isPublic);
		
		// Every symlinked lookup delegates to the target, so it is required.
		if (target == null) {
			throw new NullPointerException("The target cannot be null!");
		}
		
		// Register the target
		this.target = target;
		// Both helpers only store this reference, so handing it out before construction ends is
		// enough.
		this.sort = new DefaultSymlinkSort(this, sortSymlinkedFirst);
		this.interceptor = new SymlinkEventInterceptor(this);
	}

	/**
	 * Get the target node being symlinked
	 * @return Node
	 */
	public Node getTarget() {
		return this.target;
	}

	@Override
	public void setEventDispatcherDeep(final EventDispatcher eventDispatcher) {
		// Read before the super call, so the interceptor can be taken off the previous dispatcher.
		EventDispatcher oldEventDispatcher = this.eventDispatcher;
		super.setEventDispatcherDeep(eventDispatcher);
		
		// Remove/add the event interceptor
		if (oldEventDispatcher != null && !oldEventDispatcher.equals(eventDispatcher)) {
			oldEventDispatcher.removeEventInterceptor(interceptor);
		}
		if (eventDispatcher != null && !eventDispatcher.equals(oldEventDispatcher)) {
			eventDispatcher.addEventInterceptor(interceptor);
		}
	}

	/**
	 * Physical accessors see only this node's own children, unsorted and without the target's. A
	 * null alias matches nothing and gives -1.
	 */
	public Node getPhysicalNode(int index) {
		synchronized (nodesSemaphore) {
			if (index < 0 || index >= nodes.size()) {
				return null;
			}
			return nodes.get(index);
		}
	}

	public String getPhysicalNodeAlias(int index) {
		synchronized (nodesSemaphore) {
			if (index < 0 || index >= nodes.size()) {
				return null;
			}
			return nodes.get(index).getAlias();
		}
	}
	
	public int getPhysicalNodeIndex(String alias) {
		synchronized (nodesSemaphore) {
			for (int i = 0; i < nodes.size(); i++) {
				if (nodes.get(i).getAlias().equalsIgnoreCase(alias)) {
					return i;
				}
			}
			return -1;
		}
	}

	public int getPhysicalNodeCount() {
		synchronized (nodesSemaphore) {
			return nodes.size();
		}
	}
	
	/**
	 * Symlinked accessors delegate straight to the target. Nothing is held here, so they always
	 * reflect the target's current children.
	 */
	public Node getSymlinkedNode(int index) {
		return target.getNode(index);
	}

	public String getSymlinkedNodeAlias(int index) {
		Node node = target.getNode(index);
		return (node == null ? null : node.getAlias());
	}
	
	public int getSymlinkedNodeIndex(String alias) {
		return target.getNodeIndex(alias);
	}

	public int getSymlinkedNodeCount() {
		return target.getNodeCount();
	}

	@Override
	public Node addNodeAt(final Node node, final int index) {
		synchronized (nodesSemaphore) {
			// *TODO* we can do better (full circular reference detection), target's parents etc
			if (node.equals(this) || node.equals(parent) || node.equals(target)) {
				throw new IllegalArgumentException("Circular reference detected!");
			}
			
			// If the alias already exists, physical or symlinked, the existing node is returned.
			// Nothing is added and no event fires.
			Node oldNode = getNode(node.getAlias()); 
			if (oldNode != null) {
				return oldNode;
			}

			// Appended to the physical list.
			nodes.add(node);
			setNodeParent(node, this);
			fireNodeCreatedEvent(this, node);
			return node;
		}
	}

	@Override
	public void removeNode(int index) {
		synchronized (nodesSemaphore) {
			// The index is the sorted one. A symlinked child found here is not in the physical
			// list, so the removal fails and the target is left untouched.
			Node removed = getNode(index);
			if (removed != null && nodes.remove(removed)) {
				setNodeParent(removed, null);
				fireNodeDeletedEvent(this, removed);
			}
		}
	}

	@Override
	public Node getNode(final String alias) {
		synchronized (nodesSemaphore) {
			if (alias == null) {
				return null;
			}

			// Try physical
			int physicalIndex = getPhysicalNodeIndex(alias);
			if (physicalIndex >= 0 && physicalIndex < getPhysicalNodeCount()) {
				return getPhysicalNode(physicalIndex);
				
			// Try symlinked
			} else {
				int symlinkIndex = getSymlinkedNodeIndex(alias);
				if (symlinkIndex >= 0 && symlinkIndex < getSymlinkedNodeCount()) {
					return getSymlinkedNode(symlinkIndex);
				}
			}
			
			return null;
		}
	}

	@Override
	public Node getNode(int index) {
		synchronized (nodesSemaphore) {
			// Valid indices span both lists: 0 to physical count + symlinked count - 1.
			if (index < 0 || index > getNodeCount() - 1) {
				return null;
			}
			// Resolving through the alias means an alias present in both lists returns the
			// physical entry at both of its positions.
			return getNode(sort.getSortedNodeAlias(index));
		}
	}

	@Override
	public int getNodeCount() {
		synchronized (nodesSemaphore) {
			// The sum gives the linear index space that DefaultSymlinkSort maps over.
			return getPhysicalNodeCount() + getSymlinkedNodeCount();
		}
	}

	public Property getPhysicalProperty(int index) {
		synchronized (propertiesSemaphore) {
			if (index < 0 || index >= properties.size()) {
				return null;
			}
			return properties.get(index);
		}
	}

	public String getPhysicalPropertyAlias(int index) {
		synchronized (propertiesSemaphore) {
			if (index < 0 || index >= properties.size()) {
				return null;
			}
			return properties.get(index).getAlias();
		}
	}
	
	public int getPhysicalPropertyIndex(String alias) {
		synchronized (propertiesSemaphore) {
			for (int i = 0; i < properties.size(); i++) {
				if (properties.get(i).getAlias().equalsIgnoreCase(alias)) {
					return i;
				}
			}
			return -1;
		}
	}

	public int getPhysicalPropertyCount() {
		synchronized (propertiesSemaphore) {
			return properties.size();
		}
	}

	public Property getSymlinkedProperty(int index) {
		return target.getProperty(index);
	}

	public String getSymlinkedPropertyAlias(int index) {
		Property prop = target.getProperty(index);
		return (prop == null ? null : prop.getAlias());
	}

	public int getSymlinkedPropertyIndex(String alias) {
		return target.getPropertyIndex(alias);
	}
	
	public int getSymlinkedPropertyCount() {
		return target.getPropertyCount();
	}

	@Override
	public Property addPropertyAt(final Property property, final int index) {
		synchronized (propertiesSemaphore) {
			// An existing property with this alias takes the new value instead of a new one being
			// added. If it comes from the target, the target's property is the one changed.
			Property oldProperty = getProperty(property.getAlias()); 
			if (oldProperty != null) {
				oldProperty.setValue(property.getValue());
				return oldProperty;
			}

			// No event is fired for an added property.
			setPropertyParent(property, this);
			properties.add(property);
			return property;
		}
	}

	@Override
	public void removeProperty(int index) {
		synchronized (propertiesSemaphore) {
			// Only physical properties are removed. A symlinked one at this sorted index stays in
			// the target.
			Property prop = getProperty(index);
			if (prop != null && properties.remove(prop)) {
				setPropertyParent(prop, null);
			}
		}
	}

	@Override
	public Property getProperty(final String alias) {
		synchronized (propertiesSemaphore) {
			if (alias == null) {
				return null;
			}

			// Try physical
			int physicalIndex = getPhysicalPropertyIndex(alias);
			if (physicalIndex >= 0 && physicalIndex < getPhysicalPropertyCount()) {
				return getPhysicalProperty(physicalIndex);
				
			// Try symlinked
			} else {
				int symlinkIndex = getSymlinkedPropertyIndex(alias);
				if (symlinkIndex >= 0 && symlinkIndex < getSymlinkedPropertyCount()) {
					return getSymlinkedProperty(symlinkIndex);
				}
			}
			
			return null;
		}
	}

	@Override
	public Property getProperty(int index) {
		synchronized (propertiesSemaphore) {
			// Valid indices span both lists: 0 to physical count + symlinked count - 1.
			if (index < 0 || index > getPropertyCount() - 1) {
				return null;
			}
			return getProperty(sort.getSortedPropertyAlias(index));
		}
	}

	@Override
	public int getPropertyCount() {
		synchronized (propertiesSemaphore) {
			return getPhysicalPropertyCount() + getSymlinkedPropertyCount();
		}
	}

	public Method getPhysicalMethod(int index) {
		synchronized (methodsSemaphore) {
			if (index < 0 || index >= methods.size()) {
				return null;
			}
			return methods.get(index);
		}
	}

	public String getPhysicalMethodAlias(int index) {
		synchronized (methodsSemaphore) {
			if (index < 0 || index >= methods.size()) {
				return null;
			}
			return methods.get(index).getAlias();
		}
	}
	
	public int getPhysicalMethodIndex(String alias) {
		synchronized (methodsSemaphore) {
			for (int i = 0; i < methods.size(); i++) {
				if (methods.get(i).getAlias().equalsIgnoreCase(alias)) {
					return i;
				}
			}
			return -1;
		}
	}

	public int getPhysicalMethodCount() {
		synchronized (methodsSemaphore) {
			return methods.size();
		}
	}
	
	public Method getSymlinkedMethod(int index) {
		return target.getMethod(index);
	}

	public String getSymlinkedMethodAlias(int index) {
		Method method = target.getMethod(index);
		return (method == null ? null : method.getAlias());
	}
	
	public int getSymlinkedMethodIndex(String alias) {
		return target.getMethodIndex(alias);
	}

	public int getSymlinkedMethodCount() {
		return target.getMethodCount();
	}

	@Override
	public Method addMethodAt(Method method, int index) {
		synchronized (methodsSemaphore) {
			// An existing method with this alias is removed first. If the count did not drop, null
			// is returned and nothing is added.
			Method oldMethod = getMethod(method.getAlias());
			if (oldMethod != null) {
				int count = getMethodCount();
				removeMethod(oldMethod);
				if (count >= getMethodCount()) {
					return null;
				}
			}

			// Appended to the physical list.
			methods.add(method);
			return method;
		}
	}

	@Override
	public void removeMethod(int index) {
		synchronized (methodsSemaphore) {
			// Only a physical method is actually removed from this node's list.
			Method method = getMethod(index);
			if (method != null) {
				methods.remove(method);
			}
		}
	}

	@Override
	public Method getMethod(final String alias) {
		synchronized (methodsSemaphore) {
			if (alias == null) {
				return null;
			}

			// Try physical
			int physicalIndex = getPhysicalMethodIndex(alias);
			if (physicalIndex >= 0 && physicalIndex < getPhysicalMethodCount()) {
				return getPhysicalMethod(physicalIndex);
				
			// Try symlinked
			} else {
				int symlinkIndex = getSymlinkedMethodIndex(alias);
				if (symlinkIndex >= 0 && symlinkIndex < getSymlinkedMethodCount()) {
					return getSymlinkedMethod(symlinkIndex);
				}
			}
			
			return null;
		}
	}

	@Override
	public Method getMethod(int index) {
		synchronized (methodsSemaphore) {
			if (index < 0 || index > getMethodCount() - 1) {
				return null;
			}
			return getMethod(sort.getSortedMethodAlias(index));
		}
	}

	@Override
	public int getMethodCount() {
		synchronized (methodsSemaphore) {
			return getPhysicalMethodCount() + getSymlinkedMethodCount();
		}
	}

}

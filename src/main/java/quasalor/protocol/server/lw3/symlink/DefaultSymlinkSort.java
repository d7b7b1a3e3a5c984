package quasalor.protocol.server.lw3.symlink;

/**
 * Presents a node's symlinked and physical lists as one linear list, in either order. Example:
 * with 2 symlinked and 3 physical entries, symlinked first, indices 0-1 are symlinked 0-1 and
 * indices 2-4 are physical 0-2.
 */
class DefaultSymlinkSort implements SymlinkSort {
	/** The symlinked node */
	private SymlinkNode node;
	/** True when the symlinked nodes should be first in the sorting, and false otherwise */
	private boolean sortSymlinkedFirst;
	
	/**
	 * Create a symlink sort
	 * @param node Node to be sorted
	 * @param sortSymlinkedFirst True to sort the symlinked stuff up front, false to sort them in the end
	 */
	public DefaultSymlinkSort(SymlinkNode node, boolean sortSymlinkedFirst) {
		this.node = node;
		this.sortSymlinkedFirst = sortSymlinkedFirst;
	}

	@Override
	public String getSortedNodeAlias(int index) {
		// Counts are read on every call, so changes in this node or in its target show up at once.
		int physicalCount = node.getPhysicalNodeCount();
		int symlinkCount = node.getSymlinkedNodeCount();
		// Sort symlinks first
		if (sortSymlinkedFirst && index < symlinkCount) {
			return node.getSymlinkedNodeAlias(index);
		}
		// Physical ones after the symlinked ones
		if (sortSymlinkedFirst && index >= symlinkCount) {
			return node.getPhysicalNodeAlias(index - symlinkCount);
		}
		// Sort physical at first
		if (!sortSymlinkedFirst && index < physicalCount) {
			return node.getPhysicalNodeAlias(index);
		}
		// Symlinked ones after the physical ones
		return node.getSymlinkedNodeAlias(index - physicalCount);
	}

	@Override
	public String getSortedPropertyAlias(int index) {
		// Same mapping as for nodes, over the property lists.
		int physicalCount = node.getPhysicalPropertyCount();
		int symlinkCount = node.getSymlinkedPropertyCount();
		// Sort symlinks first
		if (sortSymlinkedFirst && index < symlinkCount) {
			return node.getSymlinkedPropertyAlias(index);
		}
		// Physical ones after the symlinked ones
		if (sortSymlinkedFirst && index >= symlinkCount) {
			return node.getPhysicalPropertyAlias(index - symlinkCount);
		}
		// Sort physical at first
		if (!sortSymlinkedFirst && index < physicalCount) {
			return node.getPhysicalPropertyAlias(index);
		}
		// Symlinked ones after the physical ones
		return node.getSymlinkedPropertyAlias(index - physicalCount);
	}

	@Override
	public String getSortedMethodAlias(int index) {
		// Same mapping as for nodes, over the method lists.
		int physicalCount = node.getPhysicalMethodCount();
		int symlinkCount = node.getSymlinkedMethodCount();
		// Sort symlinks first
		if (sortSymlinkedFirst && index < symlinkCount) {
			return node.getSymlinkedMethodAlias(index);
		}
		// Physical ones after the symlinked ones
		if (sortSymlinkedFirst && index >= symlinkCount) {
			return node.getPhysicalMethodAlias(index - symlinkCount);
		}
		// Sort physical at first
		if (!sortSymlinkedFirst && index < physicalCount) {
			return node.getPhysicalMethodAlias(index);
		}
		// Symlinked ones after the physical ones
		return node.getSymlinkedMethodAlias(index - physicalCount);
	}

	@Override
	public int getSortedNodeIndex(String alias) {
		// The physical list is checked first, so an alias found in both lists resolves to its
		// physical position, as SymlinkNode.getNode(String) does.
		int physicalIndex = node.getPhysicalNodeIndex(alias);
		int symlinkIndex = node.getSymlinkedNodeIndex(alias);
		int physicalCount = node.getPhysicalNodeCount();
		int symlinkCount = node.getSymlinkedNodeCount();
		// Physical, shifted when the symlinked stuffs come first
		if (physicalIndex >= 0) {
			// Example: with 2 symlinked entries first, physical index 1 becomes sorted index 3.
			return physicalIndex + (sortSymlinkedFirst ? symlinkCount : 0);
		// Symlinked, shifted when the physical stuffs come first
		} else if (symlinkIndex >= 0) {
			// Example: with 3 physical entries first, symlinked index 0 becomes sorted index 3.
			return symlinkIndex + (sortSymlinkedFirst ? 0 : physicalCount);
		// Not found
		} else {
			return -1;
		}
	}

	@Override
	public int getSortedPropertyIndex(String alias) {
		int physicalIndex = node.getPhysicalPropertyIndex(alias);
		int symlinkIndex = node.getSymlinkedPropertyIndex(alias);
		int physicalCount = node.getPhysicalPropertyCount();
		int symlinkCount = node.getSymlinkedPropertyCount();
		// Physical, shifted when the symlinked stuffs come first
		if (physicalIndex >= 0) {
			return physicalIndex + (sortSymlinkedFirst ? symlinkCount : 0);
		// Symlinked, shifted when the physical stuffs come first
		} else if (symlinkIndex >= 0) {
			return symlinkIndex + (sortSymlinkedFirst ? 0 : physicalCount);
		// Not found
		} else {
			return -1;
		}
	}

	@Override
	public int getSortedMethodIndex(String alias) {
		int physicalIndex = node.getPhysicalMethodIndex(alias);
		int symlinkIndex = node.getSymlinkedMethodIndex(alias);
		int physicalCount = node.getPhysicalMethodCount();
		int symlinkCount = node.getSymlinkedMethodCount();
		// Physical, shifted when the symlinked stuffs come first
		if (physicalIndex >= 0) {
			return physicalIndex + (sortSymlinkedFirst ? symlinkCount : 0);
		// Symlinked, shifted when the physical stuffs come first
		} else if (symlinkIndex >= 0) {
			return symlinkIndex + (sortSymlinkedFirst ? 0 : physicalCount);
		// Not found
		} else {
			return -1;
		}
	}

}

package quasalor.gui.components.treetable.model;

import javax.swing.event.EventListenerList;
import javax.swing.event.TreeModelEvent;
import javax.swing.event.TreeModelListener;
import javax.swing.tree.TreePath;

import quasalor.gui.components.treetable.TreeTableModel;

/**
 * Base of the tree table models: holds the root and the tree model listeners, and fires the tree
 * model events.
 */
public abstract class AbstractTreeTableModel implements TreeTableModel {

	/**
	 * Root node of the tree, may be null for an empty tree.
	 */
	protected Object root;

	/**
	 * Registered tree model listeners. Like DefaultTreeModel, the fire methods notify the last
	 * registered first, so a JTree's UI updates its rows before the JTree itself.
	 */
	private EventListenerList listenerList = new EventListenerList();

	/**
	 * Constructor of the AbstractTreeTableModel.
	 * 
	 * @param root Root node of the tree.
	 */
	public AbstractTreeTableModel(Object root) {
		this.root = root;
	}

	@Override
	public Object getRoot() {
		return root;
	}

	@Override
	public boolean isLeaf(Object node) {
		return getChildCount(node) == 0;
	}

	/**
	 * Edits go through setValueAt, so a change from the tree itself is ignored.
	 */
	@Override
	public void valueForPathChanged(TreePath path, Object newValue) {
	}

	@Override
	public int getIndexOfChild(Object parent, Object child) {
		for (int i = 0; i < getChildCount(parent); i++) {
			if (getChild(parent, i).equals(child)) {
				return i;
			}
		}
		return -1;
	}

	@Override
	public void addTreeModelListener(TreeModelListener l) {
		listenerList.add(TreeModelListener.class, l);
	}

	@Override
	public void removeTreeModelListener(TreeModelListener l) {
		listenerList.remove(TreeModelListener.class, l);
	}

	/**
	 * Get path to a child node.
	 * 
	 * @param node Ancestor node the path starts with.
	 * @param child Tree node.
	 * @return Nodes from node down to the child's parent, without the child.
	 */
	public abstract Object[] getPathToChild(Object node, Object child);

	/**
	 * Notify listeners that nodes changed.
	 * 
	 * @param source Source of the event.
	 * @param path Path to the parent of the changed nodes.
	 * @param indices Indices of the changed nodes.
	 * @param children Changed nodes.
	 */
	protected void fireTreeNodesChanged(Object source, Object[] path, int[] indices, Object[] children) {
		TreeModelEvent e = new TreeModelEvent(source, path, indices, children);
		Object[] listeners = listenerList.getListenerList();
		for (int i = listeners.length - 2; i >= 0; i -= 2) {
			((TreeModelListener) listeners[i + 1]).treeNodesChanged(e);
		}
	}

	/**
	 * Notify listeners that nodes were inserted.
	 * 
	 * @param source Source of the event.
	 * @param path Path to the parent of the new nodes.
	 * @param indices Indices of the new nodes.
	 * @param children New nodes.
	 */
	protected void fireTreeNodesInserted(Object source, Object[] path, int[] indices, Object[] children) {
		TreeModelEvent e = new TreeModelEvent(source, path, indices, children);
		Object[] listeners = listenerList.getListenerList();
		for (int i = listeners.length - 2; i >= 0; i -= 2) {
			((TreeModelListener) listeners[i + 1]).treeNodesInserted(e);
		}
	}

	/**
	 * Notify listeners that nodes were removed.
	 * 
	 * @param source Source of the event.
	 * @param path Path to the former parent of the nodes.
	 * @param indices Former indices of the nodes.
	 * @param children Removed nodes.
	 */
	protected void fireTreeNodesRemoved(Object source, Object[] path, int[] indices, Object[] children) {
		TreeModelEvent e = new TreeModelEvent(source, path, indices, children);
		Object[] listeners = listenerList.getListenerList();
		for (int i = listeners.length - 2; i >= 0; i -= 2) {
			((TreeModelListener) listeners[i + 1]).treeNodesRemoved(e);
		}
	}

	/**
	 * Notify listeners that the structure below a node changed.
	 * 
	 * @param source Source of the event.
	 * @param path Path to the changed node.
	 * @param indices Indices of the changed nodes.
	 * @param children Changed nodes.
	 */
	protected void fireTreeStructureChanged(Object source, Object[] path, int[] indices, Object[] children) {
		TreeModelEvent e = new TreeModelEvent(source, path, indices, children);
		Object[] listeners = listenerList.getListenerList();
		for (int i = listeners.length - 2; i >= 0; i -= 2) {
			((TreeModelListener) listeners[i + 1]).treeStructureChanged(e);
		}
	}
}

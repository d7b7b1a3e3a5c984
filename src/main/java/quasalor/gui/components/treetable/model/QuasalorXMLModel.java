package quasalor.gui.components.treetable.model;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;

import javax.imageio.ImageIO;
import javax.swing.ImageIcon;

import quasalor.firmwarepackage.FirmwarePackage;
import quasalor.firmwarepackage.FirmwarePackageException;
import quasalor.firmwarepackage.attribute.FirmwarePackageAttribute;
import quasalor.firmwarepackage.node.FirmwarePackageNode;
import quasalor.firmwarepackage.syntax.XMLAttributes;
import quasalor.gui.components.treetable.CombinedData;
import quasalor.gui.components.treetable.TreeTableModel;
import quasalor.utilities.Resource;
import quasalor.utilities.logger.LwLogger;

/**
 * Firmware package tree table model.
 */
@SuppressWarnings("boxing")
public class QuasalorXMLModel extends AbstractTreeTableModel {

    /**
     * List of column names.
     */
    protected static final String[] COLUMN_NAMES = new String[] {"Nodes", "Values"};
    /**
     * List of column types.
     */
    protected static final Class<?>[] COLUMN_TYPES = new Class<?>[] {TreeTableModel.class, CombinedData.class};
    /**
     * Column index of the node values.
     */
    protected static final int COLUMN_NODES = 0;
    /**
     * Column index of the values.
     */
    protected static final int COLUMN_VALUES = 1;
    /**
     * Currently loaded firmware package.
     */
    protected FirmwarePackage pack;

    /**
     * The main constructor of QuasalorXMLModel.
     */
    public QuasalorXMLModel(FirmwarePackage pack) throws FirmwarePackageException {
        super(null);
        this.pack = pack;
        // RootNode throws if the package has no root node, so this model is never built with a
        // half-set root.
        setRoot(new RootNode(pack));
    }

    /**
     * Empty constructor.
     */
    public QuasalorXMLModel() {
        // pack stays null here, so loadNode needs the other constructor.
        super(null);
    }

    /**
     * Set the root node of the tree structure.
     */
    protected void setRoot(final Object root) {
        this.root = root;
        if (root != null) {
            // A null root fires no event.
            fireTreeStructureChanged(root, new Object[] {root}, new int [0], new Object [0]);
        }
    }

    @Override
    public int getColumnCount() {
        return COLUMN_NAMES.length;
    }

    @Override
    public String getColumnName(int column) {
        // Only 0 and 1 are valid; other indexes throw ArrayIndexOutOfBoundsException.
        return COLUMN_NAMES[column];
    }

    @Override
    public Class<?> getColumnClass(int column) {
        return COLUMN_TYPES[column];
    }

    @Override
    public Object getValueAt(Object node, int column) {
        if (node instanceof FirmwarePackageNode) {
            return getValueForNode((FirmwarePackageNode) node, column);
        } else if (node instanceof FirmwarePackageAttribute) {
            return getValueForAttribute((FirmwarePackageAttribute) node, column);
        }
        return null;
    }

    /**
     * Get a table cell for firmware package node.
     * 
     * @param node Current node row.
     * @param column Current column of the node.
     * @return Cell value.
     */
    protected Object getValueForNode(final FirmwarePackageNode node, int column) {
        switch (column) {
            case COLUMN_NODES:
                // The label is parent alias + "/" + own alias, e.g. "DEVICE" and "PORT" give
                // "DEVICE/PORT". No slash is added when the first part already starts with "/".
                String ret = (node.getParent() == null ? node.getAlias() : node.getParent().getAlias());
                if (!ret.startsWith("/")) {
                    ret += "/";
                }
                ret += node.getAlias();
                return ret;
            case COLUMN_VALUES:
                // The value column returns the node itself; CombinedData then picks how it is
                // shown.
                return node;
            default:
                return null;
        }
    }

    /**
     * Get a table cell for firmware package attribute.
     * 
     * @param attribute Current attribute row.
     * @param column Current column of the attribute.
     * @return Cell value.
     */
    protected Object getValueForAttribute(final FirmwarePackageAttribute attribute, int column) {
        switch (column) {
            case COLUMN_NODES:
                // Attributes are labeled "parentAlias/alias", with no check for a leading slash.
                return (attribute.getParent() == null ? attribute.getAlias() : attribute.getParent().getAlias() + "/"
                        + attribute.getAlias());
            case COLUMN_VALUES:
                return attribute;
            default:
                return null;
        }
    }

    @Override
    public void setValueAt(Object aValue, Object node, int column, int row) {
        boolean changed = false;

        if (node instanceof FirmwarePackageNode) {
            changed = setValueForNode((FirmwarePackageNode) node, column, aValue);
        } else if (node instanceof FirmwarePackageAttribute) {
            changed = setValueForAttribute((FirmwarePackageAttribute) node, column, aValue);
        } else {
            return;
        }
        if (changed) {
            // The path runs from root down to the direct parent and does not include node itself.
            Object[] path = getPathToChild(root, node);
            Object parent = path[path.length - 1];
            int index = getIndexOfChild(parent, node);
            this.fireTreeNodesChanged(node, path, new int[] {index}, new Object[] {node});
        }
    }

    /**
     * Set value for a node cell.
     * 
     * @param node Firmware node.
     * @param aValue Value to set.
     * @return True if value was changed.
     */
    protected boolean setValueForNode(FirmwarePackageNode node, int column, Object aValue) {
        if (column == COLUMN_VALUES && aValue instanceof String) {
            String value = (String) aValue;

            try {
                // Only yes/true/no/false are written. Any other string writes nothing and reports
                // no change.
                if (value.equals("yes") || value.equals("true")) {
                    node.getAttribute("enabled").setValue(value);

                } else if (value.equals("no") || value.equals("false")) {
                    node.getAttribute("enabled").setValue(value);
                } else {
                    return false;
                }
                return true;
            } catch (FirmwarePackageException e) {
                // A node without "enabled" reports no change.
                return false;
            }
        }
        return false;
    }

    /**
     * Set value for a attribute cell.
     * 
     * @param attribute Firmware attribute.
     * @param aValue Value to set.
     * @return True if value was changed.
     */
    protected boolean setValueForAttribute(FirmwarePackageAttribute attribute, int column, Object aValue) {
        if (column == COLUMN_VALUES && aValue instanceof String) {
            String value = (String) aValue;
            // Comparing display values before and after keeps a no-op edit from firing an event. A
            // null old value counts as a change.
            String oldValue = attribute.getDisplayValue();

            attribute.setValue(value);
            return (oldValue == null || !oldValue.equals(attribute.getDisplayValue()));
        }
        return false;
    }

    @Override
    public void addNode(Object aValue, Object node) {
        // Only FirmwarePackageNode can take children.
        if (!(node instanceof FirmwarePackageNode)) {
            return;
        }
        Object actualValue = aValue;
        FirmwarePackageNode n = (FirmwarePackageNode) node;

        if (aValue instanceof FirmwarePackageNode) {
            FirmwarePackageNode newNode = n.addNode((FirmwarePackageNode) aValue);

            // The parent may return a different instance than the one passed. The event must name
            // the instance actually in the tree.
            if (!newNode.equals(aValue)) {
                actualValue = newNode;
            }
        } else if (aValue instanceof FirmwarePackageAttribute) {
            FirmwarePackageAttribute newAttribute = n.addAttribute((FirmwarePackageAttribute) aValue);

            if (!newAttribute.equals(aValue)) {
                actualValue = newAttribute;
            }
        } else {
            return;
        }

        // The index and path are looked up after insertion, when the child is already in place.
        int index = getIndexOfChild(node, actualValue);
        Object[] path = getPathToChild(root, actualValue);

        fireTreeNodesInserted(node, path, new int[] {index}, new Object[] {actualValue});
    }

    @Override
    public void removeNode(Object node) {
        if (node == null || node == root) {
            return;
        }
        // The path and index are taken before removal, while the node can still be found under its
        // parent.
        Object[] path = getPathToChild(root, node);
        Object parent = path[path.length - 1];
        if (parent == null || !(parent instanceof FirmwarePackageNode)) {
            return;
        }
        int index = getIndexOfChild(parent, node);
        if (index < 0) {
            return;
        }
        // A failed removal fires no removed event.
        if (node instanceof FirmwarePackageNode) {
            try {
                ((FirmwarePackageNode) parent).removeNode((FirmwarePackageNode) node);
            } catch (FirmwarePackageException e) {
                return;
            }
        } else if (node instanceof FirmwarePackageAttribute) {
            try {
                ((FirmwarePackageNode) parent).removeAttribute((FirmwarePackageAttribute) node);
            } catch (FirmwarePackageException e) {
                return;
            }
        } else {
            return;
        }
        fireTreeNodesRemoved(parent, path, new int[] {index}, new Object[] {node});
    }

    @Override
    public void renameNode(Object node, String name) {
        // The root is never renamed, removed or refreshed.
        if (node == null || node == root) {
            return;
        }
        Object[] path = getPathToChild(root, node);
        Object parent = path[path.length - 1];
        if (parent == null || !(parent instanceof FirmwarePackageNode)) {
            return;
        }
        int index = getIndexOfChild(parent, node);
        if (index < 0) {
            return;
        }
        if (node instanceof FirmwarePackageNode) {
            ((FirmwarePackageNode) node).setAlias(name);
        } else if (node instanceof FirmwarePackageAttribute) {
            ((FirmwarePackageAttribute) node).setAlias(name);
        } else {
            return;
        }
        fireTreeNodesChanged(node, path, new int[] {index}, new Object[] {node});
    }

    /**
     * Refresh a node in the tree.
     */
    public void refresh(Object node) {
        if (node == null || node == root) {
            return;
        }
        Object[] path = getPathToChild(root, node);
        Object parent = path[path.length - 1];
        if (parent == null || !(parent instanceof FirmwarePackageNode)) {
            return;
        }
        int index = getIndexOfChild(parent, node);
        if (index < 0) {
            return;
        }
        fireTreeStructureChanged(node, path, new int[] {index}, new Object[] {node});
    }

    /**
     * Get the parent of a tree node.
     * 
     * @param node Tree node.
     * @return Parent node, the model root for top level nodes.
     */
    public Object getParent(Object node) {
        if (node instanceof FirmwarePackageNode) {
            FirmwarePackageNode parent = ((FirmwarePackageNode) node).getParent();
            FirmwarePackageNode root = ((RootNode) this.root).getRoot();

            // The package root, or a missing parent, is replaced by the RootNode wrapper, so upward
            // paths end at this model's root.
            return (parent == null || parent.equals(root) ? this.root : parent);
        } else if (node instanceof FirmwarePackageAttribute) {
            FirmwarePackageNode parent = ((FirmwarePackageAttribute) node).getParent();

            // The package root's attributes are shown under the RootNode wrapper too.
            return (parent == ((RootNode) this.root).getRoot() ? this.root : parent);
        }
        // Any other object yields a new, unattached node rather than null.
        return new FirmwarePackageNode("");
    }

    @Override
    public Object getChild(Object node, int index) {
        if (node instanceof FirmwarePackageNode) {
            try {
                FirmwarePackageNode n = (FirmwarePackageNode) node;
                int atts = n.getAttributeCount();
                int nodes = n.getNodeCount();

                // Children are ordered attributes first, then nodes. With 2 attributes and 3
                // nodes, index 4 maps to getNode(2).
                if (index < 0 || index >= atts + nodes) {
                    return null;
                }
                if (index >= 0 && index < atts) {
                    return n.getAttribute(index);
                }

                return n.getNode(index - atts);

            } catch (FirmwarePackageException e) {
                return null;
            }
        } else if (node instanceof FirmwarePackageAttribute) {
            return null;
        }
        return null;
    }

    @Override
    public int getChildCount(Object node) {
        if (node instanceof FirmwarePackageNode) {
            // Must stay consistent with getChild: attribute count plus node count.
            return ((FirmwarePackageNode) node).getNodeCount() + ((FirmwarePackageNode) node).getAttributeCount();
        } else if (node instanceof FirmwarePackageAttribute) {
            return 0;
        }
        return 0;
    }

    /**
     * Load node data.
     * 
     * @param node Node to load.
     */
    public void loadNode(Object node) {
        // Only LoadableNode placeholders can be loaded.
        if (!(node instanceof LoadableNode)) {
            return;
        }
        Object[] path = getPathToChild(root, node);
        Object parent = path[path.length - 1];
        if (parent == null || !(parent instanceof FirmwarePackageNode)) {
            return;
        }
        int index = getIndexOfChild(parent, node);
        if (index < 0) {
            return;
        }
        LoadableNode loadable = (LoadableNode) node;

        try {
            // Called before the model changes, so if it throws, the placeholder is still in the
            // tree. The catch then logs and adds the placeholder under parent only if it is gone.
            pack.getDevice(loadable.getLoadId());

            // Update the model
            ((RootNode) root).loadNode(loadable);
            // RootNode.loadNode puts the device at the placeholder's index, so remove and insert
            // are reported at the same index.
            this.fireTreeNodesRemoved(parent, path, new int[] {index}, new Object[] {node});
            // getChild at that index now returns the loaded device node.
            this.fireTreeNodesInserted(parent, path, new int[] {index}, new Object[] {getChild(parent, index)});

        } catch (Exception e) {
            LwLogger.logException(e);
            if (getIndexOfChild(parent, loadable) < 0) {
                addNode(loadable, parent);
            }
        }
    }

    @Override
    public boolean isCellEditable(Object node, int column) {
        // The tree column always accepts editing. Value cells depend on the row's kind.
        if (column == COLUMN_NODES) {
            return true;
        } else if (column != COLUMN_VALUES) {
            return false;
        }

        if (node instanceof FirmwarePackageNode) {
            return isNodeEditable((FirmwarePackageNode) node);
        } else if (node instanceof FirmwarePackageAttribute) {
            return isAttributeEditable((FirmwarePackageAttribute) node);
        }
        return false;
    }

    /**
     * Define if node cell is editable.
     * 
     * @param node Node to check.
     * @return True if the value of the node can be edited.
     */
    protected boolean isNodeEditable(FirmwarePackageNode node) {
        try {
            // Editable only when "enabled" exists, the same test that makes CombinedData use the
            // checkbox type.
            node.getAttribute("enabled");
            return true;
        } catch (FirmwarePackageException e) {
            return false;
        }
    }

    /**
     * Define if attribute cell is editable.
     * 
     * @param attribute Attribute to check.
     * @return True if the value of the attribute can be edited.
     */
    protected boolean isAttributeEditable(FirmwarePackageAttribute attribute) {
        // The lookup key is "parentAlias/alias"; without a parent it becomes "/alias".
        String alias = attribute.getParent() == null ? "" : attribute.getParent().getAlias();

        alias += "/" + attribute.getAlias();
        return !XMLAttributes.isReadOnly(alias);
    }

    /**
     * Get path to the selected child (Tree node) within parent (Tree node).
     * 
     * @param node Tree parent node. If null use the root.
     * @param child Tree node.
     * @return Path to the selected child.
     */
    @Override
    public Object[] getPathToChild(Object node, Object child) {
        // A null ancestor means the model root.
        if (node == null) {
            node = root;
        }
        if (child == null) {
            // A null child gives a one-element array holding null. Callers read the last entry as
            // the parent and reject null.
            return new Object[] {null};
        }
        ArrayList<Object> path = new ArrayList<Object>();

        // Walks upward, adding each parent at the front, and stops at node or when no parent is
        // left. The child itself is never included.
        while (true) {
            Object parent = getParent(child);

            if (parent != null) {
                path.add(0, parent);
            }
            if (parent == null || parent.equals(node)) {
                return path.toArray(new Object[] {});
            }
            child = parent;
        }
    }

    /**
     * Function to generate an icon map to use.
     * 
     * @return Icon map to use.
     */
    @Override
    public HashMap<Class<?>, ImageIcon> createIconMap() {
        HashMap<Class<?>, ImageIcon> iconMap = new HashMap<Class<?>, ImageIcon>();
        ImageIcon icon = null;

        try (InputStream in = Resource.getResourceAsStream("/quasalor/gui/icons/folder.png")) {
            icon = new ImageIcon(ImageIO.read(in));
        } catch (IOException e) {
            e.printStackTrace();
        }
        // A failed read leaves icon null here.
        iconMap.put(FirmwarePackageNode.class, icon);
        try (InputStream in = Resource.getResourceAsStream("/quasalor/gui/icons/file.png")) {
            icon = new ImageIcon(ImageIO.read(in));
        } catch (IOException e) {
            e.printStackTrace();
        }
        // If file.png fails, icon still holds the folder icon, so attributes get the folder image.
        iconMap.put(FirmwarePackageAttribute.class, icon);

        return iconMap;
    }
}

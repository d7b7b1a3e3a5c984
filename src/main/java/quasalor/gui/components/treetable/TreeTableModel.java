package quasalor.gui.components.treetable;

import java.util.HashMap;

import javax.swing.ImageIcon;
import javax.swing.tree.TreeModel;

/**
 * Definition of methods required by the application model.
 */
public interface TreeTableModel extends TreeModel {

    /**
     * Get number of columns.
     * 
     * @return Number of columns.
     */
    int getColumnCount();

    /**
     * Get column name.
     * 
     * @param column Column number.
     * @return Column name.
     */
    String getColumnName(int column);

    /**
     * Get column type.
     * 
     * @param column Column number.
     * @return Column value type.
     */
    Class<?> getColumnClass(int column);

    /**
     * Get cell value.
     * 
     * @param node Row node
     * @param column Column number.
     * @return Cell value.
     */
    Object getValueAt(Object node, int column);

    /**
     * Define if cell can be edited.
     * 
     * @param node Cell node.
     * @param column Column number.
     * @return True if the cell can be edited.
     */
    boolean isCellEditable(Object node, int column);

    /**
     * Set the displayed cell value.
     * 
     * @param aValue Value to set.
     * @param node Row Node.
     * @param column Column number.
     * @param row Row number.
     */
    void setValueAt(Object aValue, Object node, int column, int row);

    /**
     * Add a new node into the tree.
     * 
     * @param aValue Node to add.
     * @param node Parent node.
     */
    void addNode(Object aValue, Object node);

    /**
     * Remove a tree node.
     * 
     * @param node Node to remove from the tree.
     */
    void removeNode(Object node);

    /**
     * Change node name.
     * 
     * @param node Node to rename.
     * @param name New name of the node.
     */
    void renameNode(Object node, String name);

    /**
     * Create an icon map of objects.
     * 
     * @return Icon map.
     */
    HashMap<Class<?>, ImageIcon> createIconMap();

}

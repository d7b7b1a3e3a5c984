/*
 * Draws value cells by building a CombinedData from the cell value and the column 0 name, then
 * showing a checkbox for booleans and a borderless text field with the display text for every
 * other type. The same two components are reused for every cell. A default black font gives way to
 * the table's own foreground, while other colors such as red or blue are kept even when selected.
 * Unselected rows alternate their background.
 */
package quasalor.gui.components.treetable;

import java.awt.Component;

import javax.swing.JCheckBox;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.table.TableCellRenderer;

import quasalor.firmwarepackage.syntax.XMLAttributes;

/**
 * CombinedDataCellRenderer renders a cell based on the cell's value type.
 */
public class CombinedDataCellRenderer implements TableCellRenderer {

    /**
     * Renderer for the checkbox type.
     */
    private JCheckBox checkBox = new JCheckBox();

    /**
     * Renderer for all other value types.
     */
    private JTextField textField = new JTextField();

    public CombinedDataCellRenderer() {
        // Without a border the field looks like a plain table cell.
        textField.setBorder(null);
    }

    /**
     * Set cell as enabled or disabled.
     * 
     * @param enabled True if enabled.
     */
    public void setEnabled(boolean enabled) {
        // Both components are shared, so this affects every cell drawn afterwards.
        checkBox.setEnabled(enabled);
        textField.setEnabled(enabled);
    }

    @Override
    public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row,
            int column) {
        if (value == null) {
            return null;
        }
        CombinedData data = new CombinedData(value, (String) table.getValueAt(row, 0));
        Component comp = textField;
        switch (data.getType()) {
            case XMLAttributes.TYPE_BOOLEAN:
                comp = checkBox;
                checkBox.setSelected(data.getValueAsBoolean());
                checkBox.setText(data.getText());
                break;
            default:
                comp = textField;
                textField.setText(data.getText());
                break;
        }
        // A red value stays red on the selection background; only the default color is swapped.
        if (isSelected) {
            comp.setForeground(CombinedData.DEFAULT_COLOR.equals(data.getFontColor()) ? table.getSelectionForeground() : data
                    .getFontColor());
            comp.setBackground(table.getSelectionBackground());
        } else {
            comp.setForeground(CombinedData.DEFAULT_COLOR.equals(data.getFontColor()) ? table.getForeground() : data
                    .getFontColor());
            // Row 3, for example, gets COLOR_ODD and row 4 gets COLOR_EVEN.
            comp.setBackground((row % 2 == 0) ? JTreeTable.COLOR_EVEN : JTreeTable.COLOR_ODD);
        }

        return comp;
    }

}

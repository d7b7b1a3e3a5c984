package quasalor.upbsw.GUI.advanced.devices.fwselect;

import java.awt.Component;

import javax.swing.AbstractCellEditor;
import javax.swing.JCheckBox;
import javax.swing.JTable;
import javax.swing.table.TableCellEditor;

/**
 * Edits the Select column of a firmware row with a check box. The value handed back is a Boolean,
 * which the model stores as the firmware's selection.
 */
public class FWSelectEditor extends AbstractCellEditor implements TableCellEditor {

    private JCheckBox check = new JCheckBox();

    public FWSelectEditor() {
        check.setHorizontalAlignment(JCheckBox.CENTER);
        // One click toggles the box and ends the edit at once.
        check.addActionListener(e -> stopCellEditing());
    }

    @Override
    public Component getTableCellEditorComponent(JTable table, Object value, boolean isSelected, int row, int column) {
        check.setSelected(((FWSelectModel.Firmware) value).selected);
        check.setBackground(table.getSelectionBackground());
        return check;
    }

    @Override
    public Object getCellEditorValue() {
        return Boolean.valueOf(check.isSelected());
    }
}

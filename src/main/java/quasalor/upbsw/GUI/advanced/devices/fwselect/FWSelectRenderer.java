package quasalor.upbsw.GUI.advanced.devices.fwselect;

import java.awt.Component;
import java.awt.Font;

import javax.swing.JCheckBox;
import javax.swing.JTable;
import javax.swing.table.DefaultTableCellRenderer;

/**
 * Renders both columns from the row's Firmware: the name in column 0, bold for boards and indented
 * for firmwares, and in column 1 a check box for firmwares only.
 */
public class FWSelectRenderer extends DefaultTableCellRenderer {

    private JCheckBox check = new JCheckBox();

    public FWSelectRenderer() {
        check.setHorizontalAlignment(JCheckBox.CENTER);
    }

    @Override
    public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
        super.getTableCellRendererComponent(table, "", isSelected, hasFocus, row, column);
        if (!(value instanceof FWSelectModel.Firmware)) return this;

        FWSelectModel.Firmware fw = (FWSelectModel.Firmware) value;
        boolean isBoard = fw.type == FWSelectModel.Firmware.FirmwareType.BOARD;
        if (column == 0) {
            setText(isBoard ? fw.name : "    " + fw.name);
            setFont(getFont().deriveFont(isBoard ? Font.BOLD : Font.PLAIN));
            return this;
        }
        if (isBoard) return this;

        check.setSelected(fw.selected);
        check.setBackground(getBackground());
        return check;
    }
}

package quasalor.upbsw.GUI.wizard.panel.open;

import java.awt.Component;

import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.table.TableCellRenderer;

/**
 * Renders the component versions of a device, one "name: version" line below the other. The
 * preferred height grows with the lines, so the row heights can follow it.
 */
public class InfoTableRenderer extends JTextArea implements TableCellRenderer
{
	public InfoTableRenderer()
	{
		setOpaque(true);
	}

	@Override
	public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column)
	{
		// The trailing line break of the last line would add an empty line.
		setText(value == null ? "" : value.toString().trim());
		setFont(table.getFont());
		setForeground(isSelected ? table.getSelectionForeground() : table.getForeground());
		setBackground(isSelected ? table.getSelectionBackground() : table.getBackground());
		return this;
	}
}

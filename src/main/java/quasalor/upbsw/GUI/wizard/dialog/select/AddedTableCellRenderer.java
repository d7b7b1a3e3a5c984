package quasalor.upbsw.GUI.wizard.dialog.select;

import javax.swing.table.DefaultTableCellRenderer;

/**
 * Renderer of the Boolean "Added" column: "Yes" for devices already on the list, nothing otherwise.
 */
class AddedTableCellRenderer extends DefaultTableCellRenderer
{
	@Override
	protected void setValue( Object value )
	{
		setText( Boolean.TRUE.equals( value ) ? "Yes" : "" );
	}
}

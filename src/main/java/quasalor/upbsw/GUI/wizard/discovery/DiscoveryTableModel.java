package quasalor.upbsw.GUI.wizard.discovery;

import javax.swing.table.TableModel;

import quasalor.upbsw.GUI.wizard.panel.options.BootloadInterface;

/**
 * Special discovery model which holds information about bootloader feature of
 * items
 */
interface DiscoveryTableModel extends TableModel {
	/**
	 * Sets the defined interfaces to active state
	 *
	 * @param ifaces interfaces to add
	 */
	public void setOldSelection(BootloadInterface[] ifaces);

	/**
	 * Checks if the item specified by row is in the old selection
	 *
	 * @param row row to check
	 *
	 * @return True if the item is in the old selection, false if not
	 */
	public boolean oldSelectionContains(int row);
}

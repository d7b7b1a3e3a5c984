/*
 * Presents an array of firmware records as a read-only, four-column Swing table of name, installed
 * version, update version and a coloured status label. setup copies the given array and fires a
 * data-changed event so any attached table reloads. Before setup is called, or after it is given
 * null, the table has zero rows.
 */
package quasalor.upbsw.GUI.wizard.dialog.versions;

import javax.swing.table.AbstractTableModel;

import quasalor.upbsw.GUI.datamodel.deviceinfo.firmware.FirmwareInformation;

/**
 * Table model for firmware versions
 */
public class VersionsTableModel extends AbstractTableModel {
	private static final String[] COLUMN_NAMES = { "Firmware", "Installed version", "Update version", "" };
	private static final String STATUS_OK = "<html><font color=\"#00cd19\">Up to date</font></html>";
	private static final String STATUS_UPDATE = "<html><font color=\"#ca4e4e\">Update available</font></html>";
	private FirmwareInformation[] fws;

	/**
	 * Setups the model data
	 *
	 * @param fws firmware information data
	 */
	public void setup(FirmwareInformation[] fws) {
		// A null argument gives an empty array rather than null, so getRowCount returns 0. The
		// copy means later reassignment of slots in the caller's array does not change the rows.
		this.fws = new FirmwareInformation[fws == null ? 0 : fws.length];

		if (this.fws.length > 0) {
			System.arraycopy(fws, 0, this.fws, 0, this.fws.length);
		}

		fireTableDataChanged();
	}

	@Override
	public int getRowCount() {
		return fws == null ? 0 : fws.length;
	}

	@Override
	public int getColumnCount() {
		return COLUMN_NAMES.length;
	}

	@Override
	public String getColumnName(int col) {
		if (col >= 0 && col < COLUMN_NAMES.length) {
			return COLUMN_NAMES[col];
		}

		return null;
	}

	@Override
	public Object getValueAt(int row, int col) {
		// An unset array or an out-of-range row gives null instead of throwing; column indexes
		// above 3 also fall through to the null at the end.
		if (fws == null || row < 0 || row >= fws.length) {
			return null;
		}

		switch (col) {

		case 0:
			return fws[row].getName();
		case 1:
			return fws[row].getInstalledVersion();
		case 2:
			return fws[row].getUpdateVersion();
		case 3:
			// The HTML string is chosen per row from isUpToDate, so the unnamed last column shows
			// green or red text.
			return fws[row].isUpToDate() ? STATUS_OK : STATUS_UPDATE;
		}

		return null;
	}

	@Override
	public boolean isCellEditable(int row, int column) {
		return false;
	}
}

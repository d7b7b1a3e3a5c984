package quasalor.upbsw.GUI.datamodel.info;

import java.net.URL;

import javax.swing.RowFilter;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableModel;

import quasalor.firmwarepackage.information.PackageInformation;

/**
 * 
 * Table model for the devices.
 *
 */
public class DeviceTableModel extends AbstractTableModel {

	@SuppressWarnings("nls")
	private static final Class<?> []	cTypes			= new Class<?>[] { String.class, PackageInformation.class, URL.class };

	@SuppressWarnings("nls")
	private static final String []		cNames			= new String[] { "Device", "Component versions", "Release notes" };

	/**
	 * Shared model with no rows.
	 */
	public static final DeviceTableModel	EMPTY			= new DeviceTableModel(null);

	/** The array of devices. */
	private Device []		devices;

	DeviceTableModel(Device [] devices) {
		// The array is kept as given, not copied. Null gives zero rows.
		this.devices = (devices == null) ? new Device[] {} : devices;
	}

	@Override
	public Class<?> getColumnClass(int columnIndex) {
		if (columnIndex < 0 || columnIndex >= cTypes.length) {
			return String.class;
		} else {
			return cTypes[columnIndex];
		}
	}

	@Override
	public String getColumnName(int column) {
		if (column < 0 || column >= cNames.length) {
			return null;
		} else {
			return cNames[column];
		}
	}

	@Override
	public int getRowCount() {
		return devices.length;
	}

	@Override
	public int getColumnCount() {
		return cNames.length;
	}

	@Override
	public Object getValueAt(int rowIndex, int columnIndex) {
		if (rowIndex < 0 || rowIndex >= devices.length) { return null; }
		switch (columnIndex) {
		case 0:
			return devices[rowIndex].device;
		case 1:
			// Holds one "name: version" line per component, as built by InfoParser, or "N/A".
			return devices[rowIndex].version;
		case 2:
			return devices[rowIndex].url;
		default:
			return null;
		}
	}

	@Override
	public boolean isCellEditable(int rowIndex, int columnIndex) {
		// Only the release notes column can be edited.
		if (columnIndex == 2) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * 
	 * Class that stores the basic information of a device.
	 *
	 */
	static class Device {

		/** The name of the device. */
		public String	device;

		/** The version of the device. */
		public String	version;

		/** The URL of the release notes of the device. */
		public String	url;

		/**
		 * Storing the given information.
		 *
		 * @param device	The name of the device.
		 * @param version	The version of the device.
		 * @param url		The URL of the release notes of the device.
		 */
		Device(String device, String version, String url) {
			this.device = (device == null) ? "" : device; //$NON-NLS-1$
			this.version = (version == null) ? "" : version; //$NON-NLS-1$
			this.url = (url == null) ? "" : url; //$NON-NLS-1$
		}
	}

	/**
	 * Keeps rows whose device name contains the filter text, ignoring case.
	 */
	private static class DeviceFilter extends RowFilter<TableModel, Object> {

		private String filter;

		public DeviceFilter(String filter) {
			// The filter is lowercased once so that matching ignores case: "abc" matches a device
			// named "xABCy".
			this.filter = (filter == null) ? null : filter.toLowerCase();
		}

		@Override
		public boolean include(Entry<? extends TableModel, ? extends Object> entry) {
			// A null or empty filter shows every row.
			if (filter == null || filter.isEmpty()) {
				return true;
			} if (entry == null) {
				return false;
			} else {
				// Only column 0, the device name, is searched.
				return entry.getStringValue(0).toLowerCase().contains(filter);
			}
		}
	}

	public static RowFilter<TableModel, Object> getRowFilter(String filter) {
		return new DeviceFilter(filter);
	}
}

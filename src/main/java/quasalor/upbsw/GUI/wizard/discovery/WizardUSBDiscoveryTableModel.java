/*
 * Adapts the USB discovery model for the wizard by adding a leading Boolean "Added" column that
 * marks devices found in an earlier selection. The other columns are read from the parent model.
 * setOldSelection stores a name and serial pair for each previously chosen USB interface.
 * oldSelectionContains builds the same pair from a row's getName and getSerial and looks it up in
 * that list.
 */
package quasalor.upbsw.GUI.wizard.discovery;

import java.util.ArrayList;
import java.util.Objects;

import quasalor.upbsw.GUI.datamodel.discovery.Device;
import quasalor.upbsw.GUI.datamodel.discovery.usb.USBDiscoveryTableModel;
import quasalor.upbsw.GUI.wizard.panel.options.BootloadInterface;
import quasalor.upbsw.GUI.wizard.panel.options.UsbBootloadInterface;

public class WizardUSBDiscoveryTableModel extends USBDiscoveryTableModel implements DiscoveryTableModel {
	private static final String cNames[] = { "Added", "Device Label", "Serial No." };

	private ArrayList<SelectionData> oldSelection = new ArrayList<SelectionData>();

	@Override
	public int getColumnCount() {
		return cNames.length;
	}

	@Override
	public String getColumnName(int col) {
		return cNames[col];
	}

	@Override
	public Class<?> getColumnClass(int col) {
		return col == 0 ? Boolean.class : String.class;
	}

	@Override
	public Object getValueAt(int row, int col) {
		if (col > 0) {
			// Column 2 ("Serial No.") reads parent column 1, and column 1 reads parent column 0.
			return super.getValueAt(row, col - 1);
		}

		if (row >= 0 && row < getRowCount() && col >= 0) {
			return oldSelectionContains(row);
		}

		return null;
	}

	@Override
	public void setOldSelection(BootloadInterface[] ifaces) {
		// Clearing makes each call replace the stored pairs; ifaces must not be null or the loop
		// throws NullPointerException.
		oldSelection.clear();

		for (BootloadInterface iface : ifaces) {
			// Only USB interfaces are recorded; any other interface type is ignored.
			if (iface instanceof UsbBootloadInterface) {
				oldSelection.add(new SelectionData(((UsbBootloadInterface) iface).getDeviceName(), ((UsbBootloadInterface) iface).getDeviceSerial()));
			}
		}
	}

	@Override
	public boolean oldSelectionContains(int row) {
		Device device = getDevice(row);

		// A row with no device reports false instead of building a pair from missing data.
		if (device == null) {
			return false;
		}

		return oldSelection.contains(new SelectionData(getName(row), getSerial(row)));
	}

	/**
	 * Helper class for selection old
	 */
	@SuppressWarnings("unused")
	private class SelectionData {
		/** USB device name */
		private String name;
		/** USB device serial */
		private String serial;

		/**
		 * Constructor.
		 *
		 * @param name USB device name
		 * @param serial USB device serial
		 */
		public SelectionData(String name, String serial) {
			this.name = name;
			this.serial = serial;
		}

		@Override
		public boolean equals(Object obj) {
			if (obj == null || !(obj instanceof SelectionData)) {
				return false;
			}

			// The serial is compared with Objects.equals, so two null serials match. The name is
			// compared with String.equals and must be non-null on this side.
			return name.equals(((SelectionData) obj).name) && Objects.equals(serial, ((SelectionData) obj).serial);
		}
	}
}

/*
 * Adapts the Ethernet discovery model for the wizard by putting a Boolean "Added" column in front
 * of the inherited columns. The "Added" column shows whether each discovered device was part of an
 * earlier selection. setOldSelection stores an address and port pair for each previously chosen
 * Ethernet interface. oldSelectionContains rebuilds the same pair from a row and looks it up with
 * SelectionData.equals.
 */
package quasalor.upbsw.GUI.wizard.discovery;

import java.util.ArrayList;

import quasalor.upbsw.GUI.datamodel.discovery.Device;
import quasalor.upbsw.GUI.datamodel.discovery.ethernet.ETHDiscoveryTableModel;
import quasalor.upbsw.GUI.wizard.panel.options.BootloadInterface;
import quasalor.upbsw.GUI.wizard.panel.options.EthBootloadInterface;
import quasalor.upbsw.GUI.wizard.panel.options.RemoteEthBootloadInterface;

/**
 * Special addition to handle the old selections
 */
public class WizardETHDiscoveryTableModel extends ETHDiscoveryTableModel implements DiscoveryTableModel {

	private static final String cNames[] = { "Added", "Device Label", "Family", "Serial No.", "IP Address" };

	private ArrayList<SelectionData> oldSelection = new ArrayList<SelectionData>();

	/**
	 * Constructor.
	 *
	 * @param filters product filters for filtering
	 */
	public WizardETHDiscoveryTableModel(String[] filters) {
		super(filters);
	}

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
			// Shifts every column after the first down by one, so column 4 ("IP Address") reads
			// parent column 3.
			return super.getValueAt(row, col - 1);
		}

		if (row >= 0 && row < getRowCount() && col >= 0) {
			return oldSelectionContains(row);
		}

		return null;
	}

	@Override
	public void setOldSelection(BootloadInterface[] ifaces) {
		// Clearing first makes each call replace the stored selection instead of adding to it;
		// ifaces must not be null or the loop throws NullPointerException.
		oldSelection.clear();

		for (BootloadInterface iface : ifaces) {
			// The remote type is tested before the plain Ethernet type; interfaces of any other
			// type are skipped.
			if (iface instanceof RemoteEthBootloadInterface) {
				oldSelection.add(new SelectionData(((RemoteEthBootloadInterface) iface).getAddress(), ((RemoteEthBootloadInterface) iface).getPortId()));
			} else if (iface instanceof EthBootloadInterface) {
				// A direct Ethernet interface is stored with port 0, so it matches only rows whose
				// getRemotePortId returns 0.
				oldSelection.add(new SelectionData(((EthBootloadInterface) iface).getAddress(), 0));
			}
		}
	}

	@Override
	public boolean oldSelectionContains(int row) {
		Device device = getDevice(row);

		// Rows with no device are never reported as selected.
		if (device == null) {
			return false;
		}

		return oldSelection.contains(new SelectionData(getAddress(row), getRemotePortId(row)));
	}

	/**
	 * Helper class for selection old
	 */
	@SuppressWarnings("unused")
	private class SelectionData {
		/** remote Eth address */
		private String address;
		/** remote Eth port id */
		private int portId;

		/**
		 * Constructor.
		 *
		 * @param address remote Eth address
		 * @param portId remote Eth port id
		 */
		public SelectionData(String address, int portId) {
			this.address = address;
			this.portId = portId;
		}

		@Override
		public boolean equals(Object obj) {
			if (obj == null || !(obj instanceof SelectionData)) {
				return false;
			}

			// Two entries are equal only when both the address string and the port id match, for
			// example the same address with ports 0 and 1 does not match.
			return address.equals(((SelectionData) obj).address) && portId == ((SelectionData) obj).portId;
		}
	}
}

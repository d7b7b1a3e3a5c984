package quasalor.upbsw.GUI.datamodel.discovery.usb;

import quasalor.upbsw.GUI.datamodel.discovery.DiscoveryTableModel;

/**
 * 
 * USB discovery table model.
 *
 */
public class USBDiscoveryTableModel extends DiscoveryTableModel {

	private static final String[]	cNames			= new String[] { "Device Label", "Serial No." };
	private static final String DEFAULT_VALUE = "N/A";

	private volatile boolean				isRunning		= false;
	/** The worker of the last start; an older worker ends when it sees another one here. */
	volatile Thread							worker;

	/**
	 * Starting always works as a restart: the list is cleared and a new worker is started.
	 */
	@Override
	public void start(boolean runRemotes) {
		restart();
	}

	@Override
	public void restart() {
		// The device list is shared with the worker thread, so every access to it takes its lock.
		synchronized (devices) {
			devices.clear();
		}
		// The table is told to refresh right away, so rows from the previous scan disappear before
		// the new scan ends.
		fireTableDataChanged();
		if (isRunning()) {
			stop();
		}
		// The flag must be set before the worker checks it.
		isRunning = true;
		worker = new Thread(new USBDiscoveryThread(this), "USB device discovery thread"); //$NON-NLS-1$
		worker.start();
	}

	@Override
	public void stop() {
		isRunning = false;
	}

	@Override
	public boolean isRunning() {
		return isRunning;
	}

	@Override
	public int getColumnCount() {
		return cNames.length;
	}

	@Override
	public String getColumnName(int column) {
		return cNames[column];
	}

	@Override
	public int getRowCount() {
		synchronized (devices) {
			return devices.size();
		}
	}

	@Override
	public Object getValueAt(int rowIndex, int columnIndex) {
		// Yields null for a row that no longer exists, for example when the list shrank after the
		// table read the row count.
		USBDevice d = getDevice(rowIndex);
		if (d == null) { return null; }

		switch (columnIndex) {
		case 0:
			// A null or empty name or serial is shown as "N/A".
			return getDisplayValue(d.getName());
		case 1:
			return getDisplayValue(d.getSerial());
		default:
			return null;
		}
	}

	/**
	 * Checks if a value contains some meaningful information, and returns it if does, a = {@value DEFAULT_VALUE} otherwise.
	 * @param value value to be checked.
	 * @return value if contains information, a = {@value DEFAULT_VALUE} otherwise.
	 */
	protected String getDisplayValue(String value) {
		return (value != null && !value.isEmpty()) ? value : DEFAULT_VALUE;
	}	
	
	/**
	 * The bounds check and the read share one lock, so the list cannot change between them.
	 * Out-of-range indexes give null.
	 */
	protected USBDevice getDevice(int index) {
		USBDevice d = null;
		synchronized (devices) {
			if (index < 0 || index >= devices.size()) { return null; }
			d = (USBDevice) devices.get(index);
		}
		return d;
	}

	/**
	 * Get the name of the device at the specified index.
	 *
	 * @param rowIndex	The index of the row.
	 *
	 * @return The name of the device at the specified index. <code>null</code> if there is no device at the index.
	 */
	public String getName(int rowIndex) {
		USBDevice d = getDevice(rowIndex);
		if (d == null) { return null; }
		return d.getName();
	}

	/**
	 * Get the serial number of the device at the specified index.
	 *
	 * @param rowIndex	The index of the row.
	 *
	 * @return The serial number of the device at the specified index. <code>null</code> if there is no device at the index.
	 */
	public String getSerial(int rowIndex) {
		USBDevice d = getDevice(rowIndex);
		if (d == null) { return null; }
		return d.getSerial();
	}

	@Override
	public boolean isCellEditable(int rowIndex, int columnIndex) {
		return false;
	}
}

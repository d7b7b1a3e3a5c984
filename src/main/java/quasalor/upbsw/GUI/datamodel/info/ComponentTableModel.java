package quasalor.upbsw.GUI.datamodel.info;

import java.net.URL;

import javax.swing.table.AbstractTableModel;

/**
 * 
 * Table model for the components.
 *
 */
public class ComponentTableModel extends AbstractTableModel {

	@SuppressWarnings("nls")
	private static final Class<?> []	cTypes			= new Class<?>[] { String.class, String.class, URL.class };
	@SuppressWarnings("nls")
	private static final String []		cNames			= new String[] { "Component", "Component version", "Release notes" };

	/**
	 * Shared model with no rows.
	 */
	public static final ComponentTableModel	EMPTY			= new ComponentTableModel(null);

	/** The array of components. */
	private Component []		components;

	ComponentTableModel(Component [] components) {
		// The array is kept as given, not copied, so later changes to it show in the table. Null
		// gives zero rows.
		this.components = (components == null) ? new Component[] {} : components;
	}

	@Override
	public Class<?> getColumnClass(int columnIndex) {
		// Columns out of range report String instead of throwing.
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
		return components.length;
	}

	@Override
	public int getColumnCount() {
		return cNames.length;
	}

	@Override
	public Object getValueAt(int rowIndex, int columnIndex) {
		// Rows out of range give null. Columns out of range give null through the default branch.
		if (rowIndex < 0 || rowIndex >= components.length) { return null; }
		switch (columnIndex) {
		case 0:
			return components[rowIndex].component;
		case 1:
			return components[rowIndex].version;
		case 2:
			return components[rowIndex].url;
		default:
			return null;
		}
	}

	@Override
	public boolean isCellEditable(int rowIndex, int columnIndex) {
		// Only the release notes column can be edited. All other cells are read-only.
		if (columnIndex == 2) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * 
	 * Class that stores the basic information of a component.
	 *
	 */
	static class Component {

		/** The name of the component. */
		public String	component;

		/** The version of the component. */
		public String	version;

		/** The URL of the release notes of the component. */
		public String	url;

		/**
		 * Storing the given information.
		 *
		 * @param component	The name of the component.
		 * @param version	The version of the component.
		 * @param url		The URL of the release notes of the component.
		 */
		Component(String component, String version, String url) {
			// Nulls are stored as empty strings, so a valid cell never holds null.
			this.component = (component == null) ? "" : component;
			this.version = (version == null) ? "" : version;
			this.url = (url == null) ? "" : url;
		}
	}
}

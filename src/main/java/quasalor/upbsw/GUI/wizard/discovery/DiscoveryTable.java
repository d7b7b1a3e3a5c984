package quasalor.upbsw.GUI.wizard.discovery;

import java.awt.event.MouseEvent;

import javax.swing.DefaultListSelectionModel;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.table.TableModel;

/**
 * JTable which handles selection special. It does not deselects selected items
 * if they are in the old selection.
 */
public class DiscoveryTable extends JTable {
	private DiscoveryModelListener modelListener = new DiscoveryModelListener();

	public DiscoveryTable() {
		super();
		getTableHeader().setReorderingAllowed(false);
		setSelectionModel(new DiscoverySelectionModel());
	}

	@Override
	protected void processMouseEvent(MouseEvent e) {
		// Shift-clicks are dropped completely, so a click can only toggle a single row.
		if (e.isShiftDown()) {
			// shift key can initiate interval selection
			return;
		}

		super.processMouseEvent(e);
	}

	@Override
	protected void processMouseMotionEvent(MouseEvent e) {
		// Drag events are dropped because dragging would select a whole range of rows.
		if (e.getID() == MouseEvent.MOUSE_DRAGGED) {
			// drag could start interval selection
			return;
		}

		super.processMouseMotionEvent(e);
	}

	@Override
	public void setModel(TableModel dataModel) {
		TableModel oldModel = getModel();

		// The listener moves from the previous model to the new one, so the old model no longer
		// changes this table's selection.
		if (oldModel != null) {
			oldModel.removeTableModelListener(modelListener);
		}

		dataModel.addTableModelListener(modelListener);
		super.setModel(dataModel);
	}

	@Override
	public void selectAll() {
		// If any row is unselected, the selectable rows are cleared first. super.selectAll then
		// goes through the toggling setSelectionInterval and selects all of them. If every row is
		// already selected, the clear is skipped and the same call deselects every row that is not
		// in the old selection.
		for (int i = 0; i < getRowCount(); ++i) {
			if (!isRowSelected(i)) {
				removeRowSelectionInterval(0, getRowCount() - 1);
				break;
			}
		}

		super.selectAll();
	}

	private boolean checkOldSelection(int row) {
		if (getModel() != null && getModel() instanceof DiscoveryTableModel) {
			return ((DiscoveryTableModel) getModel()).oldSelectionContains(row);
		}

		return false;
	}

	/**
	 * performs a {@link #convertRowIndexToView(int index)} and returns -1 if
	 * the index is out of range.
	 *
	 * @param model row index in model view
	 * @return row index in table view
	 */
	private int convertToView(int model) {
		try {
			return convertRowIndexToView(model);
		} catch (IndexOutOfBoundsException e) {
			// model row out of range
			return -1;
		}
	}

	/**
	 * performs a {@link #convertRowIndexToModel(int index)} and returns -1 if
	 * the index is out of range.
	 *
	 * @param view row index in table view
	 * @return row index in table model
	 */
	private int convertToModel(int view) {
		try {
			return convertRowIndexToModel(view);
		} catch (IndexOutOfBoundsException e) {
			// row number out of range
			return -1;
		}
	}

	/**
	 * Rows in the old selection are locked. Clicks and range calls never select or deselect them.
	 * Only the unchecked methods change their state.
	 */
	private class DiscoverySelectionModel extends DefaultListSelectionModel {
		public DiscoverySelectionModel() {
			super();
			setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
		}

		@Override
		public void setSelectionInterval(int index0, int index1) {
			int row;

			// select/deselect the items from start to end
			for (row = index0 < index1 ? index0 : index1; row <= (index0 < index1 ? index1 : index0); ++row) {
				boolean prevValue = isSelectedIndex(row);

				if (!checkOldSelection(convertToModel(row))) {
					// not old selection
					if (!prevValue) {
						// row is not selected, select
						super.addSelectionInterval(row, row);
					} else {
						// row is selected, deselect
						super.removeSelectionInterval(row, row);
					}
				}
			}
		}

		@Override
		public void addSelectionInterval(int index0, int index1) {
			int row;

			// select all items from start to end
			for (row = index0; row <= index1; ++row) {
				if (!checkOldSelection(convertToModel(row))) {
					// not old selection, select
					super.addSelectionInterval(row, row);
				}
			}
		}

		@Override
		public void removeSelectionInterval(int index0, int index1) {
			int row;

			// deselect all items from start to end
			for (row = index0; row <= index1; ++row) {
				if (!checkOldSelection(convertToModel(row))) {
					// not old selection, deselect
					super.removeSelectionInterval(row, row);
				}
			}
		}

		/**
		 * selects the specified row item
		 *
		 * @param index0 first row to select
		 * @param index1 last row to select
		 */
		public void addSelectionIntervalUnchecked(int index0, int index1) {
			// Skips the old-selection check. The model listener needs this to select locked rows.
			super.addSelectionInterval(index0, index1);
		}
	}

	/**
	 * Listener for table model changes. It ensures found items of the old
	 * selection to be selected.
	 */
	private class DiscoveryModelListener implements TableModelListener {
		@Override
		public void tableChanged(TableModelEvent e) {
			int row;
			int viewRow;

			// Inserted rows that belong to the old selection are selected automatically, because
			// user clicks cannot select them.
			if (e.getType() == TableModelEvent.INSERT) {
				// insert row into the selection
				for (row = e.getFirstRow(); row <= e.getLastRow(); ++row) {
					viewRow = convertToView(row);

					if (checkOldSelection(row)) {
						// insert old selection, add to selection
						((DiscoverySelectionModel) getSelectionModel()).addSelectionIntervalUnchecked(viewRow, viewRow);
					}
				}
			}
			// Deleted rows need nothing here: the table has already removed them from the
			// selection, and the rows after them have moved up.
		}
	}
}

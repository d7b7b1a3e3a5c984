package quasalor.gui.component.table;

import java.awt.Component;
import java.lang.reflect.Method;
import java.util.EventObject;

import javax.swing.JTable;
import javax.swing.SwingConstants;
import javax.swing.event.CellEditorListener;
import javax.swing.table.TableCellEditor;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;

/**
 * Helper class to align elements inside JTable columns.
 * 辅助类，用于对齐JTable列中的元素。
 */

@SuppressWarnings({ "serial", "rawtypes", "unchecked" })
public class QuasalorTableAligner implements TableCellRenderer, TableCellEditor {
	// Each instance holds only one of these, chosen by its constructor. Renderer methods need
	// renderer set, and editor methods need editor set.
	private TableCellRenderer renderer;	// The renderer
	private TableCellEditor editor;		// The editor

	/**
	 * Applies the column alignment to a JTable.
	 * 将列对齐应用于JTable。
	 * 
	 * @param table
	 *            The JTable to apply alignment.
	 */
	public static void applyAlignment(JTable table) {
		// Set renderer for all the header components.
		if (table.getTableHeader() != null) {
			// The header's default renderer is wrapped too, so header cells follow the same column
			// alignment.
			TableCellRenderer renderer = table.getTableHeader().getDefaultRenderer();
			table.getTableHeader().setDefaultRenderer(installAligner(renderer));
		}

		// Install aligners on each column.
		if ((table.getColumnModel() != null)) {
			for (int i = 0; i < table.getColumnModel().getColumnCount(); i++) {
				// The class is looked up here because columns without their own renderer or editor
				// use the table's per-class default.
				Class columnClass = table.getColumnClass(i);
				TableColumn col = table.getColumnModel().getColumn(i);
				TableCellRenderer hdrRenderer = col.getHeaderRenderer();
				if (hdrRenderer != null)
					col.setHeaderRenderer(installAligner(hdrRenderer));
				TableCellRenderer renderer = col.getCellRenderer();
				// With no column renderer, the class default is wrapped instead. Every column of
				// that class then shares one aligner.
				if (renderer == null)
					table.setDefaultRenderer(columnClass, installAligner(table.getDefaultRenderer(columnClass)));
				else
					col.setCellRenderer(installAligner(renderer));
				TableCellEditor editor = col.getCellEditor();
				if (editor == null)
					table.setDefaultEditor(columnClass, installAligner(table.getDefaultEditor(columnClass)));
				else
					col.setCellEditor(installAligner(editor));
			}
		}
	}

	/**
	 * Installs the aligner.
	 * 安装对齐器。
	 */
	private static QuasalorTableAligner installAligner(TableCellRenderer renderer) {
		// Null is passed back unchanged, because the constructor throws on null.
		if (renderer == null)
			return null;

		// An existing aligner is unwrapped first, so repeated calls or shared class defaults never
		// stack aligners.
		if (renderer instanceof QuasalorTableAligner)
			renderer = ((QuasalorTableAligner) renderer).renderer;

		return new QuasalorTableAligner(renderer);
	}

	/**
	 * Installs the aligner.
	 * 安装对齐器。
	 */
	private static QuasalorTableAligner installAligner(TableCellEditor editor) {
		if (editor == null)
			return null;

		if (editor instanceof QuasalorTableAligner)
			editor = ((QuasalorTableAligner) editor).editor;

		return new QuasalorTableAligner(editor);
	}

	/**
	 * Creates an aligner wrapping the given renderer.
	 * 创建一个包装给定渲染器的对齐器。
	 * 
	 * @param renderer
	 *            The TableCellRenderer to install
	 * @throws NullPointerException
	 *             If this was passed null
	 */
	public QuasalorTableAligner(TableCellRenderer renderer) {
		if (renderer == null)
			throw new NullPointerException();

		this.renderer = renderer;
	}

	/**
	 * Creates an aligner wrapping the given editor.
	 * 创建一个包装给定编辑器的对齐器。
	 * 
	 * @param editor
	 *            The <code>TableCellEditor</code> to install
	 * @throws NullPointerException
	 *             If this was passed null
	 */
	public QuasalorTableAligner(TableCellEditor editor) {
		if (editor == null)
			throw new NullPointerException();

		this.editor = editor;
	}

	/**
	 * Change the alignment of the component using reflection... if it supports
	 * the alignment property, that is.
	 * 使用反射更改组件的对齐方式...如果它支持对齐属性。
	 */
	private void alignComponent(JTable table, Component c, Object wrap, int column) {
		// The setter is looked up on the component first, then on the wrapped object. It is always
		// invoked on the component.
		Method meth = null;

		try {
			meth = c.getClass().getMethod("setHorizontalAlignment", int.class);
		} catch (Exception e) {}		

		try {
			if (meth == null) {
				meth = wrap.getClass().getMethod("setHorizontalAlignment", int.class);
			}
		} catch (Exception e) {}
		
		// Any reflection failure is swallowed, and the component is left as rendered.
		try {
			if (meth != null) {
				int count = table.getColumnCount();
				// With 3 columns: 0 is LEFT, 1 is CENTER, 2 is RIGHT. A single-column table gets
				// RIGHT. A negative column gets CENTER.
				if (column == 0 && column < count - 1)
					meth.invoke(c, SwingConstants.LEFT);
				else if (column >= 0 && column >= count - 1)
					meth.invoke(c, SwingConstants.RIGHT);
				else
					meth.invoke(c, SwingConstants.CENTER);
			}
		} catch (Exception e) {}
	}

	/**
	 * Gets the wrapped renderer's component and aligns it.
	 */
	public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected,
	                                               boolean hasFocus, int row, int column) {
		// Alignment is set again on every call, because the returned component may be shared
		// across cells.
		Component c = renderer.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
		
		alignComponent(table, c, renderer, column);
		return c;
	}

	/**
	 * Gets the wrapped editor's component and aligns it.
	 */
	public Component getTableCellEditorComponent(JTable table, Object value, boolean isSelected,
																								int row, int column) {
		Component c = editor.getTableCellEditorComponent(table, value, isSelected, row, column);
		
		alignComponent(table, c, editor, column);
		return c;
	}

	/**
	 * Just passes this call onto the internal editor.
	 */
	public Object getCellEditorValue() {
		return editor.getCellEditorValue();
	}

	/**
	 * Just passes this call onto the internal editor.
	 */
	public boolean isCellEditable(EventObject anEvent) {
		return editor.isCellEditable(anEvent);
	}

	/**
	 * Just passes this call onto the internal editor.
	 */
	public boolean shouldSelectCell(EventObject anEvent) {
		return editor.shouldSelectCell(anEvent);
	}

	/**
	 * Just passes this call onto the internal editor.
	 */
	public boolean stopCellEditing() {
		return editor.stopCellEditing();
	}

	/**
	 * Just passes this call onto the internal editor.
	 */
	public void cancelCellEditing() {
		editor.cancelCellEditing();
	}

	/**
	 * Just passes this call onto the internal editor.
	 */
	public void addCellEditorListener(CellEditorListener l) {
		editor.addCellEditorListener(l);
	}

	/**
	 * Just passes this call onto the internal editor.
	 */
	public void removeCellEditorListener(CellEditorListener l) {
		editor.removeCellEditorListener(l);
	}
}

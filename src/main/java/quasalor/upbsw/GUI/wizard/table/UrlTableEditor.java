package quasalor.upbsw.GUI.wizard.table;

import java.awt.Component;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.AbstractCellEditor;
import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.table.TableCellEditor;

/**
 * Editor of a URL cell. A click on the link hands the URL and its row to the action handler. The
 * value itself is never changed.
 */
public class UrlTableEditor extends AbstractCellEditor implements TableCellEditor {

    private JLabel link = new JLabel();
    private String url;
    private int row;

    public UrlTableEditor(final UrlTableActionHandler handler) {
        link.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseReleased(MouseEvent e) {
                // Editing stops first, so the table is settled before the handler opens the URL.
                stopCellEditing();
                if (!url.isEmpty()) {
                    handler.view(url, row);
                }
            }
        });
    }

    @Override
    public Component getTableCellEditorComponent(JTable table, Object value, boolean isSelected, int row, int column) {
        this.url = value == null ? "" : value.toString();
        this.row = row;
        link.setText(url.isEmpty() ? "" : UrlTableRenderer.LINK_TEXT);
        return link;
    }

    @Override
    public Object getCellEditorValue() {
        return url;
    }
}

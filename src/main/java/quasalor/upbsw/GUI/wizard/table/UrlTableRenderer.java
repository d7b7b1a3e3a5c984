package quasalor.upbsw.GUI.wizard.table;

import javax.swing.table.DefaultTableCellRenderer;

/**
 * Renders a URL cell as a "View" link. An empty cell has no URL and shows nothing.
 */
public class UrlTableRenderer extends DefaultTableCellRenderer {

    static final String LINK_TEXT = "<html><u>View</u></html>";

    @Override
    protected void setValue(Object value) {
        setText(value == null || value.toString().isEmpty() ? "" : LINK_TEXT);
    }
}

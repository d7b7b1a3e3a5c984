/*
 * Edits a value cell with a component picked from the value type of a CombinedData built from the
 * cell value and the alias in column 0: a checkbox for booleans, a non-editable combo box for
 * choices, a button opening a file list dialog for files, and a text field otherwise. The
 * checkbox, combo box and button each end editing as soon as they act. getCellEditorValue reads
 * from the component that matches the type stored by the last getTableCellEditorComponent call, so
 * that call must come first. The file dialog offers the array last given to setFiles.
 */
package quasalor.gui.components.treetable;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.EventObject;

import javax.swing.AbstractCellEditor;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JOptionPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.table.TableCellEditor;

import quasalor.firmwarepackage.syntax.XMLAttributes;

/**
 * CombinedDataCellEditor edits a cell based on the cell's value type.
 */
public class CombinedDataCellEditor extends AbstractCellEditor implements TableCellEditor {

    /**
     * Renderer for the checkbox type.
     */
    private JCheckBox checkBox = new JCheckBox();

    /**
     * Renderer for the dropdown menu.
     */
    private JComboBox<String> comboBox;

    /**
     * Renderer for the text field fallback and the text type.
     */
    private JTextField textField;

    /**
     * Button to show the file dialog.
     */
    private JButton button;

    /**
     * The list of files used by the file selector.
     */
    private String[] files;

    /**
     * Chosen file by the user.
     */
    private String file;

    /**
     * Current field type to render.
     */
    private int type;

    /**
     * CombinedDataCellEditor constructor.
     */
    public CombinedDataCellEditor() {
        // Checking or unchecking the box commits at once, so a single click is a complete edit.
        checkBox.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent event) {
                stopCellEditing();
            }
        });
        comboBox = new JComboBox<String>();
        comboBox.setEditable(false);
        // Picking an item commits at once; since the combo box is not editable, only listed values
        // come back.
        comboBox.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                stopCellEditing();
            }
        });
        textField = new JTextField();
        button = new JButton("Select file...");
        button.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                // The dialog lists the files with the current file preselected.
                String input = (String) JOptionPane.showInputDialog(button, "Select a file from the list.", "Select file",
                        JOptionPane.QUESTION_MESSAGE, null, files, file);
                // A cancelled (null) or empty choice keeps the previous file, but editing still
                // stops.
                if (input != null && !input.isEmpty()) {
                    file = input;
                }
                stopCellEditing();
            }
        });
    }

    /**
     * Set files to choose.
     */
    public void setFiles(String[] files) {
        // A null list counts as empty, giving a list holding only the "<no file>" entry.
        if (files == null) {
            files = new String[0];
        }
        // The "<no file>" entry is put first, so {"a.bin"} becomes {"<no file>", "a.bin"}.
        this.files = new String[files.length + 1];
        this.files[0] = "<no file>";

        for (int i = 1; i < this.files.length; i++) {
            this.files[i] = files[i - 1];
        }
    }

    @SuppressWarnings("boxing")
    @Override
    public Object getCellEditorValue() {
        switch (type) {
            case XMLAttributes.TYPE_BOOLEAN:
                // Booleans go back as "yes" or "no", strings that QuasalorXMLModel.setValueForNode
                // writes to the "enabled" attribute.
                return (checkBox.isSelected() ? "yes" : "no");
            case XMLAttributes.TYPE_CHOICE:
                return (String) comboBox.getSelectedItem();
            case XMLAttributes.TYPE_FILE:
                // Choosing the "<no file>" entry yields an empty string.
                return (file.equals("<no file>") ? "" : file);
            default:
                return textField.getText();
        }
    }

    @Override
    public Component getTableCellEditorComponent(JTable table, Object value, boolean isSelected, int row, int column) {
        if (value == null) {
            return null;
        }
        // Column 0 holds the row's name, which CombinedData uses to look up the attribute type.
        CombinedData data = new CombinedData(value, (String) table.getValueAt(row, 0));
        type = data.getType();
        Component comp = textField;
        switch (type) {
            case XMLAttributes.TYPE_BOOLEAN:
                comp = checkBox;
                checkBox.setSelected(data.getValueAsBoolean());
                checkBox.setText(data.getText());
                break;
            case XMLAttributes.TYPE_CHOICE:
                comp = comboBox;
                // A new model is built for each edit from the type's available values.
                comboBox.setModel(new DefaultComboBoxModel<String>(data.getAvailableValues()));
                comboBox.setSelectedItem(data.getValue());
                break;
            case XMLAttributes.TYPE_FILE:
                comp = button;
                // The stored value stays the result unless the dialog picks another file.
                file = data.getValue();
                break;
            default:
                comp = textField;
                textField.setText(data.getValue());
                break;
        }
        return comp;
    }

    @Override
    public boolean isCellEditable(EventObject e) {
        // Any event starts editing, including a single click.
        return true;
    }

}

/*
 * Shows a modal dialog in which the user narrows a list of strings by typing in a search field and
 * picks one entry. The caller sets the options and title, calls displayDialog, which blocks until
 * the dialog hides, then reads getSelection. Typing re-filters the list model and keeps or
 * restores a highlighted entry, and the arrow keys move that highlight while focus stays in the
 * field. The OK button, Enter, or a double-click confirms the choice. Closing the window without
 * confirming makes the result null.
 */
package quasalor.gui.components.dialog;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.IOException;
import java.io.InputStream;

import javax.imageio.ImageIO;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.border.TitledBorder;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

import quasalor.gui.components.filteredlist.FilteredList;
import quasalor.gui.components.filteredlist.FilteredListModel;
import quasalor.gui.components.filteredlist.FilteredListRenderer;
import quasalor.utilities.Resource;

public class FilteredListDialog extends JDialog implements FilteredList {
    /**
     * Tracks the current list selection as it changes; it is the value getSelection returns, or
     * null after an unconfirmed close.
     */
    private String selected;

    /**
     * True only once the user has confirmed through OK, Enter or a double-click; windowClosing
     * reads it to decide whether to discard the selection.
     */
    private boolean isOK = true;

    private JTextField txtSearch;

    private JList<String> list;

    private JButton btnOk;

    public FilteredListDialog() {

        setModal(true);
        setBounds(100, 100, 400, 450);
        setMinimumSize(new Dimension(250, 250));
        // The close button only triggers windowClosing below, which clears an unconfirmed
        // selection before hiding.
        setDefaultCloseOperation(JDialog.DO_NOTHING_ON_CLOSE);
        try (InputStream iconStream = Resource.getResourceAsStream("/quasalor/gui/icons/ldu_icon.png")) {
            setIconImage(ImageIO.read(iconStream));
        } catch (IOException e1) {
        }

        addWindowListener(new WindowAdapter() {
            @Override
            public void windowOpened(WindowEvent e) {
                // Swing fires windowOpened only on the first showing, so later showings depend on
                // the reset in setVisible(Component, boolean).
                isOK = false;
                txtSearch.requestFocus();
            }

            @Override
            public void windowClosing(WindowEvent e) {
                if (!isOK) {
                    selected = null;
                }
                setVisible(false);
            }
        });

        // panel with list
        JPanel panelList = new JPanel();
        panelList.setBorder(new TitledBorder(null, "Available options", TitledBorder.LEADING, TitledBorder.TOP, null,
                null));

        getContentPane().add(panelList, BorderLayout.CENTER);
        panelList.setLayout(new BoxLayout(panelList, BoxLayout.X_AXIS));

        JScrollPane scrollPane = new JScrollPane();
        panelList.add(scrollPane);

        list = new JList<String>(new FilteredListModel());
        list.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        list.setCellRenderer(new FilteredListRenderer<String>());
        list.getSelectionModel().addListSelectionListener(new ListSelectionListener() {
            @Override
            public void valueChanged(ListSelectionEvent e) {
                // Skips intermediate events while a mouse drag is still changing the selection.
                if (e.getValueIsAdjusting()) {
                    return;
                }
                // Any highlight, confirmed or not, is stored here, and OK is enabled only while an
                // entry is highlighted.
                selected = list.getSelectedValue();
                if (selected != null) {
                    btnOk.setEnabled(true);
                } else {
                    btnOk.setEnabled(false);
                }
            }
        });

        list.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e) {
                if (e.getClickCount() >= 2) {
                    // The entry is taken from the cell nearest the click point, confirmed at once
                    // and the dialog hidden, which releases the blocked caller.
                    selected = list.getModel().getElementAt(list.locationToIndex(e.getPoint()));
                    isOK = true;
                    setVisible(false);
                }
            }
        });

        scrollPane.setViewportView(list);

        // panel with search and buttons
        JPanel panel = new JPanel();
        getContentPane().add(panel, BorderLayout.SOUTH);
        panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));

        JPanel panelSearch = new JPanel();
        panelSearch.setBorder(new TitledBorder(null, "Search", TitledBorder.LEADING, TitledBorder.TOP, null, null));
        panel.add(panelSearch);
        panelSearch.setLayout(new BoxLayout(panelSearch, BoxLayout.X_AXIS));

        txtSearch = new JTextField();
        txtSearch.setColumns(10);
        txtSearch.getDocument().addDocumentListener(new DocumentListener() {
            @Override
            public void removeUpdate(DocumentEvent e) {
                actionSearch();
            }

            @Override
            public void insertUpdate(DocumentEvent e) {
                actionSearch();
            }

            // This event reports attribute changes only, so it needs no refiltering.
            @Override
            public void changedUpdate(DocumentEvent e) {
            }
        });

        txtSearch.addKeyListener(new KeyListener() {
            @Override
            public void keyTyped(KeyEvent e) {
            }

            @Override
            public void keyReleased(KeyEvent e) {
            }

            @Override
            public void keyPressed(KeyEvent e) {
                // The arrows move the list highlight so the user can choose without leaving the
                // field; Up stops at the first row, and with nothing highlighted (index -1) Down
                // selects row 0 whenever the list has at least one entry.
                switch (e.getKeyCode()) {
                case KeyEvent.VK_UP:
                    int index = list.getSelectedIndex();
                    if (index > 0) {
                        list.setSelectedIndex(index - 1);
                        list.ensureIndexIsVisible(index - 1);
                    }
                    break;
                case KeyEvent.VK_DOWN:
                    index = list.getSelectedIndex();
                    if (index < list.getModel().getSize() - 1) {
                        list.setSelectedIndex(index + 1);
                        list.ensureIndexIsVisible(index + 1);
                    }

                    break;
                }
            }
        });

        panelSearch.add(txtSearch);

        JPanel panelButtons = new JPanel();
        panelButtons.setLayout(new FlowLayout(FlowLayout.RIGHT));
        panel.add(panelButtons);

        btnOk = new JButton("OK");
        btnOk.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                isOK = true;
                setVisible(false);
            }
        });
        btnOk.setEnabled(false);

        // Pressing Enter in the search field clicks OK, but only while an entry is highlighted and
        // the button is enabled.
        getRootPane().setDefaultButton(btnOk);

        panelButtons.add(btnOk);
    }

    /**
     * Only a true value does anything; hiding happens through setVisible(false). Because the
     * dialog is modal, setVisible(true) returns only after it is hidden again.
     */
    public void setVisible(Component owner, boolean visible) {

        if (visible) {
            // Nothing is confirmed when the dialog is shown again.
            isOK = false;
            setLocationRelativeTo(owner);
            setVisible(true);
        }

    }

    @Override
    public void displayDialog(Component owner) {
        setVisible(owner, true);
    }

    @Override
    public void setDialogTitle(String title) {
        setTitle(title);
    }

    @Override
    public void setOptions(String[] options) {
        ((FilteredListModel) list.getModel()).clear();
        ((FilteredListModel) list.getModel()).addElements(options);
    }

    @Override
    public String getSelection() {
        return selected;
    }

    /**
     * Reapplies the filter on every insert or removal in the search field and tries to keep the
     * user's highlight.
     */
    private void actionSearch() {

        Object value = list.getSelectedValue();

        ((FilteredListModel) list.getModel()).setFilter(txtSearch.getText());

        if (value != null) {
            // Clearing first matters: after filtering, the old row index may already hold an equal
            // value, and setSelectedValue would then return early without scrolling to it. If the
            // value was filtered out, nothing stays selected.
            list.clearSelection();
            list.setSelectedValue(value, true);
        }

        // With non-empty search text and no surviving highlight, the first match is highlighted so
        // Enter can confirm it at once; an empty field leaves the list without a highlight.
        if (list.getSelectedValue() == null && txtSearch.getText() != null && !txtSearch.getText().isEmpty()) {
            list.setSelectedIndex(0);
        }

    }
}

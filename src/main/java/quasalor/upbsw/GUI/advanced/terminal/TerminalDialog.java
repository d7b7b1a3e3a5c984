package quasalor.upbsw.GUI.advanced.terminal;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.JTextPane;
import javax.swing.border.TitledBorder;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.Document;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.StyleConstants;

import quasalor.protocol.client.lw3.QuasalorProtocolClient;
import quasalor.protocol.client.lw3.TerminalListener;
import quasalor.protocol.client.lw3.command.Command;

/**
 * This class represents the terminal dialog.<br>
 * <br>
 * The dialog can be opened using {@link #setVisible(Component, boolean)}
 * function.<br>
 * Before the opening of the dialog {@link #setup(QuasalorProtocolClient)} have
 * to be called, with the needed client. It sets up the communication with the
 * client, finishing the previous communication (removes the listener from the
 * previous one).<br>
 * If the dialog have to be closed for another reason, call
 * {@link #finish()}.<br>
 *
 */
public class TerminalDialog extends JDialog {

    /**
     * Limit of the stored log characters in the document.
     */
    private static final int LOG_LIMIT = 100000;

    /**
     * Minimum number of characters removed when the document size hits the
     * {@link #LOG_LIMIT}.
     */
    private static final int LOG_TRIM = 10000;

    /**
     * Length of the chunks read when searching for a newline character.
     */
    private static final int LOG_SEARCH = 1000;

    /**
     * Limit of the stored history elements.
     */
    private static final int HISTORY_LIMIT = 20;

    /**
     * The id of the style which is used by the received lines.
     */
    private static final int RECEIVED_LINE_STYLE_ID = 0;

    /**
     * The id of the style which is used by the sent lines.
     */
    private static final int SENT_LINE_STYLE_ID = 1;

    /**
     * The color of the received lines.
     */
    private static final Color RECEIVED_LINE_COLOR = new Color(0, 0, 255);

    /**
     * The color of the send lines.
     */
    private static final Color SENT_LINE_COLOR = new Color(0, 128, 0);

    /**
     * The style of the received lines.
     */
    private static final SimpleAttributeSet RECIEVED_LINE_STYLE;

    /**
     * The style of the sent lines.
     */
    private static final SimpleAttributeSet SENT_LINE_STYLE;

    /**
     * The format of the date in the element of the terminal log.
     */
    private static final String DATE_FORMAT = "yyyy/MM/dd HH:mm:ss";

    /**
     * The format of the received line string. The date is a
     * parameter of this format.
     */
    private static final String RECEIVED_FORMAT = "%s - Received: %s\n";

    /**
     * The format of the sent line string. The date is a parameter of
     * this format.
     */
    private static final String SENT_FORMAT = "%s - Sent: %s\n";

    /**
     * Static initializer.<br>
     * Creates the text styles.
     */
    static {

        // Sent line style.
        SimpleAttributeSet attr = new SimpleAttributeSet();
        // These attribute sets are built once and shared by every line inserted into the log.
        StyleConstants.setForeground(attr, SENT_LINE_COLOR);
        SENT_LINE_STYLE = attr;

        // Received line style.
        attr = new SimpleAttributeSet();
        StyleConstants.setForeground(attr, RECEIVED_LINE_COLOR);
        RECIEVED_LINE_STYLE = attr;
    }

    /**
     * The "send" button.
     */
    private JButton btnSend;

    /**
     * The input textfield.
     */
    private JTextField txtInput;

    /**
     * The terminal log text pane.
     */
    private JTextPane txtTerminal;

    /**
     * The current visible {@link QuasalorProtocolClient}.
     */
    private QuasalorProtocolClient client;

    /**
     * The listener for the current visible {@link QuasalorProtocolClient}.
     */
    private TerminalListener listener = new Listener();

    /**
     * The position of the currently selected element
     * in the {@link #history}, or {@code -1} if there
     * is no element selected.
     */
    private int historyIndex = -1;

    /**
     * The history of the sent commands,
     * from the oldest element to the newest
     * element.
     */
    private ArrayList<String> history = new ArrayList<>();

    /**
     * Constructor.
     */
    public TerminalDialog(Frame frame) {
        super(frame);
        setTitle("Terminal");
        setBounds(100, 100, 600, 400);
        getContentPane().setLayout(new BorderLayout());

        JScrollPane scrollPane = new JScrollPane();
        scrollPane.setBorder(new TitledBorder(null, "Received messages", TitledBorder.LEADING, TitledBorder.TOP, null, null));
        getContentPane().add(scrollPane, BorderLayout.CENTER);

        txtTerminal = new JTextPane() {

            @Override
            public boolean getScrollableTracksViewportWidth() {
                // Track the viewport width only while the content fits. Wider content then scrolls
                // horizontally instead of wrapping, so each log entry stays on one visual line.
                return getUI().getPreferredSize(this).width <= getParent().getSize().width;
            }

        };
        txtTerminal.setEditable(false);
        scrollPane.setViewportView(txtTerminal);

        JPopupMenu popupMenu = new JPopupMenu();
        addPopup(txtTerminal, popupMenu);

        // -- POP-UP MENU -------
        JMenuItem mntmClear = new JMenuItem("Clear");
        mntmClear.addActionListener(new ActionListener() {

            @Override
            public void actionPerformed(ActionEvent e) {
                txtTerminal.setText(null);
            }
        });
        popupMenu.add(mntmClear);

        JMenuItem mntmCopyAll = new JMenuItem("Copy all");
        mntmCopyAll.addActionListener(new ActionListener() {

            @Override
            public void actionPerformed(ActionEvent e) {
                txtTerminal.selectAll();
                txtTerminal.copy();
            }
        });
        popupMenu.add(mntmCopyAll);

        JMenuItem mntmCopy = new JMenuItem("Copy");
        mntmCopy.addActionListener(new ActionListener() {

            @Override
            public void actionPerformed(ActionEvent e) {
                txtTerminal.copy();
            }
        });
        popupMenu.add(mntmCopy);
        // -- -- --

        JPanel panelInput = new JPanel();
        panelInput.setBorder(new TitledBorder(null, "Send messages", TitledBorder.LEADING, TitledBorder.TOP, null, null));
        getContentPane().add(panelInput, BorderLayout.SOUTH);
        panelInput.setLayout(new BorderLayout(0, 0));

        txtInput = new JTextField();
        txtInput.setColumns(10);
        txtInput.getDocument().addDocumentListener(new DocumentListener() {

            @Override
            public void changedUpdate(DocumentEvent e) {
            }

            @Override
            public void removeUpdate(DocumentEvent e) {
                // The send button is enabled only while the input holds text. changedUpdate
                // reports attribute changes only, so it is left empty.
                if (e.getDocument().getLength() <= 0) {
                    btnSend.setEnabled(false);
                }

            }

            @Override
            public void insertUpdate(DocumentEvent e) {
                if (e.getDocument().getLength() > 0) {
                    btnSend.setEnabled(true);
                }
            }
        });
        txtInput.addActionListener(new ActionListener() {

            @Override
            public void actionPerformed(ActionEvent e) {
                actionSend();
            }
        });

        // -- HISTORY NAVIGATION ------

        txtInput.addKeyListener(new KeyAdapter() {

            @Override
            public void keyPressed(KeyEvent e) {

                int key = e.getKeyCode();

                switch (key) {

                    case KeyEvent.VK_UP:
                        actionHistoryPrev();
                        break;

                    case KeyEvent.VK_DOWN:
                        actionHistoryNext();
                        break;
                }
            }
        });
        panelInput.add(txtInput, BorderLayout.CENTER);

        btnSend = new JButton("Send");
        btnSend.setEnabled(false);
        btnSend.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                actionSend();
            }
        });
        panelInput.add(btnSend, BorderLayout.EAST);
    }

    /**
     * Shows the dialog if {@code visible} is {@code true}.<br>
     * For more details see: {@link #setVisible(boolean)}.
     *
     * @param owner
     *            The owner component of the dialog.
     * @param visible
     *            {@code true} if the dialog have to be shown, {@code false}
     *            otherwise.
     */
    public void setVisible(Component owner, boolean visible) {
        if (visible) {
            // Only showing is handled here; passing false neither hides nor moves the dialog.
            setLocationRelativeTo(owner);
            setVisible(true);
        }
    }

    /**
     * Sets up the communication with the client, finishing the previous
     * communication.
     */
    public void setup(QuasalorProtocolClient client) {

        // Finishing previous work.
        finish();

        // finish() runs first so the previous client's listener is removed, and the log never
        // mixes traffic from two clients. A null client throws NullPointerException on the next
        // line.
        this.client = client;

        // Set up new work.
        this.client.addTerminalListener(listener);
    }

    /**
     * Finishes the communication with the client.
     */
    public void finish() {

        // After the first call client is null, so calling finish() again does nothing.
        if (client != null) {
            client.removeTerminalListener(listener);
            client = null;
        }
    }

    /**
     * Adds the {@code element} to the end of the {@link #history} list,
     * unless a history element is selected and the {@code element} equals the
     * last element of the list. The oldest elements are dropped to keep the
     * list within {@link #HISTORY_LIMIT}.
     *
     * @param element
     *            The string element.
     */
    private void addHistoryElement(String element) {

        // Do not add a recalled command again if it is already the last one.
        if (historyIndex >= 0) {
            // historyIndex is non-negative only after a recall from a non-empty history, so size()
            // - 1 is a valid index here.
            if (history.get(history.size() - 1).equals(element)) {
                return;
            }
        }

        // Limit the history.
        while (history.size() >= HISTORY_LIMIT) {
            history.remove(0);
        }

        history.add(element);
    }

    /**
     * Gives back the formatted string version of the current date.
     *
     * @return The formatted current date string.
     */
    private String getDate() {
        return new SimpleDateFormat(DATE_FORMAT).format(Calendar.getInstance().getTime());
    }

    /**
     * Removes the beginning of the document up to and including the first
     * newline found after {@link #LOG_TRIM} characters, searching in chunks of
     * {@link #LOG_SEARCH} characters.
     */
    private void trimDocument() {

        Document doc = txtTerminal.getDocument();

        try {

            // The search starts at LOG_TRIM, so at least that many characters are removed. For
            // example, a newline at index 50 of the first chunk gives remove(0, 10000 + 50 + 1),
            // which drops 10051 characters.
            for (int offset = LOG_TRIM; ; offset += LOG_SEARCH) {

                // getText throws if the chunk would run past the end of the document. In that case
                // the catch below leaves the document unchanged.
                String temp = doc.getText(offset, LOG_SEARCH);
                int index = temp.indexOf("\n");
                if (index >= 0) {
                    doc.remove(0, offset + index + 1);
                    return;
                }
            }

        } catch (BadLocationException e) { }
    }

    /**
     * Adds a new element to the terminal document formatted by the
     * {@code style}.
     *
     * @param element
     *            The element which will be added.
     * @param style
     *            The id of the style.
     */
    private void addTerminalElement(String element, int style) {

        String format;
        AttributeSet mStyle;

        switch (style) {

            // Any id other than the two style ids is ignored and nothing is logged.
            case RECEIVED_LINE_STYLE_ID:
                format = RECEIVED_FORMAT;
                mStyle = RECIEVED_LINE_STYLE;
                break;

            case SENT_LINE_STYLE_ID:
                format = SENT_FORMAT;
                mStyle = SENT_LINE_STYLE;
                break;

            default:
                return;
        }

        // If document limit reach, remove the oldest lines.
        if (txtTerminal.getDocument().getLength() >= LOG_LIMIT) {
            // The trim runs before the insert, so the document can go past LOG_LIMIT by up to one
            // line until the next call.
            trimDocument();
        }

        // Trimming the element leaves the format's own newline as the line ending. This keeps the
        // newline search in trimDocument aligned with entry boundaries.
        String line = String.format(format, getDate(), element.trim());

        try {
            txtTerminal.getDocument().insertString(txtTerminal.getDocument().getLength(), line, mStyle);

        } catch (BadLocationException e) { /* INPOSSIBLE */ }

        // Moving the caret to the end keeps the view scrolled to the newest line.
        txtTerminal.setCaretPosition(txtTerminal.getDocument().getLength());
    }

    /**
     * Processes a send action. If the send button is disabled, there is no
     * client linked to the dialog or the client is not working, this method
     * does nothing. Makes a new LW3 {@link Command} object with the text of
     * {@link #txtInput}, sends to the client and empties the input text field.
     * If somehow an {@link IOException} thrown when it sends the message, this
     * method just give up, like nothing happened.
     */
    private void actionSend() {

        // The button is disabled while the input is empty, so this check also blocks sending empty
        // text when Enter is pressed in the field.
        if (!btnSend.isEnabled() || client == null || !client.isWorking()) {
            return;
        }

        // Move to a local variable because
        // it can be empty after send.
        String msg = txtInput.getText();

        try {
            // If send throws, the history and the input are left untouched, so the text can be
            // sent again.
            client.send(new Command(msg));
        } catch (IOException e) {
            return;
        }

        // This must run before historyIndex is reset, because addHistoryElement uses historyIndex
        // >= 0 to recognise a recalled command.
        addHistoryElement(msg);
        historyIndex = -1;
        txtInput.setText(null);
    }

    /**
     * An index of -1 clears the input and disables sending; any other index must be valid in
     * history.
     */
    private void setInputText(int index) {

        if (index < 0) {
            txtInput.setText(null);
            btnSend.setEnabled(false);

        } else {
            txtInput.setText(history.get(index));
            btnSend.setEnabled(true);
        }
    }

    /**
     * Up moves from "nothing selected" to the newest entry and stops at the oldest. With an empty
     * history the index stays -1, so any typed text is cleared.
     */
    private void actionHistoryPrev() {

        if (historyIndex < 0) {
            historyIndex = history.size() - 1;

        } else if (historyIndex > 0) {
            historyIndex--;
        }

        setInputText(historyIndex);
    }

    /**
     * Down does nothing while no entry is selected. Moving past the newest entry returns to -1 and
     * clears the input.
     */
    private void actionHistoryNext() {

        if (historyIndex < 0) {
            return;

        } else if (historyIndex < history.size() - 1) {
            historyIndex++;

        } else {
            historyIndex = -1;
        }

        setInputText(historyIndex);
    }

    /**
     * {@link TerminalListener} of the current visible {@link QuasalorProtocolClient}.
     */
    private class Listener implements TerminalListener {

        @Override
        public void dataSent(String data) {
            addTerminalElement(data, SENT_LINE_STYLE_ID);
        }

        @Override
        public void dataReceived(String data) {
            addTerminalElement(data, RECEIVED_LINE_STYLE_ID);
        }
    }

    /**
     * Both press and release are checked because the popup trigger arrives on a different one of
     * these events depending on the platform.
     */
    private static void addPopup(Component component, final JPopupMenu popup) {
        component.addMouseListener(new MouseAdapter() {

            @Override
            public void mousePressed(MouseEvent e) {

                if (e.isPopupTrigger()) {
                    showMenu(e);
                }
            }

            @Override
            public void mouseReleased(MouseEvent e) {

                if (e.isPopupTrigger()) {
                    showMenu(e);
                }
            }

            private void showMenu(MouseEvent e) {
                popup.show(e.getComponent(), e.getX(), e.getY());
            }
        });
    }
}

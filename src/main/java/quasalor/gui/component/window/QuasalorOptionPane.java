package quasalor.gui.component.window;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.DefaultComboBoxModel;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.border.EmptyBorder;

import quasalor.gui.QuasalorLookAndFeel;
import quasalor.gui.component.border.CuttingBorder;
import quasalor.gui.component.panel.BorderPanel;
import quasalor.gui.font.QuasalorFont;

/**
 * Modal message, confirm and input dialog in the style of JOptionPane. Every show call builds a
 * fresh instance, and the call blocks until a button is pressed or the window is disposed.
 */
public class QuasalorOptionPane extends QuasalorDialog implements ActionListener
{
    // icons
    private static final ImageIcon OK_ICON = new ImageIcon(QuasalorLookAndFeel.loadImage(QuasalorLookAndFeel.getImgPath("icons/okIcon.png")));
    private static final ImageIcon WARNING_ICON = new ImageIcon(QuasalorLookAndFeel.loadImage(QuasalorLookAndFeel.getImgPath("icons/warningIcon.png")));
    private static final ImageIcon ERROR_ICON = new ImageIcon(QuasalorLookAndFeel.loadImage(QuasalorLookAndFeel.getImgPath("icons/errorIcon.png")));

    // variations of border color
    private static final Color OK_COLOR = new Color(33, 170, 0);
    private static final Color WARNING_COLOR = new Color(255, 175, 0);
    private static final Color ERROR_COLOR = new Color(180, 0, 0);

    // message types
    public static final int PLAIN_MESSAGE = 10;
    /**
     * Message types are 10 to 14. Any other value is shown as PLAIN_MESSAGE.
     */
    public static final int INFORMATION_MESSAGE = 11;
    public static final int WARNING_MESSAGE = 12;
    public static final int ERROR_MESSAGE = 13;
    public static final int QUESTION_MESSAGE = 14;

    // option types
    public static final int DEFAULT_OPTION = 20;
    /**
     * Option types are 20 to 23. Any other value is shown as DEFAULT_OPTION.
     */
    public static final int OK_CANCEL_OPTION = 21;
    public static final int YES_NO_OPTION = 22;
    public static final int YES_NO_CANCEL_OPTION = 23;

    // option values
    public static final int OK_OPTION = 0;
    /**
     * These are the values returned by the show methods (0 to 3). They share no range with the
     * type constants, so passing one as an option type ends up with the single OK button.
     */
    public static final int YES_OPTION = 1;
    public static final int NO_OPTION = 2;
    public static final int CANCEl_OPTION = 3;

    // action commands
    private static final String ACTION_OK = "actionOK";
    private static final String ACTION_YES = "actionYes";
    private static final String ACTION_NO = "actionNo";
    private static final String ACTION_CANCEL = "actionCancel";

    // signal object
    private static Object signal = new Object();

    // "on-the-fly" components
    private int option;
    private JLabel lblBrief;
    private JLabel lblStringMessage;
    private JPanel panelMessage;
    private JPanel panelStringMessage;
    private JPanel panelButtons;
    private JButton btn1, btn2, btn3;

    /**
     * Initialization
     * 
     * @param owner the Component from which the dialog is shown
     */
    private QuasalorOptionPane(Component owner)
    {
        super(false, owner);

        // The dialog must be modal, because showDialog relies on setVisible blocking before it
        // reads the option.
        setModal(true);
        setMinimumSize(new Dimension(370, 225));

        // main panel
        JPanel panelBg = new JPanel();
        panelBg.setLayout(new BorderLayout(0, 0));
        panelBg.setBorder(new EmptyBorder(5, 15, 0, 15));
        panelBg.setBackground(QuasalorLookAndFeel.COLOR_PANEL_MED);

        // brief panel
        JPanel panelBrief = new JPanel();
        panelBrief.setBorder(new EmptyBorder(0, 0, 5, 0));
        panelBrief.setLayout(new FlowLayout(FlowLayout.LEFT));
        panelBrief.setBackground(QuasalorLookAndFeel.COLOR_PANEL_MED);
        panelBg.add(panelBrief, BorderLayout.NORTH);

        lblBrief = new JLabel();
        lblBrief.setIconTextGap(10);
        lblBrief.setFont(QuasalorFont.createMedium(18));
        panelBrief.add(lblBrief);

        // message panel
        panelMessage = new BorderPanel();
        panelMessage.setBorder(new CuttingBorder(10, 10));
        panelMessage.setLayout(new BoxLayout(panelMessage, BoxLayout.X_AXIS));
        panelBg.add(panelMessage);

        // buttons panel
        panelButtons = new JPanel();
        panelButtons.setBorder(new EmptyBorder(5, 0, 0, 0));
        panelButtons.setBackground(QuasalorLookAndFeel.COLOR_PANEL_MED);
        panelBg.add(panelButtons, BorderLayout.SOUTH);

        // initialize buttons
        btn1 = new JButton();
        btn1.setPreferredSize(new Dimension(93, 37));
        btn1.addActionListener(this);
        btn2 = new JButton();
        btn2.setPreferredSize(new Dimension(93, 37));
        btn2.addActionListener(this);
        btn3 = new JButton();
        btn3.setPreferredSize(new Dimension(93, 37));
        btn3.addActionListener(this);

        // initialize components for message strings
        panelStringMessage = new JPanel();
        panelStringMessage.setLayout(new BoxLayout(panelStringMessage, BoxLayout.Y_AXIS));
        panelStringMessage.setBorder(new EmptyBorder(2, 5, 2, 5));

        lblStringMessage = new JLabel();
        lblStringMessage.setFont(QuasalorFont.createMedium(12));
        panelStringMessage.add(lblStringMessage);

        setContent(panelBg);
    }

    /**
     * Sets brief information based on the message type
     * 
     * @param messageType one of message type
     */
    private void setBrief(int messageType)
    {
        switch (messageType)
        {
            // Unknown message types fall through to the plain look with no icon.
            default:
            case PLAIN_MESSAGE:
                lblBrief.setText("MESSAGE");
                lblBrief.setIcon(null);
                setBorderColor(BORDER_COLOR);
                break;
            case INFORMATION_MESSAGE:
                lblBrief.setText("INFORMATION");
                lblBrief.setIcon(OK_ICON);
                setBorderColor(OK_COLOR);
                break;
            case WARNING_MESSAGE:
                lblBrief.setText("WARNING");
                lblBrief.setIcon(WARNING_ICON);
                setBorderColor(WARNING_COLOR);
                break;
            case ERROR_MESSAGE:
                lblBrief.setText("ERROR");
                lblBrief.setIcon(ERROR_ICON);
                setBorderColor(ERROR_COLOR);
                break;
            case QUESTION_MESSAGE:
                lblBrief.setText("QUESTION");
                // Questions reuse the OK icon and the OK border color.
                lblBrief.setIcon(OK_ICON);
                setBorderColor(OK_COLOR);
                break;
        }
    }

    /**
     * Creates corresponding buttons based on the option type
     * 
     * @param optionType one of option type
     */
    private void setButtons(int optionType)
    {
        // The three buttons are reused between layouts. Clearing the panel first prevents buttons
        // from a previous layout staying visible.
        panelButtons.removeAll();
        switch (optionType)
        {
            // Unknown option types fall through to a single OK button.
            default:
            case DEFAULT_OPTION:
                btn1.setText("OK");
                btn1.setActionCommand(ACTION_OK);
                panelButtons.add(btn1);
                break;
            case YES_NO_OPTION:
                btn1.setText("Yes");
                btn1.setActionCommand(ACTION_YES);
                panelButtons.add(btn1);
                btn2.setText("No");
                btn2.setActionCommand(ACTION_NO);
                panelButtons.add(btn2);
                break;
            case YES_NO_CANCEL_OPTION:
                btn1.setText("Yes");
                btn1.setActionCommand(ACTION_YES);
                panelButtons.add(btn1);
                btn2.setText("No");
                btn2.setActionCommand(ACTION_NO);
                panelButtons.add(btn2);
                btn3.setText("Cancel");
                btn3.setActionCommand(ACTION_CANCEL);
                panelButtons.add(btn3);
                break;
            case OK_CANCEL_OPTION:
                btn1.setText("OK");
                btn1.setActionCommand(ACTION_OK);
                panelButtons.add(btn1);
                btn2.setText("Cancel");
                btn2.setActionCommand(ACTION_CANCEL);
                panelButtons.add(btn2);
                break;
        }
    }

    /**
     * Places corresponding message component (Component or String) to the message panel
     * 
     * @param message a message object
     */
    private void setMessage(Object message)
    {
        panelMessage.removeAll();
        // A Component is shown as it is. Any other object is shown through toString(), and null is
        // shown as the text "null".
        if (message instanceof Component)
            panelMessage.add((Component) message);
        else
        {
            // replace *all occurrences* of "\n" with "<br>" and wrap in <html></html>
            String msg = message == null ? "null" : message.toString();
            // The message becomes HTML so that each newline renders as a line break in the JLabel.
            // For example, "a\nb" becomes "<html>a<br>b</html>". The text is not escaped, so
            // markup in the message takes effect.
            lblStringMessage.setText("<html>" + msg.replaceAll("\n", "<br>") + "</html>");
            panelMessage.add(panelStringMessage);
        }
    }

    /**
     * {@inheritDoc}
     */
    public void actionPerformed(ActionEvent e)
    {
        String action = e.getActionCommand();
        // Only four commands are ever set on the buttons. Anything unrecognised maps to Cancel.
        if (action.equals(ACTION_OK))
            option = OK_OPTION;
        else if (action.equals(ACTION_YES))
            option = YES_OPTION;
        else if (action.equals(ACTION_NO))
            option = NO_OPTION;
        else
            option = CANCEl_OPTION;

        // Disposing ends the modal wait in showDialog, which then returns the chosen option.
        dispose();
    }

    /**
     * Shows the dialog
     * 
     * @param owner the Component from which the dialog is shown
     * @param message a message object
     * @param title the title of dialog
     * @param optionType one of option type
     * @param messageType one of message type
     * 
     * @return selected option
     */
    private static int showDialog(Component owner, Object message, String title, int optionType, int messageType)
    {
        // Only one dialog is shown at a time across worker threads. The lock is held while the
        // modal dialog is visible, so a second worker caller waits until the first dialog closes.
        // A nested call on the same thread gets through because monitors are reentrant. The event
        // dispatch thread never waits on the lock, because it must stay free to close dialogs.
        synchronized (SwingUtilities.isEventDispatchThread() ? new Object() : signal)
        {
            QuasalorOptionPane instance = new QuasalorOptionPane(owner);
            // Preset to Cancel so that closing the window without pressing any button returns
            // CANCEl_OPTION.
            instance.option = CANCEl_OPTION;
            instance.setMessage(message);
            instance.setTitle(title);
            instance.setBrief(messageType);
            instance.setButtons(optionType);
            // Packing before positioning gives the final size, so setLocationRelativeTo centres
            // the dialog correctly.
            instance.pack();
            instance.setLocationRelativeTo(owner);
            // The dialog is modal, so this call blocks until dispose() runs in actionPerformed.
            // The option field is read only after that.
            instance.setVisible(true);
            return instance.option;
        }
    }

    /**
     * Creates a panel containing a label and specified Component
     * 
     * @param comp the input Component
     * @param message a message object (label)
     * 
     * @return the resulting panel
     */
    private static JPanel getInputPanel(Component comp, Object message)
    {
        // create panel
        JPanel panel = new JPanel();
        // The label sits above the input component, with a 5-pixel gap between them.
        panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));
        panel.setBorder(new EmptyBorder(0, 5, 5, 5));

        // create label
        JLabel label = new JLabel(message == null ? "null" : message.toString());
        label.setFont(QuasalorFont.createMedium(12));
        JPanel lblPanel = new JPanel(new FlowLayout(FlowLayout.LEFT));
        lblPanel.add(label);
        panel.add(lblPanel);
        panel.add(Box.createVerticalStrut(5));

        // add Component
        panel.add(comp);

        return panel;
    }

    /**
     * Brings up a message dialog with a single OK button
     * 
     * @param owner the Component from which the dialog is shown
     * @param message a message object
     * @param title a title of dialog
     * @param messageType one of message type
     */
    public static void showMessageDialog(Component owner, Object message, String title, int messageType)
    {
        // DEFAULT_OPTION gives a single OK button, so the returned option is discarded.
        showDialog(owner, message, title, DEFAULT_OPTION, messageType);
    }

    /**
     * Brings up a dialog with specified optionType and messageType QUESTION_MESSAGE
     * 
     * @param owner the Component from which the dialog is shown
     * @param message a message object
     * @param title a title of dialog
     * @param optionType YES_NO_OPTION or YES_NO_CANCEL_OPTION
     * 
     * @return the option YES_OPTION or NO_OPTION or CANCEl_OPTION
     */
    public static int showConfirmDialog(Component owner, Object message, String title, int optionType)
    {
        // The message type is fixed to QUESTION_MESSAGE.
        return showDialog(owner, message, title, optionType, QUESTION_MESSAGE);
    }

    /**
     * Brings up a dialog with specified optionType and messageType
     * 
     * @param owner the Component from which the dialog is shown
     * @param message a message object
     * @param title a title of dialog
     * @param optionType YES_NO_OPTION or YES_NO_CANCEL_OPTION
     * @param messageType one of message type
     * 
     * @return the option YES_OPTION or NO_OPTION or CANCEl_OPTION
     */
    public static int showConfirmDialog(Component owner, Object message, String title, int optionType, int messageType)
    {
        return showDialog(owner, message, title, optionType, messageType);
    }

    /**
     * Prompt user for an input
     * 
     * @param owner the Component from which the dialog is shown
     * @param message a message object
     * @param title a title of dialog
     * @param messageType one of message type
     * @param initialValue the value to be preset in the text field
     * 
     * @return a text entered by a user or null if cancel was selected
     */
    public static String showInputDialog(Component owner, Object message, String title, int messageType,
            String initialValue)
    {
        // create text field
        JTextField txtInput = new JTextField(initialValue);

        // bring up OK/Cancel dialog
        JPanel panel = getInputPanel(txtInput, message);
        // The panel is a Component, so setMessage adds it directly instead of turning it into HTML
        // text.
        int option = showDialog(owner, panel, title, OK_CANCEL_OPTION, messageType);
        // Any result other than OK, including closing the window, returns null.
        if (option != OK_OPTION)
            return null;
        else
            return txtInput.getText();
    }

    /**
     * Prompt user for an input from a list of values
     * 
     * @param owner the Component from which the dialog is shown
     * @param message a message object
     * @param title a title of dialog
     * @param messageType one of message type
     * @param selectionValues the list of possible values
     * @param initialSelection the value to be preset when the dialog appears
     * 
     * @return a value entered by a user or null if cancel was selected
     */
    public static Object showInputDialog(Component owner, Object message, String title, int messageType,
            Object[] selectionValues, Object initialSelection)
    {
        // With a null or empty list the call falls back to a free-text field. initialSelection
        // becomes its toString(), and the result is then a String.
        if (selectionValues == null || selectionValues.length < 1)
            return showInputDialog(owner, message, title, messageType, initialSelection == null ? null
                    : initialSelection.toString());

        // create combo box
        JComboBox<Object> cmbInput = new JComboBox<Object>();
        cmbInput.setModel(new DefaultComboBoxModel<Object>(selectionValues));
        // A value not in the list is ignored and the first item stays selected. Passing null
        // clears the selection, so OK can then return null.
        cmbInput.setSelectedItem(initialSelection);

        // bring up OK/Cancel dialog
        JPanel panel = getInputPanel(cmbInput, message);
        int option = showDialog(owner, panel, title, OK_CANCEL_OPTION, messageType);
        if (option != OK_OPTION)
            return null;
        else
            return cmbInput.getSelectedItem();
    }

    /**
     * Prompts the user for an hidden input such as password
     * 
     * @param owner the Component from which the dialog is shown
     * @param message a message object
     * @param title a title of dialog
     * @param messageType one of message type
     * 
     * @return a String entered or null if the user cancelled
     */
    public static String showPasswordInputDialog(Component owner, Object message, String title, int messageType)
    {
        // create password field
        JPasswordField txtPassword = new JPasswordField();
        // The echo character only changes what is displayed. getPassword still returns the typed
        // characters.
        txtPassword.setEchoChar((char) 65533);

        // bring up OK/Cancel dialog
        JPanel panel = getInputPanel(txtPassword, message);
        int option = showDialog(owner, panel, title, OK_CANCEL_OPTION, messageType);
        // The password characters are copied into a String before being returned.
        if (option != OK_OPTION)
            return null;
        else
            return new String(txtPassword.getPassword());
    }
}

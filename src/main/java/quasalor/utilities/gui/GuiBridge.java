package quasalor.utilities.gui;

import java.awt.Component;
import java.awt.event.WindowListener;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.JToggleButton;

/**
 * Interface for the static GUI bridge. Different frameworks provide their own
 * components and their creation methods. This class provides a way to use the
 * same components no matter which framework is used.
 * 
 */
public interface GuiBridge {
	/**
	 * Option type: cancel.
	 */
	public static final int OPTION_CANCEL = -1;

	/**
	 * Option type: no.
	 */
	public static final int OPTION_NO = 0;

	/**
	 * Option type: yes.
	 */
	public static final int OPTION_YES = 1;

	/**
	 * Message type: information.
	 */
	public static final int MESSAGE_INFORMATION = 10;

	/**
	 * Message type: warning.
	 */
	public static final int MESSAGE_WARNING = 11;

	/**
	 * Message type: ERROR.
	 */
	public static final int MESSAGE_ERROR = 12;

	/**
	 * Message type: question.
	 */
	public static final int MESSAGE_QUESTION = 13;

	/**
	 * The option type.
	 */
	public static final int OPTIONS_OK = 20;

	/**
	 * The option type.
	 */
	public static final int OPTIONS_YES_NO = 21;

	/**
	 * The option type.
	 */
	public static final int OPTIONS_YES_NO_CANCEL = 22;

	/**
	 * Creates and returns a new instance of JPanel.
	 * 
	 * @return the newly created instance
	 */
	JPanel createPanel();

	/**
	 * Creates and returns a new instance of JPanel of type background.<br>
	 * The background type means that it is the base of a GUI design, e.g. Metro
	 * uses a similar page layout than top level container.<br>
	 * In Swing this can be a JFrame or JDialog.
	 * 
	 * @return the newly created instance
	 */
	JPanel createBackgroundPanel();

	/**
	 * Creates and returns a new instance of JScrollPane.
	 * 
	 * @return the newly created instance
	 */
	JScrollPane createScrollPane();

	/**
	 * Creates and returns a new instance of JButton.
	 * 
	 * @param text
	 *            the text to be set on the button
	 * @return the newly created instance
	 */
	JButton createButton(String text);

	/**
	 * Creates and returns a new instance of JCheckBox.
	 * 
	 * @return the newly created instance
	 */
	JToggleButton createCheckBox();

	/**
	 * Creates and returns a new instance of JRadioButton.
	 * 
	 * @return the newly created instance
	 */
	JToggleButton createRadioButton();

	/**
	 * Creates and returns a new instance of JComboBox.
	 * 
	 * @return the newly created instance
	 */
	JComboBox<String> createComboBox();

	/**
	 * Creates and returns a new instance of JProgressBar.
	 * 
	 * @return the newly created instance
	 */
	JProgressBar createProgressBar();

	/**
	 * Creates and returns a new instance of JTextField.
	 * 
	 * @return the newly created instance
	 */
	JTextField createTextField();

	/**
	 * Creates a message dialog with an OK button.
	 * 
	 * @param owner
	 *            the owner frame
	 * @param title
	 *            the title to be set
	 * @param message
	 *            the message to be set
	 * @param messageType
	 *            the type of the message
	 */
	void showMessageDialog(Component owner, String title, String message, int messageType);

	/**
	 * Creates a confirmation dialog with one of the GuiBridge option types.
	 * 
	 * @param owner
	 *            the owner frame
	 * @param title
	 *            the title to be set
	 * @param message
	 *            the message to be set
	 * @param messageType
	 *            the type of the message
	 * @param optionType
	 *            the GuiBridge option type
	 * @return the option value chosen by the user, could also be cancel, yes or no
	 */
	int showConfirmationDialog(Component owner, String title, String message, int messageType, int optionType);

	/**
	 * Creates a new dialog and displays the specified content panel.
	 * 
	 * @param owner
	 *            the owner frame
	 * @param title
	 *            the title to be set
	 * @param content
	 *            the panel to be displayed in the dialog
	 * @param listener
	 *            the optional window listener to be set, can be <code>null</code>
	 * @param resizable
	 *            whether the dialog should be resizable at runtime or not
	 */
	void showDialog(Component owner, String title, JPanel content, WindowListener listener, boolean resizable);
}

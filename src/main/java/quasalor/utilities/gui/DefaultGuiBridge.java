package quasalor.utilities.gui;

import java.awt.Component;
import java.awt.event.WindowListener;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JTextField;

/**
 * This class creates the default gui components and can be used as fallback in
 * case no gui framework is present.
 * 
 */
public class DefaultGuiBridge implements GuiBridge {
	/**
	 * the singleton instance
	 */
	private static DefaultGuiBridge instance;

	/**
	 * Returns the singleton instance
	 * 
	 * @return the singleton instance
	 */
	public static DefaultGuiBridge getInstance() {
		// Created lazily on the first call and reused afterwards.
		if (instance == null) {
			instance = new DefaultGuiBridge();
		}
		return instance;
	}

	/**
	 * Converts the GuiBridge message types into their Swing equivalent.
	 * 
	 * @param type
	 *            the GuiBridge message type
	 * @return the Swing type
	 * @throws IllegalArgumentException
	 *             if an invalid argument has been used
	 */
	public static int convType(int type) {
		// An unmapped value throws instead of falling back to a plain message.
		switch (type) {
		case MESSAGE_INFORMATION:
			return JOptionPane.INFORMATION_MESSAGE;
		case MESSAGE_WARNING:
			return JOptionPane.WARNING_MESSAGE;
		case MESSAGE_ERROR:
			return JOptionPane.ERROR_MESSAGE;
		case MESSAGE_QUESTION:
			return JOptionPane.QUESTION_MESSAGE;
		}
		throw new IllegalArgumentException("Invalid type: " + type);
	}

	/**
	 * Converts the GuiBridge option types into their Swing equivalent.
	 * 
	 * @param options
	 *            the GuiBridge option type
	 * @return the Swing option type
	 * @throws IllegalArgumentException
	 *             if an invalid argument has been used
	 */
	public static int convOptions(int options) {
		// DEFAULT_OPTION shows only an OK button.
		switch (options) {
		case OPTIONS_OK:
			return JOptionPane.DEFAULT_OPTION;
		case OPTIONS_YES_NO:
			return JOptionPane.YES_NO_OPTION;
		case OPTIONS_YES_NO_CANCEL:
			return JOptionPane.YES_NO_CANCEL_OPTION;
		}
		throw new IllegalArgumentException("Invalid options: " + options);
	}

	/**
	 * Converts the Swing return types into their GuiBridge equivalent. Any
	 * value other than yes or no is treated as cancel.
	 * 
	 * @param ret
	 *            the Swing return type
	 * @return the GuiBridge return type
	 */
	public static int convReturn(int ret) {
		// Closing the window (CLOSED_OPTION) and CANCEL_OPTION both map to OPTION_CANCEL.
		// OK_OPTION equals YES_OPTION (0), so pressing OK in an OPTIONS_OK dialog returns
		// OPTION_YES.
		switch (ret) {
		case JOptionPane.YES_OPTION:
			return OPTION_YES;
		case JOptionPane.NO_OPTION:
			return OPTION_NO;
		}
		return OPTION_CANCEL;
	}

	/**
	 * Constructor. The singleton instance should be used.
	 */
	protected DefaultGuiBridge() {
		// no action required, just to make it protected
	}

	@Override
	public JPanel createPanel() {
		return new JPanel();
	}

	@Override
	public JPanel createBackgroundPanel() {
		return new JPanel();
	}

	@Override
	public JScrollPane createScrollPane() {
		return new JScrollPane();
	}

	@Override
	public JButton createButton(String text) {
		return new JButton(text);
	}

	@Override
	public JCheckBox createCheckBox() {
		return new JCheckBox();
	}

	@Override
	public JRadioButton createRadioButton() {
		return new JRadioButton();
	}

	@Override
	public JComboBox<String> createComboBox() {
		return new JComboBox<String>();
	}

	@Override
	public JProgressBar createProgressBar() {
		return new JProgressBar();
	}

	@Override
	public JTextField createTextField() {
		return new JTextField();
	}

	@Override
	public void showMessageDialog(Component owner, String title, String message, int type) {
		// JOptionPane takes the message before the title, the reverse of this method's parameters.
		JOptionPane.showMessageDialog(owner, message, title, convType(type));
	}

	@Override
	public int showConfirmationDialog(Component owner, String title, String message, int type, int options) {
		// Both conversions run before the dialog opens, so an invalid type or options value throws
		// without showing anything.
		return convReturn(JOptionPane.showConfirmDialog(owner, message, title, convOptions(options), convType(type)));
	}

	@Override
	public void showDialog(Component owner, String title, JPanel content, WindowListener listener, boolean resizable) {
		// Created without an owner; the owner is used only for positioning.
		JDialog dialog = new JDialog();
		// Modal, so setVisible blocks the caller until the dialog closes.
		dialog.setModal(true);
		dialog.setTitle(title);
		dialog.setResizable(resizable);
		dialog.setContentPane(content);
		if (listener != null) {
			// With a listener, the close button does nothing by itself and the listener must close
			// the dialog. Without one, JDialog's default hide-on-close applies.
			dialog.setDefaultCloseOperation(JDialog.DO_NOTHING_ON_CLOSE);
			dialog.addWindowListener(listener);
		}
		// Packing first gives the dialog its final size, so setLocationRelativeTo centres it
		// correctly.
		dialog.pack();
		dialog.setLocationRelativeTo(owner);
		dialog.setVisible(true);
		dialog.dispose();
	}
}

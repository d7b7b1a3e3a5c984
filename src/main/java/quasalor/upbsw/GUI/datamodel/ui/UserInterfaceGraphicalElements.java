package quasalor.upbsw.GUI.datamodel.ui;

import java.awt.Component;

import javax.swing.JOptionPane;
import javax.swing.UIManager;

import quasalor.gui.QuasalorLookAndFeel;
import quasalor.gui.component.window.QuasalorOptionPane;
import quasalor.gui.components.dialog.FilteredListDialog;
import quasalor.gui.components.filteredlist.FilteredList;
import quasalor.upbuserinterface.FirmwareList;

/**
 * Class for accessing the GUI elements from the TaskUserInterface.
 *
 */
class UserInterfaceGraphicalElements {
	// The dialog for selecting a firmware version.
	private FilteredList firmwareList;

	// Reference to the firmware list for the dialog.
	private FirmwareList fwList;
	
	// Lock used for displaying the firmware list dialog.
	private Object sync = new Object();
	
	/**
	 * Constructs the class and set the firmware list for dialog.
	 * @param fwList The firmware list.
	 */
	public UserInterfaceGraphicalElements(FirmwareList fwList) {
		// The firmware list may be null, and showFirmwareList then returns null.
		this.fwList = fwList;
		
		// Both look and feels use the same dialog.
		if (UIManager.getLookAndFeel() instanceof QuasalorLookAndFeel) {
			firmwareList = new FilteredListDialog();
		} else {
			firmwareList = new FilteredListDialog();
		}
	}

	/**
	 * Converts the message type constants to the native ones.
	 * @param messageType Message type constant.
	 * @return Converted message type.
	 */
	private int convertMessageType(int messageType) {
		// The look and feel is checked on every call, so the pane that is used follows the current
		// setting. The Quasalor pane takes its own constants. In the JOptionPane branch -3, -2
		// and -1 map to question, error and warning, and any other value maps to information.
		if (UIManager.getLookAndFeel() instanceof QuasalorLookAndFeel) {
			switch(messageType) {
				case -3 :
					return 14;
				case -2 :
					return 13;
				case -1 :
					return 12;
				default :
					return 11;
			}
		} else {
			switch(messageType) {
				case -3 :
					return JOptionPane.QUESTION_MESSAGE;
				case -2 :
					return JOptionPane.ERROR_MESSAGE;
				case -1 :
					return JOptionPane.WARNING_MESSAGE;
				default :
					return JOptionPane.INFORMATION_MESSAGE;
			}
		}
	}
	
	/**
	 * Converts the option type constants to the native ones.
	 * @param optionType Option type constant.
	 * @return Converted option type.
	 */
	private int convertOptionType(int optionType) {
		// Option 1 is yes/no, 2 is yes/no/cancel, and any other value gives the default option
		// set.
		if (UIManager.getLookAndFeel() instanceof QuasalorLookAndFeel) {
			switch(optionType) {
				case 1 :
					return 22;
				case 2 :
					return 23;
				default:
					return 20;
			}
		} else {
			switch(optionType) {
				case 1 :
					return JOptionPane.YES_NO_OPTION;
				case 2 :
					return JOptionPane.YES_NO_CANCEL_OPTION;
				default:
					return JOptionPane.DEFAULT_OPTION;
			}			
		}
	}
	
	/**
	 * Converts the native return values of the QuasalorOptionPane or the JOptionPane
	 * back to the custom return constants (1: yes, 0: no, -1: cancel).
	 * @param ret Native return value.
	 * @return Custom return constant.
	 */
	private int convertReturnType(int ret) {
		// Callers only ever get 1, 0 or -1, whichever pane showed the dialog.
		if (UIManager.getLookAndFeel() instanceof QuasalorLookAndFeel) {
			switch (ret) {
				case 0 : return 1;
				case 1 : return 1;
				case 2 : return 0;
				default : return -1;
			}
		} else {
			switch (ret) {
				case JOptionPane.YES_OPTION : return 1;
				case JOptionPane.NO_OPTION : return 0;
				default : return -1;
			}
		}
	}

	/**
	 * Converts the messages to the native type and displays the dialog.
	 * @param owner The component that starts the dialog.
	 * @param message The message.
	 * @param title The title of the dialog.
	 * @param messageType Conversion to the native type will be done.
	 */
	public void showMessageDialog(Component owner, Object message, String title, int messageType) {
		int type = convertMessageType(messageType);
		
		if (UIManager.getLookAndFeel() instanceof QuasalorLookAndFeel) {
			QuasalorOptionPane.showMessageDialog(owner, message, title, type);
		} else {
			JOptionPane.showMessageDialog(owner, message, title, type);
		}
	}

	/**
	 * Converts the options and return values to the native type and displays the dialog.
	 * @param owner The component that starts the dialog.
	 * @param message The message.
	 * @param title The title of the dialog.
	 * @param optionType Conversion to the native type will be done.
	 * @param messageType Conversion to the native type will be done.
	 * @return The native return value will be converted back. 
	 */
	public int showConfirmDialog(Component owner, Object message, String title, int optionType, int messageType) {
		int mType = convertMessageType(messageType);
		
		int oType = convertOptionType(optionType);
		
		int ret;
		if (UIManager.getLookAndFeel() instanceof QuasalorLookAndFeel) {
			ret = QuasalorOptionPane.showConfirmDialog(owner, message, title, oType, mType);
		} else {
			ret = JOptionPane.showConfirmDialog(owner, message, title, oType, mType);
		}
		
		// The native result is converted back, so callers never see pane-specific values.
		return convertReturnType(ret);
	}

	/**
	 * Converts the input to the native type and displays the dialog.
	 * @param owner The component that starts the dialog.
	 * @param message The message.
	 * @param title The title of the dialog.
	 * @param messageType Conversion to the native type will be done.
	 * @param selectionValues Selection options.
	 * @param initialSelection Initial selection.
	 * @return The input.
	 */
	public Object showInputDialog(Component owner, Object message, String title, int messageType, Object[] selectionValues, Object initialSelection) {
		int type = convertMessageType(messageType);
		
		if (UIManager.getLookAndFeel() instanceof QuasalorLookAndFeel) {
			return QuasalorOptionPane.showInputDialog(owner, message, title, type, selectionValues, initialSelection);
		} else {
			// Passing a null icon uses the default icon for the message type. Null selection
			// values give a text field instead of a list.
			return JOptionPane.showInputDialog(owner, message, title, type, null, selectionValues, initialSelection);
		}
	}	

	/**
	 * Displays the firmware list dialog and returns the selected firmware.
	 * @param owner The component that starts the dialog.
	 * @param dialogTitle Title of the dialog.
	 * @return The selected firmware.
	 */
	public String showFirmwareList(Component owner, String dialogTitle) {
		// Returns null without showing anything when either the dialog or the firmware list is
		// missing.
		if (firmwareList == null || fwList == null) {
			return null;
		}
		
		// The one dialog instance is shared. The lock keeps one caller's title, options and
		// selection from mixing with another's, and the selection is read before the lock is
		// released.
		synchronized(sync) {
			firmwareList.setDialogTitle(dialogTitle);
			firmwareList.setOptions(fwList.getFirmwares());
			firmwareList.displayDialog(owner);
			
			return firmwareList.getSelection();
		}
	}
}

/*
 * Builds the options panel for a firmware tool run and turns the same inputs into a command-line
 * argument array. buildPanel and getValues branch identically on the task picked in the shared
 * combo box and on the action string, so the arguments read the controls that the matching layout
 * shows. Text fields and checkboxes sit in index-keyed arrays. They are created on first use and
 * then reused on every rebuild, so their contents survive switching tasks. Controls that were
 * never built read as empty text or unchecked.
 */
package quasalor.upbsw.GUI.advanced.execute;

import java.util.ArrayList;

import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.border.TitledBorder;

public class ExecutePanel {

	/**
	 * Container rebuilt in place by every buildPanel call and returned to the caller.
	 */
	private JPanel m_Panel;
	private boolean m_TcpMode;
	/**
	 * USB name/serial and IP address sections, built once here and reused by the update,
	 * production, reset and erase_uid layouts.
	 */
	private JPanel m_UpdatePanel;
	/**
	 * COM port and baud rate fields used by both install layouts.
	 */
	private JPanel m_InstallPanel;
	private JTextField[] m_TextFields;
	private JCheckBox[] m_Chboxes;
	private JButton m_RunButton;
	private JButton m_TaskButton;
	private JComboBox<String> m_Combo;
	
	/**
	 * Array sizes; getText and checkOption treat any index outside them as empty or unchecked.
	 */
	private static final int NUM_TEXT_FIELDS = 7;
	private static final int NUM_CHBOXES = 8;
	
	private static final int DEVICE = 0;
	private static final int SERIAL = 1;
	private static final int ADDRESS = 2;
	private static final int DEVICENODE = 3;
	private static final int COMPORT = 4;
	private static final int BAUDRATE = 5;
	private static final int CPU = 6;
	
	private static final int IGNOREUID = 0;
	private static final int NOVERIFY = 1;
	private static final int NOEXECUTE = 2;
	private static final int ZEROBOOT = 3;
	private static final int NOUBOOT = 4;
	private static final int NOKERNEL = 5;
	private static final int NCDEBUG = 6;
	private static final int IGNOREVERSION = 7;
	

	/**
	 * Only the DEVICE, SERIAL, ADDRESS, COMPORT and BAUDRATE fields exist after construction; CPU,
	 * DEVICENODE and all checkboxes are created by the first buildPanel that shows them.
	 */
	public ExecutePanel(JComboBox<String> combo, JButton runButton, JButton taskButton, boolean tcpMode) {
		m_TcpMode = tcpMode;
		m_Combo = combo;
		m_TaskButton = taskButton;
		m_RunButton = runButton;
		m_TextFields = new JTextField[NUM_TEXT_FIELDS];
		m_Chboxes = new JCheckBox[NUM_CHBOXES];
		
		// Init panels
		m_Panel = new JPanel();
		m_Panel.setLayout(new BoxLayout(m_Panel, BoxLayout.Y_AXIS));
		m_UpdatePanel = new JPanel();
		m_UpdatePanel.setLayout(new BoxLayout(m_UpdatePanel, BoxLayout.Y_AXIS));
		JPanel usbPanel = new JPanel();
		usbPanel.setLayout(new BoxLayout(usbPanel, BoxLayout.Y_AXIS));
		usbPanel.setBorder(new TitledBorder(null, "USB device", TitledBorder.LEADING, TitledBorder.TOP, null, null));
		addTextField(usbPanel, DEVICE, "Device name");
		addTextField(usbPanel, SERIAL, "Serial number");
		m_UpdatePanel.add(usbPanel);
		JPanel ethPanel = new JPanel();
		ethPanel.setLayout(new BoxLayout(ethPanel, BoxLayout.Y_AXIS));
		ethPanel.setBorder(new TitledBorder(null, "Ethernet device", TitledBorder.LEADING, TitledBorder.TOP, null, null));
		addTextField(ethPanel, ADDRESS, "IP Address");
		m_UpdatePanel.add(ethPanel);
		m_InstallPanel = new JPanel();
		m_InstallPanel.setLayout(new BoxLayout(m_InstallPanel, BoxLayout.Y_AXIS));
		addTextField(m_InstallPanel, COMPORT, "COM Port");
		addTextField(m_InstallPanel, BAUDRATE, "Baud rate");
	}
	
	private void addLabel(JPanel panel, String text) {
		JLabel label = new JLabel(text);
		label.setAlignmentX(JLabel.CENTER_ALIGNMENT);
		panel.add(label);
	}
	
	/**
	 * Reuse keeps the tick: a box such as NOVERIFY, shared by the STM32UPB install and update
	 * layouts, stays checked when the task changes, and Swing moves an already-parented component
	 * into the new panel.
	 */
	private void addCheckBox(JPanel panel, int index, String text) {
		if (m_Chboxes[index] == null) {
			JCheckBox chb = new JCheckBox(text);
			chb.setAlignmentX(JCheckBox.CENTER_ALIGNMENT);
			m_Chboxes[index] = chb;
			panel.add(chb);
		} else { 
			panel.add(m_Chboxes[index]);
		}
	}
	
	/**
	 * Always adds a fresh label, but the text field is created once per index and then re-added,
	 * keeping its text.
	 */
	private void addTextField(JPanel panel, int index, String text) {
		addLabel(panel, text);
		if (m_TextFields[index] == null) {
			JTextField textField = new JTextField();
			textField.setColumns(10);
			m_TextFields[index] = textField;
			panel.add(textField);
		} else {
			panel.add(m_TextFields[index]);
		}
	}

	/**
	 * Clears the panel and lays out controls for the selected task and the given action. For
	 * example, task "production" with action "AM18XX" matches the second branch and shows only CPU
	 * and NC Debug, while the same task with "STM32UPB" falls to the fourth. An unmatched pair
	 * leaves only the combo box, and reset and erase_uid ignore the action and omit the task
	 * button.
	 */
	public JPanel buildPanel(String action) {
		String task = (String) m_Combo.getSelectedItem();
		m_Panel.removeAll();
		m_Panel.add(m_Combo);
		if (task.equals("install") && action.equals("AM18XX")) {
			m_Panel.add(m_InstallPanel);
			addTextField(m_Panel, CPU, "CPU");
			addCheckBox(m_Panel, NOUBOOT, "No UBoot");
			addCheckBox(m_Panel, NOKERNEL, "No kernel");
			addCheckBox(m_Panel, NCDEBUG, "NC Debug");
			m_Panel.add(m_RunButton);
			m_Panel.add(m_TaskButton);
		} else if (task.equals("production") && action.equals("AM18XX")) {
			addTextField(m_Panel, CPU, "CPU");
			addCheckBox(m_Panel, NCDEBUG, "NC Debug");
			m_Panel.add(m_RunButton);
			m_Panel.add(m_TaskButton);
		} else if (task.equals("install") && action.equals("STM32UPB")) {
			m_Panel.add(m_InstallPanel);
			addCheckBox(m_Panel, NOVERIFY, "No verify");
			addCheckBox(m_Panel, NOEXECUTE, "No execute");
			addCheckBox(m_Panel, ZEROBOOT, "ZeroBoot");
			// The device node field is shown only in TCP mode; getDeviceNode ignores it otherwise.
			if (m_TcpMode) {
				addTextField(m_Panel, DEVICENODE, "Device node");
			}
			m_Panel.add(m_RunButton);
			m_Panel.add(m_TaskButton);
		} else if ((task.equals("update") || task.equals("production")) && action.equals("STM32UPB")) {
			m_Panel.add(m_UpdatePanel);
			addCheckBox(m_Panel, IGNOREUID, "Ignore UID");
			addCheckBox(m_Panel, NOVERIFY, "No verify");
			addCheckBox(m_Panel, NOEXECUTE, "No execute");
			if (m_TcpMode) {
				addTextField(m_Panel, DEVICENODE, "Device node");
			}
			m_Panel.add(m_RunButton);
			m_Panel.add(m_TaskButton);
		} else if ((task.equals("update") || task.equals("production")) && (action.equals("EXEC") || action.equals("SBC"))) {
			m_Panel.add(m_UpdatePanel);
			addCheckBox(m_Panel, IGNOREVERSION, "Ignore version");
			m_Panel.add(m_RunButton);
			m_Panel.add(m_TaskButton);
		} else if (task.equals("reset")) {
			m_Panel.add(m_UpdatePanel);
			addCheckBox(m_Panel, NOEXECUTE, "No execute");
			if (m_TcpMode) {
				addTextField(m_Panel, DEVICENODE, "Device node");
			}
			m_Panel.add(m_RunButton);
		} else if (task.equals("erase_uid")) {
			m_Panel.add(m_UpdatePanel);
			addCheckBox(m_Panel, IGNOREUID, "Ignore UID");
			if (m_TcpMode) {
				addTextField(m_Panel, DEVICENODE, "Device node");
			}
			m_Panel.add(m_RunButton);
		}
		// Needed because components were removed and added on a panel that may already be on
		// screen.
		m_Panel.revalidate();
		return m_Panel;
	}
	
	/**
	 * Returns "" for an out-of-range index or for a field not yet created, so getValues can run
	 * before buildPanel has shown every control.
	 */
	private String getText(int index) {
		if (index < 0 || index >= NUM_TEXT_FIELDS) {
			return "";
		}
		
		if (m_TextFields[index] != null) {
			return m_TextFields[index].getText();
		}
		return "";
	}
	
	private boolean checkOption(int index) {
		if (index < 0 || index >= NUM_CHBOXES) {
			return false;
		}

		if (m_Chboxes[index] != null) {
			return m_Chboxes[index].isSelected();
		}
		return false;
	}
	
	/**
	 * Empty outside TCP mode, even if the field still holds text from earlier.
	 */
	public String getDeviceNode() {
		if (!m_TcpMode) {
			return "";
		}
		return getText(DEVICENODE);
	}
	
	/**
	 * The action comes first, then the flags for the selected task. For install with AM18XX,
	 * firmware "f", COM port "COM3", baud "115200", CPU "c" and No UBoot ticked, the result is
	 * [AM18XX, --firmware, f, --install, COM3, 115200, --cpu, c, --no_uboot].
	 */
	public String[] getValues(String action, String firmware) {
		String task = (String) m_Combo.getSelectedItem();
		ArrayList<String> array = new ArrayList<>();
		array.add(action);
		if (task.equals("install") && action.equals("AM18XX")) {
			array.add("--firmware");
			array.add(firmware);
			array.add("--install");
			array.add(getText(COMPORT));
			// Unlike in the STM32UPB install branch, the baud rate is added even when empty,
			// giving an empty argument.
			array.add(getText(BAUDRATE));
			array.add("--cpu");
			array.add(getText(CPU));
			if (checkOption(NOUBOOT)) {
				array.add("--no_uboot");
			}
			if (checkOption(NOKERNEL)) {
				array.add("--no_kernel");
			}
			if (checkOption(NCDEBUG)) {
				array.add("--nc_debug");
			}
		} else if (task.equals("production") && action.equals("AM18XX")) {
			array.add("--firmware");
			array.add(firmware);
			array.add("--production");
			array.add("--cpu");
			array.add(getText(CPU));
			if (checkOption(NCDEBUG)) {
				array.add("--nc_debug");
			}
		} else if (task.equals("install") && action.equals("STM32UPB")) {
			array.add("--firmware");
			array.add(firmware);
			array.add("--install");
			array.add(getText(COMPORT));
			// Here an empty baud rate is left out, so --install is followed by the COM port alone.
			if (!getText(BAUDRATE).isEmpty()) {
				array.add(getText(BAUDRATE));
			}
			if (checkOption(NOVERIFY)) {
				array.add("--no_verify");
			}
			if (checkOption(NOEXECUTE)) {
				array.add("--no_execute");
			}
			if (checkOption(ZEROBOOT)) {
				array.add("--zeroboot");
			}
		} else if ((task.equals("update") || task.equals("production")) && action.equals("STM32UPB")) {
			// Firmware is optional for STM32UPB update and production and is only added when not
			// empty.
			if (!firmware.isEmpty()) {
				array.add("--firmware");
				array.add(firmware);
			}
			if (task.equals("production")) {
				array.add("--production");
			}
			String device = getText(DEVICE);
			String serial = getText(SERIAL);
			String address = getText(ADDRESS);
			// Device and serial are used only as a pair; unless both are filled in, the IP address
			// is used instead, and if that is empty too no target argument is added.
			if (!serial.isEmpty() && !device.isEmpty()) {
				array.add("--device");
				array.add(device);
				array.add("--serial");
				array.add(serial);
			} else if (!address.isEmpty()) {
				array.add("--address");
				array.add(address);
			}
			if (checkOption(IGNOREUID)) {
				array.add("--ignore_uid");
			}
			if (checkOption(NOVERIFY)) {
				array.add("--no_verify");
			}
			if (checkOption(NOEXECUTE)) {
				array.add("--no_execute");
			}
		} else if ((task.equals("update") || task.equals("production")) && (action.equals("EXEC") || action.equals("SBC"))) {
			array.add("--firmware");
			array.add(firmware);
			if (task.equals("production")) {
				array.add("--production");
			}
			String address = getText(ADDRESS);
			if (!address.isEmpty()) {
				// For EXEC and SBC the IP address field is passed as the --ssh target.
				array.add("--ssh");
				array.add(address);
			}
			if (checkOption(IGNOREVERSION)) {
				array.add("--ignore_version");
			}
		} else if (task.equals("reset")) {
			array.add("--reset");
			String device = getText(DEVICE);
			String serial = getText(SERIAL);
			String address = getText(ADDRESS);
			if (!serial.isEmpty() && !device.isEmpty()) {
				array.add("--device");
				array.add(device);
				array.add("--serial");
				array.add(serial);
			} else if (!address.isEmpty()) {
				array.add("--address");
				array.add(address);
			}
			if (checkOption(NOEXECUTE)) {
				array.add("--no_execute");
			}
		} else if (task.equals("erase_uid")) {
			array.add("--erase_uid");
			if (!firmware.isEmpty()) {
				array.add("--firmware");
				array.add(firmware);
			}
			String device = getText(DEVICE);
			String serial = getText(SERIAL);
			String address = getText(ADDRESS);
			if (!serial.isEmpty() && !device.isEmpty()) {
				array.add("--device");
				array.add(device);
				array.add("--serial");
				array.add(serial);
			} else if (!address.isEmpty()) {
				array.add("--address");
				array.add(address);
			}
			if (checkOption(IGNOREUID)) {
				array.add("--ignore_uid");
			}
		}
		String[] ret = new String[array.size()];
		for (int i = 0; i < array.size(); ++i) {
			ret[i] = array.get(i);
		}
		return ret;
	}
}

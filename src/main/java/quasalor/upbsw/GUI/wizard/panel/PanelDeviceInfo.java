/*
 * Lets the user build and review the list of devices to update, then checks that list before the
 * wizard moves on. Devices are picked in a WizardDeviceSelect dialog on a background thread and
 * merged on the event thread into both the shared options and the on-screen DeviceInformationList.
 * Every add or remove updates both, and the list's listeners keep the options' current device and
 * the "Factory reset all" box in step with it. panelSpecial removes conflicting devices and asks
 * for consent to factory resets and critical changes. The goCheck flag then sends the wizard to
 * the SPECIAL step or on to TASKS.
 */
package quasalor.upbsw.GUI.wizard.panel;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.border.EmptyBorder;

import quasalor.gui.QuasalorLookAndFeel;
import quasalor.gui.component.border.CuttingBorder;
import quasalor.gui.component.panel.BorderPanel;
import quasalor.gui.component.window.QuasalorOptionPane;
import quasalor.upbsw.GUI.wizard.dialog.WizardDeviceSelect;
import quasalor.upbsw.GUI.wizard.main.WizardGUI;
import quasalor.upbsw.GUI.wizard.panel.deviceinfo.DeviceInformationFactoryListener;
import quasalor.upbsw.GUI.wizard.panel.deviceinfo.DeviceInformationList;
import quasalor.upbsw.GUI.wizard.panel.deviceinfo.DeviceInformationSelectionListener;
import quasalor.upbsw.GUI.wizard.panel.options.BootloadDevice;

public class PanelDeviceInfo extends AbstractPanel
{
	private static PanelDeviceInfo instance;
	/**
	 * While true, the next panel is SPECIAL rather than TASKS; every showing of the panel sets it,
	 * and only panelSpecial clears it.
	 */
	private boolean goCheck;
	private Component[] footer;

	private JLabel lblPackage;
	private JButton btnAdd;
	private JButton btnRemove;
	private JButton btnRemoveAll;
	private JCheckBox chbFactoryAll;
	private JButton btnRemoveUptodates;

	/**
	 * Created once with the panel and reused by every add action.
	 */
	private WizardDeviceSelect dialogSelect = new WizardDeviceSelect(createBrowser(), WizardGUI.getMainFrame());

	private JButton nextButton;
	private DeviceInformationList deviceInfoList;

	public void setPackagePath(String path)
	{
		lblPackage.setText("Selected package: " + path);
	}
	
	public static PanelDeviceInfo getInstance()
	{
		if (instance == null)
		{
			instance = new PanelDeviceInfo();
		}
		return instance;
	}

	public static boolean showFactoryWarning()
	{
		// Only a dialog result of 1 counts as consent; any other value makes the caller stop.
		int opt = QuasalorOptionPane.showConfirmDialog(WizardGUI.getMainFrame(), "One or more boards require factory reset!\nOnce the update is completed, all user data will be lost!\nDo you want to continue?", "Factory reset", 22, 12);
		return 1 == opt;
	}
	
	public static boolean showCriticalChangeWarning()
	{
		int opt = QuasalorOptionPane.showConfirmDialog(WizardGUI.getMainFrame(), "One or more upgrades contain critical changes!\nThese changes may cause errors in third-party control software!\nDo you want to continue?", "Critical changes", 22, 12);
		return 1 == opt;
	}

	private PanelDeviceInfo()
	{
		setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));

		JPanel panelTitle = new JPanel(new BorderLayout(0, 0));
		panelTitle.setBackground(QuasalorLookAndFeel.COLOR_PANEL_MED);
		add(panelTitle);
		add(Box.createVerticalStrut(6));
		{
			JLabel lblTitle = new JLabel("Review the list of selected devices");
			lblTitle.setFont(lblTitle.getFont().deriveFont(14.0F));
			lblTitle.setBorder(new EmptyBorder(0, 10, 0, 0));
			panelTitle.add(lblTitle, BorderLayout.CENTER);

			// Shows "null" until setPackagePath gives the actual path.
			lblPackage = new JLabel("Selected package: null");
			lblPackage.setFont(lblTitle.getFont().deriveFont(12.0F));
			lblPackage.setBorder(new EmptyBorder(0, 20, 0, 0));
			panelTitle.add(lblPackage, BorderLayout.SOUTH);

			JPanel panelChkBox = new JPanel(new BorderLayout(12, 0));
			panelChkBox.setBackground(QuasalorLookAndFeel.COLOR_PANEL_MED);
			panelTitle.add(panelChkBox, BorderLayout.EAST);
			
			btnRemoveUptodates = new JButton("Remove up-to-date");
			btnRemoveUptodates.setEnabled(false);
			btnRemoveUptodates.setHorizontalTextPosition(SwingConstants.LEADING);
			btnRemoveUptodates.addActionListener((e) -> actionRemoveUptodates());
			panelChkBox.add(btnRemoveUptodates, BorderLayout.EAST);

			chbFactoryAll = new JCheckBox("Factory reset all devices");
			chbFactoryAll.setEnabled(false);
			chbFactoryAll.setHorizontalTextPosition(SwingConstants.LEADING);
			chbFactoryAll.addActionListener((e) -> actionFactoryAll());
			panelChkBox.add(chbFactoryAll, BorderLayout.CENTER);
		}

		JPanel panelInfo = new BorderPanel();
		panelInfo.setLayout(new BorderLayout(0, 0));
		panelInfo.setBorder(new CuttingBorder(10, 10));
		add(panelInfo);
		{
			JScrollPane scrollPane = new JScrollPane();
			scrollPane.setBorder(new EmptyBorder(5, 0, 0, 0));
			scrollPane.setPreferredSize(new Dimension(1, 32765));
			scrollPane.getVerticalScrollBar().setUnitIncrement(16);
			panelInfo.add(scrollPane, BorderLayout.CENTER);

			deviceInfoList = new DeviceInformationList();
			deviceInfoList.setSelectionListener(new SelectionListener());
			deviceInfoList.setFactoryListener(new FactoryListener());
			scrollPane.setViewportView(deviceInfoList);

			btnAdd = new JButton("ADD DEVICE");
			btnAdd.addActionListener(new ActionListener()
			{
				@Override
				public void actionPerformed(ActionEvent e)
				{
					actionAdd();
				}
			});

			btnRemove = new JButton("REMOVE DEVICE");
			btnRemove.setEnabled(false);
			btnRemove.addActionListener(new ActionListener()
			{
				@Override
				public void actionPerformed(ActionEvent e)
				{
					actionRemove();
				}
			});

			btnRemoveAll = new JButton("REMOVE ALL");
			btnRemoveAll.setEnabled(false);
			btnRemoveAll.addActionListener(new ActionListener()
			{
				@Override
				public void actionPerformed(ActionEvent e)
				{
					actionRemoveAll();
				}
			});

			footer = new Component[]
			{ btnAdd, btnRemove, btnRemoveAll };
		}
	}

	@Override
	public Component[] getFooter()
	{
		return footer;
	}

	@Override
	public String[] getHeader()
	{
		return PANEL_HDR_LOCAL;
	}

	@Override
	public int getStepNumber()
	{
		return 2;
	}

	@Override
	public Panel getNextPanel()
	{
		// The first Next after showing goes to SPECIAL; once panelSpecial finds every device
		// acceptable and the user agrees, it goes to TASKS.
		return (goCheck) ? Panel.SPECIAL : Panel.TASKS;
	}

	@Override
	public Panel getPrevPanel()
	{
		return (isInstructionsMode()) ? Panel.DEVICE_INFO : Panel.OPEN;
	}

	@Override
	public void setNextButton(JButton nextButton)
	{
		this.nextButton = nextButton;
		nextButton.setBorder(BorderFactory.createEmptyBorder());
		// Only disables Next: with devices already listed, the button keeps whatever state it had.
		if (options.getDeviceCount() <= 0)
		{
			nextButton.setEnabled(false);
		}
	}

	@Override
	public void setPrevButton(JButton prevButton)
	{
	}

	@Override
	public boolean isNextPanelLoadingAllowed()
	{
		// Both directions are blocked, with a warning dialog, while any device is still gathering
		// information.
		return isRunning();
	}
	
	@Override
	public boolean isPrevPanelLoadingAllowed()
	{
		return isRunning();
	}

	@Override
	public void panelIsShown(boolean fwd)
	{
		goCheck = true;
		// The list is given the manager on every showing, before any device is added or gathered.
		deviceInfoList.setup(manager);
		if (options.getDeviceCount() <= 0)
		{
			deviceInfoList.removeAllDevice();
			// An empty selection clears the list and opens the add dialog right away; coming back
			// to a non-empty list refreshes every device's information.
			actionAdd();
		}
		else if (fwd == false)
		{
			deviceInfoList.gatherInformationAll();
		}
	}

	@Override
	public void panelIsHidden(boolean fwd)
	{
	}

	@Override
	public void panelSpecial()
	{
		boolean isOk = true;
		// A device whose doDeviceInfo() returns true counts as conflicting; the first one found
		// ends the scan.
		for (int i = 0; i < options.getDeviceCount(); i++)
		{
			if (options.getDevice(i).doDeviceInfo())
			{
				isOk = false;
				break;
			}
		}

		if (isOk == false)
		{
			int opt = QuasalorOptionPane.showConfirmDialog(WizardGUI.getMainFrame(), "There are unidentified or incompatible devices on the list.\nThe software cannot continue while they are selected.\n\nDo you want to remove the conflicting devices automatically?", "Unidentified devices", 22, 12);
			if (opt == 1)
			{
				BootloadDevice bd;
				int i = 0;
				// Example: with A fine and B and C conflicting, A stays and i becomes 1; B is
				// removed, C moves to index 1 and is removed too, leaving only A.
				while (i < options.getDeviceCount())
				{
					bd = options.getDevice(i);
					if (bd.doDeviceInfo())
					{
						deviceInfoList.removeDevice(bd);
						options.removeDevice(bd);
						// the next device has moved to index i
						continue;
					}
					i++;
				}
				// If every device was removed, Next is disabled and the wizard stays here.
				if (options.getDeviceCount() <= 0)
				{
					nextButton.setEnabled(false);
					return;
				}
			}
			else
			{
				return;
			}
		}

		// The warnings are asked only when no device was removed in this call.
		if (isOk == true)
		{
			if (deviceInfoList.isAnyDeviceFactoryForced() == true)
			{
				if (showFactoryWarning() == false)
				{
					return;
				}
			}
			
			if (deviceInfoList.isAnyDeviceCriticalChange() == true)
			{
				if (showCriticalChangeWarning() == false)
				{
					return;
				}
			}
		}

		// After conflicting devices were removed, goCheck stays true, so Next again leads to
		// SPECIAL; a clean pass clears it and Next leads to TASKS.
		goCheck = !isOk;
		WizardGUI.getMainFrame().actionNext();
	}

	@Override
	public void panelSpecialCancel()
	{
	}

	private boolean isRunning()
	{
		// The warning is shown here, so callers only see false.
		if (deviceInfoList.isAnyDeviceGatheringRunning())
		{
			QuasalorOptionPane.showMessageDialog(WizardGUI.getMainFrame(), "Not all devices are ready, please wait.", "Warning", 12);
			return false;
		}
		return true;
	}

	private void actionAdd()
	{
		// The dialog runs on a new thread; the merge and the control updates run on the event thread.
		new Thread(new Runnable()
		{
			@Override
			public void run()
			{
				dialogSelect.setup(manager.getPackage());
				// The dialog gets the devices already listed and the discovery filter; a null
				// result means the user picked nothing and nothing changes.
				final BootloadDevice[] selected = dialogSelect.showDialog(options.getAllDevice(), options.getDiscoveryFilter());
				if (selected == null)
				{
					return;
				}
				SwingUtilities.invokeLater(new Runnable()
				{
				@Override
				public void run()
				{
				BootloadDevice[] devices = selected;

				//if selected bootload device are already added overwrite required values
				for (int i = 0; i < options.getDeviceCount(); i++)
				{
					BootloadDevice device = options.getDevice(i);
					for (int j = 0; j < devices.length; j++)
					{
						if (devices[j] != null && devices[j].getInterface().equals(device.getInterface()))
						{
							devices[j].setInterface(device.getInterface());
							if (device.getDiscoveryData() == null)
							{
								device.setDiscoveryData(devices[j].getDiscoveryData());
							}
							devices[j] = null; //remove already added devices
						}
					}
				}

				//add new devices to go list
				for (int i = 0; i < devices.length; i++)
				{
					if (devices[i] != null)
					{
						options.addDevice(devices[i]);
					}
				}

				devices = options.getAllDevice();
				// The list is rebuilt from the options, so it holds the merged result rather than
				// just the dialog's picks.
				deviceInfoList.setDevices(devices);
				// Ticks "Factory reset all" if every listed device already has factory reset on; otherwise unticks it.
				checkFactoryAll(devices.length > 0);
				btnRemoveUptodates.setEnabled(devices.length > 0);
				chbFactoryAll.setEnabled(devices.length > 0);
				btnRemove.setEnabled(devices.length > 0);
				btnRemoveAll.setEnabled(devices.length > 0);
				// All list controls and Next follow whether any device is listed.
				nextButton.setEnabled(devices.length > 0);

				deviceInfoList.gatherInformationAll();
				}
				});
			}
		}, "Device selection thread").start();
	}

	private void actionRemove()
	{
		// The options' current device follows the list selection through SelectionListener, so
		// this removes the device the user selected.
		BootloadDevice device = options.getCurrentDevice();
		
		deviceInfoList.removeDevice(device);
		options.removeDevice(device);
		
		// Re-checks the box against the remaining devices, since the removed device may have been
		// the only one without factory reset.
		checkFactoryAll(true);
		updateControlsStates();
	}

	private void actionRemoveAll()
	{
		deviceInfoList.removeAllDevice();		
		options.removeAllDevice();
		// updateControlsStates disables the controls and unticks the box once the count is zero.
		updateControlsStates();
	}

	private void actionRemoveUptodates()
	{
		// The list decides which devices are up to date and returns them; each one is then removed
		// from the options as well.
		ArrayList<BootloadDevice> removedDevices = deviceInfoList.removeUptodates();
		for (BootloadDevice device : removedDevices)
		{
			options.removeDevice(device);
		}
		updateControlsStates();
		updateUI();
	}
	
	private void updateControlsStates()
	{
		// Only the empty case is handled: controls are disabled here but never re-enabled, which
		// is left to actionAdd.
		if (options.getDeviceCount() == 0)
		{
			chbFactoryAll.setEnabled(false);
			chbFactoryAll.setSelected(false);
			btnRemoveUptodates.setEnabled(false);
			btnRemove.setEnabled(false);
			btnRemoveAll.setEnabled(false);
			nextButton.setEnabled(false);
		}
	}
	
	private void actionFactoryAll()
	{
		// Applies the box's new state to every listed device at once.
		deviceInfoList.setFactoryResetAll(chbFactoryAll.isSelected());
	}

	/**
	 * A device turning factory reset off unticks the box. A device turning it on ticks the box
	 * only if every device now has it. Example: three devices all on gives ticked; one off gives
	 * unticked. An empty list ticks it, and updateControlsStates then clears it.
	 */
	private void checkFactoryAll(boolean doFactory)
	{
		if (chbFactoryAll.isSelected() && doFactory == false)
		{
			chbFactoryAll.setSelected(false);
		}
		else if (doFactory == true)
		{
			BootloadDevice bd;
			for (int i = 0; i < options.getDeviceCount(); i++)
			{
				bd = options.getDevice(i);
				if (bd.doFactoryReset() == false)
				{
					chbFactoryAll.setSelected(false);
					return;
				}
			}
			chbFactoryAll.setSelected(true);
		}
	}
	
	private class SelectionListener implements DeviceInformationSelectionListener
	{
		/**
		 * Keeps the options' current device equal to the list selection; actionRemove and the UART
		 * and USB save steps rely on it.
		 */
		@Override
		public void selectionChanged(BootloadDevice oldSelection, BootloadDevice newSelection)
		{
			options.selectDevice(newSelection);
		}
	}
	
	private class FactoryListener implements DeviceInformationFactoryListener
	{
		@Override
		public void factorySettingChanged(BootloadDevice device)
		{
			checkFactoryAll(device.doFactoryReset());
		}
	}
}

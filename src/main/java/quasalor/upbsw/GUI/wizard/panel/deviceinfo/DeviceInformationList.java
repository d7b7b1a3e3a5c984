package quasalor.upbsw.GUI.wizard.panel.deviceinfo;

import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.swing.BoxLayout;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;
import javax.swing.border.EmptyBorder;

import quasalor.gui.component.window.QuasalorWaitDialog;
import quasalor.gui.font.QuasalorFont;
import quasalor.upbsw.GUI.datamodel.deviceinfo.DeviceInformation;
import quasalor.upbsw.GUI.datamodel.deviceinfo.DeviceInformationFactory;
import quasalor.upbsw.GUI.datamodel.main.Manager;
import quasalor.upbsw.GUI.wizard.main.WizardGUI;
import quasalor.upbsw.GUI.wizard.panel.options.BootloadDevice;
import quasalor.upbsw.GUI.wizard.panel.options.UsbBootloadInterface;
import quasalor.utilities.SystemInformation;

/**
 * Panel for the list of device information panels.
 */
public class DeviceInformationList extends JPanel
{
	/* Constant variables */
	/** Constant string for no device info */
	private static final String STR_INFO = "<html><center>No device is selected!<br>To add devices click on the \"Add device\" button below.</center></html>";
	/** Maximum thread count to do device information */
	private static final int THREAD_COUNT = 10;
	/** Distance between device information panels */
	private static final int VERTICAL_GAP = 10;
	
	
	/** Factory for device information creating */
	private DeviceInformationFactory infoFactory;
	
	
	/** Selected boot device for selection listening */
	private BootloadDevice selected;
	/** Listener for panel events */
	private DeviceInformationListListener listListener;
	/** Listener for panel selection changing */
	private DeviceInformationSelectionListener selectionListener;
	/** Factory setting change listening */
	private DeviceInformationFactoryListener factoryListener;
	
	
	/** Panel for displaying info of no device */
	private JPanel panelInfo;
	/** Map for storing encapsulation relation */
	private HashMap<BootloadDevice, DeviceInformationPanel> deviceInfoMap;
	
	
	/**
	 * Constructor for setting up an empty list.
	 */
	public DeviceInformationList()
	{
		this.listListener = new DeviceInformationListListener() {
			public void selectedPanelChanged(DeviceInformationPanel panel)
			{
				actionSelectionChanged(panel);
			}
			
			public void factorySettingChanged(DeviceInformationPanel panel)
			{
				actionFactoryChanged(panel);
			}
		};
		
		this.deviceInfoMap = new HashMap<BootloadDevice, DeviceInformationPanel>();
		
		setBorder(new EmptyBorder(0, 5, 0, 5));
		GridBagLayout gridBagLayout = new GridBagLayout();
		gridBagLayout.columnWidths = new int[] {0, 0};
		gridBagLayout.rowHeights = new int[] {0, 0};
		gridBagLayout.columnWeights = new double[] {1.0, Double.MIN_VALUE};
		gridBagLayout.rowWeights = new double[] {0.0, 0.0};
		setLayout(gridBagLayout);
		
		this.panelInfo = new JPanel();
		this.panelInfo.setLayout(new BoxLayout(this.panelInfo, BoxLayout.Y_AXIS));
		
		JLabel lblInfo = new JLabel(STR_INFO);
		lblInfo.setFont(QuasalorFont.createMedium(14.0F));
		lblInfo.setHorizontalAlignment(SwingConstants.CENTER);
		this.panelInfo.add(lblInfo);
		
		// This runs last because it needs the map and the placeholder panel built above. It starts
		// the list showing the placeholder with no selection.
		removeAllDevice();
	}


	/**
	 * Setup factory with manager.
	 * @param man Manager to setup factory with
	 */
	public void setup(Manager man)
	{
		// infoFactory is assigned only here, and setDevices, addDevice and the gathering code all
		// use it. So this must run before any device is added.
		this.infoFactory = DeviceInformationFactory.createLocal(man);
	}
	
	
	/**
	 * Set listener for selection updates.
	 * @param selectionListener Listener to set
	 */
	public void setSelectionListener(DeviceInformationSelectionListener selectionListener)
	{
		this.selectionListener = selectionListener;
	}
	
	
	/**
	 * Set listener for factory state updates.
	 * @param factoryListener Listener to set
	 */
	public void setFactoryListener(DeviceInformationFactoryListener factoryListener)
	{
		this.factoryListener = factoryListener;
	}
	
	
	/**
	 * Set current state of the device list to a given state.
	 * @param devices Devices to set list to
	 */
	public void setDevices(BootloadDevice[] devices)
	{
		// Backup old components
		HashMap<BootloadDevice, DeviceInformationPanel> bkpMap = new HashMap<BootloadDevice, DeviceInformationPanel>();
		bkpMap.putAll(this.deviceInfoMap);
		
		// Clear lists
		this.deviceInfoMap.clear();
		this.removeAll();
		
		// Loop through devices
		for (int i = 0; i < devices.length; ++i)
		{
			BootloadDevice device = devices[i];
			// Panels are looked up by device, so a device already in the list keeps its panel and
			// its gathered state. Whatever is left in bkpMap after the loop is no longer wanted.
			DeviceInformationPanel panel = bkpMap.remove(device);
			
			// A new panel is built when the device asks for fresh information or has no panel yet.
			// Its detected name is reset because the new information has not been gathered.
			if (device.doDeviceInfo() == true || panel == null)
			{
				DeviceInformation info = this.infoFactory.create(device.getInterface(), device.getProtocol());
				panel = new DeviceInformationPanel(device, info, this.infoFactory);
				panel.setListListener(this.listListener);
				device.setDetectedName(null);
			}
			
			this.deviceInfoMap.put(device, panel);
			addPanel(panel);
		}
		
		if (devices.length == 0)
		{
			// Add No device info panel
			addPanel(this.panelInfo);
		}
		
		// Destroy unneeded panels
		for (DeviceInformationPanel item : bkpMap.values())
		{
			// Dropped panels are only detached. Nulling the listener stops their late selection or
			// factory events from reaching this list.
			item.setListListener(null);
		}
		bkpMap.clear();
		
		// Adjust selection
		BootloadDevice select;
		
		// The previous selection is kept if that device is still listed. Otherwise the first
		// device is selected, or nothing when the array is empty.
		select = devices.length < 1 ? null : devices[0];
		if (this.deviceInfoMap.containsKey(this.selected) == true)
		{
			select = selected;
		}
		
		setSelection(select);
		
		revalidate();
		repaint();
	}
	
	
	/**
	 * Add a device to list.
	 * @param device Device to add
	 */
	public void addDevice(BootloadDevice device)
	{
		DeviceInformationPanel panel = this.deviceInfoMap.get(device);
		// An existing panel is kept unless the device asks for fresh information. Otherwise the
		// old panel is detached and a new one replaces it in the map.
		if (device.doDeviceInfo() == false && panel != null)
		{
			return;
		}
		else if (panel != null)
		{
			panel.setListListener(null);
		}
		
		DeviceInformation info = this.infoFactory.create(device.getInterface(), device.getProtocol());
		panel = new DeviceInformationPanel(device, info, this.infoFactory);
		panel.setListListener(this.listListener);
		device.setDetectedName(null);
		
		this.deviceInfoMap.put(device, panel);
		addPanel(panel);
		
		revalidate();
		repaint();
	}
	
	
	/**
	 * Remove a device from list.
	 * @param device Device to remove
	 */
	public void removeDevice(BootloadDevice device)
	{
		if (this.deviceInfoMap.containsKey(device) == false)
		{
			return;
		}
		
		DeviceInformationPanel panel = this.deviceInfoMap.remove(device);
		panel.setListListener(null);
		
		// The index is taken before removal. Once the panel is gone, the component at that index
		// is the one that followed it.
		int index = getComponentIndex(panel);
		if (index < 0)
		{
			return;
		}
		
		removePanel(panel);
		
		if (device == this.selected)
		{
			// If the removed panel was last, the new last one is selected instead. Example: three
			// panels, selected one at index 2 removed, count becomes 2, so index 1 is selected.
			if (index >= getComponentCount())
			{
				index = getComponentCount() - 1;
			}
			
			BootloadDevice newDevice = null;
			// The label lets the break leave the whole if-block. If the component at the index is
			// the placeholder, no map value matches and the selection becomes null.
			searchLoop:
			if (index >= 0)
			{
				Component comp = getComponent(index);
				for (BootloadDevice item : this.deviceInfoMap.keySet())
				{
					if (this.deviceInfoMap.get(item) == comp)
					{
						newDevice = item;
						break searchLoop;
					}
				}
			}
			
			setSelection(newDevice);
		}
		
		revalidate();
		repaint();
	}
	
	
	/**
	 * Remove all devices from list and restore No device info panel.
	 */
	public void removeAllDevice()
	{
		for (DeviceInformationPanel panel : this.deviceInfoMap.values())
		{
			panel.setListListener(null);
		}
		this.deviceInfoMap.clear();
		this.removeAll();
		
		setSelection(null);
		
		addPanel(this.panelInfo);
		
		revalidate();
		repaint();
	}
	
	
	/**
	 * Queue a gathering of all devices in list.
	 */
	public void gatherInformationAll()
	{
		Thread thread = new Thread(new InformationGatheringHandler());
		thread.setName("Information gathering thread");
		thread.setDaemon(true);
		thread.start();
	}
	
	
	/**
	 * Queue a gather of one device in list.
	 * @param device Device to gather information of
	 */
	public void gatherInformation(BootloadDevice device)
	{
		if (this.deviceInfoMap.containsKey(device) == false)
		{
			return;
		}
		
		DeviceInformationPanel panel = this.deviceInfoMap.get(device);
		if (panel != null)
		{
			panel.gatherInformation(false, false);
		}
	}
	
	
	/**
	 * Set factory setting of every device in list to doFactory parameter.
	 * @param doFactory Base factory setting
	 */
	public void setFactoryResetAll(boolean doFactory)
	{
		for (DeviceInformationPanel item : this.deviceInfoMap.values())
		{
			item.setFactory(doFactory);
		}
	}
	
	
	/**
	 * Set selection to selected device.
	 * @param device Selected device
	 */
	private void setSelection(BootloadDevice device)
	{
		BootloadDevice oldSelection = this.selected;
		this.selected = device;
		
		// The old panel is unselected before the new one is selected, so when both are the same
		// device it ends up selected. The listener is notified even if nothing changed and even
		// for a device not in the map.
		if (oldSelection != null && this.deviceInfoMap.containsKey(oldSelection) == true)
		{
			this.deviceInfoMap.get(oldSelection).setSelected(false);
		}
		
		if (this.selected != null && this.deviceInfoMap.containsKey(this.selected) == true)
		{
			this.deviceInfoMap.get(this.selected).setSelected(true);
		}
		
		if (this.selectionListener != null)
		{
			this.selectionListener.selectionChanged(oldSelection, this.selected);
		}
	}
	
	
	/**
	 * Add given panel to list and update view.
	 * @param panel Panel to add
	 */
	private void addPanel(JPanel panel)
	{
		int index = getComponentCount();
		
		// The placeholder is removed when it is the only component, so it never shows alongside
		// device panels.
		if (index == 1 && getComponent(0) == this.panelInfo)
		{
			remove(this.panelInfo);
			index = getComponentCount();
		}
		
		GridBagConstraints gbc_panel = new GridBagConstraints();
		gbc_panel.insets = new Insets(0, 0, VERTICAL_GAP, 0);
		gbc_panel.fill = GridBagConstraints.HORIZONTAL;
		gbc_panel.anchor = GridBagConstraints.NORTH;
		gbc_panel.gridx = 0;
		// The row is the current component count, so panels stack in the order they are added.
		gbc_panel.gridy = index;
		add(panel, gbc_panel);
		
		updateRowWeights();
	}
	
	
	/**
	 * Remove given panel from list and update view.
	 * @param panel Panel to remove
	 */
	private void removePanel(JPanel panel)
	{
		int index = getComponentIndex(panel);
		remove(panel);
		
		// When the last panel goes, the placeholder is put back. This keeps the container
		// non-empty, which updateRowWeights needs.
		if (getComponentCount() == 0)
		{
			addPanel(this.panelInfo);
		}
		else if (index >= getComponentCount())
		{
			updateRowWeights();
		}
	}
	
	
	/**
	 * Update row weights for view adjustment.
	 */
	private void updateRowWeights()
	{
		// Update row weight for device info viewer
		int count = getComponentCount();
		double[] weights = new double[count];
		// Only the last row gets weight, so extra height collects below it and the panels,
		// anchored NORTH, stay packed at the top. Example: 3 components gives {0, 0, 1}. The count
		// must be at least 1.
		weights[count - 1] = 1.0;
		
		GridBagLayout layout = (GridBagLayout) getLayout();
		layout.rowWeights = weights;
	}
	
	
	/**
	 * Get index of given component.
	 * @param panel Panel to get index of
	 * @return Index of panel if present in list, -1 otherwise
	 */
	private int getComponentIndex(JPanel panel)
	{
		for (int i = 0; i < getComponentCount(); ++i)
		{
			if (getComponent(i) == panel)
			{
				return i;
			}
		}
		
		return -1;
	}
	
	
	/**
	 * Action to handle selection changes.
	 * @param panel Panel which has been selected
	 */
	private void actionSelectionChanged(DeviceInformationPanel panel)
	{
		// The selection does not change when no selection listener is set. Events from panels that
		// are no longer in the map are ignored.
		if (this.selectionListener == null || this.deviceInfoMap.containsValue(panel) == false)
		{
			return;
		}
		
		for (BootloadDevice item : this.deviceInfoMap.keySet())
		{
			if (this.deviceInfoMap.get(item) == panel)
			{
				setSelection(item);
				return;
			}
		}
	}
	
	
	/**
	 * Action to handle factory setting changes.
	 * @param panel Panel which has changed factory setting
	 */
	private void actionFactoryChanged(DeviceInformationPanel panel)
	{
		if (this.factoryListener == null || this.deviceInfoMap.containsValue(panel) == false)
		{
			return;
		}
		
		for (BootloadDevice item : this.deviceInfoMap.keySet())
		{
			if (this.deviceInfoMap.get(item) == panel)
			{
				this.factoryListener.factorySettingChanged(item);
				return;
			}
		}
	}
	
	
	/**
	 * Check if at least one device information is running.
	 * @return True if at least one device information is running
	 */
	public boolean isAnyDeviceGatheringRunning()
	{
		for (DeviceInformationPanel deviceInfoPanel : deviceInfoMap.values())
		{
			if (deviceInfoPanel.isGatherRunning() == true)
			{
				return true;
			}
		}
		return false;
	}
	
	
	/**
	 * Check if at least one device has factory defaults forced.
	 * @return True if at least one device has factory defaults forced
	 */
	public boolean isAnyDeviceFactoryForced()
	{
		for (DeviceInformationPanel deviceInfoPanel : deviceInfoMap.values())
		{
			if (deviceInfoPanel.isFactoryForced() == true)
			{
				return true;
			}
		}
		return false;
	}
	
	
	/**
	 * Check if update of any device is a critical change (e.g. bootloader update will be performed).
	 * @return True if at least one device has a critical change
	 */
	public boolean isAnyDeviceCriticalChange()
	{
		for (DeviceInformationPanel deviceInfoPanel : deviceInfoMap.values())
		{
			if (deviceInfoPanel.isCriticalChange() == true)
			{
				return true;
			}
		}
		return false;
	}
	
	
	/**
	 * Remove all device panels from list which are up to date.
	 * @return List of all removed devices
	 */
	public ArrayList<BootloadDevice> removeUptodates()
	{
		ArrayList<BootloadDevice> removedDevices = new ArrayList<BootloadDevice>();
		
		for (DeviceInformationPanel deviceInfoPanel : new ArrayList<DeviceInformationPanel>(deviceInfoMap.values()))
		{
			if (deviceInfoPanel.isUpToDate() == true)
			{
				removedDevices.add(deviceInfoPanel.getDevice());
				removeDevice(deviceInfoPanel.getDevice());
			}
		}
		return removedDevices;
	}
	
	
	/**
	 * Class for handling information gathering thread.
	 */
	private class InformationGatheringHandler implements Runnable
	{
		/**
		 * Get maximum thread count depending on OS and interface.
		 * @return Maximum thread count depending on OS and interface
		 */
		private int getMaxThreadCount()
		{
			// On macOS a list containing any USB device is gathered one device at a time. Every
			// other case allows up to THREAD_COUNT runs at once.
			if (SystemInformation.OsType.MAC.equals(SystemInformation.getType()) == false)
			{
				return THREAD_COUNT;
			}
			
			boolean containsUsbDevice = false;
			for (BootloadDevice device : deviceInfoMap.keySet())
			{
				if (device.getInterface() instanceof UsbBootloadInterface)
				{
					containsUsbDevice = true;
					break;
				}
			}
			
			return containsUsbDevice ? 1 : THREAD_COUNT;
		}
		
		
		/**
		 * Run method for thread.
		 */
		public void run()
		{
			QuasalorWaitDialog.start(WizardGUI.getMainFrame(), true);
			
			int maxThreadCount = getMaxThreadCount();
			
			ArrayList<DeviceInformationPanel> running = new ArrayList<DeviceInformationPanel>(maxThreadCount);
			// The handler works on a copy, so changes to the list while it runs do not affect
			// which devices it visits.
			HashMap<BootloadDevice, DeviceInformationPanel> map = new HashMap<BootloadDevice, DeviceInformationPanel>(deviceInfoMap);
			
			while (map.size() > 0 || running.size() > 0)
			{
				// Cancelling the wait dialog drops the pending devices only. The loop still waits
				// until the runs already started have finished.
				if (QuasalorWaitDialog.isInterrupted() == true)
				{
					map.clear();
				}
				
				// Each pass either starts one gathering or, when all slots are full or nothing is
				// pending, polls the running ones.
				if (running.size() < maxThreadCount && map.size() != 0)
				{
					// Add new run
					Iterator<Map.Entry<BootloadDevice, DeviceInformationPanel>> i = map.entrySet().iterator();
					if (i.hasNext())
					{
						Map.Entry<BootloadDevice, DeviceInformationPanel> entry = i.next();
						BootloadDevice device = entry.getKey();
						DeviceInformationPanel panel = entry.getValue();
						// Devices that do not ask for information are removed from the pending set
						// without being gathered.
						if (device.doDeviceInfo() == true)
						{
							// Automatic runs clear the factory box before gathering.
							panel.setFactory(false);
							panel.gatherInformation(false, true);
							
							running.add(panel);
						}
						i.remove();
					}
				}
				else
				{
					// Free up spaces
					boolean freed = false;
					Iterator<DeviceInformationPanel> i = running.iterator();
					while (i.hasNext())
					{
						DeviceInformationPanel panel = i.next();
						if (panel.isGatherRunning() == false)
						{
							i.remove();
							freed = true;
						}
					}
					
					try
					{
						// The loop sleeps one second only if no slot was freed, so a freed slot is
						// refilled on the next pass.
						if (freed == false)
						{
							Thread.sleep(1000);
						}
					}
					catch (InterruptedException e)
					{}
				}
			}
			
			running.clear();
			map.clear();
			
			QuasalorWaitDialog.stop();
		}
	}
}

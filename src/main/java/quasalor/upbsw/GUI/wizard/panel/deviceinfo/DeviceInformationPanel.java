package quasalor.upbsw.GUI.wizard.panel.deviceinfo;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.Transient;

import javax.swing.BoxLayout;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

import quasalor.firmwarepackage.node.FirmwarePackageNode;
import quasalor.gui.ExceptionReport;
import quasalor.gui.QuasalorLookAndFeel;
import quasalor.gui.component.border.ShineBorder;
import quasalor.gui.component.panel.RoundLinePanel;
import quasalor.gui.component.window.QuasalorOptionPane;
import quasalor.upbsw.GUI.datamodel.deviceinfo.DeviceInformation;
import quasalor.upbsw.GUI.datamodel.deviceinfo.DeviceInformationFactory;
import quasalor.upbsw.GUI.datamodel.deviceinfo.exception.DeviceInformationException;
import quasalor.upbsw.GUI.datamodel.deviceinfo.exception.DeviceInformationExceptionReason;
import quasalor.upbsw.GUI.datamodel.deviceinfo.firmware.FirmwareInformation;
import quasalor.upbsw.GUI.wizard.panel.PanelDeviceInfo;
import quasalor.upbsw.GUI.wizard.panel.options.BootloadDevice;
import quasalor.utilities.Version;
import quasalor.utilities.logger.LwLogger;

/**
 * JPanel for displaying information about a given device.
 */
class DeviceInformationPanel extends RoundLinePanel
{
	/** Background color of panel */
	public static final Color BACKGROUND = new Color(42, 42, 42);
	
	
	/* Constant variables */
	/** Default border color (non-selected) */
	private static final Color BORDER_DEFAULT = RoundLinePanel.DEFAULT_COLOR;
	/** Border color for selected state */
	private static final Color BORDER_SELECTED = QuasalorLookAndFeel.COLOR_YELLOW;
	/** Radius of border */
	private static final int BORDER_RADIUS = 5;
	/** Thickness of border */
	private static final int BORDER_THICKNESS = 3;
	
	
	/** Bootload device which holds settings for device */
	private BootloadDevice device;
	/** Device information encapsulation */
	private DeviceInformation info;
	/** Factory for device information creation */
	private DeviceInformationFactory infoFactory;
	
	
	/** Current selection state */
	private boolean isSelected;
	/** Flag to hold information whether device is gathering information */
	private volatile boolean isRunning;
	
	
	/** Listener for list listening */
	private DeviceInformationListListener listListener;
	
	
	/** Header panel for simple information display */
	private DeviceInformationHeaderPanel panelHeader;
	/** Work panel for displaying while running */
	private DeviceInformationWorkingPanel panelWorking;
	/** Error panel for displaying while error has occurred */
	private DeviceInformationErrorPanel panelError;
	/** End panel for displaying after successfully finish */
	private DeviceInformationFinishedPanel panelFinished;

	
	/**
	 * Constructor for setting up panel with default settings.
	 * @param device Bootload device to store settings in
	 * @param info Device information encapsulation
	 * @param infoFactory Factory for device information creation
	 */
	public DeviceInformationPanel(BootloadDevice device, DeviceInformation info, DeviceInformationFactory infoFactory)
	{
		// The content panels are created once below and swapped in and out by changeContent. Only
		// the header is always present.
		super(BORDER_THICKNESS, BORDER_RADIUS, BORDER_RADIUS);
		this.device = device;
		this.info = info;
		this.infoFactory = infoFactory;
		
		this.isRunning = false;
		
		setDrawContour(true);
		setLineColor(BORDER_DEFAULT);
		setBackground(BACKGROUND);
		setBorder(new ShineBorder(BORDER_RADIUS, BORDER_RADIUS));
		setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
		
		ActionListener actionExpand = new ActionListener() {
			public void actionPerformed(ActionEvent e)
			{
				// The header reports these commands: "e" expands the panel, "c" collapses it.
				// Other commands are ignored.
				if ("e".equals(e.getActionCommand()))
				{
					DeviceInformationPanel.this.actionExpand();
				}
				else if ("c".equals(e.getActionCommand()))
				{
					DeviceInformationPanel.this.actionCollapse();
				}
			}
		};
		
		ActionListener actionFactory = new ActionListener() {
			public void actionPerformed(ActionEvent e)
			{
				if ("f".equals(e.getActionCommand()))
				{
					DeviceInformationPanel.this.actionFactory(true);
				}
				else if ("nf".equals(e.getActionCommand()))
				{
					DeviceInformationPanel.this.actionFactory(false);
				}
			}
		};
		
		ActionListener actionRetry = new ActionListener() {
			public void actionPerformed(ActionEvent e)
			{
				DeviceInformationPanel.this.actionRetry();
			}
		};
		
		ActionListener actionBootload = new ActionListener() {
			public void actionPerformed(ActionEvent e)
			{
				DeviceInformationPanel.this.actionBootload();
			}
		};
		
		ActionListener actionSelect = new ActionListener() {
			public void actionPerformed(ActionEvent e)
			{
				DeviceInformationPanel.this.actionSelect();
			}
		};
		
		this.panelHeader = new DeviceInformationHeaderPanel(actionExpand, actionFactory, actionSelect);
		this.panelHeader.setup(info, device.getDiscoveryData());
		add(this.panelHeader);
		
		this.panelWorking = new DeviceInformationWorkingPanel();
		this.panelError = new DeviceInformationErrorPanel(actionRetry, actionBootload);
		this.panelFinished = new DeviceInformationFinishedPanel(actionRetry);
	}
	
	
	/**
	 * Set listener for list events.
	 * @param listListener Listener to set
	 */
	void setListListener(DeviceInformationListListener listListener)
	{
		this.listListener = listListener;
	}
	
	
	/**
	 * Set selection state for panel.
	 * This will automatically update border color and redraws element.
	 * @param isSelected Selection state
	 */
	void setSelected(boolean isSelected)
	{
		this.isSelected = isSelected;
		
		setLineColor(isSelected ? BORDER_SELECTED : BORDER_DEFAULT);
		
		repaint();
	}
	
	
	/**
	 * Check if panel is selected.
	 * @return True if selection state is set
	 */
	boolean isSelected()
	{
		return this.isSelected;
	}
	
	
	/**
	 * Set factory state while pushing value to header panel.
	 * @param doFactory Factory state for set event
	 */
	void setFactory(boolean doFactory)
	{
		this.panelHeader.setFactory(doFactory);
	}
	
	
	/**
	 * Return state of factory box.
	 * @return State of factory box
	 */
	boolean doFactory()
	{
		return this.panelHeader.doFactory();
	}
	
	
	/**
	 * Check whether factory defaults are forced.
	 * @return True if factory defaults are forced, false otherwise
	 */
	boolean isFactoryForced()
	{
		return this.info.isFactoryDefaultsForced();
	}
	
	
	/**
	 * Check whether a critical change will be performed (e.g. bootloader update).
	 * @return True if a critical change will be performed, false otherwise
	 */
	boolean isCriticalChange()
	{
		return this.info.isCriticalChange();
	}
	
	
	/**
	 * Get preferred size of panel.
	 * This is the height of the header panel plus the height of the displayed content panel, if any.
	 * @return Preferred size of panel
	 */
	@Transient
	public Dimension getPreferredSize()
	{
		int height = this.panelHeader.getPreferredSize().height;
		// The height is the header plus the content panel at index 1, if one is shown. The width
		// of 1 leaves the width to the parent layout's horizontal fill.
		height += getComponentCount() > 1 ? getComponent(1).getPreferredSize().height : 0;
		
		return new Dimension(1, height);
	}
	
	
	/**
	 * Change state of panel to collapsed.
	 */
	private void stateCollapsed()
	{
		this.panelHeader.setExpanded(false);
		changeContent(null);
	}
	
	
	/**
	 * Change state of panel to running.
	 */
	private void stateWorking()
	{
		this.panelHeader.setExpanded(true);
		changeContent(this.panelWorking);
	}
	
	
	/**
	 * Change state of panel to error.
	 * @param e Exception that has occurred
	 */
	private void stateError(DeviceInformationException e)
	{
		this.panelError.setup(e, this.info.isBootloadMode());
		this.panelHeader.setup(this.info, this.device.getDiscoveryData());
		this.panelHeader.setExpanded(true);
		changeContent(this.panelError);
	}
	
	
	/**
	 * Just change state of panel to error without exception passing.
	 * If an exception must be passed use stateError(DeviceInformationException e) instead.
	 */
	private void stateError()
	{
		// This reuses whatever the error panel was last set up with by stateError(e).
		this.panelHeader.setup(this.info, this.device.getDiscoveryData());
		this.panelHeader.setExpanded(true);
		changeContent(this.panelError);
	}
	
	
	/**
	 * Change state of panel to finished.
	 */
	private void stateFinished()
	{
		this.panelFinished.setup(this.info);
		this.panelHeader.setup(this.info, this.device.getDiscoveryData());
		this.panelHeader.setExpanded(true);
		changeContent(this.panelFinished);
	}
	
	
	/**
	 * Change content of panel to given panel.
	 * @param newPanel Panel which is getting added to element
	 */
	private void changeContent(JPanel newPanel)
	{
		// Index 0 is always the header, and at most one content panel sits at index 1. Passing
		// null leaves only the header, which is the collapsed view.
		if (getComponentCount() > 1)
		{
			remove(1);
		}
		
		if (newPanel != null)
		{
			add(newPanel);
		}
		
		revalidate();
		repaint();
	}
	
	
	/**
	 * Action to handle expanding the panel.
	 */
	private void actionExpand()
	{
		// Expanding an idle panel that has no information yet starts a manual gathering. If a
		// gathering is already running, the working view is shown. Once the information is
		// processed, the error or finished view is shown depending on success.
		if (this.info.isProcessed() == false && this.isRunning == false)
		{
			gatherInformation(false, false);
		}
		else if (this.info.isProcessed() == false && this.isRunning == true)
		{
			stateWorking();
		}
		else
		{
			if (this.info.isSuccessful() == false)
			{
				stateError();
			}
			else
			{
				stateFinished();
			}
		}
	}
	
	
	/**
	 * Action to handle clicking on collapse button.
	 */
	private void actionCollapse()
	{
		stateCollapsed();
	}
	
	
	/**
	 * Action to handle clicking on factory button.
	 * This will update device settings and call list listener if present.
	 * @param doFactoryReset Factory reset state
	 */
	private void actionFactory(boolean doFactoryReset)
	{
		// The device setting is changed before the list is notified, so the listener reads the new
		// value.
		this.device.setFactoryReset(doFactoryReset);
		if (this.listListener != null)
		{
			this.listListener.factorySettingChanged(this);
		}
	}
	
	
	/**
	 * Action to handle clicking on retry button.
	 */
	private void actionRetry()
	{
		gatherInformation(false, false);
	}
	
	
	/**
	 * Action to handle clicking on bootload button.
	 */
	private void actionBootload()
	{
		gatherInformation(true, false);
	}
	
	
	/**
	 * Action to handle clicking on header area.
	 * This will call list listener if present.
	 */
	private void actionSelect()
	{
		if (this.listListener != null)
		{
			this.listListener.selectedPanelChanged(this);
		}
	}
	
	
	/**
	 * Check if information gathering is running on this element.
	 * @return True if information gathering is running
	 */
	boolean isGatherRunning()
	{
		return this.isRunning;
	}
	
	
	/**
	 * Start information gathering for this element.
	 * @param goBootloadMode Flag for bootloader mode (true for bootloader, false for regular mode)
	 * @param isAutomatic Flag for saying whether this run is an automatic or manual one
	 */
	void gatherInformation(final boolean goBootloadMode, final boolean isAutomatic)
	{
		// The flag is set before the thread starts. Without that, a poller checking right after
		// this call would see false and free the slot too early. The flag is volatile because the
		// worker thread clears it while other threads poll it.
		this.isRunning = true;
		
		Thread thread = new Thread(new Runnable() {
			public void run()
			{
				// Automatic runs do not switch to the working view. Only manual runs expand the
				// panel while gathering.
				if (isAutomatic == false)
				{
					SwingUtilities.invokeLater(new Runnable() {
						public void run()
						{
							stateWorking();
						}
					});
				}
				
				try
				{
					infoFactory.update(info, goBootloadMode, false);
					
					FirmwarePackageNode fpn = infoFactory.getManager().getPackage().getGeneral();
					// Every bootloader firmware must be at least the version in the package's
					// general fwversion attribute. Any lower one fails with the BOOTLOADER reason.
					int neededUpbVersion = fpn.getAttribute("fwversion").getValueAsIntVersion();
					
					for (FirmwareInformation bfw : info.getBootloaderFirmwares())
					{
						int installedUpbVersion = Version.convertStringToVersion(bfw.getInstalledVersion(), false);
						if (neededUpbVersion > installedUpbVersion)
						{
							throw new DeviceInformationException(DeviceInformationExceptionReason.BOOTLOADER);
						}
					}
					
					SwingUtilities.invokeLater(new Runnable() {
						public void run()
						{
							stateFinished();
						}
					});
					// Clearing the flag lets later setDevices, addDevice and automatic runs reuse
					// this panel instead of gathering again.
					device.setDeviceInfo(false);
					device.setDetectedName(info.getName());
					
					// Bootload mode is requested only when the device is not already in it. Forced
					// factory defaults turn the reset on; otherwise the device keeps its current
					// choice.
					device.setEnterBootloadMode(info.isBootloadMode() == false);
					device.setFactoryReset(info.isFactoryDefaultsForced() == true ? true : device.doFactoryReset());
				}
				catch (final DeviceInformationException e)
				{
					if (e.getReason().equals(DeviceInformationExceptionReason.BOOTLOADER))
					{
						SwingUtilities.invokeLater(new Runnable() {
							public void run()
							{
								QuasalorOptionPane.showMessageDialog(
									PanelDeviceInfo.getInstance(),
									"Incompatible software found!\nDevice name: " + info.getName() + "\nThe software installed on the device is not compatible with\nthis package. Please update the device with the upb_updater\npackage first, then try installing the current package again.",
									"Incompatible software",
									13
								);
							}
						});
						// This marks the information as unsuccessful, so a later expand shows the
						// error view.
						info.setSuccessful(false);
					}
					
					LwLogger.logException(e);
					SwingUtilities.invokeLater(new Runnable() {
						public void run()
						{
							stateError(e);
						}
					});
				}
				catch (Exception e)
				{
					ExceptionReport.report(e, "Exception occurred while gathering device information.\nPlease contact the support team.");
					// Unexpected exceptions are reported and then shown as an error with a null
					// reason.
					SwingUtilities.invokeLater(new Runnable() {
						public void run()
						{
							stateError(new DeviceInformationException(null));
						}
					});
				}
				finally
				{
					// This runs on every path, so a failed run still frees its slot in the
					// gathering handler.
					isRunning = false;
				}
			}
		});
		
		thread.setName("DeviceInformation thread " + device.getInterface());
		thread.setDaemon(true);
		thread.start();
	}
	
	
	/**
	 * Check if all firmwares of the device are up to date.
	 * @return True if all firmwares are up to date
	 */
	public boolean isUpToDate()
	{
		FirmwareInformation[] fws = info.getFirmwares();
		for (FirmwareInformation firmwareInfo : fws)
		{
			// Versions are compared as exact strings. A device with no firmwares counts as up to
			// date.
			if (firmwareInfo.getInstalledVersion().equals(firmwareInfo.getUpdateVersion()) == false)
			{
				return false;
			}
		}
		return true;
	}
	
	
	/**
	 * Getter method to return device from this object.
	 * @return Device passed to this object
	 */
	public BootloadDevice getDevice()
	{
		return this.device;
	}
}

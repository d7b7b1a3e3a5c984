package quasalor.upbsw.GUI.wizard.panel.deviceinfo;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JToggleButton;
import javax.swing.SwingConstants;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import quasalor.gui.QuasalorLookAndFeel;
import quasalor.gui.font.QuasalorFont;
import quasalor.upbsw.GUI.datamodel.deviceinfo.DeviceInformation;
import quasalor.upbsw.GUI.wizard.panel.options.BootloadInterface;
import quasalor.upbsw.GUI.wizard.panel.options.DiscoveryData;
import quasalor.upbsw.GUI.wizard.panel.options.EthBootloadInterface;
import quasalor.upbsw.GUI.wizard.panel.options.RemoteEthBootloadInterface;
import quasalor.upbsw.GUI.wizard.panel.options.UsbBootloadInterface;

/**
 * Internal panel class showing the information in the header area of {@link DeviceInformationPanel}.
 * 
 */
class DeviceInformationHeaderPanel extends JPanel
{
	/**
	 * The {@code String} format of the name/serial line.
	 */
	private static final String DEVICE_FORMAT = "%s (SN: %s)";

	/**
	 * The {@code String} format of the Ethernet connection line.
	 */
	private static final String CONNECTION_FORMAT_ETH = "Connection: Ethernet, %s:%d";

	/**
	 * The {@code String} format of the USB connection line.
	 */
	private static final String CONNECTION_FORMAT_USB = "Connection: USB, %s";

	/**
	 * The {@code String} segment for bootload mode.
	 */
	private static final String BOOTMODE = " (in bootload mode)";

	/**
	 * The name of the device in case of missing discovery data.
	 */
	private static final String DEFAULT_DISCOVERY_NAME = "Unknown device";

	/**
	 * The serial number of the device in case of missing discovery data.
	 */
	private static final String DEFAULT_DISCOVERY_SERIAL = "N/A";

	/**
	 * tells the action should expand the panel.
	 */
	public static final String CMD_EXPAND = "e";

	/**
	 * tells the action should collapse the panel.
	 */
	public static final String CMD_COLLAPSE = "c";

	/**
	 * tells the action should require factory bootload.
	 */
	public static final String CMD_DO_FACTORY = "f";

	/**
	 * tells the action should not require factory bootload.
	 */
	public static final String CMD_NO_FACTORY = "nf";

	/**
	 * The label providing the name of the device.
	 */
	private JLabel lblDevice;

	/**
	 * The label providing the connection information.
	 */
	private JLabel lblCon;

	/**
	 * The check box providing factory default bootload option.
	 */
	private JCheckBox chbFactory;

	/**
	 * The label replacing the factory reset check box in case of forced factory bootload.
	 */
	private JLabel lblFactory;

	/**
	 * The button for showing the panel with the firmware versions.
	 */
	private JToggleButton btnExpand;

	/**
	 * Constructor.
	 */
	public DeviceInformationHeaderPanel(ActionListener actionExpand, ActionListener actionFactory, ActionListener actionSelect)
	{
		super();

		setPreferredSize(new Dimension(1, 60));
		setBackground(QuasalorLookAndFeel.COLOR_PANEL_MED);

		GridBagLayout gridBagLayout = new GridBagLayout();
		// Three columns and two rows; the trailing Double.MIN_VALUE entries follow the usual
		// GridBagLayout convention.
		gridBagLayout.columnWeights = new double[]
			{ 0.8, 0.5, 0.05, Double.MIN_VALUE };
		gridBagLayout.columnWidths = new int[]
			{ 0, 0, 0, 0 };
		gridBagLayout.rowWeights = new double[]
			{ 0.6, 0.4, Double.MIN_VALUE };
		gridBagLayout.rowHeights = new int[]
			{ 0, 0, 0 };
		setLayout(gridBagLayout);

		MouseAdapter actionMouse = new MouseAdapter()
		{
			@Override
			public void mousePressed(MouseEvent e)
			{
				// A single press selects; a second press toggles expansion through the button, so
				// the button's own listeners run. The first press of a double click has already
				// sent a select.
				if (e.getButton() == MouseEvent.BUTTON1)
				{
					int count = e.getClickCount();

					if (count == 1)
					{
						actionSelect.actionPerformed(new ActionEvent(DeviceInformationHeaderPanel.this, ActionEvent.ACTION_PERFORMED, null));
					}
					else if (count > 1)
					{
						btnExpand.doClick();
					}
				}
			}
		};
		addMouseListener(actionMouse);

		lblDevice = new JLabel();
		lblDevice.setFont(QuasalorFont.createMedium(14));
		// A preferred size of 1x1 lets fill and the weights size the label instead of its text, so
		// long text is clipped rather than widening the panel.
		lblDevice.setPreferredSize(new Dimension(1, 1));
		GridBagConstraints gbc_lblDevice = new GridBagConstraints();
		gbc_lblDevice.insets = new Insets(3, 10, 0, 0);
		gbc_lblDevice.anchor = GridBagConstraints.WEST;
		gbc_lblDevice.fill = GridBagConstraints.BOTH;
		gbc_lblDevice.gridx = 0;
		gbc_lblDevice.gridy = 0;
		add(lblDevice, gbc_lblDevice);

		lblCon = new JLabel();
		lblCon.setPreferredSize(new Dimension(1, 1));
		GridBagConstraints gbc_lblCon = new GridBagConstraints();
		gbc_lblCon.insets = new Insets(0, 10, 3, 0);
		gbc_lblCon.anchor = GridBagConstraints.WEST;
		gbc_lblCon.fill = GridBagConstraints.BOTH;
		gbc_lblCon.gridx = 0;
		gbc_lblCon.gridy = 1;
		add(lblCon, gbc_lblCon);

		chbFactory = new JCheckBox("Factory reset");
		chbFactory.setHorizontalAlignment(SwingConstants.CENTER);
		chbFactory.setHorizontalTextPosition(SwingConstants.LEADING);
		chbFactory.setPreferredSize(new Dimension(110, 1));
		// A ChangeListener also fires on arm, press and rollover, so actionFactory can get
		// repeated events with the same command, not only one per selection change.
		chbFactory.addChangeListener(new ChangeListener()
		{
			@Override
			public void stateChanged(ChangeEvent e)
			{
				actionFactory.actionPerformed(new ActionEvent(chbFactory, ActionEvent.ACTION_PERFORMED, chbFactory.isSelected() ? CMD_DO_FACTORY
						: CMD_NO_FACTORY));
			}
		});

		// Not added here; setFactoryControl swaps it into the check box's cell when factory reset
		// is forced.
		lblFactory = new JLabel("Factory reset");
		lblFactory.setFont(QuasalorFont.createBold(12));
		lblFactory.setForeground(QuasalorLookAndFeel.COLOR_RED);

		btnExpand = new JToggleButton("MORE...");
		btnExpand.setPreferredSize(new Dimension(110, 39));
		// The text follows the selection state, so setExpanded also updates it.
		btnExpand.addChangeListener(e ->
		{
			btnExpand.setText(btnExpand.isSelected() ? "LESS..." : "MORE...");
		});
		// Only user clicks and doClick reach here; setExpanded changes the state without notifying
		// actionExpand.
		btnExpand.addActionListener(e ->
		{
			String cmd = btnExpand.isSelected() ? CMD_EXPAND : CMD_COLLAPSE;
			actionExpand.actionPerformed(new ActionEvent(btnExpand, ActionEvent.ACTION_PERFORMED, cmd));
		});
		GridBagConstraints gbc_btnExpand = new GridBagConstraints();
		gbc_btnExpand.insets = new Insets(0, 0, 0, 10);
		gbc_btnExpand.anchor = GridBagConstraints.EAST;
		gbc_btnExpand.gridheight = 2;
		gbc_btnExpand.gridx = 2;
		gbc_btnExpand.gridy = 0;
		add(btnExpand, gbc_btnExpand);
	}

	/**
	 * Setter for the expand state.
	 * 
	 * @param isExpanded The expand state to set.
	 */
	void setExpanded(boolean isExpanded)
	{
		btnExpand.setSelected(isExpanded);
	}

	/**
	 * Tells whether the panel is expanded.
	 * 
	 * @return {@code true} if expanded.
	 */
	boolean isExpanded()
	{
		return btnExpand.isSelected();
	}

	/**
	 * Setter for the factory reset state.
	 * 
	 * @param doFactory The factory state to set.
	 */
	void setFactory(boolean doFactory)
	{
		if (chbFactory.isSelected() != doFactory)
		{
			// doClick toggles, so the inequality check is required; without it a request matching
			// the current state would invert it. The change listener reports the new state.
			chbFactory.doClick(1);
		}
	}

	/**
	 * Tells whether factory reset is checked.
	 * 
	 * @return {@code true} if factory reset is enabled.
	 */
	boolean doFactory()
	{
		return chbFactory.isSelected();
	}

	/**
	 * Sets up the header panel according to the showed device, but focusing on its basic information. Hides
	 * the factory reset check box if the related bootloader is set to force Factory Reset.
	 * 
	 * @param info The device information. It should contain basic information at least.
	 * @param discoveryData The discovery data object used for initializing the bootload dialog.
	 */
	public void setup(DeviceInformation info, DiscoveryData discoveryData)
	{
		if (info.isSuccessful())
		{
			String name = getDiscoveryName(discoveryData);
			// A discovery name that equals the default text is treated as missing. Otherwise the
			// device name is appended unless already contained, e.g. "Rack" and "Dev" give "Rack
			// (Dev)".
			if (DEFAULT_DISCOVERY_NAME.equals(name))
			{
				name = info.getName();
			}
			else if (!name.contains(info.getName()))
			{
				name += " (" + info.getName() + ")";
			}

			String serial = info.getSerial();
			// Both null and empty serials show as "N/A".
			if (serial == null || serial.isEmpty())
			{
				serial = DEFAULT_DISCOVERY_SERIAL;
			}
			lblDevice.setText(String.format(DEVICE_FORMAT, name, serial));
		}
		else
		{
			// Without a successful read only the discovery data can name the device.
			lblDevice.setText(String.format(DEVICE_FORMAT, getDiscoveryName(discoveryData), getDiscoverySerial(discoveryData)));
		}

		String con = getConnection(info);
		// Unknown interface types give null, which leaves the label empty with no bootload suffix.
		if (con != null && info.isBootloadMode())
		{
			con += BOOTMODE;
		}
		lblCon.setText(con);

		// Forced factory reset is shown checked and locked; remote Ethernet is shown unchecked and
		// locked. Each setSelected also fires the change listener.
		if (info.isFactoryDefaultsForced())
		{
			chbFactory.setSelected(true);
			chbFactory.setEnabled(false);
		}
		else if (info.getConnection() instanceof RemoteEthBootloadInterface)
		{
			chbFactory.setSelected(false);
			chbFactory.setEnabled(false);
		}
		else
		{
			// The user's earlier choice is kept only if the box was enabled; a value set while it
			// was locked is cleared.
			chbFactory.setSelected(chbFactory.isEnabled() ? chbFactory.isSelected() : false);
			chbFactory.setEnabled(true);
		}

		setFactoryControl(info.isFactoryDefaultsForced());
	}

	/**
	 * Tries to return the discovery name from the passed data, otherwise return the default name.
	 * 
	 * @param data The discovery data to get the name from.
	 * @return The name of the discovered device.
	 */
	private String getDiscoveryName(DiscoveryData data)
	{
		// Null data or a null name both fall back to the default name.
		return data == null || data.getDiscoveryName() == null ? DEFAULT_DISCOVERY_NAME : data.getDiscoveryName();
	}

	/**
	 * Tries to return the discovery serial number from the passed data, otherwise return the default serial number.
	 * 
	 * @param data The discovery data to get the serial number from.
	 * @return The serial number of the discovered device.
	 */
	private String getDiscoverySerial(DiscoveryData data)
	{
		return data == null || data.getDiscoverySerial() == null ? DEFAULT_DISCOVERY_SERIAL : data.getDiscoverySerial();
	}

	/**
	 * Returns the connection string of the related device information.
	 * 
	 * @param info The subject device information.
	 * @return The connection string.
	 */
	private String getConnection(DeviceInformation info)
	{
		BootloadInterface iFace = info.getConnection();

		if (iFace instanceof EthBootloadInterface)
		{
			return String.format(CONNECTION_FORMAT_ETH, ((EthBootloadInterface)iFace).getAddress(), ((EthBootloadInterface)iFace).getPort());
		}
		else if (iFace instanceof UsbBootloadInterface)
		{
			return String.format(CONNECTION_FORMAT_USB, ((UsbBootloadInterface)iFace).getDeviceName());
		}

		return null;
	}

	/**
	 * Sets factory reset control according to the parameter.
	 * 
	 * @param isForced {@code true} means the factory setting is forced so a Label with text
	 *            "Factory reset" with red color is used. Otherwise a CheckBox with selectable factory
	 *            setting is used.
	 */
	private void setFactoryControl(boolean isForced)
	{
		GridBagConstraints gbc_chbFactory = new GridBagConstraints();
		gbc_chbFactory.insets = new Insets(3, 0, 0, 0);
		gbc_chbFactory.anchor = GridBagConstraints.CENTER;
		gbc_chbFactory.fill = GridBagConstraints.VERTICAL;
		gbc_chbFactory.gridx = 1;
		gbc_chbFactory.gridy = 0;

		// Both are removed first so exactly one control occupies cell (1,0), whichever was there
		// before.
		remove(chbFactory);
		remove(lblFactory);
		add(isForced ? lblFactory : chbFactory, gbc_chbFactory);

		revalidate();
		repaint();
	}
}

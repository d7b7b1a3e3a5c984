package quasalor.utilities.update.panel;

import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.net.InetSocketAddress;
import java.net.Proxy;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSeparator;
import javax.swing.JTextField;
import javax.swing.JToggleButton;
import javax.swing.SwingUtilities;
import javax.swing.border.EmptyBorder;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

import quasalor.utilities.gui.DefaultGuiBridge;
import quasalor.utilities.gui.GuiBridge;

/**
 * Panel for proxy settings.<br>
 * The panel can be placed to JFrame, JDialog or JInternalFrame.
 *
 */
@SuppressWarnings("serial")
public class ProxySettingsPanel extends JPanel {

	/**
	 * Guibridge reference.
	 */
	private GuiBridge guiBridge;

	/**
	 * Proxy host name text field.
	 */
	private JTextField txtHost;

	/**
	 * Proxy port text field.
	 */
	private JTextField txtPort;

	/**
	 * No proxy radio button.
	 */
	private JToggleButton rbNo;

	/**
	 * JVM default proxy radio button.
	 */
	private JToggleButton rbDef;

	/**
	 * Specified proxy radio button.
	 */
	private JToggleButton rbSpec;

	/**
	 * Setup edited by the panel.
	 */
	private Proxy retProxy;

	/**
	 * Return flag.
	 */
	private boolean retOk;

	/**
	 * Creates panel.
	 *
	 * @param gb GUI bridge, it can be an instance of class DefaultGuiBridge or any other customized instance. It can be null for default GuiBridge.
	 */
	public ProxySettingsPanel(GuiBridge gb) {

		// Set default
		if (gb == null) {
			// A null bridge falls back to the shared default, so every gb call below has a
			// non-null bridge.
			gb = DefaultGuiBridge.getInstance();
		}
		guiBridge = gb;

		// Create panel
		setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));

		// Background
		JPanel background = gb.createBackgroundPanel();
		background.setLayout(new BoxLayout(background, BoxLayout.Y_AXIS));
		background.setBorder(new EmptyBorder(5, 5, 5, 5));
		add(background);

		// Groupbox
		ButtonGroup rbGroup = new ButtonGroup();

		// Setup panel
		JPanel panelSetup = gb.createPanel();
		GridBagLayout gbl_panelSetup = new GridBagLayout();
		// Column 1 (labels) is held at 140 pixels wide, and column 2 (inputs) takes all spare
		// width through its 1.0 weight.
		gbl_panelSetup.columnWidths = new int[] { 0, 140, 0, 0, 0 };
		gbl_panelSetup.rowHeights = new int[] { 0, 0, 0, 0, 0, 0, 0, 0 };
		gbl_panelSetup.columnWeights = new double[] { 0.0, 0.0, 1.0, 0.0, Double.MIN_VALUE };
		gbl_panelSetup.rowWeights = new double[] { 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, Double.MIN_VALUE };
		panelSetup.setLayout(gbl_panelSetup);
		background.add(panelSetup);

		// Space
		GridBagConstraints gbc_space0 = new GridBagConstraints();
		gbc_space0.anchor = GridBagConstraints.EAST;
		gbc_space0.insets = new Insets(0, 0, 5, 5);
		gbc_space0.gridx = 0;
		gbc_space0.gridy = 0;
		// The struts in columns 0 and 3 keep those columns present, giving the form a left and
		// right margin.
		panelSetup.add(Box.createVerticalStrut(5), gbc_space0);

		// Space
		GridBagConstraints gbc_space1 = new GridBagConstraints();
		gbc_space1.anchor = GridBagConstraints.WEST;
		gbc_space1.insets = new Insets(0, 0, 5, 5);
		gbc_space1.gridx = 3;
		gbc_space1.gridy = 0;
		panelSetup.add(Box.createVerticalStrut(5), gbc_space1);

		// Proxy settings
		JLabel lblProxySettings = new JLabel("Proxy settings");
		GridBagConstraints gbc_lblProxySettings = new GridBagConstraints();
		gbc_lblProxySettings.insets = new Insets(0, 0, 5, 5);
		gbc_lblProxySettings.anchor = GridBagConstraints.WEST;
		gbc_lblProxySettings.gridx = 1;
		gbc_lblProxySettings.gridy = 0;
		panelSetup.add(lblProxySettings, gbc_lblProxySettings);

		// Separator
		GridBagConstraints gbc_separator0 = new GridBagConstraints();
		gbc_separator0.insets = new Insets(0, 0, 5, 0);
		gbc_separator0.fill = GridBagConstraints.HORIZONTAL;
		gbc_separator0.gridx = 1;
		gbc_separator0.gridy = 1;
		panelSetup.add(new JSeparator(), gbc_separator0);

		// Separator
		GridBagConstraints gbc_separator1 = new GridBagConstraints();
		gbc_separator1.fill = GridBagConstraints.HORIZONTAL;
		gbc_separator1.insets = new Insets(0, 0, 5, 0);
		gbc_separator1.gridx = 2;
		gbc_separator1.gridy = 1;
		panelSetup.add(new JSeparator(), gbc_separator1);

		// No proxy
		JLabel lblNo = new JLabel("No proxy");
		GridBagConstraints gbc_lblNo = new GridBagConstraints();
		gbc_lblNo.anchor = GridBagConstraints.EAST;
		gbc_lblNo.insets = new Insets(0, 0, 5, 5);
		gbc_lblNo.gridx = 1;
		gbc_lblNo.gridy = 2;
		panelSetup.add(lblNo, gbc_lblNo);

		// Radio button
		rbNo = gb.createRadioButton();
		// The group keeps the three proxy modes mutually exclusive.
		rbGroup.add(rbNo);
		GridBagConstraints gbc_rbNo = new GridBagConstraints();
		gbc_rbNo.anchor = GridBagConstraints.WEST;
		gbc_rbNo.insets = new Insets(0, 0, 5, 0);
		gbc_rbNo.gridx = 2;
		gbc_rbNo.gridy = 2;
		panelSetup.add(rbNo, gbc_rbNo);

		// System default
		JLabel lblDef = new JLabel("System default");
		GridBagConstraints gbc_lblDef = new GridBagConstraints();
		gbc_lblDef.anchor = GridBagConstraints.EAST;
		gbc_lblDef.insets = new Insets(0, 0, 5, 5);
		gbc_lblDef.gridx = 1;
		gbc_lblDef.gridy = 3;
		panelSetup.add(lblDef, gbc_lblDef);

		// Radio button
		rbDef = gb.createRadioButton();
		// A new panel starts on the JVM default mode, which matches what setSetup(null) leaves in
		// place.
		rbDef.setSelected(true);
		rbGroup.add(rbDef);
		GridBagConstraints gbc_rbDef = new GridBagConstraints();
		gbc_rbDef.anchor = GridBagConstraints.WEST;
		gbc_rbDef.insets = new Insets(0, 0, 5, 0);
		gbc_rbDef.gridx = 2;
		gbc_rbDef.gridy = 3;
		panelSetup.add(rbDef, gbc_rbDef);

		// Specified proxy
		JLabel lblSpec = new JLabel("Use specified proxy");
		GridBagConstraints gbc_lblSpec = new GridBagConstraints();
		gbc_lblSpec.anchor = GridBagConstraints.EAST;
		gbc_lblSpec.insets = new Insets(0, 0, 5, 5);
		gbc_lblSpec.gridx = 1;
		gbc_lblSpec.gridy = 4;
		panelSetup.add(lblSpec, gbc_lblSpec);

		// Radio button
		rbSpec = gb.createRadioButton();
		rbGroup.add(rbSpec);
		GridBagConstraints gbc_rbSpec = new GridBagConstraints();
		gbc_rbSpec.anchor = GridBagConstraints.WEST;
		gbc_rbSpec.insets = new Insets(0, 0, 5, 0);
		gbc_rbSpec.gridx = 2;
		gbc_rbSpec.gridy = 4;
		panelSetup.add(rbSpec, gbc_rbSpec);

		// Proxy host
		JLabel lblHost = new JLabel("Proxy host:");
		GridBagConstraints gbc_lblHost = new GridBagConstraints();
		gbc_lblHost.anchor = GridBagConstraints.EAST;
		gbc_lblHost.insets = new Insets(0, 0, 5, 5);
		gbc_lblHost.gridx = 1;
		gbc_lblHost.gridy = 5;
		panelSetup.add(lblHost, gbc_lblHost);

		// Proxy host text
		txtHost = gb.createTextField();
		txtHost.setColumns(20);
		txtHost.getDocument().addDocumentListener(new DocumentListener() {

			// Text removed
			@Override
			public void removeUpdate(DocumentEvent e) {
			}

			// Text inserted
			@Override
			public void insertUpdate(DocumentEvent e) {
				// Typing a host switches the mode to a specified proxy. Deleting text does not
				// change the mode.
				rbSpec.setSelected(true);
			}

			// Text changed
			@Override
			public void changedUpdate(DocumentEvent e) {
			}
		});
		GridBagConstraints gbc_txtHost = new GridBagConstraints();
		gbc_txtHost.insets = new Insets(0, 0, 5, 0);
		gbc_txtHost.fill = GridBagConstraints.HORIZONTAL;
		gbc_txtHost.gridx = 2;
		gbc_txtHost.gridy = 5;
		panelSetup.add(txtHost, gbc_txtHost);

		// Proxy port
		JLabel lblPort = new JLabel("Proxy port:");
		GridBagConstraints gbc_lblPort = new GridBagConstraints();
		gbc_lblPort.anchor = GridBagConstraints.EAST;
		gbc_lblPort.insets = new Insets(0, 0, 5, 5);
		gbc_lblPort.gridx = 1;
		gbc_lblPort.gridy = 6;
		panelSetup.add(lblPort, gbc_lblPort);

		// Proxy port text
		txtPort = gb.createTextField();
		txtPort.setColumns(20);
		txtPort.getDocument().addDocumentListener(new DocumentListener() {

			// Text removed
			@Override
			public void removeUpdate(DocumentEvent e) {
			}

			// Text inserted
			@Override
			public void insertUpdate(DocumentEvent e) {
				// Typing a port selects the specified proxy mode, the same as the host field does.
				rbSpec.setSelected(true);
			}

			// Text changed
			@Override
			public void changedUpdate(DocumentEvent e) {
			}
		});
		GridBagConstraints gbc_txtPort = new GridBagConstraints();
		gbc_txtPort.fill = GridBagConstraints.HORIZONTAL;
		gbc_txtPort.gridx = 2;
		gbc_txtPort.gridy = 6;
		panelSetup.add(txtPort, gbc_txtPort);

		// Buttons
		JPanel panelButtons = gb.createBackgroundPanel();
		panelButtons.setLayout(new FlowLayout(FlowLayout.RIGHT));
		background.add(panelButtons);

		// OK button
		JButton btnOk = gb.createButton("OK");
		btnOk.addActionListener(new ActionListener() {

			// Handle button event
			@Override
			public void actionPerformed(ActionEvent e) {

				// OK
				actionOk();
			}
		});
		panelButtons.add(btnOk);

		// Cancel button
		JButton btnCancel = gb.createButton("Cancel");
		btnCancel.addActionListener(new ActionListener() {

			// Handle button event
			@Override
			public void actionPerformed(ActionEvent e) {

				// Cancel
				actionCancel();
			}
		});
		panelButtons.add(btnCancel);
	}

	/**
	 * Get return flag.
	 *
	 * @return True if the user clicked OK button.
	 */
	public boolean isReturnOk() {

		// The flag is read once. Later calls return false until OK succeeds again or setSetup is
		// called.
		boolean ret = retOk;

		// Clear
		retOk = false;
		return ret;
	}

	/**
	 * Get edited setup.
	 *
	 * @return Proxy.NO_PROXY if user selected no proxy, null if user selected default proxy from JVM or cancelled.
	 */
	public Proxy getSetup() {

		return retProxy;
	}

	/**
	 * Set panel data from configuration.
	 *
	 * @param proxy Proxy setup. Use null for default JVM proxy settings.
	 */
	public void setSetup(Proxy proxy) {

		// Clear return flag
		retOk = false;

		// Default/none
		if (proxy == null) {
			// A null proxy leaves the buttons and fields as they are. On a fresh panel that means
			// System default stays selected.
			return;
		} else if (proxy.equals(Proxy.NO_PROXY)) {
			rbNo.setSelected(true);
		} else {
			rbSpec.setSelected(true);
			String value = ((InetSocketAddress) proxy.address()).toString();
			String host;
			int index = value.lastIndexOf('/');
			if (index == 0) {
				host = ((InetSocketAddress) proxy.address()).getAddress().getHostAddress();
			} else {
				host = value.substring(0, index);
			}
			String port = Integer.toString(((InetSocketAddress) proxy.address()).getPort());

			// Fill text fields
			txtHost.setText(host);
			txtPort.setText(port);
		}
	}

	/**
	 * Close window containing this panel.
	 */
	private void close() {

		SwingUtilities.getWindowAncestor(this).dispose();
	}

	/**
	 * OK button.
	 */
	private void actionOk() {

		// When err is set, the window stays open, and retOk and retProxy keep their earlier
		// values.
		boolean err = false;

		// No Proxy
		if (rbNo.isSelected()) {
			retProxy = Proxy.NO_PROXY;
		} else if (rbSpec.isSelected()) {
			try {
				// Create proxy
				if (txtHost.getText().isEmpty()) {
					guiBridge.showMessageDialog(this, "Error", "Hostname cannot be empty!", 12); //$NON-NLS-1$ //$NON-NLS-2$
					err = true;
				} else if (txtPort.getText().isEmpty()) {
					guiBridge.showMessageDialog(this, "Error", "Port cannot be empty!", 12); //$NON-NLS-1$ //$NON-NLS-2$
					err = true;
				} else {
					// Only HTTP proxies are built here. A port such as "80a" makes parseInt throw
					// and is reported below.
					retProxy = new Proxy(Proxy.Type.HTTP, new InetSocketAddress(txtHost.getText(), Integer.parseInt(txtPort.getText())));
				}
			} catch (NumberFormatException e) {
				guiBridge.showMessageDialog(this, "Error", "Port must be a number!", 12); //$NON-NLS-1$ //$NON-NLS-2$
				err = true;
			} catch (IllegalArgumentException e) {
				guiBridge.showMessageDialog(this, "Error", "Port is out of range!", 12); //$NON-NLS-1$ //$NON-NLS-2$
				err = true;
			}
		}

		// Null by default
		else {
			// Null stands for the JVM default proxy, which is the same value Cancel leaves behind.
			retProxy = null;
		}

		// No error
		if (!err) {

			// OK
			retOk = true;

			// Close
			close();
		}
	}

	/**
	 * Cancel button.
	 */
	private void actionCancel() {

		// Clear
		retProxy = null;

		// Close
		close();
	}
}

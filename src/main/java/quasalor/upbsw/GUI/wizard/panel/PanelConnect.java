/*
 * Lets the user pick the bootloader mode and a remote device, either from a live discovery table
 * or by typing an address with an optional port. It then connects and publishes the session into
 * the static fields shared by all wizard panels. A SelectionHandler keeps the table, the text
 * field, its state indicator and the Next button in step, and records the chosen address and port.
 * Moving forward takes two passes: while goConnect is true the next step is SPECIAL, whose
 * panelSpecial connects on a worker thread. On success it clears goConnect and advances again, so
 * that the next step becomes DEVICES.
 */
package quasalor.upbsw.GUI.wizard.panel;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.io.IOException;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.border.EmptyBorder;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

import quasalor.gui.ExceptionReport;
import quasalor.gui.QuasalorLookAndFeel;
import quasalor.gui.component.border.CuttingBorder;
import quasalor.gui.component.panel.BorderPanel;
import quasalor.gui.component.table.QuasalorTableAligner;
import quasalor.gui.component.window.QuasalorOptionPane;
import quasalor.gui.font.QuasalorFont;
import quasalor.protocol.client.lw3.exception.InvalidResponseException;
import quasalor.protocol.client.lw3.exception.UnexpectedResponseException;
import quasalor.upbsw.GUI.datamodel.devices.DeviceManager;
import quasalor.upbsw.GUI.datamodel.discovery.ethernet.ETHDiscoveryTableModel;
import quasalor.upbsw.GUI.datamodel.main.RemoteManager;
import quasalor.upbsw.GUI.datamodel.task.RemoteTaskManager;
import quasalor.upbsw.GUI.wizard.dialog.select.StateIndicator;
import quasalor.upbsw.GUI.wizard.main.WizardGUI;
import quasalor.upbsw.GUI.wizard.panel.connect.ConnectionHandler;
import quasalor.upbsw.GUI.wizard.panel.options.Options;
import quasalor.utilities.IpAddressValidator;

public class PanelConnect extends AbstractPanel
{
	private static final String[] FILTER_REMOTE = { "SBC" };
	
	/**
	 * Port used when the typed text has no colon part, and the starting port before any choice is
	 * made.
	 */
	private static final int DEFAULT_PORT = 6107;
	
	private static PanelConnect instance;
	
	private JButton nextButton;
	private JRadioButton rdbSimple;
	private JRadioButton rdbAdvanced;
	private SelectionHandler selection;
	private ETHDiscoveryTableModel discovery;
	
	private Component[] footer;
	
	/**
	 * Creates the single instance on first request; later calls return the same panel, so its
	 * widgets and selection persist across visits.
	 */
	static PanelConnect getInstance()
	{
		if (instance == null)
		{
			instance = new PanelConnect();
		}
		return instance;
	}

	private PanelConnect()
	{
		JButton btnRefresh = new JButton("REFRESH");
		btnRefresh.addActionListener((ActionEvent e) -> 
		{
			discovery.restart();
		});

		footer = new Component[]
		{
			btnRefresh
		};
		
		setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
		
		JPanel panelModeTitle = new JPanel(new FlowLayout(FlowLayout.LEFT, 10, 0));
		panelModeTitle.setBackground(QuasalorLookAndFeel.COLOR_PANEL_MED);
		add(panelModeTitle);
		
		add(Box.createVerticalStrut(6));
		
		JLabel lblSelectMode = new JLabel("Select mode");
		lblSelectMode.setFont(QuasalorFont.createRegular(14));
		panelModeTitle.add(lblSelectMode);
		
		JPanel panelModeSelect = new JPanel(new FlowLayout(FlowLayout.LEFT, 10, 0));
		panelModeSelect.setBackground(QuasalorLookAndFeel.COLOR_PANEL_MED);
		add(panelModeSelect);
		
		ButtonGroup bg = new ButtonGroup();

		rdbSimple = new JRadioButton("Simple");
		rdbSimple.setFont(QuasalorFont.createRegular(12));
		// The radio buttons store the mode in the shared options only on user clicks; panelIsShown
		// selects a button with setSelected, which fires no action event.
		rdbSimple.addActionListener((ActionEvent e) ->
		{
			options.setMode(Options.BootloaderMode.SIMPLE);
		});
		bg.add(rdbSimple);
		
		panelModeSelect.add(rdbSimple);
		panelModeSelect.add(Box.createHorizontalStrut(220));
		
		rdbAdvanced = new JRadioButton("Advanced");
		rdbAdvanced.setFont(QuasalorFont.createRegular(12));
		rdbAdvanced.addActionListener((ActionEvent e) ->
		{
			options.setMode(Options.BootloaderMode.ADVANCED);
		});
		bg.add(rdbAdvanced);
		
		panelModeSelect.add(rdbAdvanced);
		
		JPanel panelModeHelp = new JPanel(new FlowLayout(FlowLayout.LEFT, 0, 0));
		panelModeHelp.setBackground(QuasalorLookAndFeel.COLOR_PANEL_MED);
		add(panelModeHelp);
		
		add(Box.createVerticalStrut(40));
		
		panelModeHelp.add(Box.createHorizontalStrut(38));
		JLabel lblSimpleHelp = new JLabel("Automated process");
		lblSimpleHelp.setFont(QuasalorFont.createLight(12));
		panelModeHelp.add(lblSimpleHelp);
				
		panelModeHelp.add(Box.createHorizontalStrut(195));
		JLabel lblAdvancedHelp = new JLabel("You can customize your upgrade settings");
		lblAdvancedHelp.setFont(QuasalorFont.createLight(12));
		panelModeHelp.add(lblAdvancedHelp);
	    
		JPanel panelDevicesTitle = new JPanel(new FlowLayout(FlowLayout.LEFT, 10, 0));
		panelDevicesTitle.setBackground(QuasalorLookAndFeel.COLOR_PANEL_MED);
		add(panelDevicesTitle);
		
		add(Box.createVerticalStrut(6));
	    
		JLabel lblSelectDeviceInterface = new JLabel("Select device to connect");
		lblSelectDeviceInterface.setFont(QuasalorFont.createRegular(14));
		panelDevicesTitle.add(lblSelectDeviceInterface);
		
		JPanel panelDevices = new BorderPanel();
		panelDevices.setLayout(new BorderLayout(0, 0));
		panelDevices.setBorder(new CuttingBorder(10, 10));
		panelDevices.setPreferredSize(new Dimension(1, Short.MAX_VALUE));
		add(panelDevices);
		
		add(Box.createVerticalStrut(10));
		
		JScrollPane scrollPane = new JScrollPane();
		panelDevices.add(scrollPane);
		
		discovery = new ETHDiscoveryTableModel(FILTER_REMOTE);
		
		JTable discoveryTable = new JTable();
		discoveryTable.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		
		discoveryTable.setModel(discovery);
		QuasalorTableAligner.applyAlignment(discoveryTable);
		
		scrollPane.setViewportView(discoveryTable);
		
		//------------------------ IP Address -----------------------
		
		JPanel panelIPTitle = new JPanel(new FlowLayout(FlowLayout.LEFT, 10, 0));
		panelIPTitle.setBackground(QuasalorLookAndFeel.COLOR_PANEL_MED);
		panelIPTitle.setBorder(new EmptyBorder(20, 0, 0, 0));
		add(panelIPTitle);
		
		add(Box.createVerticalStrut(6));
		
		JLabel lblEnterIP = new JLabel("Or enter IP address");
		lblEnterIP.setFont(QuasalorFont.createRegular(14));
		panelIPTitle.add(lblEnterIP);
	    
		JPanel panelIP = new BorderPanel();
		panelIP.setLayout(new BorderLayout(5, 0));
		panelIP.setBorder(new CuttingBorder(10, 10));
		add(panelIP);
		
		JTextField txtAddress = new JTextField();
		txtAddress.setColumns(20);
		txtAddress.setFont(QuasalorFont.createLight(13));
		panelIP.add(txtAddress, BorderLayout.CENTER);
		
		StateIndicator stateAddress = new StateIndicator();
		panelIP.add(stateAddress, BorderLayout.EAST);
		
		// The handler registers itself on the table's selection model and on the field's document,
		// so no other listener wiring is needed here.
		selection = new SelectionHandler(discoveryTable, txtAddress, stateAddress);
	}

	@Override
	public Component[] getFooter()
	{
		return footer;
	}
	
	@Override
	public String[] getHeader()
	{
		return PANEL_HDR_REMOTE;
	}
	
	@Override
	public int getStepNumber()
	{
		return 1;
	}

	@Override
	public Panel getNextPanel()
	{
		return goConnect ? Panel.SPECIAL : Panel.DEVICES; 
	}

	@Override
	public Panel getPrevPanel()
	{
		return Panel.WELCOME; 
	}
	
	@Override
	public void setNextButton(JButton nextButton)
	{
		// Next starts disabled, and SelectionHandler enables it once a row or a valid address is
		// chosen. checkSelection and checkInput use this reference, so it has to be set before the
		// panel is shown or edited.
		this.nextButton = nextButton;
		nextButton.setEnabled(false);
	}

	@Override
	public void setPrevButton(JButton prevButton)
	{
	}
	
	@Override
	public void panelIsShown(boolean fwd)
	{
		// Coming back from a later step discards the current session, so moving forward connects
		// anew.
		if (!fwd)
		{
			clearSession();
		}
		
		goConnect = true;
		
		discovery.start(false);
		// Re-evaluates the table selection or, when no row is selected, the typed text; this
		// restores Next and the indicator for the remembered choice.
		selection.check();
		
		Options.BootloaderMode mode = options.getMode();
		// An unset mode shows the Simple button without storing that mode in the options.
		if (mode == null)
		{
			mode = Options.BootloaderMode.SIMPLE;
		}

		switch (mode)
		{
		case ADVANCED:
			rdbAdvanced.setSelected(true);
			break;
		case SIMPLE:
		default:
			rdbSimple.setSelected(true);
			break;
		}
	}
	
	@Override
	public void panelIsHidden(boolean fwd)
	{
		discovery.stop();
	}

	/**
	 * True while Next must first connect; read by getNextPanel.
	 */
	private boolean goConnect;

	@Override
	public void panelSpecial()
	{
		// Runs on a new thread on each call. Any earlier session is cleared first, and the fresh
		// RemoteManager is closed again on every failure path.
		Thread thread = new Thread(() ->
		{
			clearSession();
			
			RemoteManager manager = new RemoteManager();
			
			try
			{
				String address = selection.getAddress();
				int port = selection.getPort();

				String label = null;

				// The label is the discovered name of the row whose address matches the chosen
				// one, ignoring case; a typed address not in the table leaves it null.
				for (int i = 0; i < discovery.getRowCount(); i++)
				{
					if (address.equalsIgnoreCase(discovery.getAddress(i)))
					{
						label = discovery.getName(i);
						break;
					}
				}
				
				ConnectionHandler handler = new ConnectionHandler(manager, address, port);
				handler.connect();
				
				createSession(manager, label);

				// Only after connect and createSession both succeed is goConnect cleared and Next
				// fired again, which getNextPanel now routes to DEVICES.
				goConnect = false;

				WizardGUI.getMainFrame().actionNext();
			}
			catch (InterruptedException e)
			{
				// On any failure goConnect returns to true and the session is cleared, so the
				// following Next tries to connect again.
				goConnect = true;
				manager.closePackage();
				clearSession();
			}
			catch (IOException e)
			{
				goConnect = true;
				manager.closePackage();
				clearSession();
				
				/**
				 * Find the main reason of the exception
				 */
				Throwable cause = e;
				// Follows getCause until it ends: an IOException wrapping A, which wraps B, shows
				// B's message in the dialog.
				for (;;)
				{
					Throwable c = cause.getCause();
					if (c == null)
					{
						break;
					}
					cause = c;
				}
				
				QuasalorOptionPane.showMessageDialog(WizardGUI.getMainFrame(), "Connection error:\n" + 
						cause.getMessage(), "Error", 13);
			}
			catch (Exception e)
			{
				goConnect = true;
				manager.closePackage();
				clearSession();
				
				// A message containing "Unexpected response received" is shown as a wrong-device
				// error naming the address; any other exception goes to the exception report.
				if (e.getMessage() != null && e.getMessage().contains("Unexpected response received"))
				{
					QuasalorOptionPane.showMessageDialog(WizardGUI.getMainFrame(), "Device with the specified IP (" + selection.getAddress() + ") is not a Quasalor 25G SBC." + 
							"\nPlease specify the IP of the 25G SBC.", "Error", 13);
				}
				else
				{
					ExceptionReport.report(e, "Exception occurred while creating session." + 
										  "\nPlease contact the support team.");
				}
			}
		});
		
		thread.setName("Connect thread");
		thread.start();
	}
	
	/**
	 * Tears down in order: closes the manager's package, destroys the device manager, and destroys
	 * the task manager when it is a RemoteTaskManager. It then nulls all three shared fields, so
	 * other panels see no session.
	 */
	private void clearSession()
	{
		if (manager != null)
		{
			manager.closePackage();
			manager = null;
		}
		
		if (devManager != null)
		{
			devManager.destroy();
			devManager = null;
		}
		
		if (taskManager instanceof RemoteTaskManager)
		{
			((RemoteTaskManager) taskManager).destroy();
		}

		if (taskManager != null)
		{
			taskManager = null;
		}
	}
	
	/**
	 * The parameter shadows the inherited static field, hence the class-qualified assignment. Both
	 * managers are built from this manager's client and client name; the device manager also takes
	 * the discovered label, which may be null.
	 */
	private void createSession(RemoteManager manager, String label) throws IOException, InterruptedException, InvalidResponseException, UnexpectedResponseException
	{
		PanelConnect.manager = manager;
		devManager = new DeviceManager(manager.getClient(), manager.getClientName(), label);
		taskManager = new RemoteTaskManager(manager.getPackage(), manager.getClient(), manager.getClientName());
	}
	
	@Override
	public void panelSpecialCancel()
	{
	}
	
	/**
	 * Keeps the table and the text field mutually exclusive: choosing a row writes its address
	 * into the field, and typing clears the row selection. address and port hold the latest
	 * accepted choice and start as null and DEFAULT_PORT.
	 */
	private class SelectionHandler implements ListSelectionListener, DocumentListener
	{
		/**
		 * Re-entry guard: the text and selection changes made here fire listener events back into
		 * this handler, and the flag makes those nested calls return at once.
		 */
		private boolean noUpdate;
		
		private String address = null;
		private int port = DEFAULT_PORT;
		
		private StateIndicator indicator;
		private JTextField input;
		private JTable table;
		
		public SelectionHandler(JTable table, JTextField input, StateIndicator indicator)
		{
			this.table = table;
			this.input = input;
			this.indicator = indicator;
			
			table.getSelectionModel().addListSelectionListener(this);
			input.getDocument().addDocumentListener(this);
		}
		
		public String getAddress()
		{
			return address;
		}
		
		public int getPort()
		{
			return port;
		}
		
		public void check()
		{
			checkSelection();
		}
		
		private void checkSelection()
		{
			if (noUpdate)
			{
				return;
			}
			
			noUpdate = true;
			
			int selection = table.getSelectedRow();
			// With no row selected, the guard is lowered before checkInput so that the typed text
			// is still evaluated.
			if (selection < 0)
			{
				nextButton.setEnabled(false);
				noUpdate = false;
				
				checkInput();
			}
			else
			{
				address = discovery.getAddress(selection);
				port = discovery.getPort(selection);

				// Writes the row into the field as address:port, or as the address alone when the
				// port is zero or less; address X with port 6107 shows X:6107. The document events
				// this fires return early because of the guard.
				input.setText(address == null ? "" : address + (port <= 0 ? "" : (":" + port)));
				
				indicator.setState(StateIndicator.State.OK);
				
				nextButton.setEnabled(true);
				
				WizardGUI.getMainFrame().sessionStarted();
			}
			
			noUpdate = false;
		}
		
		private void checkInput()
		{
			if (noUpdate)
			{
				return;
			}
			
			noUpdate = true;
			
			String text = input.getText();
			
			// Empty text gives the neutral state, text that passes validateIpAndPort the OK state,
			// and anything else the error state; Next follows the same split.
			if (text != null && !text.isEmpty())
			{
				if (IpAddressValidator.validateIpAndPort(text))
				{
					nextButton.setEnabled(true);
					indicator.setState(StateIndicator.State.OK);
				}
				else
				{
					nextButton.setEnabled(false);
					indicator.setState(StateIndicator.State.ERROR);
				}
			}
			else
			{
				nextButton.setEnabled(false);
				indicator.setState(StateIndicator.State.DEFAULT);
			}
			
			// address and port change only for accepted text, split at the first colon: X:8080
			// gives X and 8080, and plain X gives X and DEFAULT_PORT. Rejected text keeps the
			// previous values.
			if (nextButton.isEnabled())
			{
				int index = text.indexOf(":");
				if (index < 0)
				{
					address = text;
					port = DEFAULT_PORT;
				}
				else
				{
					address = text.substring(0, index);
					port = Integer.parseInt(text.substring(index + 1));
				}
			}
			
			// Typing always drops any table selection; the selection event this fires returns
			// early because the guard is still up.
			table.clearSelection();
			
			noUpdate = false;
		}

		@Override
		public void valueChanged(ListSelectionEvent e)
		{
			// Get all events at the end of selection
			
			if (e.getValueIsAdjusting())
			{
				return;
			}
			
			checkSelection();
		}

		@Override
		public void insertUpdate(DocumentEvent e)
		{
			checkInput();
		}

		@Override
		public void removeUpdate(DocumentEvent e)
		{
			checkInput();
		}

		/**
		 * Attribute changes leave the text as it is, so nothing is rechecked.
		 */
		@Override
		public void changedUpdate(DocumentEvent e)
		{
		}
	}
}

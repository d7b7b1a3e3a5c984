/*
 * Shows Ethernet devices found by a discovery table model, plus a field for typing an address by
 * hand, and turns what the user picked into bootload interfaces. setFilter, setPackage,
 * restartDiscovery and stopDiscovery pass straight through to the table model. startDiscovery
 * first clears the manual field and the table selection, then gives the model the old selection
 * and starts it. getInterfaces and getDiscoveryData map the selected view rows to model rows, and
 * also count the typed address when checkManualIp accepts it. Each edit of the address field
 * re-runs checkInput, which updates the StateIndicator next to it.
 */
package quasalor.upbsw.GUI.wizard.dialog.select;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.util.ArrayList;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

import quasalor.firmwarepackage.FirmwarePackage;
import quasalor.gui.QuasalorLookAndFeel;
import quasalor.gui.component.border.CuttingBorder;
import quasalor.gui.component.panel.BorderPanel;
import quasalor.gui.component.table.QuasalorTableAligner;
import quasalor.upbsw.GUI.wizard.discovery.DiscoveryTable;
import quasalor.upbsw.GUI.wizard.discovery.WizardETHDiscoveryTableModel;
import quasalor.upbsw.GUI.wizard.panel.options.BootloadInterface;
import quasalor.upbsw.GUI.wizard.panel.options.DiscoveryData;
import quasalor.upbsw.GUI.wizard.panel.options.EthBootloadInterface;
import quasalor.upbsw.GUI.wizard.panel.options.RemoteEthBootloadInterface;
import quasalor.utilities.IpAddressValidator;

/**
 * Panel for Ethernet select. Shows a list of discovered boards and a text for manual IP entry.
 */
class ViewEthernet extends View
{
	/**
	 * This is the name filter the table model gets when it is built, before any setFilter call
	 * replaces it.
	 */
	private static final String[]	FILTER_LOCAL	= { "" };

	private JTable					deviceTable;
	private JTextField				txtAddress;
	private StateIndicator			stateAddress;

	/**
	 * Construct the Ethernet Panel.
	 */
	public ViewEthernet()
	{
		// Create the root panel
		setBackground( QuasalorLookAndFeel.COLOR_PANEL_MED );
		setLayout( new BoxLayout( this, BoxLayout.Y_AXIS ) );

		JPanel panelDiscovery = new BorderPanel( new BorderLayout( 0, 0 ) );
		panelDiscovery.setBorder( new CuttingBorder( 10, 10 ) );
		// The very tall preferred height lets the vertical BoxLayout give most of the spare height
		// to the table area. The width of 1 leaves the width up to the layout.
		panelDiscovery.setPreferredSize( new Dimension( 1, 32767 ) );
		add( panelDiscovery );
		add( Box.createVerticalStrut( 20 ) );

		JScrollPane scrollPane = new JScrollPane();
		panelDiscovery.add( scrollPane );

		// Create the table
		deviceTable = new DiscoveryTable();
		// The model set here is always a WizardETHDiscoveryTableModel, and every later cast of
		// getModel() depends on that.
		deviceTable.setModel( new WizardETHDiscoveryTableModel( FILTER_LOCAL ) );
		deviceTable.setDefaultRenderer( Boolean.class, new AddedTableCellRenderer() );
		// These widths expect the model to have at least five columns; getColumn throws if it has
		// fewer.
		deviceTable.getColumnModel().getColumn( 0 ).setPreferredWidth( 150 );
		deviceTable.getColumnModel().getColumn( 1 ).setPreferredWidth( 300 );
		deviceTable.getColumnModel().getColumn( 2 ).setPreferredWidth( 300 );
		deviceTable.getColumnModel().getColumn( 3 ).setPreferredWidth( 300 );
		deviceTable.getColumnModel().getColumn( 4 ).setPreferredWidth( 300 );
		QuasalorTableAligner.applyAlignment( deviceTable );
		scrollPane.setViewportView( deviceTable );

		// Add a title for the manual IP Address
		JPanel panelManualTitle = new JPanel( new FlowLayout( FlowLayout.LEADING, 10, 0 ) );
		panelManualTitle.setBackground( QuasalorLookAndFeel.COLOR_PANEL_MED );
		add( panelManualTitle );
		add( Box.createVerticalStrut( 6 ) );
		JLabel lblManualTitle = new JLabel( "Or enter the IP address of a device" );
		lblManualTitle.setFont( lblManualTitle.getFont().deriveFont( 14.0f ) );
		panelManualTitle.add( lblManualTitle );

		// Add manual input
		JPanel panelManual = new JPanel();
		panelManual.setBackground( QuasalorLookAndFeel.COLOR_PANEL_MED );
		panelManual.setLayout( new BorderLayout( 0, 0 ) );
		add( panelManual );

		JPanel panelInput = new BorderPanel( new BorderLayout( 5, 0 ) );
		panelInput.setBorder( new CuttingBorder( 10, 10 ) );
		panelManual.add( panelInput, BorderLayout.CENTER );

		txtAddress = new JTextField();
		txtAddress.setOpaque( true );
		txtAddress.setColumns( 20 );
		// Inserts and removals both re-run checkInput. changedUpdate reports only attribute
		// changes, which leave the text unchanged, so it stays empty.
		txtAddress.getDocument().addDocumentListener( new DocumentListener()
		{
			@Override
			public void changedUpdate( DocumentEvent e )
			{
			}

			@Override
			public void insertUpdate( DocumentEvent e )
			{
				checkInput();
			}

			@Override
			public void removeUpdate( DocumentEvent e )
			{
				checkInput();
			}
		} );
		panelInput.add( txtAddress, BorderLayout.CENTER );

		stateAddress = new StateIndicator();
		panelInput.add( stateAddress, BorderLayout.EAST );
	}

	@Override
	public void setFilter( String[] filter )
	{
		// Set filter to ethernet device table
		( (WizardETHDiscoveryTableModel)deviceTable.getModel() ).setNameFilter( filter );
	}

	@Override
	public void setPackage( FirmwarePackage pack )
	{
		// Set package to discovery
		( (WizardETHDiscoveryTableModel)deviceTable.getModel() ).setPackage( pack );
	}

	/**
	 * Setting the text to "" fires removeUpdate when the field held text, so the indicator goes
	 * back to DEFAULT before the new discovery runs.
	 */
	@Override
	public void startDiscovery( BootloadInterface[] oldSelection, boolean runRemotes )
	{
		// Clear manual selection
		txtAddress.setText( "" );

		// Clear selection
		deviceTable.clearSelection();

		// Start discovery
		( (WizardETHDiscoveryTableModel)deviceTable.getModel() ).setOldSelection( oldSelection );
		( (WizardETHDiscoveryTableModel)deviceTable.getModel() ).start( runRemotes );
	}

	@Override
	public void restartDiscovery()
	{
		( (WizardETHDiscoveryTableModel)deviceTable.getModel() ).restart();
	}

	@Override
	public void stopDiscovery()
	{
		( (WizardETHDiscoveryTableModel)deviceTable.getModel() ).stop();
	}

	@Override
	public BootloadInterface[] getInterfaces()
	{
		int max = deviceTable.getRowCount();
		int[] rows = deviceTable.getSelectedRows();

		ArrayList<BootloadInterface> iFaces = new ArrayList<BootloadInterface>();
		for ( int i = 0; i < rows.length; i++ )
		{
			// Skips any selected index at or past the table's current row count.
			if ( rows[i] < max )
			{
				try
				{
					int modelIndex = deviceTable.convertRowIndexToModel( rows[i] );
					iFaces.add( createInterface( modelIndex ) );
				}
				catch ( IndexOutOfBoundsException ex )
				{
					// JTable row mapping to model failed
				}
			}
		}

		// Manual input
		if ( checkManualIp() )
		{
			iFaces.add( createInterface() );
		}

		return iFaces.toArray( new BootloadInterface[0] );
	}

	/**
	 * The array has one slot per selected row, plus one more when checkManualIp accepts the typed
	 * address. Any slot whose row mapping throws stays null. Unlike getInterfaces, there is no
	 * row-count check here.
	 */
	@Override
	public DiscoveryData[] getDiscoveryData()
	{
		int[] rows = deviceTable.getSelectedRows();

		// Add manual input
		int manual = 0;
		if ( checkManualIp() )
		{
			manual = 1;
		}
		DiscoveryData[] dData = new DiscoveryData[rows.length + manual];

		for ( int i = 0; i < rows.length; i++ )
		{
			try
			{
				int modelIndex = deviceTable.convertRowIndexToModel( rows[i] );
				dData[i] = createDiscoveryData( modelIndex );
			}
			catch ( IndexOutOfBoundsException ex )
			{
				// JTable row mapping to model failed
			}
		}

		return dData;
	}

	@Override
	public void selectAll()
	{
		deviceTable.selectAll();
	}

	private BootloadInterface createInterface()
	{
		String address = txtAddress.getText();
		int port = 6107;

		int index = address.indexOf( ':' );
		if ( index >= 0 )
		{
			port = Integer.valueOf( address.substring( index + 1 ) );
			address = address.substring( 0, index );
		}

		return new EthBootloadInterface( address, port );
	}

	/**
	 * Expects a model index, not a view index. Remote rows also carry the model's remote port id
	 * and path.
	 */
	private BootloadInterface createInterface( int index )
	{
		WizardETHDiscoveryTableModel wModel = (WizardETHDiscoveryTableModel)deviceTable.getModel();
		if ( wModel.isRemote( index ) )
			return new RemoteEthBootloadInterface( wModel.getAddress( index ), wModel.getPort( index ),
													wModel.getRemotePortId( index ), wModel.getRemotePath( index ) );
		else
			return new EthBootloadInterface( wModel.getAddress( index ), wModel.getPort( index ) );
	}

	/**
	 * Expects a model index and copies that row's name, family and serial.
	 */
	private DiscoveryData createDiscoveryData( int index )
	{
		WizardETHDiscoveryTableModel wModel = (WizardETHDiscoveryTableModel)deviceTable.getModel();
		return new DiscoveryData( wModel.getName( index ), wModel.getFamily( index ), wModel.getSerial( index ) );
	}

	/**
	 * The manual address counts only if it passes validation and its host part does not equal the
	 * address of a selected row. This stops the same device from being returned twice.
	 */
	private boolean checkManualIp()
	{
		String manualIp = txtAddress.getText();
		boolean manualGood = IpAddressValidator.validateIpAndPort( manualIp );

		// Check if the manual address is already added
		if ( manualGood )
		{
			int[] rows = deviceTable.getSelectedRows();
			int colon = manualIp.indexOf( ':' );
			String manualHost = colon >= 0 ? manualIp.substring( 0, colon ) : manualIp;
			for ( int i = 0; i < rows.length; i++ )
			{
				if ( manualHost.equals( ( (WizardETHDiscoveryTableModel)deviceTable.getModel() ).getAddress( rows[i] ) ) )
				{
					manualGood = false;
					return manualGood;
				}
			}
		}

		return manualGood;
	}

	/**
	 * Empty text shows DEFAULT, text that passes validateIpAndPort shows OK, and anything else
	 * shows ERROR.
	 */
	private void checkInput()
	{
		String address = txtAddress.getText();
		if ( address == null || address.isEmpty() )
		{
			stateAddress.setState( StateIndicator.State.DEFAULT );
		}
		else
		{
			if ( IpAddressValidator.validateIpAndPort( address ) )
			{
				stateAddress.setState( StateIndicator.State.OK );
			}
			else
			{
				stateAddress.setState( StateIndicator.State.ERROR );
			}
		}
	}
}

package quasalor.upbsw.GUI.wizard.dialog.select;

import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.event.ActionListener;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.border.EmptyBorder;

import quasalor.firmwarepackage.FirmwarePackage;
import quasalor.gui.QuasalorLookAndFeel;
import quasalor.upbsw.GUI.wizard.panel.options.BootloadDevice;
import quasalor.upbsw.GUI.wizard.panel.options.BootloadInterface;
import quasalor.upbsw.GUI.wizard.panel.options.DiscoveryData;
import quasalor.upbsw.GUI.wizard.panel.options.Protocol;

/**
 * Discover the devices on Ethernet and USB, one view each, and select the ones to add.
 */
public class PanelDiscovery extends JPanel
{
	private JTabbedPane		m_tabs;
	private View[]			m_views;

	/**
	 * Construct the Discovery Panel.
	 * 
	 * @param actionGenInstructions The action event for the instructions button
	 * @param actionOk The action event for the OK button
	 * @param actionCancel The action event for the cancel button
	 */
	public PanelDiscovery( ActionListener actionGenInstructions, ActionListener actionOk, ActionListener actionCancel )
	{
		// Create the panel
		setLayout( new BoxLayout( this, BoxLayout.Y_AXIS ) );
		setBackground( QuasalorLookAndFeel.COLOR_PANEL_MED );
		setBorder( new EmptyBorder( 5, 20, 0, 20 ) );

		// Add a title for the discovery
		JPanel panelTitle = new JPanel( new FlowLayout( FlowLayout.LEADING, 10, 0 ) );
		panelTitle.setBackground( QuasalorLookAndFeel.COLOR_PANEL_MED );
		add( Box.createVerticalStrut( 6 ) );
		add( panelTitle );
		add( Box.createVerticalStrut( 6 ) );
		JLabel lblTitle = new JLabel( "Select the devices to add" );
		lblTitle.setFont( lblTitle.getFont().deriveFont( 14.0f ) );
		panelTitle.add( lblTitle );

		// The tab order follows the Interface constants, so a tab index is an Interface ordinal.
		m_views = new View[] { new ViewEthernet(), new ViewUsb() };
		m_tabs = new JTabbedPane();
		m_tabs.addTab( "ETHERNET", m_views[Interface.ETH.ordinal()] );
		m_tabs.addTab( "USB", m_views[Interface.USB.ordinal()] );
		m_tabs.addChangeListener( e -> Interface.fireViewChanged( getInterface() ) );
		m_tabs.setPreferredSize( new Dimension( 1, 32765 ) );
		add( m_tabs );
		add( Box.createVerticalStrut( 20 ) );

		JPanel panelButtons = new JPanel();
		panelButtons.setBackground( QuasalorLookAndFeel.COLOR_PANEL_MED );
		panelButtons.setLayout( new BoxLayout( panelButtons, BoxLayout.X_AXIS ) );
		add( panelButtons );

		JButton btnInstructions = new JButton( "INSTRUCTIONS" );
		btnInstructions.addActionListener( actionGenInstructions );
		panelButtons.add( btnInstructions );
		panelButtons.add( Box.createHorizontalStrut( 10 ) );

		JButton btnRefresh = new JButton( "REFRESH" );
		btnRefresh.addActionListener( e -> getView().restartDiscovery() );
		panelButtons.add( btnRefresh );
		panelButtons.add( Box.createHorizontalStrut( 10 ) );

		JButton btnSelectAll = new JButton( "SELECT ALL" );
		btnSelectAll.addActionListener( e -> getView().selectAll() );
		panelButtons.add( btnSelectAll );

		panelButtons.add( Box.createHorizontalGlue() );

		JButton btnCancel = new JButton( "CANCEL" );
		btnCancel.addActionListener( actionCancel );
		panelButtons.add( btnCancel );
		panelButtons.add( Box.createHorizontalStrut( 10 ) );

		JButton btnOk = new JButton( "OK" );
		btnOk.addActionListener( actionOk );
		panelButtons.add( btnOk );
	}

	/**
	 * Start the discovery in every view. Devices already selected are shown as added.
	 * 
	 * @param selected The devices already selected
	 * @param filter The device names to show, or null for all
	 * @param pack The firmware package to perform the discovery
	 */
	public void initialize( BootloadDevice[] selected, String[] filter, FirmwarePackage pack )
	{
		BootloadInterface[] oldSelection = new BootloadInterface[selected.length];
		for ( int i = 0; i < selected.length; i++ )
		{
			oldSelection[i] = selected[i].getInterface();
		}

		for ( View view : m_views )
		{
			// NameFilter rewrites the array it gets, so each view gets a copy of the filter.
			view.setFilter( filter == null ? null : filter.clone() );
			view.setPackage( pack );
			view.startDiscovery( oldSelection, true );
		}

		// The listeners learn the view that is shown first.
		Interface.fireViewChanged( getInterface() );
	}

	/**
	 * Stop the discovery in every view. The selection stays readable by getDevices.
	 */
	public void deinitialize()
	{
		for ( View view : m_views )
		{
			view.stopDiscovery();
		}
	}

	/**
	 * Get the devices selected in the active view, each with its interface, discovery data and
	 * protocol.
	 * 
	 * @param pack The firmware package the devices are selected for
	 * @return The selected devices
	 */
	public BootloadDevice[] getDevices( FirmwarePackage pack )
	{
		BootloadInterface[] iFaces = getView().getInterfaces();
		DiscoveryData[] dData = getView().getDiscoveryData();

		BootloadDevice[] devices = new BootloadDevice[iFaces.length];
		for ( int i = 0; i < iFaces.length; i++ )
		{
			devices[i] = new BootloadDevice();
			devices[i].setInterface( iFaces[i] );
			devices[i].setDiscoveryData( i < dData.length ? dData[i] : null );
			// LW3 as for the remote boards. The device factory tries LW3 first and falls back to
			// LW2 on USB.
			devices[i].setProtocol( Protocol.LW3 );
		}

		return devices;
	}

	private Interface getInterface()
	{
		return Interface.values()[m_tabs.getSelectedIndex()];
	}

	private View getView()
	{
		return m_views[m_tabs.getSelectedIndex()];
	}
}

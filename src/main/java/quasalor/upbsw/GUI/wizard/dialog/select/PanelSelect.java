package quasalor.upbsw.GUI.wizard.dialog.select;

import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.event.ActionListener;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.border.EmptyBorder;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

import quasalor.firmwarepackage.information.DeviceInformation;
import quasalor.firmwarepackage.information.PackageInformation;
import quasalor.gui.QuasalorLookAndFeel;
import quasalor.gui.component.border.CuttingBorder;
import quasalor.gui.component.panel.BorderPanel;
import quasalor.gui.components.filteredlist.FilteredListModel;

/**
 * Select a device from the {@link PackageInformation} object of a package.
 */
public class PanelSelect extends JPanel
{
	private PackageInformation	m_packInfo;

	private JList<Device>		m_deviceList;
	private JTextField			m_txtFilter;
	private JButton				m_btnNext;

	/**
	 * Construct the Select Panel.
	 * 
	 * @param actionPrev The action event for the previous button
	 * @param actionNext The action event for the next button
	 */
	public PanelSelect( ActionListener actionPrev, ActionListener actionNext )
	{
		// Create the panel
		setLayout( new BoxLayout( this, BoxLayout.Y_AXIS ) );
		setBackground( QuasalorLookAndFeel.COLOR_PANEL_MED );
		setBorder( new EmptyBorder( 5, 20, 0, 20 ) );

		// Add a title for the device selection
		JPanel panelSelectTitle = new JPanel( new FlowLayout( FlowLayout.LEADING, 10, 0 ) );
		panelSelectTitle.setBackground( QuasalorLookAndFeel.COLOR_PANEL_MED );
		add( Box.createVerticalStrut( 6 ) );
		add( panelSelectTitle );
		add( Box.createVerticalStrut( 6 ) );
		JLabel lblSelectTitle = new JLabel( "Select the connected device for detailed information" );
		lblSelectTitle.setFont( lblSelectTitle.getFont().deriveFont( 14.0f ) );
		panelSelectTitle.add( lblSelectTitle );

		JPanel panelDevices = new BorderPanel();
		panelDevices.setLayout( new BoxLayout( panelDevices, BoxLayout.Y_AXIS ) );
		panelDevices.setBorder( new CuttingBorder( 10, 10 ) );
		// The huge preferred height makes this panel take the vertical space the title, filter and
		// button rows leave over. The width of 1 keeps it from setting the panel's width.
		panelDevices.setPreferredSize( new Dimension( 1, 32765 ) );
		add( panelDevices );
		add( Box.createVerticalStrut( 20 ) );

		JScrollPane scrollPane = new JScrollPane();
		panelDevices.add( scrollPane );

		m_deviceList = new JList<>();
		// Single selection, because the NEXT button carries the name of exactly one device.
		m_deviceList.setSelectionMode( ListSelectionModel.SINGLE_SELECTION );
		m_deviceList.addListSelectionListener( new ListSelectionListener()
		{
			@Override
			public void valueChanged( ListSelectionEvent e )
			{
				// This is the end of the event cycle, not while
				// the mouse (or the keyboard) button is pressed
				if ( e.getValueIsAdjusting() )
					return;

				updateSelection();
			}
		} );

		scrollPane.setViewportView( m_deviceList );

		// Add a title for the filter
		JPanel panelFilterTitle = new JPanel( new FlowLayout( FlowLayout.LEADING, 10, 0 ) );
		panelFilterTitle.setBackground( QuasalorLookAndFeel.COLOR_PANEL_MED );
		add( panelFilterTitle );
		add( Box.createVerticalStrut( 6 ) );
		JLabel lblFilterTitle = new JLabel( "Filter devices by name" );
		lblFilterTitle.setFont( lblFilterTitle.getFont().deriveFont( 14.0f ) );
		panelFilterTitle.add( lblFilterTitle );

		JPanel panelFilter = new BorderPanel();
		panelFilter.setLayout( new BoxLayout( panelFilter, BoxLayout.X_AXIS ) );
		panelFilter.setBorder( new CuttingBorder( 10, 10 ) );
		add( panelFilter );
		add( Box.createVerticalStrut( 40 ) );

		m_txtFilter = new JTextField();
		m_txtFilter.getDocument().addDocumentListener( new DocumentListener()
		{
			@Override
			public void removeUpdate( DocumentEvent e )
			{
				// The list is filtered again on every insert and removal, so it follows each
				// keystroke.
				filterDevices( m_txtFilter.getText() );
			}

			@Override
			public void insertUpdate( DocumentEvent e )
			{
				filterDevices( m_txtFilter.getText() );
			}

			// A plain text field reports no text edits here, so nothing needs refiltering.
			@Override
			public void changedUpdate( DocumentEvent e )
			{
			}
		} );
		panelFilter.add( m_txtFilter );

		JPanel panelButtons = new JPanel();
		panelButtons.setBackground( QuasalorLookAndFeel.COLOR_PANEL_MED );
		panelButtons.setLayout( new BoxLayout( panelButtons, BoxLayout.X_AXIS ) );
		add( panelButtons );

		JButton btnPrev = new JButton( "BACK" );
		btnPrev.addActionListener( actionPrev );
		panelButtons.add( btnPrev );

		panelButtons.add( Box.createHorizontalGlue() );

		m_btnNext = new JButton( "NEXT" );
		// NEXT stays disabled until updateSelection sees a selected device.
		m_btnNext.setEnabled( false );
		m_btnNext.addActionListener( actionNext );
		panelButtons.add( m_btnNext );
	}

	/**
	 * Initialize the panel with devices.
	 * 
	 * @param packInfo The package information with all the device information
	 */
	public void initialize( PackageInformation packInfo )
	{
		// The model is rebuilt only for a different package. The same package keeps the current
		// list and its selection. packInfo must not be null. Clearing the filter text afterwards
		// calls filterDevices with an empty string, but only if the field held text.
		if ( m_packInfo == null || !m_packInfo.equals( packInfo ) )
		{
			// Get the used devices in a list
			FilteredListModel<Device> listModel = new FilteredListModel<Device>();
			for ( int i = 0; i < packInfo.getDeviceCount(); ++i )
			{
				DeviceInformation deviceInfo = packInfo.getDevice( i );
				listModel.addElement( new Device( deviceInfo.getName(), deviceInfo.getDescription() ) );
			}
			// Replacing the model clears the list selection. The selection listener then disables
			// NEXT.
			m_deviceList.setModel( listModel );

			m_packInfo = packInfo;
		}

		// Set filter field text
		m_txtFilter.setText( null );
	}

	/**
	 * Keeps NEXT in step with the list: enabled with the device name as action command while a row
	 * is selected, disabled otherwise.
	 */
	private void updateSelection()
	{
		// Enable the NEXT button only when a device is selected
		if ( m_deviceList.getSelectedIndex() >= 0 )
		{
			// Set the action command to the selected device
			m_btnNext.setActionCommand( m_deviceList.getSelectedValue().fwName );
			// The action listener for NEXT reads the device name from the action command. It can
			// be null for a device without a name.
			m_btnNext.setEnabled( true );
		}
		else
		{
			m_btnNext.setEnabled( false );
		}
	}

	/**
	 * Applies the name filter and keeps the previous selection if that device is still listed.
	 * Otherwise the selection is cleared.
	 */
	private void filterDevices( String filter )
	{
		// Save the selection
		Device selection = m_deviceList.getSelectedValue();

		// Set the filter of the model
		( (FilteredListModel<Device>)m_deviceList.getModel() ).setFilter( filter );

		// Try to keep the selection
		for ( int i = 0; i < m_deviceList.getModel().getSize(); ++i )
		{
			// Matching is by identity. This works because each device object is created once per
			// initialize and stays in the model while the filter changes.
			if ( m_deviceList.getModel().getElementAt( i ) == selection )
			{
				// Passing true scrolls the kept selection back into view after the list shrinks or
				// grows.
				m_deviceList.setSelectedValue( selection, true );
				return;
			}
		}

		// The selected item was filtered, remove the selection
		m_deviceList.clearSelection();
	}

	/**
	 * Internal class for storing the name and the description of the devices.
	 */
	private class Device
	{
		public String	fwName;
		public String	description;

		public Device( String fwName, String description )
		{
			this.fwName = fwName;
			this.description = description;
		}

		@Override
		public String toString()
		{
			// A device without a name is shown by its description alone.
			if (fwName != null)
				return "" + fwName + " - " + description;
			else
				return description;
		}
	}
}

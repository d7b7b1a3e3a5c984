/*
 * Shows the USB devices found by a discovery table model and turns the selected rows into USB
 * bootload interfaces and discovery data. It follows the same View protocol as the Ethernet view
 * but has no field for manual entry. setFilter, setPackage, restartDiscovery and stopDiscovery
 * pass through to the table model. startDiscovery clears the table selection, then gives the model
 * the old selection before starting it.
 */
package quasalor.upbsw.GUI.wizard.dialog.select;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.util.ArrayList;

import javax.swing.BoxLayout;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;

import quasalor.firmwarepackage.FirmwarePackage;
import quasalor.gui.QuasalorLookAndFeel;
import quasalor.gui.component.border.CuttingBorder;
import quasalor.gui.component.panel.BorderPanel;
import quasalor.gui.component.table.QuasalorTableAligner;
import quasalor.upbsw.GUI.wizard.discovery.DiscoveryTable;
import quasalor.upbsw.GUI.wizard.discovery.WizardUSBDiscoveryTableModel;
import quasalor.upbsw.GUI.wizard.panel.options.BootloadInterface;
import quasalor.upbsw.GUI.wizard.panel.options.DiscoveryData;
import quasalor.upbsw.GUI.wizard.panel.options.UsbBootloadInterface;

/**
 * Panel for USB select. Shows a list of discovered boards.
 */
class ViewUsb extends View
{
	private JTable deviceTable;

	/**
	 * Construct the USB Panel.
	 */
	public ViewUsb()
	{
		// Create the root panel
		setBackground( QuasalorLookAndFeel.COLOR_PANEL_MED );
		setLayout( new BoxLayout( this, BoxLayout.Y_AXIS ) );

		JPanel panelDiscovery = new BorderPanel( new BorderLayout( 0, 0 ) );
		panelDiscovery.setBorder( new CuttingBorder( 10, 10 ) );
		// The very tall preferred height lets the vertical BoxLayout give this panel the spare
		// height. No strut follows it, because nothing sits below it.
		panelDiscovery.setPreferredSize( new Dimension( 1, 32767 ) );
		add( panelDiscovery );

		JScrollPane scrollPane = new JScrollPane();
		panelDiscovery.add( scrollPane, BorderLayout.CENTER );

		// Create the table
		deviceTable = new DiscoveryTable();
		// The model is always a WizardUSBDiscoveryTableModel, which every later cast depends on.
		deviceTable.setModel( new WizardUSBDiscoveryTableModel() );
		deviceTable.setDefaultRenderer( Boolean.class, new AddedTableCellRenderer() );
		// These widths expect the model to have at least three columns; getColumn throws if it has
		// fewer.
		deviceTable.getColumnModel().getColumn( 0 ).setPreferredWidth( 150 );
		deviceTable.getColumnModel().getColumn( 1 ).setPreferredWidth( 600 );
		deviceTable.getColumnModel().getColumn( 2 ).setPreferredWidth( 600 );
		QuasalorTableAligner.applyAlignment( deviceTable );
		scrollPane.setViewportView( deviceTable );
	}

	@Override
	public void setFilter( String[] filter )
	{
		// Set filter to usb device table
		( (WizardUSBDiscoveryTableModel)deviceTable.getModel() ).setNameFilter( filter );
	}

	@Override
	public void setPackage( FirmwarePackage pack )
	{
		// Set package to discovery
		( (WizardUSBDiscoveryTableModel)deviceTable.getModel() ).setPackage( pack );
	}

	/**
	 * Only the table selection is cleared here, since this view has no manual field to reset.
	 */
	@Override
	public void startDiscovery( BootloadInterface[] oldSelection, boolean runRemotes )
	{
		// Clear selection
		deviceTable.clearSelection();

		// Start discovery
		( (WizardUSBDiscoveryTableModel)deviceTable.getModel() ).setOldSelection( oldSelection );
		( (WizardUSBDiscoveryTableModel)deviceTable.getModel() ).start( runRemotes );
	}

	@Override
	public void restartDiscovery()
	{
		( (WizardUSBDiscoveryTableModel)deviceTable.getModel() ).restart();
	}

	@Override
	public void stopDiscovery()
	{
		( (WizardUSBDiscoveryTableModel)deviceTable.getModel() ).stop();
	}

	/**
	 * Selected rows at or past the row count, and rows whose view-to-model mapping throws, are
	 * skipped without an error. So three selected rows can give fewer than three interfaces.
	 */
	@Override
	public BootloadInterface[] getInterfaces()
	{
		int max = deviceTable.getRowCount();
		int[] rows = deviceTable.getSelectedRows();

		ArrayList<BootloadInterface> iFaces = new ArrayList<BootloadInterface>();
		for ( int i = 0; i < rows.length; i++ )
		{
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

		return iFaces.toArray( new BootloadInterface[0] );
	}

	/**
	 * With nothing selected, this returns a new empty array. Otherwise the array length equals the
	 * number of selected rows, and any slot whose mapping throws stays null.
	 */
	@Override
	public DiscoveryData[] getDiscoveryData()
	{
		int[] rows = deviceTable.getSelectedRows();

		if ( rows.length > 0 )
		{
			DiscoveryData[] dData = new DiscoveryData[rows.length];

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

		return new DiscoveryData[0];
	}

	@Override
	public void selectAll()
	{
		deviceTable.selectAll();
	}

	/**
	 * Expects a model index. The USB interface is built from the row's name and serial only.
	 */
	private BootloadInterface createInterface( int index )
	{
		WizardUSBDiscoveryTableModel wModel = (WizardUSBDiscoveryTableModel)deviceTable.getModel();
		return new UsbBootloadInterface( wModel.getName( index ), wModel.getSerial( index ) );
	}

	/**
	 * Expects a model index. The row's name is passed as both the first and the second argument,
	 * the place where the Ethernet view passes the family.
	 */
	private DiscoveryData createDiscoveryData( int index )
	{
		WizardUSBDiscoveryTableModel wModel = (WizardUSBDiscoveryTableModel)deviceTable.getModel();
		return new DiscoveryData( wModel.getName( index ), wModel.getName( index ), wModel.getSerial( index ) );
	}
}

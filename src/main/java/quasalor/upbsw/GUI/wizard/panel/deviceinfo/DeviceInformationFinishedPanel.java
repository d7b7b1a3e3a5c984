package quasalor.upbsw.GUI.wizard.panel.deviceinfo;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.ActionListener;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.border.EmptyBorder;
import javax.swing.table.TableCellRenderer;

import quasalor.gui.component.table.QuasalorTableAligner;
import quasalor.gui.font.QuasalorFont;
import quasalor.upbsw.GUI.datamodel.deviceinfo.DeviceInformation;
import quasalor.upbsw.GUI.wizard.dialog.versions.VersionsTableModel;

/**
 * Internal panel class showing the list of firmware components of the device.
 * 
 */
class DeviceInformationFinishedPanel extends JPanel
{
	/**
	 * The table with the firmwares.
	 */
	private JTable tblVersions;

	/**
	 * Constructor.
	 */
	public DeviceInformationFinishedPanel(ActionListener actionRefresh)
	{
		super();

		setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
		// Only an initial value; getPreferredSize below computes the real height from the row
		// count.
		setPreferredSize(new Dimension(1, 300));
		setBackground(DeviceInformationPanel.BACKGROUND);
		setBorder(new EmptyBorder(0, 2, 2, 2));

		JPanel panelTitle = new JPanel();
		panelTitle.setBackground(DeviceInformationPanel.BACKGROUND);
		panelTitle.setLayout(new BoxLayout(panelTitle, BoxLayout.X_AXIS));
		panelTitle.setBorder(new EmptyBorder(3, 15, 0, 10));
		add(panelTitle);

		add(Box.createVerticalStrut(10));

		JLabel lblTitle = new JLabel("Firmware components");
		lblTitle.setFont(QuasalorFont.createMedium(14));
		panelTitle.add(lblTitle);

		panelTitle.add(Box.createHorizontalGlue());

		JButton btnRefresh = new JButton("REFRESH");
		btnRefresh.addActionListener(actionRefresh);
		panelTitle.add(btnRefresh);

		JPanel panelVersions = new JPanel();
		panelVersions.setBackground(DeviceInformationPanel.BACKGROUND);
		panelVersions.setLayout(new BorderLayout(0, 0));
		panelVersions.setBorder(new EmptyBorder(0, 10, 5, 10));
		add(panelVersions);

		tblVersions = new JTable(new VersionsTableModel())
		{
			@Override
			public Component prepareRenderer(TableCellRenderer renderer, int row, int column)
			{
				Component c = super.prepareRenderer(renderer, row, column);

				// Unselected rows take the table background, replacing whatever the renderer set;
				// selected rows keep the renderer's selection colour.
				if (!isRowSelected(row))
				{
					c.setBackground(getBackground());
				}

				return c;
			}
		};
		tblVersions.getTableHeader().setBackground(DeviceInformationPanel.BACKGROUND);
		tblVersions.setBackground(DeviceInformationPanel.BACKGROUND);
		tblVersions.getSelectionModel().setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		// Needs the model to have at least four columns, or getColumn fails here.
		tblVersions.getColumnModel().getColumn(0).setPreferredWidth(400);
		tblVersions.getColumnModel().getColumn(1).setPreferredWidth(200);
		tblVersions.getColumnModel().getColumn(2).setPreferredWidth(200);
		tblVersions.getColumnModel().getColumn(3).setPreferredWidth(200);

		QuasalorTableAligner.applyAlignment(tblVersions);

		// The table sits outside a scroll pane, which would normally place the header, so the
		// header is added by hand above it.
		panelVersions.add(tblVersions.getTableHeader(), BorderLayout.NORTH);
		panelVersions.add(tblVersions, BorderLayout.CENTER);
	}

	/**
	 * Calculates the preferred size of the panel according to the table height.
	 * 
	 * @return The preferred size of the panel.
	 */
	@Override
	public Dimension getPreferredSize()
	{
		// Component 0 is panelTitle because it is added first; adding anything before it changes
		// this sum. The 10 matches the vertical strut. Example: title 30, 5 rows of 16 gives 30 +
		// 10 + 45 + 80 = 165.
		int height = getComponent(0).getPreferredSize().height + 10 + 45 + tblVersions.getRowCount()
				* tblVersions.getRowHeight();
		return new Dimension(1, height);
	}

	/**
	 * Sets up the panel widgets with the information from the passed object. Assumes that it was
	 * successful, because it does not check this state.
	 * 
	 * @param info The information object to display.
	 */
	public void setup(DeviceInformation info)
	{
		((VersionsTableModel)tblVersions.getModel()).setup(info.getFirmwares());
	}
}

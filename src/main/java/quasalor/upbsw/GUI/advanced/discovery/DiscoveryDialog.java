/*
 * Modal dialog that lets the user pick a network device, either from a live discovery table or by
 * typing an address, and hands the chosen address and port back to the caller. The table is backed
 * by a discovery model. The model is started in the constructor and stopped on a successful Select
 * or when the window is closed, and Refresh restarts it. After the modal show returns, the caller
 * reads the result through the two getters, each of which clears its value and the table
 * selection.
 */
package quasalor.upbsw.GUI.advanced.discovery;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.border.EmptyBorder;
import javax.swing.border.TitledBorder;

import quasalor.upbsw.GUI.datamodel.discovery.ethernet.ETHDiscoveryTableModel;

public class DiscoveryDialog extends JDialog {

	/**
	 * Discovery source shared by the table, the window-close handler and both buttons; it runs
	 * from construction until stop() is called.
	 */
	private ETHDiscoveryTableModel m_Model;
	private String m_Address = null;
	private int m_Port = 0;
	private JTable table;

	/**
	 * Create the dialog.
	 */
	public DiscoveryDialog(Frame frame) {
		super(frame);
		// Closing the window through its frame control stops discovery without touching the stored
		// address or port.
		addWindowListener(new WindowAdapter() {
			@Override
			public void windowClosing(WindowEvent e) {
				m_Model.stop();
			}
		});
		setMinimumSize(new Dimension(600, 350));
		setTitle("Connected devices");
		setModal(true);
		setBounds(100, 100, 600, 350);
		getContentPane().setLayout(new BorderLayout());
		{
			JPanel contentPanel = new JPanel();
			contentPanel.setBorder(new EmptyBorder(5, 5, 5, 5));
			getContentPane().add(contentPanel, BorderLayout.CENTER);
			contentPanel.setLayout(new BoxLayout(contentPanel, BoxLayout.Y_AXIS));
			{
				m_Model = new ETHDiscoveryTableModel(null);
				// Discovery starts before the table is bound to the model, so listing begins as
				// soon as the dialog is built.
				m_Model.start(true);
			}
			{
				JPanel devicesPanel = new JPanel();
				devicesPanel.setBorder(new TitledBorder(null, "Select a device from the list", 
						TitledBorder.LEADING, TitledBorder.TOP, null, null));
				contentPanel.add(devicesPanel);
				devicesPanel.setLayout(new BoxLayout(devicesPanel, BoxLayout.Y_AXIS));
				{
					JScrollPane scrollPane = new JScrollPane();
					devicesPanel.add(scrollPane);
					{
						table = new JTable();
						table.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
						table.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
						table.setModel(m_Model);
						// These widths assume the model exposes at least four columns; with
						// AUTO_RESIZE_OFF they are kept and the scroll pane scrolls sideways
						// instead.
						table.getColumnModel().getColumn(0).setPreferredWidth(200);
						table.getColumnModel().getColumn(1).setPreferredWidth(100);
						table.getColumnModel().getColumn(2).setPreferredWidth(130);
						table.getColumnModel().getColumn(3).setPreferredWidth(140);
						scrollPane.setViewportView(table);
					}
				}
			}
			{
				JPanel m_IPPanel = new JPanel();
				m_IPPanel.setBorder(new TitledBorder(null, "Or enter an IP address for the device", 
						TitledBorder.LEADING, TitledBorder.TOP, null, null));
				FlowLayout flowLayout = (FlowLayout) m_IPPanel.getLayout();
				flowLayout.setAlignment(FlowLayout.LEFT);
				contentPanel.add(m_IPPanel);
				{
					JLabel lblEnterIP = new JLabel("IP address and port");
					m_IPPanel.add(lblEnterIP);
				}
				{
					fixedIP = new JTextField();
					m_IPPanel.add(fixedIP);
					fixedIP.setColumns(20);
				}
			}
		}
		{
			JPanel buttonPane = new JPanel();
			buttonPane.setLayout(new FlowLayout(FlowLayout.RIGHT));
			getContentPane().add(buttonPane, BorderLayout.SOUTH);
			{
				btnSelect = new JButton("Select");
				btnSelect.addActionListener(new ActionListener() {
					@Override
					public void actionPerformed(ActionEvent e) {
						actionSelect();
					}
				});
				buttonPane.add(btnSelect);
			}
			{
				JButton m_RefreshButton = new JButton("Refresh");
				m_RefreshButton.addActionListener(new ActionListener() {
					@Override
					public void actionPerformed(ActionEvent e) {
						actionRefresh();
					}
				});
				buttonPane.add(m_RefreshButton);
			}
		}
	}

	/**
	 * Centers on the owner when one is given, then shows the dialog; because it is modal, this
	 * returns only once the dialog is hidden again. Passing false does nothing, so hiding goes
	 * through the inherited setVisible(boolean).
	 */
	public void setVisible(Component owner, boolean visible) {
		if (visible) {
			if (owner != null) {
				this.setLocationRelativeTo(owner);
			}
			this.setVisible(true);
		}
	}

	private void actionSelect() {
		boolean stop = false;
		int selected = table.getSelectedRow();
		String addr = fixedIP.getText();
		// Typed text wins over a table selection: if the field holds anything, the selected row is
		// ignored.
		if (!addr.isEmpty()) {
			// Manual input
			int colon = addr.indexOf(":");
			if (colon > -1) {
				try {
					m_Port = Integer.parseInt(addr.substring(colon + 1));
				} catch (NumberFormatException ex) {
					JOptionPane.showMessageDialog(this, "Invalid port number!", "Error", JOptionPane.ERROR_MESSAGE);
					return;
				}
				m_Address = addr.substring(0, colon);
			} else {
				m_Address = addr;
				// Without a colon the whole text is the address and the port defaults to 6107.
				m_Port = 6107;
			}
			stop = true;
		}
		else if (selected >= 0) {
			m_Address = m_Model.getAddress(selected);
			m_Port = m_Model.getPort(selected);
			stop = true;
		} else {
			JOptionPane.showMessageDialog(this, "No device is selected!", "Error", JOptionPane.ERROR_MESSAGE);
		}
		// Discovery is stopped and the dialog hidden only after a valid choice, which releases the
		// caller blocked in setVisible.
		if (stop) {
			m_Model.stop();
			setVisible(false);
		}
	}

	private void actionRefresh() {
		m_Model.restart();
	}

	private void clearSelection() {
		table.getSelectionModel().clearSelection();
	}

	/**
	 * Read-once: returns the stored address, then resets it to null and clears the table
	 * selection, so a second call returns null until the next Select.
	 */
	public String getSelectedAddress() {
		String ret = m_Address;
		m_Address = null;
		clearSelection();
		return ret;
	}

	/**
	 * Read-once like getSelectedAddress, resetting the port to 0.
	 */
	public int getSelectedPort() {
		int ret = m_Port;
		m_Port = 0;
		clearSelection();
		return ret;
	}

	private JButton btnSelect;
	private JTextField fixedIP;


}

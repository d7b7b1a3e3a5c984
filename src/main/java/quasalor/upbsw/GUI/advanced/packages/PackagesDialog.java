/*
 * Modal dialog for choosing a firmware package from a table of remote packages and local files
 * picked with a file chooser. showSelectDialog blocks until the dialog is disposed, then returns
 * the selection, or null when cancelled or closed. Selecting a row updates the description and
 * enables OK, and also Delete for remote packages. Delete removes a remote package through the
 * RemoteManager after confirmation. Closing with a local selection first asks the manager whether
 * a package with that name exists and, if so, requires confirmation to overwrite.
 */
package quasalor.upbsw.GUI.advanced.packages;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.IOException;

import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.ListSelectionModel;
import javax.swing.WindowConstants;
import javax.swing.border.TitledBorder;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.TableRowSorter;

import quasalor.firmwarepackage.FirmwarePackage;
import quasalor.firmwarepackage.parser.PackageParser;
import quasalor.firmwarepackage.source.PackageSource;
import quasalor.gui.ExceptionReport;
import quasalor.gui.components.LFPFileFilter;
import quasalor.protocol.client.lw3.exception.InvalidResponseException;
import quasalor.protocol.client.lw3.exception.UnexpectedResponseException;
import quasalor.upbsw.GUI.datamodel.main.RemoteManager;
import quasalor.upbsw.GUI.datamodel.packages.PackageInfo;
import quasalor.upbsw.GUI.datamodel.packages.PackagesTableModel;

/**
 * The selection field holds the chosen package between the list listener, the close actions and
 * showSelectDialog.
 */
@SuppressWarnings("serial")
public class PackagesDialog extends JDialog
{
	private JTable table;
	private JButton btnOk;
	private JButton btnDelete;
	private JTextArea txtDescription;
	private PackageInfo selection;
	private RemoteManager manager;
	
	public PackagesDialog(Frame frame, RemoteManager manager)
	{
		super(frame);
		// The window's close button is handled like Cancel: the selection is dropped before
		// closing.
		addWindowListener(new WindowAdapter() 
		{
			@Override
			public void windowClosing(WindowEvent e) 
			{
				selection = null;
				actionClose();
			}
		});
		// Default closing is disabled so that the listener above, through actionClose, decides
		// whether the dialog is disposed.
		setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
		this.manager = manager;
		// Modal, so setVisible(true) blocks the caller until dispose runs.
		setModal(true);
		setTitle("Select package");
		
		setBounds(100, 100, 550, 400);
		setMinimumSize(new Dimension(350, 250));
		
		JPanel panelPackages = new JPanel();
		getContentPane().add(panelPackages, BorderLayout.CENTER);
		panelPackages.setLayout(new BorderLayout(0, 0));
		
		JPanel panelTable = new JPanel();
		panelTable.setLayout(new BoxLayout(panelTable, BoxLayout.X_AXIS));
		panelTable.setBorder(new TitledBorder(null, "Available packages", TitledBorder.LEADING, TitledBorder.TOP, null, null));
		panelPackages.add(panelTable, BorderLayout.CENTER);
		
		JScrollPane scrollPaneTable = new JScrollPane();
		panelTable.add(scrollPaneTable);
		
		PackagesTableModel model = new PackagesTableModel();
		table = new JTable(model);
		// With sorting enabled, view row indexes differ from model indexes and must be converted
		// before looking up a package.
		table.setRowSorter(new TableRowSorter<PackagesTableModel>(model));
		table.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		table.getSelectionModel().addListSelectionListener(new ListSelectionListener() 
		{
			@Override
			public void valueChanged(ListSelectionEvent e) 
			{
				// A negative index means no row is selected, for example after the table's
				// contents change.
				int index = table.getSelectedRow();
				if(index >= 0)
				{
					selection = ((PackagesTableModel)table.getModel()).getPackageAt(table.convertRowIndexToModel(index));
					txtDescription.setText(selection.getDescription());
					btnOk.setEnabled(true);
					// Local packages come from files on disk, so only remote ones can be deleted
					// from the server.
					if(!selection.isLocal())
						btnDelete.setEnabled(true);
					else
						btnDelete.setEnabled(false);
				}
				else
				{
					selection = null;
					txtDescription.setText(null);
					btnOk.setEnabled(false);
					btnDelete.setEnabled(false);
				}
			}
		});
		
		scrollPaneTable.setViewportView(table);
		
		JPanel panelText = new JPanel();
		panelText.setLayout(new BoxLayout(panelText, BoxLayout.X_AXIS));
		panelText.setBorder(new TitledBorder(null, "Description", TitledBorder.LEADING, TitledBorder.TOP, null, null));
		panelPackages.add(panelText, BorderLayout.SOUTH);
		
		JScrollPane scrollPaneText = new JScrollPane();
		panelText.add(scrollPaneText);
		
		txtDescription = new JTextArea();
		txtDescription.setEditable(false);
		txtDescription.setWrapStyleWord(true);
		txtDescription.setLineWrap(true);
		txtDescription.setRows(5);
		scrollPaneText.setViewportView(txtDescription);

		JPanel panelButtons = new JPanel();
		panelButtons.setLayout(new BoxLayout(panelButtons, BoxLayout.X_AXIS));
		getContentPane().add(panelButtons, BorderLayout.SOUTH);
		
		JPanel panelWest = new JPanel();
		panelWest.setLayout(new FlowLayout(FlowLayout.LEFT));
		panelButtons.add(panelWest);
		
		JButton btnSelectLocal = new JButton("Select local...");
		btnSelectLocal.addActionListener(new ActionListener() 
		{
			@Override
			public void actionPerformed(ActionEvent e) 
			{
				actionLocal();
			}
		});
		panelWest.add(btnSelectLocal);
		
		btnDelete = new JButton("Delete");
		btnDelete.setEnabled(false);
		btnDelete.addActionListener(new ActionListener() 
		{
			@Override
			public void actionPerformed(ActionEvent e) 
			{	
				actionDelete();
			}
		});
		panelWest.add(btnDelete);
		
		JPanel panelEast = new JPanel();
		panelEast.setLayout(new FlowLayout(FlowLayout.RIGHT));
		panelButtons.add(panelEast);
		
		btnOk = new JButton("OK");
		btnOk.setEnabled(false);
		btnOk.addActionListener(new ActionListener()
		{
			@Override
			public void actionPerformed(ActionEvent e) 
			{
				actionClose();
			}
		});
		panelEast.add(btnOk);
		
		JButton btnCancel = new JButton("Cancel");
		btnCancel.addActionListener(new ActionListener() 
		{
			@Override
			public void actionPerformed(ActionEvent e) 
			{
				// Clearing the selection first makes actionClose skip the overwrite check and
				// makes showSelectDialog return null.
				selection = null;
				actionClose();
			}
		});
		panelEast.add(btnCancel);
	}

	/**
	 * Centres the dialog on the owner before showing it; the call blocks because the dialog is
	 * modal.
	 */
	private void setVisible(Component owner, boolean visible)
	{
		if(visible)
		{
			setLocationRelativeTo(owner);
			setVisible(true);
		}
	}
	
	/**
	 * Replaces the table contents with the given packages before showing the dialog.
	 */
	public PackageInfo showSelectDialog(PackageInfo[] packages, Component owner)
	{
		((PackagesTableModel)table.getModel()).setPackages(packages);
		setVisible(owner, true);
		return selection;
	}
	
	/**
	 * Shows the dialog with the table contents left as they were.
	 */
	public PackageInfo showSelectDialog(Component owner)
	{
		setVisible(owner, true);
		return selection;
	}
	
	private void actionLocal()
	{
		// The chooser starts in the working directory and is filtered by LFPFileFilter.
		JFileChooser fc = new JFileChooser(System.getProperty("user.dir"));
		fc.setFileFilter(new LFPFileFilter());
		if(fc.showOpenDialog(this) == JFileChooser.APPROVE_OPTION)
		{
			String path = fc.getSelectedFile().getAbsolutePath();
			try
			{
				// The package is opened only to read its version and description; the finally
				// block closes it whether or not parsing succeeds.
				FirmwarePackage pack = new FirmwarePackage(new PackageParser());
				pack.open(new PackageSource(path));
				try
				{
					pack.processConfigFile();
					// The absolute path is used as the package name and the last argument marks it
					// as local.
					PackageInfo packInfo = new PackageInfo(path, pack.getInformation().getVersion(), pack.getInformation().getDescription(), true);
					((PackagesTableModel)table.getModel()).addPackage(packInfo);
				}
				finally
				{
					pack.close();
				}
			}
			catch(Exception e)
			{
				// Any failure while opening or parsing is reported and no row is added.
				ExceptionReport.report(e, "Exception occurred while trying to read package.");
			}
		}
	}
	
	private void actionDelete()
	{
		// Guards against deleting local entries even if Delete was triggered without a remote
		// selection.
		if(selection == null || selection.isLocal())
			return;
		int opt = JOptionPane.showConfirmDialog(this, "Are you sure you want to delete the package?", "Confirmation", JOptionPane.YES_NO_OPTION);
		if(opt != JOptionPane.YES_OPTION)
			return;
		try
		{
			// The table row is removed only after the remote delete returns without throwing.
			manager.deletePackage(selection.getName());
			((PackagesTableModel)table.getModel()).removePackage(selection);
		}
		catch(InterruptedException e)
		{
			JOptionPane.showMessageDialog(this, e.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
		}
		catch (IOException | InvalidResponseException | UnexpectedResponseException e)
		{
			ExceptionReport.report(e, "Exception occurred while trying to delete package.");
		}
	}
	
	private void actionClose()
	{
		// Only a local selection is checked, because it will be compared by name with packages on
		// the server.
		if(selection != null && selection.isLocal())
		{
			try
			{
				if(manager.checkPackageExists(selection.getName()))
				{
					int opt = JOptionPane.showConfirmDialog(this, "The package already exists. Do you want to overwrite it?", "Confirmation", JOptionPane.YES_NO_OPTION);
					// Declining the overwrite returns without disposing, so the dialog stays open
					// for another choice.
					if(opt != JOptionPane.YES_OPTION)
						return;
				}
			}
			catch(InterruptedException e)
			{
				// After a communication error the selection is kept and the dialog still closes
				// below.
				JOptionPane.showMessageDialog(this, e.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
			}
			catch (IOException | InvalidResponseException | UnexpectedResponseException e)
			{
				ExceptionReport.report(e, "Exception occurred while trying to communicate with server.");
			}
		}
		// Disposing ends the modal loop, so showSelectDialog returns the current selection.
		dispose();
	}
}

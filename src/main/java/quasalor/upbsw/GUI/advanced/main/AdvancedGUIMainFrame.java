/*
 * Builds the advanced-view main window, which edits a firmware package's XML tree and starts
 * bootload tasks for a selected device node. In local mode a package is opened from a file picked
 * in a file chooser; in TCP mode a background thread connects through RemoteManager, lets the user
 * choose a server package, uploads it if it is local, and opens it. Opening a package replaces the
 * tree-table model, passes the package's file list to the cell editor and creates the TaskManager
 * that Run and Add task use. Tree selection drives the rest: it enables menu items and records the
 * device type and firmware node that generateTask reads, and it fills the operation combo box.
 * Connection loss and every TCP reopen go through tcpClose, which disables the controls and clears
 * the selection.
 */
package quasalor.upbsw.GUI.advanced.main;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;

import javax.imageio.ImageIO;
import javax.swing.BoxLayout;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.border.EmptyBorder;
import javax.swing.border.TitledBorder;
import javax.swing.tree.TreePath;

import quasalor.firmwarepackage.FirmwarePackageException;
import quasalor.firmwarepackage.attribute.FirmwarePackageAttribute;
import quasalor.firmwarepackage.node.FirmwarePackageNode;
import quasalor.gui.ExceptionReport;
import quasalor.gui.components.LFPFileFilter;
import quasalor.gui.components.LOGFileFilter;
import quasalor.gui.components.treetable.CombinedData;
import quasalor.gui.components.treetable.CombinedDataCellEditor;
import quasalor.gui.components.treetable.CombinedDataCellRenderer;
import quasalor.gui.components.treetable.JTreeTable;
import quasalor.gui.components.treetable.model.QuasalorXMLModel;
import quasalor.protocol.client.lw3.Path;
import quasalor.protocol.client.lw3.command.Command;
import quasalor.protocol.client.lw3.response.Response;
import quasalor.protocol.client.lw3.response.TreeResponse;
import quasalor.protocol.comm.listener.ConnectionTerminatedListener;
import quasalor.upbsw.GUI.advanced.devices.DevicesDialog;
import quasalor.upbsw.GUI.advanced.discovery.DiscoveryDialog;
import quasalor.upbsw.GUI.advanced.execute.ExecutePanel;
import quasalor.upbsw.GUI.advanced.packages.PackagesDialog;
import quasalor.upbsw.GUI.advanced.task.TasksDialog;
import quasalor.upbsw.GUI.advanced.terminal.TerminalDialog;
import quasalor.upbsw.GUI.datamodel.main.Manager;
import quasalor.upbsw.GUI.datamodel.main.RemoteManager;
import quasalor.upbsw.GUI.datamodel.packages.PackageInfo;
import quasalor.upbsw.GUI.datamodel.task.BootloadTask;
import quasalor.upbsw.GUI.datamodel.task.BootloadTaskType;
import quasalor.upbsw.GUI.datamodel.task.RemoteTaskManager;
import quasalor.upbsw.GUI.datamodel.task.TaskManager;
import quasalor.upbsw.GUI.datamodel.ui.TaskListUserInterface;
import quasalor.upbsw.UPBSWMain;
import quasalor.upbsw.factory.BootloaderClaimException;
import quasalor.upbsw.tcpdaemon.client.fwpackage.TCPFirmwarePackage;
import quasalor.utilities.Resource;

public class AdvancedGUIMainFrame extends JFrame {

	/**
	 * Wraps the output text area; the same instance is the output listener, the status listener
	 * and the output target of every task started by actionRun.
	 */
	private TextAreaOutput taskOutput;
	/**
	 * Last device or package node picked in the tree. It is compared on each selection so the
	 * combo box is reset only when a different node is chosen, and generateTask reads its "name"
	 * attribute.
	 */
	private FirmwarePackageNode firmware;
	/**
	 * Device type set by eventTreeTableSelection: "STM32UPB", "AM18XX", "EXEC" or empty. Empty
	 * means no runnable node is selected, and execution stays disabled.
	 */
	private String device = "";
	private boolean tcpMode;
	/**
	 * Set only by "--remote_ip" in processArguments; when it is null, actionOpen asks for a server
	 * through the discovery dialog instead.
	 */
	private String remoteIP;
	/**
	 * A RemoteManager in TCP mode and a plain Manager otherwise; every cast to RemoteManager sits
	 * on a TCP-only path.
	 */
	private Manager manager;
	/**
	 * Null until a package has been opened; the Run and Add task buttons that use it stay disabled
	 * until then.
	 */
	private TaskManager taskManager;
	private TasksDialog dialogTasks;
	/**
	 * Created only in TCP mode, so it is null in local mode; tcpClose and actionDevices
	 * dereference it.
	 */
	private DevicesDialog dialogDevices;
	private TerminalDialog dialogTerminal;
	
	private JPanel contentPane;
	private JTreeTable treeTable;
	private JMenuBar menuBar;
	private JMenu mnFile;
	private JMenuItem mntmOpen;
	private JMenu mnXml;
	private JMenuItem mntmAddNode;
	private JMenuItem mntmAddAttribute;
	private JMenuItem mntmDuplicateNode;
	private JMenuItem mntmRemove;
	private JMenuItem mntmRename;
	private JMenu mnBootloader;
	private JMenuItem mntmTasks;
	private JMenuItem mntmDevices;
	private JPopupMenu popupMenu;
	private JMenuItem mntmClearDisplay;
	private JMenuItem mntmCopyAll;
	private JMenuItem mntmCopy;
	private JPanel panelExec;
	private ExecutePanel execution;
	private JComboBox<String> comboBox;
	private JButton btnRun;
	private JButton btnAddTask;
	private JPanel panelLog;
	private JCheckBox chbLog;
	private JTextField textLog;
	private JButton btnLog;
	private JPopupMenu popupMenu_1;
	private JMenuItem mntmAddNode_1;
	private JMenuItem mntmAddAttribute_1;
	private JMenuItem mntmRemove_1;
	private JMenuItem mntmRename_1;
	private JMenuItem mntmDuplicateNode_1;
	private JMenuItem mntmTerminal;

	/**
	 * The mode is fixed at construction. It selects the manager type, decides whether the devices
	 * and terminal dialogs exist, and is passed to the execution panel.
	 */
	public AdvancedGUIMainFrame(boolean tcpMode) {
		this.tcpMode = tcpMode;
		this.manager = tcpMode ? new RemoteManager() : new Manager();
		if (tcpMode) {
			dialogDevices = new DevicesDialog(this, (RemoteManager) manager);
			dialogTerminal = new TerminalDialog(this);
		}
		// In local mode dialogDevices is still null here, so the tasks dialog receives null.
		dialogTasks = new TasksDialog(dialogDevices);
		
		setMinimumSize(new Dimension(900, 850));
		setTitle("Device Updater " + UPBSWMain.getApplicationVersionString() + " - GUI Advanced View");
		// If reading the icon throws an IOException, the exception is dropped and the frame keeps
		// the default icon.
		try (InputStream iconStream = Resource.getResourceAsStream("/quasalor/gui/icons/ldu_icon.png")) {
			setIconImage(ImageIO.read(iconStream));
		} catch (IOException e1) {}
		setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		setBounds(100, 100, 900, 850);
		
		menuBar = new JMenuBar();
		setJMenuBar(menuBar);
		
		mnFile = new JMenu("File");
		menuBar.add(mnFile);
		
		mntmOpen = new JMenuItem("Open...");
		mntmOpen.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent event) {
				actionOpen();
			}
		});
		mnFile.add(mntmOpen);
		
		mnXml = new JMenu("XML");
		menuBar.add(mnXml);
		
		mntmAddNode = new JMenuItem("Add node...");
		// All XML edit items start disabled; eventTreeTableSelection enables them according to the
		// type of the selected tree item.
		mntmAddNode.setEnabled(false);
		mntmAddNode.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent event) {
				actionAddNode();
			}
		});
		mnXml.add(mntmAddNode);
		
		mntmAddAttribute = new JMenuItem("Add attribute...");
		mntmAddAttribute.setEnabled(false);
		mntmAddAttribute.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent event) {
				actionAddAttribute();
			}
		});
		mnXml.add(mntmAddAttribute);
		
		mntmRemove = new JMenuItem("Remove");
		mntmRemove.setEnabled(false);
		mntmRemove.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent event) {
				actionRemove();
			}
		});
		
		mntmDuplicateNode = new JMenuItem("Duplicate node");
		mntmDuplicateNode.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				actionDuplicate();
			}
		});
		// Duplicate is added before Remove, so both the menu and the popup list Add node, Add
		// attribute, Duplicate, Remove, Rename.
		mntmDuplicateNode.setEnabled(false);
		mnXml.add(mntmDuplicateNode);
		mnXml.add(mntmRemove);
		
		mntmRename = new JMenuItem("Rename");
		mntmRename.setEnabled(false);
		mntmRename.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent event) {
				actionRename();
			}
		});
		mnXml.add(mntmRename);
		
		mnBootloader = new JMenu("Bootloader");
		menuBar.add(mnBootloader);
		
		mntmTasks = new JMenuItem("Tasks...");
		mntmTasks.setEnabled(false);
		mntmTasks.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent event) {
				actionTasks();
			}
		});
		mnBootloader.add(mntmTasks);
		
		mntmDevices = new JMenuItem("Devices...");
		mntmDevices.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent event) {
				actionDevices();
			}
		});
		// Only the TCP open path enables Devices and Terminal, so both stay disabled for the whole
		// session in local mode.
		mntmDevices.setEnabled(false);
		mnBootloader.add(mntmDevices);
				
		JSeparator separator = new JSeparator();
		mnBootloader.add(separator);
		
		mntmTerminal = new JMenuItem("Terminal...");
		mntmTerminal.setEnabled(false);
		mntmTerminal.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				actionTerminal();
			}
		});
		mnBootloader.add(mntmTerminal);
		
		contentPane = new JPanel();
		contentPane.setBorder(new EmptyBorder(5, 5, 5, 5));
		contentPane.setLayout(new BorderLayout(0, 0));
		setContentPane(contentPane);
		
		// An empty model fills the tree table until actionOpen installs one built from an opened
		// package.
		QuasalorXMLModel model = new QuasalorXMLModel();
		
		JPanel panelControl = new JPanel();
		contentPane.add(panelControl, BorderLayout.EAST);
		GridBagLayout gbl_panelControl = new GridBagLayout();
		// The control column is fixed at 130 pixels wide. The single row has weight 1 and the
		// execution panel is anchored north, so extra height stays below it.
		gbl_panelControl.columnWidths = new int[]{130, 0};
		gbl_panelControl.rowHeights = new int[]{10};
		gbl_panelControl.columnWeights = new double[]{0.0, Double.MIN_VALUE};
		gbl_panelControl.rowWeights = new double[]{1.0};
		panelControl.setLayout(gbl_panelControl);
		
		panelExec = new JPanel();
		panelExec.setBorder(new TitledBorder(null, "Execution", TitledBorder.LEADING, TitledBorder.TOP, null, null));
		GridBagConstraints gbc_panelExec = new GridBagConstraints();
		gbc_panelExec.fill = GridBagConstraints.HORIZONTAL;
		gbc_panelExec.anchor = GridBagConstraints.NORTH;
		gbc_panelExec.gridx = 0;
		gbc_panelExec.gridy = 0;
		panelControl.add(panelExec, gbc_panelExec);
		panelExec.setLayout(new BoxLayout(panelExec, BoxLayout.Y_AXIS));
		
		comboBox = new JComboBox<>();
		// Any action event from the combo box rebuilds the execution panel for the current device
		// through actionCombo.
		comboBox.setEnabled(false);
		comboBox.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				actionCombo();
			}
		});
		
		btnRun = new JButton("Run");
		btnRun.setAlignmentX(0.5f);
		btnRun.setEnabled(false);
		
		btnAddTask = new JButton("Add task");
		btnAddTask.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				actionAddTask();
			}
		});
		btnAddTask.setEnabled(false);
		btnAddTask.setAlignmentX(0.5f);
		btnRun.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				actionRun();
			}
		});
		// The execution panel gets the combo box and both buttons. actionCombo asks it for option
		// widgets, and generateTask asks it for the argument list and the device node.
		execution = new ExecutePanel(comboBox,btnRun,btnAddTask,tcpMode);
		
		JPanel panel = new JPanel();
		panel.setBorder(new TitledBorder(null, "XML browser", TitledBorder.LEADING, TitledBorder.TOP, null, null));
		contentPane.add(panel, BorderLayout.CENTER);
		panel.setLayout(new BorderLayout(0, 0));
		
		JScrollPane scrollTreeTable = new JScrollPane();
		
		panel.add(scrollTreeTable, BorderLayout.CENTER);
		treeTable = new JTreeTable(model);
		treeTable.setDefaultRenderer(CombinedData.class, new CombinedDataCellRenderer());
		treeTable.setDefaultEditor(CombinedData.class, new CombinedDataCellEditor());
		treeTable.addTreeTableSelectionListener(new JTreeTable.TreeTableSelectionListener() {
			
			@Override
			public void selectionChanged(JTreeTable.TreeTableSelectionEvent e) {
				// Adjusting events are skipped, so the handler runs once for each completed
				// selection change.
				if (e.getValueIsAdjusting()) return;
				eventTreeTableSelection(e);
			}
			
		});
		scrollTreeTable.setViewportView(treeTable);
		
		// popup menu for package structure browser
		popupMenu_1 = new JPopupMenu();
		// The tree-table popup repeats the XML menu actions and has its own item instances; every
		// enable or disable step below sets both copies.
		addPopup(treeTable, popupMenu_1);
		
		mntmAddNode_1 = new JMenuItem("Add node...");
		mntmAddNode_1.setEnabled(false);
		mntmAddNode_1.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent event) {
				actionAddNode();
			}
		});
		popupMenu_1.add(mntmAddNode_1);
		
		mntmAddAttribute_1 = new JMenuItem("Add attribute...");
		mntmAddAttribute_1.setEnabled(false);
		mntmAddAttribute_1.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent event) {
				actionAddAttribute();
			}
		});
		popupMenu_1.add(mntmAddAttribute_1);
		
		mntmRemove_1 = new JMenuItem("Remove");
		mntmRemove_1.setEnabled(false);
		mntmRemove_1.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				actionRemove();
			}
		});
		
		mntmDuplicateNode_1 = new JMenuItem("Duplicate node");
		mntmDuplicateNode_1.setEnabled(false);
		mntmDuplicateNode_1.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				actionDuplicate();
			}
		});
		popupMenu_1.add(mntmDuplicateNode_1);
		popupMenu_1.add(mntmRemove_1);
		
		mntmRename_1 = new JMenuItem("Rename...");
		mntmRename_1.setEnabled(false);
		mntmRename_1.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				actionRename();
			}
		});
		popupMenu_1.add(mntmRename_1);
		
		JPanel panelOutput = new JPanel();
		panelOutput.setBorder(new TitledBorder(null, "Output", TitledBorder.LEADING, TitledBorder.TOP, null, null));
		contentPane.add(panelOutput, BorderLayout.SOUTH);
		panelOutput.setLayout(new BoxLayout(panelOutput, BoxLayout.Y_AXIS));
		
		JScrollPane scrollOutput = new JScrollPane();
		panelOutput.add(scrollOutput);
		
		JTextArea display = new JTextArea();
		display.setEditable(false);
		display.setRows(12);
		display.setFont(new Font("Monospaced", Font.PLAIN, 12));
		scrollOutput.setViewportView(display);
		
		// popup menu for display
		popupMenu = new JPopupMenu();
		// The display popup only clears or copies text in the output area and never touches task
		// state.
		addPopup(display, popupMenu);
		
		mntmClearDisplay = new JMenuItem("Clear display");
		mntmClearDisplay.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				display.setText("");
			}
		});
		popupMenu.add(mntmClearDisplay);
		
		mntmCopyAll = new JMenuItem("Copy all");
		mntmCopyAll.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				display.selectAll();
				display.copy();
			}
		});
		popupMenu.add(mntmCopyAll);
		
		mntmCopy = new JMenuItem("Copy");
		mntmCopy.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				display.copy();
			}
		});
		popupMenu.add(mntmCopy);
		
		// The wrapper must exist before any task runs, because actionRun registers it as a
		// listener.
		taskOutput = new TextAreaOutput(display);

		panelLog = new JPanel();
		// A new JPanel uses FlowLayout by default, which makes this cast valid; left alignment
		// keeps the log controls together on the left.
		FlowLayout flowLayout = (FlowLayout) panelLog.getLayout();
		flowLayout.setAlignment(FlowLayout.LEFT);
		panelOutput.add(panelLog);
		
		// When this box is checked, generateTask attaches the text field's path as the task log;
		// otherwise no log is set.
		chbLog = new JCheckBox("Enable logging");
		panelLog.add(chbLog);

		textLog = new JTextField();
		panelLog.add(textLog);
		textLog.setColumns(50);
		
		btnLog = new JButton("Save...");
		btnLog.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				actionLog();
			}
		});
		panelLog.add(btnLog);
	}
	
	/**
	 * Scanning starts at index 1, so args[0] is never checked. Each option must be followed by a
	 * value: with args of length 3 and "--remote_ip" at index 1, remoteIP takes args[2] and i
	 * becomes 3, which ends the loop. A trailing "--debug" with no value, or any other token,
	 * throws.
	 */
	public void processArguments(String[] args) throws IllegalArgumentException {
		int i = 1;
		while (i < args.length)
		{
			if (args[i].equalsIgnoreCase("--remote_ip") && i < args.length - 1)
			{
				remoteIP = args[i + 1];
				i += 2;
			}
			else if (args[i].equalsIgnoreCase("--debug") && i < args.length - 1)
			{
				// The value after "--debug" is consumed and not used here.
				i += 2;
			} 
			else throw new IllegalArgumentException("Unknown or not enough argument (" + args[i] + ").");
		}
	}
	
	/**
	 * Returns the option lines for usage output, one option per line with a blank line between
	 * them.
	 */
	public static String getHelpText() {
		final StringBuilder sb = new StringBuilder();
		sb.append("--help                       Display available arguments.\n");
		sb.append("\n");
		sb.append("--remote_ip [IPv4 address]   Connect to server on [IPv4 address].\n");
		return sb.toString();
	}
	
	////////////////////////////////////////////////////////////////////////////
	// TCP helpers
	////////////////////////////////////////////////////////////////////////////
	
	private class AdvancedConnectionListener implements ConnectionTerminatedListener {
		/**
		 * Each lost connection tears down the session through tcpClose. The error dialog is shown
		 * for every reason except CLOSED, so an orderly close stays silent.
		 */
		@Override
		public void onConnectionLost(final TerminationReason reason) {
			tcpClose();
			if (!reason.equals(TerminationReason.CLOSED))
				JOptionPane.showMessageDialog(AdvancedGUIMainFrame.this, "Conection to server lost.", "Error", JOptionPane.ERROR_MESSAGE);
		}
	}
	
	/**
	 * Resets the frame to the no-package state: it closes the package, ends both TCP dialogs,
	 * disables the tree, the device, terminal and execution controls, and clears the selection. It
	 * uses dialogs that exist only in TCP mode, and it is called only from TCP paths.
	 */
	private void tcpClose() {
		manager.closePackage();
		dialogDevices.finish();
		dialogTerminal.finish();
		treeTable.setEnabled(false);
		mntmDevices.setEnabled(false);
		mntmTerminal.setEnabled(false);
		enableExecution(false);
		clearSelection();
	}
	
	////////////////////////////////////////////////////////////////////////////
	// Events
	////////////////////////////////////////////////////////////////////////////
	
	private void actionOpen() {
		// In TCP mode the whole open sequence runs on a separate "Package loader thread", so the
		// dialogs and network calls below run off the event dispatch thread. Local mode stays on
		// the calling thread.
		if (tcpMode) {
			// TCP version
			new Thread(new Runnable(){
				@Override
				public void run() {
					AdvancedWaitHandler waitHandler = new AdvancedWaitHandler(AdvancedGUIMainFrame.this);

					try {
						// Any previous connection and package are torn down first, so a reopen
						// starts from a disabled frame.
						tcpClose();
						
						// ip/port selection
						String selectedIP = remoteIP;
						// Port 6107 applies only when the address came from "--remote_ip";
						// otherwise the discovery dialog supplies both address and port.
						int selectedPort = 6107;
						
						if (remoteIP == null) {
							DiscoveryDialog discoveryDialog = new DiscoveryDialog(AdvancedGUIMainFrame.this);
							discoveryDialog.setVisible(AdvancedGUIMainFrame.this, true);
							
							selectedIP = discoveryDialog.getSelectedAddress();
							selectedPort = discoveryDialog.getSelectedPort();
							// Cancelling discovery leaves a null address or a zero port. The
							// method returns here and the finally block still stops the wait
							// indicator.
							if ((selectedIP == null) || (selectedPort == 0)) return;
						}
						
						// connect to the server
						waitHandler.startWait();
						RemoteManager manager = (RemoteManager) AdvancedGUIMainFrame.this.manager;
						manager.connect(selectedIP, selectedPort, new AdvancedGUILoginUserInterface(AdvancedGUIMainFrame.this), new AdvancedConnectionListener());
						
						// get packages
						PackagesDialog packDialog = new PackagesDialog(AdvancedGUIMainFrame.this, manager);
						PackageInfo[] packages = manager.getPackages();
						// The wait indicator is stopped before the package chooser opens, so it is
						// not shown while the user is choosing.
						waitHandler.stopWait();
						
						PackageInfo selectedPack = packDialog.showSelectDialog(packages, AdvancedGUIMainFrame.this);
						// An exception with an empty message closes the session through the catch
						// below without showing an error dialog.
						if (selectedPack == null) throw new InterruptedException("");
						
						// A package marked local is uploaded to the server before it is opened,
						// with progress reported to this frame.
						if (selectedPack.isLocal()) manager.uploadPackage(selectedPack.getName(), new AdvancedProgressListener(AdvancedGUIMainFrame.this));
						
						waitHandler.startWait();
						// openPackage returns the package's file names; they are given to the cell
						// editor after the model is replaced.
						String[] files = manager.openPackage(selectedPack.getName());
						
						// check version
						if (manager.isServerUpdateNeeded()) {
							JOptionPane.showMessageDialog(AdvancedGUIMainFrame.this, "The server is outdated. Trying to update from package...", "Update available", JOptionPane.INFORMATION_MESSAGE);
							// Either way the session ends here: a successful update throws an
							// empty message so only the success notice is shown, and a failed
							// update shows its message through the catch.
							if (manager.updateSoftware(waitHandler, AdvancedGUIMainFrame.this))
							{
								JOptionPane.showMessageDialog(AdvancedGUIMainFrame.this, "Update successful. The server restarts, please reconnect.", "Update successful", JOptionPane.INFORMATION_MESSAGE);
								throw new InterruptedException(""); // hide empty "Error" dialog on exception
							} else {
								throw new InterruptedException("Failed to update the server. See the log for more information.");
							}
						}
						
						// set architecture
						treeTable.setModel(new QuasalorXMLModel(manager.getPackage()));
						treeTable.revalidate();
						((CombinedDataCellEditor)treeTable.getDefaultEditor(CombinedData.class)).setFiles(files);
						
						// prepare task manager and dialogs
						taskManager = new RemoteTaskManager(manager.getPackage(), manager.getClient(), manager.getClientName());
						dialogTasks.setup(taskManager);
						dialogDevices.setup(dialogTasks);
						treeTable.setEnabled(true);
						mntmDevices.setEnabled(true);
						enableExecution(true);
						mntmTerminal.setEnabled(true);
						dialogTerminal.setup(manager.getClient());
						
					} catch (InterruptedException e) {
						tcpClose();
						String msg = e.getMessage();
						if (!msg.isEmpty()) JOptionPane.showMessageDialog(AdvancedGUIMainFrame.this, msg, "Error", JOptionPane.ERROR_MESSAGE);
					} catch (Exception e) {
						tcpClose();
						ExceptionReport.report(e, "Exception occured while opening package.");
					} finally {
						// Runs on every exit, including the early return after discovery and both
						// catch blocks, so the wait indicator is never left showing.
						waitHandler.stopWait();
					}
				}			
			}, "Package loader thread").start();
		} else {
			// local version
			// get filename and parse file
			JFileChooser fc = new JFileChooser(System.getProperty("user.dir"));
			fc.setFileFilter(new LFPFileFilter());
			int ret = fc.showOpenDialog(this);
			
			if (ret == JFileChooser.APPROVE_OPTION) {
				try {
					// open package
					String path = fc.getSelectedFile().getAbsolutePath();
					String[] files = manager.openPackage(path);
					
					// set architecture
					treeTable.setModel(new QuasalorXMLModel(manager.getPackage()));
					treeTable.revalidate();
					((CombinedDataCellEditor)treeTable.getDefaultEditor(CombinedData.class)).setFiles(files);
					// A local TaskManager needs only the package. Devices and Terminal stay
					// disabled because this path never enables them.
					taskManager = new TaskManager(manager.getPackage());
					dialogTasks.setup(taskManager);
					enableExecution(true);
				} catch (Exception e) {
					ExceptionReport.report(e, "Exception occured while opening package.");
				}
			}
		}
	}

	/**
	 * A cancelled or empty name adds nothing. The new node becomes a child of the current
	 * selection, and these menu items are enabled only while a package node is selected.
	 */
	private void actionAddNode() {
		String input = JOptionPane.showInputDialog(this, "Please input node name.", "Add node...", JOptionPane.QUESTION_MESSAGE);
		if ((input == null) || (input.isEmpty())) return;
		FirmwarePackageNode node = new FirmwarePackageNode(input);
		((QuasalorXMLModel)treeTable.getTree().getModel()).addNode(node, getSelection());
	}
	
	/**
	 * The selection is cast without a check; the Duplicate items are enabled only when a package
	 * node is selected. A node with no parent is not duplicated.
	 */
	private void actionDuplicate() {
		FirmwarePackageNode node = (FirmwarePackageNode)getSelection();
		FirmwarePackageNode parent = node.getParent();
		if (parent == null) return;
		
		// find unused name
		String name = node.getAlias().toUpperCase();
		
		// Only TCP mode appends a number. In local mode, and when reading the siblings fails, the
		// copy gets the upper-cased alias with no number added.
		if (tcpMode) {
			int i = 0;
			// Digits are cut off the end of the name one per pass to get the base. The counter
			// rises while the name shrinks, so the loop stops when the name no longer ends in a
			// digit or the counter reaches the current length.
			for (; i < name.length(); ++i) if (!name.matches(".*[0-9]")) break;
				else { name = name.substring(0, name.length() - 1); }
			
			try {
				int count = 0;
				// The suffix starts at the number of siblings whose upper-cased alias starts with the
				// stripped base and is raised until no sibling has that name. For example, duplicating
				// DEVICE1 with siblings DEVICE0 and DEVICE1 gives base DEVICE, count 2, and the new
				// name DEVICE2.
				for (i = 0; i < parent.getNodeCount(); ++i) {
					if (parent.getNode(i).getAlias().toUpperCase().startsWith(name)) ++count;
				}
				while (hasChildAlias(parent, name + count)) ++count;
				name += count;
			} catch (FirmwarePackageException e) {}
		}
		

		// create duplicate
		FirmwarePackageNode newNode = new FirmwarePackageNode(name);
			
		// add to package structure
		((QuasalorXMLModel)treeTable.getTree().getModel()).addNode(newNode, parent);
			
		// duplicate node content
		try {
			duplicateNode(node, newNode);
		} catch (FirmwarePackageException e) {
			((QuasalorXMLModel)treeTable.getTree().getModel()).removeNode(newNode);
			JOptionPane.showMessageDialog(this, e.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
		}
		
		// update treetable
		((QuasalorXMLModel)treeTable.getTree().getModel()).refresh(parent);
	}
	
	/**
	 * Returns true if any direct child node of the parent has the alias, ignoring case. Attributes
	 * are not checked.
	 */
	private static boolean hasChildAlias(FirmwarePackageNode parent, String alias) throws FirmwarePackageException {
		for (int i = 0; i < parent.getNodeCount(); ++i) {
			if (parent.getNode(i).getAlias().equalsIgnoreCase(alias)) return true;
		}
		return false;
	}
	
	/**
	 * Copies the whole subtree depth-first. Each attribute is rebuilt from its alias and output
	 * string, and each child node is created, attached, and then filled by a recursive call on the
	 * node that addNode returns. An exception from any level stops the copy and reaches the
	 * caller.
	 */
	private void duplicateNode(FirmwarePackageNode node, FirmwarePackageNode newNode) throws FirmwarePackageException {
		// duplicate attributes
		for (int i = 0; i < node.getAttributeCount(); ++i) {
			newNode.addAttribute(FirmwarePackageAttribute.createAttribute(node.getAttribute(i).getAlias(), node.getAttribute(i).getOutputString(), null));
		}
		
		// duplicate nodes
		for (int i = 0; i < node.getNodeCount(); ++i) {
			FirmwarePackageNode newNewNode = newNode.addNode(new FirmwarePackageNode(node.getNode(i).getAlias()));
			duplicateNode(node.getNode(i), newNewNode);
		}
	}
	
	/**
	 * Both prompts are shown before anything is checked, so cancelling the name still asks for a
	 * value. An empty value is accepted; only a cancelled value, or a missing or empty name,
	 * aborts.
	 */
	private void actionAddAttribute() {
		String name = JOptionPane.showInputDialog(this, "Please input attribute name.", "Add attribute...", JOptionPane.QUESTION_MESSAGE);
		String value = JOptionPane.showInputDialog(this, "Please input attribute value.", "Add attribute...", JOptionPane.QUESTION_MESSAGE);
		if ((name == null) || (name.isEmpty()) || (value == null)) return;
		try {
			// The attribute is added through the same model call as a node, as a child of the
			// selected package node.
			FirmwarePackageAttribute node = FirmwarePackageAttribute.createAttribute(name, value, null);
			((QuasalorXMLModel)treeTable.getTree().getModel()).addNode(node, getSelection());
		} catch (FirmwarePackageException e) {
			JOptionPane.showMessageDialog(this, e.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
		}
	}
	
	/**
	 * The selected item is renamed only when the input is non-empty; the item may be a node or an
	 * attribute.
	 */
	private void actionRename() {
		String input = JOptionPane.showInputDialog(this, "Please input new name.", "Rename...", JOptionPane.QUESTION_MESSAGE);
		if ((input == null) || (input.isEmpty())) return;
		((QuasalorXMLModel)treeTable.getTree().getModel()).renameNode(getSelection(), input);
	}
	
	private void actionRemove() {
		((QuasalorXMLModel)treeTable.getTree().getModel()).removeNode(getSelection());
	}
	
	/**
	 * Runs one task built from the current controls. The task-list UI forwards its output and
	 * status to the output area, and claim failures show a message instead of a report.
	 */
	private void actionRun() {
		final BootloadTask tasks[] = new BootloadTask[]{generateTask()};
		final TaskListUserInterface listUI = new TaskListUserInterface(tasks, this);
		listUI.addOutputListener(taskOutput);
		listUI.addStatusListener(taskOutput);
		
		try {
			taskManager.runTasks(tasks, listUI, taskOutput);
		} catch (IOException e) {
			ExceptionReport.report(e, "Exception occurred while starting task.");
		} catch (BootloaderClaimException e) {
			JOptionPane.showMessageDialog(this, "Bootloader is already running.", "Error", JOptionPane.ERROR_MESSAGE);
		}
	}
	
	/**
	 * Reads the combo selection, the device type, the firmware node and the log settings. If the
	 * firmware node has no readable "name" attribute, an empty firmware name is passed to the
	 * execution panel.
	 */
	private BootloadTask generateTask() {
		final String selection = (String) comboBox.getSelectedItem();
		String fName = "";
		try {
			fName = firmware.getAttribute("name").getSetupValue();
		} catch (FirmwarePackageException e) {}
		final String[] args = execution.getValues(device,fName);
		final BootloadTask task = new BootloadTask();
		// erase_uid and reset have no task type of their own; their options carry the operation.
		task.setType(BootloadTaskType.parseString(selection.equals("erase_uid") || selection.equals("reset") ? "update" : selection));
		task.setOptions(args);
		// A device node is attached only in TCP mode.
		if (tcpMode) task.setDeviceNode(execution.getDeviceNode());
		if (chbLog.isSelected()) task.setLog(textLog.getText());
		return task;
	}
	
	/**
	 * The tasks dialog is made application-modal here, and actionDevices makes it modeless; each
	 * setting lasts until the other action changes it.
	 */
	private void actionTasks() {
		dialogTasks.setModalityType(Dialog.ModalityType.APPLICATION_MODAL);
		dialogTasks.setVisible(this, true);
	}
	
	private void actionAddTask() {
		// Adds a task built the same way as Run builds one, but queues it in the tasks dialog
		// instead of starting it.
		dialogTasks.addTask(generateTask());
	}
	
	private void actionDevices() {
		dialogTasks.setModalityType(Dialog.ModalityType.MODELESS);
		dialogDevices.setVisible(this, true);
	}
	
	private void actionTerminal() {
		dialogTerminal.setVisible(this, true);
	}
	
	/**
	 * Replaces the execution panel's contents with widgets built for the current device.
	 * revalidate and repaint are needed after removeAll and add so the new layout is computed and
	 * drawn.
	 */
	private void actionCombo() {
		panelExec.removeAll();
		panelExec.add(execution.buildPanel(device));
		panelExec.revalidate();
		panelExec.repaint();
	}

	/**
	 * Only picks the log path and writes it into the text field; no file is written here. A name
	 * without an extension, or with another one, gets ".html" added: "run.log" becomes
	 * "run.log.html", while "run.HTML" is kept as it is.
	 */
	private void actionLog() {
		JFileChooser fc = new JFileChooser(System.getProperty("user.dir"));
		fc.setFileFilter(new LOGFileFilter());
		int ret = fc.showSaveDialog(null);
		if (ret == JFileChooser.APPROVE_OPTION) {
			String filename = fc.getSelectedFile().getPath();
			int index = filename.lastIndexOf(".");
			if ((index == -1) || (!filename.substring(index).equalsIgnoreCase(".html"))) filename += ".html";
			File file = new File(filename); 
			if (file.exists()) {
				int opt = JOptionPane.showConfirmDialog(this, "The specified file already exists. Do you want to replace it?", "File already exists", JOptionPane.OK_CANCEL_OPTION);
				// Choosing Cancel on the overwrite question leaves the text field unchanged.
				if (opt == JOptionPane.CANCEL_OPTION) return;
			}
			textLog.setText(filename);
		}
	}
	
	/**
	 * Switches Run, Add task, the Tasks menu item and the operation combo box together, so they
	 * are always in the same state.
	 */
	private void enableExecution(boolean enabled) {
		if (enabled) {
			btnRun.setEnabled(true);
			btnAddTask.setEnabled(true);
			mntmTasks.setEnabled(true);
			comboBox.setEnabled(true);
		} else {
			btnRun.setEnabled(false);
			btnAddTask.setEnabled(false);
			mntmTasks.setEnabled(false);
			comboBox.setEnabled(false);
		}
	}
	
	/**
	 * Returns the last component of the tree's selection path, which is a node, an attribute or
	 * another model object, or null when nothing is selected.
	 */
	private Object getSelection() {
		TreePath tp = treeTable.getTree().getSelectionPath();
		if (tp == null) return null;
		return tp.getLastPathComponent();
	}
	
	/**
	 * Clears the table selection and disables every XML edit item in both the menu and the popup.
	 */
	private void clearSelection() {
		treeTable.getSelectionModel().clearSelection();
		mntmAddNode.setEnabled(false);
		mntmAddAttribute.setEnabled(false);
		mntmDuplicateNode.setEnabled(false);
		mntmRemove.setEnabled(false);
		mntmRename.setEnabled(false);
		mntmAddNode_1.setEnabled(false);
		mntmAddAttribute_1.setEnabled(false);
		mntmDuplicateNode_1.setEnabled(false);
		mntmRemove_1.setEnabled(false);
		mntmRename_1.setEnabled(false);
	}
	
	/**
	 * Chooses menu and execution state from the type of the selected item. Package nodes allow all
	 * edits and can enable execution, attributes allow only Remove and Rename, and anything else,
	 * including no selection, disables it all.
	 */
	private void eventTreeTableSelection(JTreeTable.TreeTableSelectionEvent e) {
		Object item = getSelection();
		if (item instanceof FirmwarePackageNode) {
			// package node selected
			mntmAddNode.setEnabled(true);
			mntmAddAttribute.setEnabled(true);
			mntmDuplicateNode.setEnabled(true);
			mntmRemove.setEnabled(true);
			mntmRename.setEnabled(true);
			mntmAddNode_1.setEnabled(true);
			mntmAddAttribute_1.setEnabled(true);
			mntmDuplicateNode_1.setEnabled(true);
			mntmRemove_1.setEnabled(true);
			mntmRename_1.setEnabled(true);
	
			// Any node whose alias starts with "device" in any letter case is treated as a device;
			// its "device" attribute gives the type, and a missing attribute counts as empty.
			if (((FirmwarePackageNode)item).getAlias().toLowerCase().startsWith("device")) {
				String dev = "";
				try {
					dev = ((FirmwarePackageNode)item).getAttribute("device").getSetupValue();
				} catch (FirmwarePackageException e1) { }
				
				// device selected
				if (dev.equalsIgnoreCase("STM32")) {
					// STM device
					device = "STM32UPB";
					// Reselecting the same node keeps the combo box model and the user's
					// operation; only a different node replaces the list and picks the first
					// entry.
					if (!item.equals(firmware)) {
						firmware = (FirmwarePackageNode)item;
						comboBox.setModel(new DefaultComboBoxModel<>(new String[] {"install","update","production","erase_uid","reset"}));
						comboBox.setSelectedItem("install");
					}
				} else if (dev.equalsIgnoreCase("AM18XX")) {
					// AM18XX device
					device = "AM18XX";
					if (!item.equals(firmware)) {
						firmware = (FirmwarePackageNode)item;
						comboBox.setModel(new DefaultComboBoxModel<>(new String[] {"install","production"}));
						comboBox.setSelectedItem("install");
					}
				} else if (dev.equalsIgnoreCase("EXEC") || dev.equalsIgnoreCase("SBC")) {
					// EXEC or SBC device
					device = "EXEC";
					if (!item.equals(firmware)) {
						firmware = (FirmwarePackageNode)item;
						comboBox.setModel(new DefaultComboBoxModel<>(new String[] {"update","production"}));
						comboBox.setSelectedItem("update");
					}
				} else {
					// unknown device
					device = "";
				}
				// An unknown or missing device attribute leaves device empty, which disables
				// execution.
				enableExecution(!device.isEmpty());
			}
			else if (((FirmwarePackageNode)item).getAlias().toLowerCase().equalsIgnoreCase("package")) {
				device = "STM32UPB";
				if (!item.equals(firmware)) {
					firmware = (FirmwarePackageNode)item;
					comboBox.setModel(new DefaultComboBoxModel<>(new String[] {"update","erase_uid","reset"}));
					comboBox.setSelectedItem("update");
				}
				enableExecution(true);
			} else {
				device = "";
				enableExecution(false);
			}
		} else if (item instanceof FirmwarePackageAttribute) {
			// In TCP mode the attribute's current value is fetched from the server using its
			// parent's node path and stored as its default value. Any failure leaves the attribute
			// as it was.
			if (tcpMode) {
				// get current value
				try {
					FirmwarePackageAttribute attr = (FirmwarePackageAttribute) item;
					Path path = ((TCPFirmwarePackage)manager.getPackage()).getNodePath(attr.getParent());
					Response ret = ((RemoteManager) manager).getClient().sendAndReceive(Command.getProperty(path, attr.getAlias()));
					if (ret instanceof TreeResponse) ((FirmwarePackageAttribute)item).setDefaultValue(((TreeResponse)ret).getProperty(0).getValue());
					
				} catch (Exception ex) {
					// ignore
				}
			}
			// attribute selected
			mntmAddNode.setEnabled(false);
			mntmAddAttribute.setEnabled(false);
			mntmDuplicateNode.setEnabled(false);
			mntmRemove.setEnabled(true);
			mntmRename.setEnabled(true);
			mntmAddNode_1.setEnabled(false);
			mntmAddAttribute_1.setEnabled(false);
			mntmDuplicateNode_1.setEnabled(false);
			mntmRemove_1.setEnabled(true);
			mntmRename_1.setEnabled(true);
			enableExecution(false);
		} else {
			mntmAddNode.setEnabled(false);
			mntmAddAttribute.setEnabled(false);
			mntmDuplicateNode.setEnabled(false);
			mntmRemove.setEnabled(false);
			mntmRename.setEnabled(false);
			mntmAddNode_1.setEnabled(false);
			mntmAddAttribute_1.setEnabled(false);
			mntmDuplicateNode_1.setEnabled(false);
			mntmRemove_1.setEnabled(false);
			mntmRename_1.setEnabled(false);
			enableExecution(false);
		}
	}
	
	/**
	 * Attaches a context menu at the mouse position. Both press and release are checked, because
	 * platforms differ on which of the two reports isPopupTrigger.
	 */
	private static void addPopup(Component component, final JPopupMenu popup) {
		component.addMouseListener(new MouseAdapter() {
			public void mousePressed(MouseEvent e) {
				if (e.isPopupTrigger()) {
					showMenu(e);
				}
			}
			public void mouseReleased(MouseEvent e) {
				if (e.isPopupTrigger()) {
					showMenu(e);
				}
			}
			private void showMenu(MouseEvent e) {
				popup.show(e.getComponent(), e.getX(), e.getY());
			}
		});
	}
	
}

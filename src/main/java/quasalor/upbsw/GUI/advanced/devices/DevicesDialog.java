/*
 * Shows the remote boards as toggle buttons grouped by board type, lets the user give each
 * selected board a bootload task, and turns those boards into a task list for a TasksDialog. setup
 * must run before the dialog is used, because it creates the DeviceManager that every query,
 * button list and task generation depends on; finish releases it. Button selections reach
 * SelectionListener, which fills the read-only Node/Name/Status fields and sets the radio buttons,
 * querying the server on a background thread for a single selection. Radio button actions write
 * task options into Device objects kept in selectedDevices, whose buttons are drawn red.
 * DeviceListener keeps the status field current and rebuilds the list when the board structure
 * changes.
 */
package quasalor.upbsw.GUI.advanced.devices;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.IOException;
import java.util.HashSet;
import java.util.Iterator;

import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.DefaultButtonModel;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.JToggleButton;
import javax.swing.border.TitledBorder;

import quasalor.firmwarepackage.DeviceTree;
import quasalor.firmwarepackage.FirmwarePackage;
import quasalor.gui.ExceptionReport;
import quasalor.gui.components.dialog.FilteredListDialog;
import quasalor.protocol.client.lw3.exception.InvalidResponseException;
import quasalor.protocol.client.lw3.exception.UnexpectedResponseException;
import quasalor.upbsw.GUI.advanced.devices.Options.TaskType;
import quasalor.upbsw.GUI.advanced.devices.fwselect.FWSelectDialog;
import quasalor.upbsw.GUI.advanced.task.TasksDialog;
import quasalor.upbsw.GUI.datamodel.devices.DeviceManager;
import quasalor.upbsw.GUI.datamodel.devices.DeviceStatus;
import quasalor.upbsw.GUI.datamodel.devices.library.BootloadInformation;
import quasalor.upbsw.GUI.datamodel.main.RemoteManager;
import quasalor.upbsw.GUI.datamodel.task.BootloadTask;
import quasalor.upbsw.tcpdaemon.common.remote.RemoteBoard;
import quasalor.upbsw.tcpdaemon.common.remote.RemoteStatusListener;

//-----------------------------------------------------------------------------
/**
 * Dialog for device control
 */
public class DevicesDialog extends JDialog
{
  /** Text color for device buttons without a task */
  private static final Color COLOR_NORMAL = Color.BLACK;
  /** Text color for device buttons with a task */
  private static final Color COLOR_HIGHLIGHT = Color.RED; 
  
  /** Remote manager */
  private RemoteManager remoteManager;
  /** Device manager */
  private DeviceManager manager;
  /** Set of devices with assigned tasks */ 
  private HashSet<Device> selectedDevices;
  /** Device selection listener */
  private ButtonMouseListener selection;
  /** Listener of device selection */
  private SelectionListener selectionListener;
  /** Listener of device status changes */
  private DeviceListener deviceListener;
  /** Tasks dialog */
  private TasksDialog dialogTasks;
  /** Firmware select dialog */
  private FWSelectDialog dialogSelect;
  /** Dialog for choosing a firmware */
  private FilteredListDialog dialogFirmwares;
  /** Field: node name */
  private JTextField node;
  /** Field: device name */
  private JTextField name;
  /** Field: device status */
  private JTextField status;
  /** Panel device buttons are nested into */
  private JPanel deviceListPanel;
  /** ZeroBoot radio button */
  private JRadioButton rbZeroBoot;
  /** Update firmwares & bootloader radio button */
  private JRadioButton rbEUpdate;
  /** Update firmwares radio button */
  private JRadioButton rbUpdate;
  /** None radio button */
  private JRadioButton rbNone;
  /** Update selected firmwares radio button */
  private JRadioButton rbUpdateSelected;
  
  //-----------------------------------------------------------------------------
  /**
   * Constructor
   * @param frame Parent frame
   * @param manager Remote manager to be used
   */
  public DevicesDialog(Frame frame, RemoteManager manager)
  {
    // The parent frame becomes the dialog's owner.
    super(frame);

    // Being application modal, a call to setVisible(true) blocks its caller and input to other
    // windows until the dialog is hidden.
    setModalityType(Dialog.ModalityType.APPLICATION_MODAL);
    
    remoteManager = manager;
    // Holds the devices that carry an assigned task; it is emptied each time the button list is
    // rebuilt.
    selectedDevices = new HashSet<Device>();
    
    // initialize listeners
    selection = new ButtonMouseListener();
    selectionListener = new SelectionListener();
    deviceListener = new DeviceListener();
    // The selection listener is told about empty, single and multiple selections and updates the
    // side fields and radio buttons to match.
    selection.addSelectionListener(selectionListener);

    // initialize dialogs
    dialogSelect = new FWSelectDialog(this);
    // The list dialog is shown only when actionUpdateSelected cannot find a firmware name for the
    // device on its own.
    dialogFirmwares = new FilteredListDialog();
    
    setTitle("Device list");
    setMinimumSize(new Dimension(700, 500));
    // Starts at 700x530 at position 100,100; setVisible(owner, true) later centres it on the
    // owner.
    setBounds(100, 100, 700, 530);
    getContentPane().setLayout(new BorderLayout());
    
    JPanel contentPanel = new JPanel();
    getContentPane().add(contentPanel, BorderLayout.CENTER);
    contentPanel.setBorder(new TitledBorder(null, "Device list", TitledBorder.LEADING, TitledBorder.TOP, null, null));
    // The scroll pane holds deviceListPanel, which buildDeviceView fills with one ButtonPanel per
    // board type.
    contentPanel.setLayout(new BoxLayout(contentPanel, BoxLayout.Y_AXIS));
    
    JScrollPane scrollPane = new JScrollPane();
    contentPanel.add(scrollPane);
    
    deviceListPanel = new JPanel();
    scrollPane.setViewportView(deviceListPanel);
    deviceListPanel.setLayout(new BoxLayout(deviceListPanel, BoxLayout.Y_AXIS));
    
    JPanel conrolPanel = new JPanel();
    // The control column on the east side stacks the Device, Devices and Tasks panels vertically.
    getContentPane().add(conrolPanel, BorderLayout.EAST);
    conrolPanel.setLayout(new BoxLayout(conrolPanel, BoxLayout.Y_AXIS));
    
    JPanel devicePanel = new JPanel();
    devicePanel.setBorder(new TitledBorder(null, "Device", TitledBorder.LEADING, TitledBorder.TOP, null, null));
    conrolPanel.add(devicePanel);
    GridBagLayout gbl_devicePanel = new GridBagLayout();
    // One 240 pixel column and eight rows: label rows of 14 pixels alternate with field rows of
    // 30, and the last row is 120 high for the operations group.
    gbl_devicePanel.columnWidths = new int[]{240, 0};
    gbl_devicePanel.rowHeights = new int[]{14, 30, 14, 30, 14, 30, 14, 120};
    gbl_devicePanel.columnWeights = new double[]{1.0, Double.MIN_VALUE};
    gbl_devicePanel.rowWeights = new double[]{0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0};
    devicePanel.setLayout(gbl_devicePanel);
    
    JLabel lblDeviceNode = new JLabel("Node:");
    GridBagConstraints gbc_lblDeviceNode = new GridBagConstraints();
    gbc_lblDeviceNode.anchor = GridBagConstraints.WEST;
    gbc_lblDeviceNode.insets = new Insets(0, 0, 5, 0);
    gbc_lblDeviceNode.gridx = 0;
    gbc_lblDeviceNode.gridy = 0;
    devicePanel.add(lblDeviceNode, gbc_lblDeviceNode);
    
    node = new JTextField();
    GridBagConstraints gbc_node = new GridBagConstraints();
    gbc_node.anchor = GridBagConstraints.NORTHEAST;
    gbc_node.insets = new Insets(0, 0, 5, 0);
    gbc_node.gridx = 0;
    gbc_node.gridy = 1;
    devicePanel.add(node, gbc_node);
    // The three fields are display only; SelectionListener and DeviceListener write them.
    node.setEditable(false);
    node.setColumns(19);
    
    JLabel lblDeviceName = new JLabel("Name:");
    GridBagConstraints gbc_lblDeviceName = new GridBagConstraints();
    gbc_lblDeviceName.anchor = GridBagConstraints.WEST;
    gbc_lblDeviceName.insets = new Insets(0, 0, 5, 0);
    gbc_lblDeviceName.gridx = 0;
    gbc_lblDeviceName.gridy = 2;
    devicePanel.add(lblDeviceName, gbc_lblDeviceName);
    
    name = new JTextField();
    name.setEditable(false);
    GridBagConstraints gbc_name = new GridBagConstraints();
    gbc_name.insets = new Insets(0, 0, 5, 0);
    gbc_name.anchor = GridBagConstraints.NORTHEAST;
    gbc_name.gridx = 0;
    gbc_name.gridy = 3;
    devicePanel.add(name, gbc_name);
    name.setColumns(19);
    
    JLabel lblStatus = new JLabel("Status:");
    GridBagConstraints gbc_lblStatus = new GridBagConstraints();
    gbc_lblStatus.insets = new Insets(0, 0, 5, 0);
    gbc_lblStatus.anchor = GridBagConstraints.WEST;
    gbc_lblStatus.gridx = 0;
    gbc_lblStatus.gridy = 4;
    devicePanel.add(lblStatus, gbc_lblStatus);
    
    status = new JTextField();
    status.setEditable(false);
    GridBagConstraints gbc_status = new GridBagConstraints();
    gbc_status.insets = new Insets(0, 0, 5, 0);
    gbc_status.anchor = GridBagConstraints.NORTHEAST;
    gbc_status.gridx = 0;
    gbc_status.gridy = 5;
    devicePanel.add(status, gbc_status);
    status.setColumns(19);
    
    JLabel lblOperations = new JLabel("Operations:");
    GridBagConstraints gbc_lblOperations = new GridBagConstraints();
    gbc_lblOperations.insets = new Insets(0, 0, 5, 0);
    gbc_lblOperations.anchor = GridBagConstraints.WEST;
    gbc_lblOperations.gridx = 0;
    gbc_lblOperations.gridy = 6;
    devicePanel.add(lblOperations, gbc_lblOperations);
    
    JPanel chbGroup = new JPanel();
    // The operations group is fixed at a preferred 210x70, and the grid row stretches it
    // vertically.
    chbGroup.setPreferredSize(new Dimension(210, 70));
    GridBagConstraints gbc_chbGroup = new GridBagConstraints();
    gbc_chbGroup.anchor = GridBagConstraints.EAST;
    gbc_chbGroup.fill = GridBagConstraints.VERTICAL;
    gbc_chbGroup.gridx = 0;
    gbc_chbGroup.gridy = 7;
    devicePanel.add(chbGroup, gbc_chbGroup);
    chbGroup.setLayout(new BoxLayout(chbGroup, BoxLayout.Y_AXIS));
    
    // The group keeps the five task radio buttons mutually exclusive; setRadioButtons clears it
    // when no single task applies.
    ButtonGroup buttonGroup = new ButtonGroup();
    
    rbNone = new JRadioButton("None");
    // None starts selected, but every radio button stays disabled until setRadioButtons enables
    // them for a non-empty selection.
    rbNone.setSelected(true);
    rbNone.addActionListener(new ActionListener() 
    {
      @Override
      public void actionPerformed(ActionEvent e) 
      {
        // None takes the selected boards out of selectedDevices and turns their button text back
        // to black.
        removeSelectedDevices();
      }
    });
    buttonGroup.add(rbNone);
    rbNone.setEnabled(false);
    chbGroup.add(rbNone);
    
    rbZeroBoot = new JRadioButton("ZeroBoot");
    rbZeroBoot.addActionListener(new ActionListener() 
    {
      @Override
      public void actionPerformed(ActionEvent e) 
      {
        // ZeroBoot is stored for every selected board with no firmware name and no part selection.
        addSelectedDevices(TaskType.ZEROBOOT, null, null);      
      }
    });
    rbZeroBoot.setEnabled(false);
    buttonGroup.add(rbZeroBoot);
    chbGroup.add(rbZeroBoot);
    
    rbEUpdate = new JRadioButton("Update firmwares & bootloader");
    rbEUpdate.addActionListener(new ActionListener() 
    {
      @Override
      public void actionPerformed(ActionEvent e) 
      {
        addSelectedDevices(TaskType.EUPDATE, null, null);
      }
    });
    rbEUpdate.setEnabled(false);
    buttonGroup.add(rbEUpdate);
    chbGroup.add(rbEUpdate);
    
    rbUpdate = new JRadioButton("Update firmwares");
    rbUpdate.addActionListener(new ActionListener() 
    {
      @Override
      public void actionPerformed(ActionEvent e)
      {
        addSelectedDevices(TaskType.UPDATE, null, null);
      }
    });
    rbUpdate.setEnabled(false);
    buttonGroup.add(rbUpdate);
    chbGroup.add(rbUpdate);
    
    rbUpdateSelected = new JRadioButton("Update selected firmwares");
    rbUpdateSelected.addActionListener(new ActionListener() 
    {
      @Override
      public void actionPerformed(ActionEvent e)
      {
        // Update selected firmwares is enabled only when exactly one board is selected, because it
        // asks for the firmware parts of a single device.
        actionUpdateSelected();
      }
    });
    buttonGroup.add(rbUpdateSelected);
    rbUpdateSelected.setEnabled(false);
    chbGroup.add(rbUpdateSelected);

    JPanel selectionPanel = new JPanel();
    selectionPanel.setBorder(new TitledBorder(null, "Devices", TitledBorder.LEADING, TitledBorder.TOP, null, null));
    conrolPanel.add(selectionPanel);
    GridBagLayout gbl_selectionPanel = new GridBagLayout();
    gbl_selectionPanel.columnWidths = new int[]{190, 0};
    gbl_selectionPanel.rowHeights = new int[]{23, 23, 0};
    gbl_selectionPanel.columnWeights = new double[]{1.0, Double.MIN_VALUE};
    gbl_selectionPanel.rowWeights = new double[]{0.0, 0.0, Double.MIN_VALUE};
    selectionPanel.setLayout(gbl_selectionPanel);
    
    JButton btnSelectAll = new JButton("Select all");
    btnSelectAll.addActionListener(new ActionListener() 
    {
      @Override
      public void actionPerformed(ActionEvent e)
      {
        actionSelectAll();
      }
    });
    GridBagConstraints gbc_btnSelectAll = new GridBagConstraints();
    gbc_btnSelectAll.insets = new Insets(0, 0, 5, 0);
    gbc_btnSelectAll.gridx = 0;
    gbc_btnSelectAll.gridy = 0;
    selectionPanel.add(btnSelectAll, gbc_btnSelectAll);
    
    JButton btnDeselectAll = new JButton("Deselect all");
    btnDeselectAll.addActionListener(new ActionListener() 
    {
      @Override
      public void actionPerformed(ActionEvent e)
      {
        actionDeselectAll();
      }
    });
    GridBagConstraints gbc_btnDeselectAll = new GridBagConstraints();
    gbc_btnDeselectAll.gridx = 0;
    gbc_btnDeselectAll.gridy = 1;
    selectionPanel.add(btnDeselectAll, gbc_btnDeselectAll);
    
    JPanel taskPanel = new JPanel();
    taskPanel.setBorder(new TitledBorder(null, "Tasks", TitledBorder.LEADING, TitledBorder.TOP, null, null));
    conrolPanel.add(taskPanel);
    
    JButton btnGenerateTasks = new JButton("Generate tasks");
    btnGenerateTasks.addActionListener(new ActionListener() 
    {
      @Override
      public void actionPerformed(ActionEvent e)
      {
        // The tasks are built from selectedDevices, not from the current button selection.
        actionGenerateTasks();
      }
    });
    taskPanel.add(btnGenerateTasks);
  }
 
  //-----------------------------------------------------------------------------
  /**
   * Shows the dialog (if needed)
   */
  public void setVisible(Component owner, boolean visible)
  {
    // Only a visible value of true acts; passing false leaves the dialog as it is.
    if (visible)
    {
      // The dialog is centred on the owner before it is shown; because it is modal, the next call
      // returns only after it is closed.
      setLocationRelativeTo(owner);
      setVisible(true);
    }
  }

  //-----------------------------------------------------------------------------
  /**
   * Setup dialog
   * @param dialogTasks Tasks dialog the generated tasks are passed to
   * @throws InvalidResponseException
   * @throws UnexpectedResponseException
   * @throws InterruptedException
   * @throws IOException
   */
  public void setup(TasksDialog dialogTasks) throws IOException, InterruptedException, InvalidResponseException, UnexpectedResponseException
  {
    this.dialogTasks = dialogTasks;
    // A new DeviceManager is created on each setup from the remote client and its name;
    // buildDeviceView and all later queries rely on this field being set.
    manager = new DeviceManager(remoteManager.getClient(), remoteManager.getClientName(), null);
    // With the listener registered, status changes update the Status field and structure changes
    // rebuild the button list.
    manager.addStatusListener(deviceListener);
    buildDeviceView();
  }

  //-----------------------------------------------------------------------------
  /**
   * Release resources
   */
  public void finish()
  {
    // The guard lets finish be called even when setup never ran.
    if (manager != null)
    {
      manager.destroy();
      manager.removeStatusListener(deviceListener);
    }
  }
  
  //-----------------------------------------------------------------------------
  /**
   * Builds the device list GUI
   */
  private void buildDeviceView()
  {
    // Old panels are discarded; each new ButtonPanel shares the same selection listener, so
    // selections across board types form one selection.
    deviceListPanel.removeAll();
    String[] boards = manager.getBoardTypes();
    for(String board: boards)
    {
      ButtonPanel panel = new ButtonPanel(board, manager.getBoardCount(board), selection);
      // Empty panels are skipped, so deviceListPanel holds only ButtonPanel instances, which the
      // select-all and deselect-all actions rely on when they cast each component.
      if (!panel.isEmpty())
        deviceListPanel.add(panel);
    }
    deviceListPanel.revalidate();
    // Task assignments are dropped because the buttons they belonged to are gone, and the
    // selection is reset to match.
    selectedDevices.clear();
    actionDeselectAll();
  }

  //-----------------------------------------------------------------------------
  /**
   * Select all action
   */
  private void actionSelectAll()
  {
    // The toggle buttons returned by every panel's selectAll(true) are collected so that the
    // selection listener holds all of them as one selection.
    HashSet<JToggleButton> selection = new HashSet<JToggleButton>();
    for(Component item: deviceListPanel.getComponents())
    {
      selection.addAll(((ButtonPanel)item).selectAll(true));
    }
    this.selection.setSelection(selection);
  }
  
  //-----------------------------------------------------------------------------
  /**
   * Deselect all action
   */
  private void actionDeselectAll()
  {
    // Each panel's buttons are unselected and the shared selection is set to null, which
    // setRadioButtons treats like an empty selection.
    for(Component item: deviceListPanel.getComponents())
    {
      ((ButtonPanel)item).selectAll(false);
    }
    selection.setSelection(null);
  }

  //-----------------------------------------------------------------------------
  /**
   * Generate tasks action
   */
  private void actionGenerateTasks()
  {
    // An empty log path means no log directory; it stays empty if the user answers No or cancels
    // the chooser.
    String log = "";
    if (JOptionPane.showConfirmDialog(this, "Do you wish to create log files?", "Create logs", JOptionPane.YES_NO_OPTION) == JOptionPane.YES_OPTION)
    {
      // The chooser opens in the working directory and accepts only directories; with a null
      // parent it is not tied to this dialog.
      JFileChooser fc = new JFileChooser(System.getProperty("user.dir"));
      fc.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
      int ret = fc.showSaveDialog(null);
      if (ret == JFileChooser.APPROVE_OPTION)
      {
        log = fc.getSelectedFile().getAbsolutePath();
      }
    }
    
    // The filter runs on a copy, so boards left out this time keep their entries and task options
    // in selectedDevices.
    HashSet<Device> actualDevices = new HashSet<Device>(selectedDevices);
    Iterator<Device> i = actualDevices.iterator();
    Device device;
    while(i.hasNext())
    {
      device = i.next();
      // Boards whose current status compares below CONNECTING are dropped. If
      // CONNECTING.compareTo(status) returns 1, the board is removed; if it returns 0 or less, the
      // board stays.
      if (DeviceStatus.CONNECTING.compareTo(manager.getBoardStatus(new RemoteBoard(device.getNode()))) > 0)
      {
        // Removing through the iterator avoids the ConcurrentModificationException that removing
        // directly from the set during the loop would cause.
        i.remove();
      }
    }
    
    // The generator receives the remaining boards, the manager's active device and the log
    // directory, which may be empty.
    BootloadTask[] taskList = TaskGenerator.getInstance().generateTasks(actualDevices.toArray(new Device[0]), manager.getActiveDevice(), log);
    dialogTasks.setTaskList(taskList);
    // Showing the tasks dialog later on the event queue lets this button handler return before the
    // modal dialog blocks.
    EventQueue.invokeLater(new Runnable()
    {
      @Override
      public void run()
      {
        dialogTasks.setVisible(DevicesDialog.this, true);
      }
    });
  }

  //-----------------------------------------------------------------------------
  /**
   * Lets the user choose the firmware parts to update on the selected device
   */
  private void actionUpdateSelected()
  {
    // Only the first selected button is used; the radio button that calls this is enabled only for
    // a single selection.
    HashSet<JToggleButton> selected = selection.getSelection();
    if (selected == null || selected.isEmpty())
      return;
    
    try
    {
      // getDevice returns the board's existing entry from selectedDevices, or a new Device with
      // freshly queried bootload information.
      Device device = getDevice(selected.iterator().next().getText());
      String fwname = device.getOptions().getBootloadInfo().getFirmwareName();
      String[] firmwares = null;
      
      // When the bootload information names no firmware, the board's name from the server is
      // compared with each device name in the package, and the first match wins. For example, with
      // three package devices where the second matches, fwname becomes that name and the loop
      // stops; if none match, all three names end up in the array.
      if (fwname == null || fwname.isEmpty())
      {
        String uidName = manager.getName(new RemoteBoard(device.getNode()));
        
        firmwares = new String[remoteManager.getPackage().getInformation().getDeviceCount()];
        for(int i = 0; i < firmwares.length; ++i)
        {
          firmwares[i] = remoteManager.getPackage().getInformation().getDevice(i).getName();
          if (FirmwarePackage.matchDeviceNames(uidName, firmwares[i]))
          {
            fwname = firmwares[i];
            break;
          }
        }
      }
      
      if (fwname == null || fwname.isEmpty())
      {
        // The list is offered only when nothing matched, so the array is fully filled here.
        // Picking nothing leaves the name empty and the method returns below.
        dialogFirmwares.setOptions(firmwares);
        dialogFirmwares.setTitle("Select a firmware - " + device.getNode());
        dialogFirmwares.displayDialog(this);
        
        fwname = dialogFirmwares.getSelection();
      }
      
      if (fwname == null || fwname.isEmpty())
      {
        return;
      }
      
      // The chosen name must exist in the package; otherwise the user sees an error and no options
      // change.
      DeviceTree dNode = remoteManager.getPackage().getDevice(fwname);
      if (dNode == null)
      {
        JOptionPane.showMessageDialog(this, "The package does not contain the firmware: \"" + fwname + "\"!", "Error", JOptionPane.ERROR_MESSAGE);
        return;
      }
      // The part selection dialog is built from the package's device tree, and its values string
      // is read right after the call returns.
      dialogSelect.setup(dNode.getDevice());
      dialogSelect.setVisible(this, true);
      
      String select = dialogSelect.getValuesString();
      device.getOptions().setSelect(select);
      // The board gets the UPDATE_SELECTED task with its firmware name and chosen parts, and its
      // button turns red.
      device.getOptions().setTaskType(TaskType.UPDATE_SELECTED);
      device.getOptions().setFirmware(fwname);
      device.getOptions().setSelect(select);
      
      selectedDevices.add(device);
      setHighlight(true);
    }
    catch (Exception e)
    {
      // Any server or package failure is reported, and the device is not added.
      ExceptionReport.report(e, "Server inquiry failed!");
    }
  }
  
  //-----------------------------------------------------------------------------
  /**
   * Add selected devices to be updated
   * @param taskType Task type
   * @param firmware Firmware name
   * @param select Firmware select part
   */
  private void addSelectedDevices(TaskType taskType, String firmware, String select)
  {
    try
    {
      // Changes are gathered in a copy and merged afterward. Boards already in the set have their
      // options overwritten in place, because getDevice returns the same object.
      HashSet<Device> temp = new HashSet<Device>(selectedDevices);
      HashSet<JToggleButton> selection = this.selection.getSelection();
      Device device;
      for(JToggleButton button: selection)
      {
        device = getDevice(button.getText());
        // getDevice returns null when the manager rejects the board name with
        // IllegalArgumentException; such buttons get no task.
        if (device == null)
          continue;
        device.getOptions().setTaskType(taskType);
        device.getOptions().setFirmware(firmware);
        device.getOptions().setSelect(select);
        temp.add(device);
      }
      selectedDevices.addAll(temp);
      // Every button of the current selection is coloured red.
      setHighlight(true);
      temp.clear();
    }
    catch (Exception e)
    {
      ExceptionReport.report(e, "Server inquiry failed!");
    }
  }
  
  //-----------------------------------------------------------------------------
  /**
   * REmoves selected devices from being updated
   */
  private void removeSelectedDevices()
  {
    // Only boards already present in selectedDevices are found and removed; the others are
    // ignored.
    HashSet<JToggleButton> selection = this.selection.getSelection();
    Device device;
    for(JToggleButton button: selection)
    {
      device = findDevice(button.getText());
      if (device != null)
        selectedDevices.remove(device);
    }
    setHighlight(false);
  }

  //-----------------------------------------------------------------------------
  /**
   * Finds a device by node name
   * @param deviceName Node name
   * @return Device, null if not found
   */
  private Device findDevice(String deviceName)
  {
    // This is a linear search by node name; button text and Device node names are compared for
    // equality.
    for(Device device: selectedDevices)
    {
      if (device.getNode().equals(deviceName))
        return device;
    }
    
    return null;
  }
  
  //-----------------------------------------------------------------------------
  /**
   * Gets a device by node from selection or queried
   * @param deviceName Node name
   * @return Device, null if not found
   * @throws UnexpectedResponseException 
   * @throws InvalidResponseException 
   * @throws InterruptedException 
   * @throws IOException
   */
  private Device getDevice(String deviceName) throws IOException, InterruptedException, InvalidResponseException, UnexpectedResponseException
  {
    // Reusing the existing entry keeps the task options already assigned to that board.
    Device device = findDevice(deviceName);
    if (device != null)
      return device;
    device = new Device(deviceName);

    BootloadInformation info;
    try
    {
      // The bootload information comes from a server query on each call for a board that has no
      // entry yet.
      info = manager.getBootloadInformation(new RemoteBoard(deviceName));
    }
    catch (IllegalArgumentException e)
    {
      return null;
    }
    // A new device starts with task NONE and is not added to selectedDevices here; callers add it
    // once they assign a task.
    device.setOptions(new Options(TaskType.NONE, info));
    return device;
  }

  //-----------------------------------------------------------------------------
  /**
   * Sets text colors of device buttons in current selection
   * @param highlighted Flag if highlighted
   */
  private void setHighlight(boolean highlighted)
  {
    // Red marks boards with an assigned task and black marks boards without one; the colour is
    // applied to the whole current selection.
    Color color;
    if (highlighted)
      color = COLOR_HIGHLIGHT;
    else
      color = COLOR_NORMAL;
    
    for(JToggleButton button: selection.getSelection())
    {
      button.setForeground(color);
    }
  }
  
  //-----------------------------------------------------------------------------
  /**
   *  Selects appropriate radio buttons based on selection state
   */
  private void setRadioButtons(HashSet<JToggleButton> selected)
  {
    // A null or empty selection maps to NONE. One selected board maps to its stored task, or to
    // null if it has no entry. Several boards always map to null. For example, three selected
    // buttons give null, so the group is cleared and every button except Update selected firmwares
    // is enabled.
    int selectionSize = selected == null ? 0 : selected.size();
    TaskType taskType = TaskType.NONE;
    if (selectionSize > 0)
    {
      taskType = null;
      if (selectionSize == 1)
      {
        Device device = findDevice(selected.iterator().next().getText());
        if (device != null)
          taskType = device.getOptions().getTaskType();
      }
    }
    if (taskType != null)
    {
      switch (taskType)
      {
        case ZEROBOOT:
          rbZeroBoot.setSelected(true);
        break;
        case EUPDATE:
          rbEUpdate.setSelected(true);
        break;
        case UPDATE:
          rbUpdate.setSelected(true);
        break;
        case UPDATE_SELECTED:
          rbUpdateSelected.setSelected(true);
        break;
        case NONE:
          rbNone.setSelected(true);
        break;
        default:
      }
    }
    else
    {
      // setSelected(false) alone does not deselect a radio button inside a ButtonGroup, so the
      // group's clearSelection below is what leaves no button selected.
      rbZeroBoot.setSelected(false);
      rbEUpdate.setSelected(false);
      rbUpdate.setSelected(false);
      rbUpdateSelected.setSelected(false);
      rbNone.setSelected(false);
      ((DefaultButtonModel)rbNone.getModel()).getGroup().clearSelection();
    }
    
    switch(selectionSize)
    {
      case 0:
        rbZeroBoot.setEnabled(false);
        rbEUpdate.setEnabled(false);
        rbUpdate.setEnabled(false);
        rbUpdateSelected.setEnabled(false);
        rbNone.setEnabled(false);
      break;
      case 1:
        rbZeroBoot.setEnabled(true);
        rbEUpdate.setEnabled(true);
        rbUpdate.setEnabled(true);
        rbUpdateSelected.setEnabled(true);
        rbNone.setEnabled(true);
      break;
      default:
        rbZeroBoot.setEnabled(true);
        rbEUpdate.setEnabled(true);
        rbUpdate.setEnabled(true);
        // With two or more boards selected, Update selected firmwares stays disabled because it
        // needs a single device's firmware parts.
        rbUpdateSelected.setEnabled(false);
        rbNone.setEnabled(true);
    }
  }

  //-----------------------------------------------------------------------------
  /**
   * Listener of the selected devices
   */
  private class SelectionListener implements DeviceSelectionListener, Runnable
  {
    /**
     * The lock guards replacing the background query thread when single selections arrive quickly.
     */
    private Object sync = new Object();
    private Thread thread;
    /**
     * The event thread writes the node name of the latest single selection here, and each query
     * thread copies it when it starts.
     */
    private String deviceName;
    
    //-------------------------------------------------------------------------
    /**
     * Constructor
     */
    public SelectionListener()
    {
    }

    //-------------------------------------------------------------------------
    /**
     * Called when an empty selection happens
     */
    @Override
    public void emptySelection()
    {
      node.setText("");
      status.setText("");
      name.setText("");
      setRadioButtons(null);
    }

    //-------------------------------------------------------------------------
    /**
     * Called when a single selection happens
     */
    @Override
    public void singleSelection()
    {
      HashSet<JToggleButton> selected = selection.getSelection();
      // Button text is used as the node name for every server query.
      deviceName = selected.iterator().next().getText();
      node.setText(deviceName);
      // The placeholders remain until the background query writes the real status and name.
      status.setText("...");
      name.setText("...");
      setRadioButtons(selected);
      
      // The previous query thread is interrupted so it stops before writing more results, and the
      // new one is a daemon thread, so it does not keep the JVM running.
      synchronized(sync)
      {
        if (thread != null)
        {
          thread.interrupt();
        }
        thread = new Thread(this);
        thread.setDaemon(true);
        thread.setName("DevicesDialig server inquiry thread");
        thread.start();
      }
    }

    //-------------------------------------------------------------------------
    /**
     * Called when a multiple selection happens
     */
    @Override
    public void multipleSelection()
    {
      node.setText("multiple");
      status.setText("");
      name.setText("");
      setRadioButtons(selection.getSelection());
    }

    //-------------------------------------------------------------------------
    /**
     * Runs the background task for server inquiry
     */
    @Override
    public void run()
    {
      // A local copy keeps this thread querying one board even if a newer selection changes the
      // field.
      String deviceName = this.deviceName;
      try
      {
        String boardStatus = manager.getBoardStatus(new RemoteBoard(deviceName)).getName();
        // Interruption is checked between the steps, so a query that a newer selection has
        // replaced stops quietly; its InterruptedException is caught and ignored.
        if (Thread.currentThread().isInterrupted())
        {
          throw new InterruptedException();
        }
        status.setText(boardStatus);
        if (Thread.currentThread().isInterrupted())
        {
          throw new InterruptedException();
        }
        name.setText(getDisplayValue(manager.getName(new RemoteBoard(deviceName))));
      }
      catch (InterruptedException e)
      {
      }
      catch (Exception e)
      {
        ExceptionReport.report(e, "Server inquiry failed!");
      }
    }
    
    /**
     * A reply that starts with % is shown as an empty field; any other reply is shown unchanged.
     */
    private String getDisplayValue(String response)
    {
      if (response.startsWith("%"))
        return "";
      return response;
    }
  }

  //-----------------------------------------------------------------------------
  /**
   * Listener of device status changes
   */
  private class DeviceListener implements RemoteStatusListener
  {
    private Object sync = new Object();
    
    //-------------------------------------------------------------------------
    /**
     * Constructor
     */
    public DeviceListener()
    {
    }
    
    //-------------------------------------------------------------------------
    /**
     * Called when a device status change is detected
     * @param board Device is getting a different status
     * @param oldStatus Previous status of the board
     * @param newStatus New status of the board
     */
    @Override
    public void deviceStatusChanged(RemoteBoard board, DeviceStatus oldStatus, DeviceStatus newStatus)
    {
      // Only the board currently shown in the Node field, compared by its string form, has its
      // status text updated.
      synchronized(sync)
      {
        if (DevicesDialog.this.node.getText().equals(board.toString()))
        {
          DevicesDialog.this.status.setText(newStatus.getName());
        }
      }
    }

    //-------------------------------------------------------------------------
    /**
     * Called when the structure of remote devices changed.
     */
    @Override
    public void statusStructureChanged()
    {
      // Rebuilding clears selectedDevices and the selection, so every task assigned so far is lost
      // when the board structure changes.
      buildDeviceView();
    }
  }
}

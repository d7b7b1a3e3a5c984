package quasalor.upbsw.GUI.wizard.task;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;

import quasalor.firmwarepackage.FirmwarePackageException;
import quasalor.firmwarepackage.information.DeviceInformation;
import quasalor.upbsw.GUI.datamodel.deviceinfo.device.local.LocalDeviceFactory;
import quasalor.upbsw.GUI.datamodel.main.Manager;
import quasalor.upbsw.GUI.datamodel.task.BootloadTask;
import quasalor.upbsw.GUI.datamodel.task.BootloadTaskAction;
import quasalor.upbsw.GUI.datamodel.task.BootloadTaskDescription;
import quasalor.upbsw.GUI.datamodel.task.BootloadTaskType;
import quasalor.upbsw.GUI.datamodel.task.BootloadTaskWithActions;
import quasalor.upbsw.GUI.datamodel.ui.TaskListUserInterface;
import quasalor.upbsw.GUI.wizard.panel.options.BootloadDevice;
import quasalor.upbsw.GUI.wizard.panel.options.BootloadInterface;
import quasalor.upbsw.GUI.wizard.panel.options.EthBootloadInterface;
import quasalor.upbsw.GUI.wizard.panel.options.RemoteEthBootloadInterface;
import quasalor.upbsw.GUI.wizard.panel.options.UartBootloadInterface;
import quasalor.upbsw.GUI.wizard.panel.options.UsbBootloadInterface;
import quasalor.upbsw.GUI.wizard.task.actions.ConvertBootloadTaskAction;
import quasalor.upbsw.GUI.wizard.task.actions.ProtocolBootloadTaskAction;
import quasalor.upbsw.GUI.wizard.task.actions.ScriptBootloadTaskAction;
import quasalor.utilities.logger.LwLogger;

import org.xml.sax.SAXException;

/**
 * Task generator for wizard.
 * Converts device configuration (device details and options) into list of bootloading tasks.
 */
public class WizardTaskGenerator {
	/**
	 * Character used as separator in firmware location.
	 */
	public static final String SEPARATOR_FW = ";";
	/**
	 * Date format used in log name.
	 */
	private static final SimpleDateFormat LOG_DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss-SSS");
	
	/**
	 * Descriptive state for tasks that will perform install operation.
	 */
	protected static final String TASK_INSTALL = "Install";
	/**
	 * Descriptive state for tasks that will perform update operation.
	 */
	protected static final String TASK_UPDATE = "Upgrade";
	
	/**
	 * Reference to manager.
	 */
	protected Manager manager;
	/**
	 * Directory for log files. Every task will have its log placed on that location.
	 */
	protected String logPath;

	/**
	 * List of synchronization positions between task groups.
	 * Every item represents synchronization group where item's index is SYNC ID
	 * and it's value is position of task after which it should be placed
	 */
	protected ArrayList<Integer> syncs;
	/**
	 * List of tasks ready to be updated.
	 * Other parts of generation's algorithm may insert sync tasks to this list.
	 */
	protected ArrayList<BootloadTask> tasks;
	/**
	 * List of task's descriptions. Number of items has to be same as number of items in "tasks".
	 * This list represents descriptions for tasks with same index. 
	 */
	protected ArrayList<BootloadTaskDescription> descs;
	/**
	 * List of device nodes for bootloaded devices.
	 */
	protected HashMap<String, String> deviceNodes;
	
	
	/**
	 * Removes information about selector from firmware location.
	 * @param name Firmware path
	 * @return Firmware path without selector.
	 */
	protected static String getDeviceFromName(String name) {
		// Splits at the first ";". "fw;sel" gives "fw", and "a;b;c" gives "a". Without a separator
		// the name is returned unchanged, null included.
		return (name != null && name.contains(SEPARATOR_FW)) ? name.substring(0, name.indexOf(SEPARATOR_FW)) : name;
	}
	
	/**
	 * Extracts selector from firmware location.
	 * @param name Firmware path
	 * @return Selector.
	 */
	protected static String getSelectFromName(String name) {
		// Everything after the first ";" is the selector, so "a;b;c" gives "b;c". Without a
		// separator this returns null, which callers treat as no selector.
		return (name != null && name.contains(SEPARATOR_FW)) ? name.substring(name.indexOf(SEPARATOR_FW) + 1) : null;
	}
	
	
	/**
	 * Wizard task generator constructor.
	 * @param manager  Reference to manager.
	 * @param logPath  Directory for task log files.
	 */
	public WizardTaskGenerator(Manager manager, String logPath) {
		this.manager = manager;
		this.logPath = logPath;
		
		syncs = new ArrayList<Integer>();
		tasks = new ArrayList<BootloadTask>();
		descs = new ArrayList<BootloadTaskDescription>();
		deviceNodes = new HashMap<String, String>();
	}
	
	/**
	 * Checks legacy information about factory reset in the firmware package.
	 * 
	 * @param device  Device being checked.
	 * @return Status of legacy factory reset.
	 */
	protected boolean legacyFactoryReset(BootloadDevice device) {
		try {
			// Any failure reading the LEGACY flag counts as legacy. Only IO and parse failures are
			// logged.
			return this.manager.getPackage().getDevice(getDeviceFromName(device.getFinalName())).getDevice().getNode("LEGACY").getAttribute("useProtocolFactoryReset").getValueAsBoolean();
		}
		catch (IOException | SAXException e) {
			LwLogger.logException(e);
			return true;
		}
		catch (FirmwarePackageException e) {
			return true;
		}
	}
	
	/**
	 * Generates list of tasks to perform defined in devices.
	 * @param devices User-selected devices configuration.
	 * @return List of tasks ready to run.
	 */
	public BootloadTask[] generateTasks(BootloadDevice[] devices) {
		// All state is rebuilt on each call, so device node numbering and sync groups never carry
		// over between calls.
		this.syncs.clear();
		this.tasks.clear();
		this.descs.clear();
		this.deviceNodes.clear();
		
		// generate tasks from devices
		for (int i = 0; i < devices.length; i++) {
			// This local array shadows the field of the same name. The field holds the tasks of
			// devices added so far.
			BootloadTask[] tasks = this.generateTasksForDevice(devices[i]);
			if (tasks != null && tasks.length > 0) {
				this.addTasks(devices[i], tasks, this.generateDescriptions(devices[i], tasks));
			}
		}
		
		BootloadTaskType prevType = null;
		Iterator<BootloadTask> iTask = this.tasks.iterator();
		Iterator<BootloadTaskDescription> iDesc = this.descs.iterator();
		while (iTask.hasNext()) {
			BootloadTask task = iTask.next();
			iDesc.next();
			
			// remove unnecessary sync
			if (BootloadTaskType.SYNC.equals(task.getType()) &&
					(prevType == null || BootloadTaskType.SYNC.equals(prevType))) {
				iTask.remove();
				iDesc.remove();
			}
			
			// Taking the type of a removed task is harmless, because only syncs are removed, so a
			// run of leading or repeated syncs is dropped as a whole.
			prevType = task.getType();
		}
		
		return this.tasks.toArray(new BootloadTask[0]);
	}
	
	/**
	 * Generates list of tasks for a single device. There is usually
	 * one task per device but there might also be more tasks in configurations that
	 * are doing multiple operations on the device.
	 * 
	 * @param device  Device configuration
	 * @return List of tasks.
	 */
	protected BootloadTask[] generateTasksForDevice(BootloadDevice device) {
		// get device info
		DeviceInformation deviceInfo = this.manager.getPackage().getInformation().getDevice(getDeviceFromName(device.getFinalName()));
		if (device != null && deviceInfo == null) {
			// there is no device specific information in firmware package
			// so device is unknown
			return new BootloadTask[0];
		}
		
		// generate list of tasks for defined action
		BootloadDevice.Task task = device.getTask();
		if (task == null) {
			// user didn't define any task
			return new BootloadTask[0];
		}
		
		BootloadTask item;
		ArrayList<BootloadTask> tasks = new ArrayList<BootloadTask>();
		switch (task) {
			case INSTALL:
			case INSTALL_SELECTED:
				// Install yields an install task followed by an update task. Either one is dropped
				// when its options are null.
				item = this.generateTask(device, BootloadTaskType.INSTALL, deviceInfo.getType());
				if (item != null) tasks.add(item);
				
				item = this.generateTask(device, BootloadTaskType.UPDATE, deviceInfo.getType());
				if (item != null) tasks.add(item);
				break;
			case UPDATE:
			case UPDATE_BOOTLOADER:
			case UPDATE_SELECTED:
				item = this.generateTask(device, BootloadTaskType.UPDATE, deviceInfo.getType());
				if (item != null) tasks.add(item);
				break;
			default:
				// no tasks needed, might contain additional tasks
				break;
		}
		// generate additional tasks
		BootloadTask[] additionalTasks = this.generateAdditionalTasks(device);
		// Additional tasks always come after the regular ones.
		for (int i = 0; additionalTasks != null && i < additionalTasks.length; i++) {
			tasks.add(additionalTasks[i]);
		}
		return tasks.toArray(new BootloadTask[0]);
	}
	
	/**
	 * To be overriden.
	 * Generates additional tasks for special workflows.
	 * @param device  Device configuration.
	 * @return List of special tasks for the device.
	 */
	protected BootloadTask[] generateAdditionalTasks(BootloadDevice device) {
		// Null means no additional tasks.
		return null;
	}
	
	/**
	 * Generates single bootloading task for device.
	 * @param device      Device configuration.
	 * @param taskType    Type of task to generate.
	 * @param deviceType  Type of device.
	 * @return Generated task.
	 */
	protected BootloadTask generateTask(BootloadDevice device, BootloadTaskType taskType, String deviceType) {
		String[] options = this.generateOptions(device, taskType, deviceType);
		// Null options mean this task type does not apply to the device, such as install on EXEC
		// or REMOTE, so no task is made.
		if (options == null) return null;
		
		// generate task with options
		BootloadTaskWithActions task = new BootloadTaskWithActions();
		task.setType(taskType);
		task.setOptions(options);
		task.setDeviceNode(this.generateDeviceNode(device));
		// The second generateDeviceNode call returns the node cached by the first. The name looks
		// like <logPath>/NND0_SN<serial>_<type>_<yyyy-MM-dd_HH-mm-ss-SSS>.html.
		task.setLog(this.logPath + File.separator + this.generateDeviceNode(device) + "_SN" + this.generateDeviceSerial(device) + "_" + taskType + "_" + LOG_DATE_FORMAT.format(Calendar.getInstance().getTime()) + ".html");
		this.generateTaskActions(task, device, taskType, deviceType);
		return task;
	}
	
	/**
	 * Adds list of tasks to task list according to device's position in build configuration.
	 * 
	 * @param device  Device configuration
	 * @param tasks   List of tasks for device.
	 * @param descs   List of descriptions for tasks.
	 */
	protected void addTasks(BootloadDevice device, BootloadTask[] tasks, BootloadTaskDescription[] descs) {
		int syncGroup = device.getSyncGroup();
		
		// get position
		int position;
		// A known group inserts its tasks just before the sync that closes it, so groups stay in
		// ascending order whatever order devices arrive in. A group equal to the count of syncs is
		// the open last group and goes to the end.
		if (syncGroup < this.syncs.size()) {
			// get position from sync group
			position = this.syncs.get(syncGroup);
		} else if (syncGroup == this.syncs.size()){
			// requested sync group is next, so it's appended to end
			position = this.tasks.size();
		} else {
			// building new sync, fill gap and then append to end
			for (int i = this.syncs.size(); i < syncGroup; i++) {
				// insert new sync task and update sync group info
				this.tasks.add(BootloadTask.createSync());
				this.descs.add(BootloadTaskDescription.DEFAULT);
				
				// The sync just appended is the last task, so its index is size - 1.
				this.syncs.add(this.tasks.size() - 1);
			}
			// new group is added at the end
			position = this.tasks.size();
		}
		
		// add tasks to list
		int added = 0;
		for (int i = 0; i < tasks.length; i++) {
			// Null tasks are skipped, but descs[i] must still match tasks[i], so both arrays share
			// the same index i.
			if (tasks[i] == null) continue;
			
			this.tasks.add(position + added, tasks[i]);
			this.descs.add(position + added, descs[i]);
			added++;
		}
		// update synchronizations, add number of new tasks to those after inserted tasks
		for (int i = syncGroup; i < this.syncs.size(); i++) {
			// syncs[k] holds the index of the sync task that closes group k, so every sync at or
			// after the insertion point moves right by the number of tasks inserted, and earlier
			// ones stay put. Example: with tasks [SYNC, SYNC, A] and syncs [0, 1], adding one task
			// of group 0 inserts it at 0 and gives syncs [1, 2].
			int newPos = this.syncs.remove(i) + added;
			this.syncs.add(i, newPos);
		}
	}
	
	/**
	 * Adds description for every task to task list.
	 * 
	 * @param listUI  Interface for task list.
	 */
	public void generateDescriptions(TaskListUserInterface listUI) {
		// Relies on tasks and descs having the same length and order.
		for (int i = 0; i < this.tasks.size(); i++) {
			BootloadTask task = this.tasks.get(i);
			BootloadTaskDescription description = this.descs.get(i);
			listUI.setDescription(task, description);			
		}
	}
	
	/**
	 * Generates descriptions for list of tasks.
	 * 
	 * @param device  Device configuration.
	 * @param tasks   Tasks to generate description for.
	 * 
	 * @return List of task descriptions for given tasks.
	 */
	protected BootloadTaskDescription[] generateDescriptions(BootloadDevice device, BootloadTask[] tasks) {
		BootloadTaskDescription[] descs = new BootloadTaskDescription[tasks.length];
		
		for (int i = 0; i < tasks.length; i++) {
			descs[i] = this.generateDescription(device, tasks[i]);
		}
		
		return descs;
	}
	
	/**
	 * Generates description for task.
	 * 
	 * @param device  Device configuration.
	 * @param task    Task to be describes.
	 * 
	 * @return Task description.
	 */
	protected BootloadTaskDescription generateDescription(BootloadDevice device, BootloadTask task) {
		String deviceName = getDeviceFromName(device.getFinalName());
		String label = null;
		String taskName;
		BootloadInterface iFace;
		
		if (device.getDiscoveryData() != null) {
			label = device.getDiscoveryData().getDiscoveryName();
		}
		
		// determine task's state and interface
		switch (task.getType()) {
		case INSTALL:
			// Install tasks are described by the UPB interface, update tasks by the regular one.
			// Other types get "N/A".
			iFace  = device.getUpbInterface();
			taskName = TASK_INSTALL;
			break;
		case UPDATE:
			iFace  = device.getInterface();
			taskName = TASK_UPDATE;
			break;
		case PRODUCTION:
		case SYNC:
		default:
			iFace  = null;
			taskName = "N/A";
			break;
		}
		
		// determine connection description for interface
		String con;
		if (iFace instanceof EthBootloadInterface) {
			con = ((EthBootloadInterface) iFace).getAddress();
		} else if (iFace instanceof UsbBootloadInterface) {
			con = ((UsbBootloadInterface) iFace).getDeviceSerial();
		} else if (iFace instanceof UartBootloadInterface) {
			con = ((UartBootloadInterface) iFace).getPort();
		} else {
			con = "N/A";
		}
		
		return new BootloadTaskDescription(taskName, con, deviceName, label, task.getDeviceNode());
	}
	
	/**
	 * Generates device node for device.
	 * 
	 * @param device  Device configuration.
	 * 
	 * @return Device node.
	 */
	protected String generateDeviceNode(BootloadDevice device) {
		String connData = null;
		
		// get interface description
		BootloadInterface iface = device.getInterface();
		// The key comes from the update interface even for install tasks. USB keys join name and
		// serial as "name:serial", and other interfaces use toString, so the interface must not be
		// null.
		if (iface instanceof EthBootloadInterface) {
			connData = ((EthBootloadInterface) iface).getAddress();
		} else if (iface instanceof UsbBootloadInterface) {
			connData = ((UsbBootloadInterface) iface).getDeviceName() + ":" + ((UsbBootloadInterface) iface).getDeviceSerial();
		} else {
			connData = iface.toString();
		}
		
		// get node
		if (this.deviceNodes.containsKey(connData)) {
			return this.deviceNodes.get(connData);
		} else {
			// Nodes are numbered in first-seen order: the first distinct connection gets "NND0",
			// the next "NND1". Devices with the same connection share a node, which actionsRemote
			// relies on.
			String deviceNode = "NND" + this.deviceNodes.size();
			this.deviceNodes.put(connData, deviceNode);
			return deviceNode;
		}
	}
	
	/**
	 * Generates device serial for device.
	 * 
	 * @param device  Device configuration.
	 * 
	 * @return Device serial.
	 */
	protected String generateDeviceSerial(BootloadDevice device) {
		String serial = null;
		if (device.getDiscoveryData() != null) {
			serial = device.getDiscoveryData().getDiscoverySerial();
		}
		if (serial == null &&
				device.getInterface() instanceof RemoteEthBootloadInterface) {
			// Falls back to the remote port id in eight hex digits, so 255 gives "0x000000FF".
			// With neither value, the device node is used, and that call also registers the node.
			serial = String.format("0x%08X", ((RemoteEthBootloadInterface) device.getInterface()).getPortId());
		}
		
		return (serial == null) ? this.generateDeviceNode(device) : serial;
	}
	
	/**
	 * Generates UPB options for device.
	 * 
	 * @param device  Device configuration.
	 * @param taskType    Task type to generate options for.
	 * @param deviceType  Type of device.
	 * 
	 * @return UPB options set for a task on given device.
	 */
	protected String[] generateOptions(BootloadDevice device, BootloadTaskType taskType, String deviceType) {
		// The device type is compared case-insensitively. An unknown type is logged and yields
		// null, so no task is created.
		switch (deviceType.toUpperCase()) {
		case "STM32":
			switch (taskType) {
			// STM32 production tasks use the update options.
			case PRODUCTION:
			case UPDATE:
				return this.optionsSTM32Update(device);
			case INSTALL:
				return this.optionsSTM32Install(device);
			case SYNC:
				return null; // sync tasks have no options
			}
			break;
		case "EXEC":
			switch (taskType) {
			case PRODUCTION:
				return null; // no production tasks
			case UPDATE:
				return this.optionsExecUpdate(device);
			case INSTALL:
				return null; // no install tasks
			case SYNC:
				return null; // sync tasks have no options
			}
			break;
		case "REMOTE":
			switch (taskType) {
			case PRODUCTION:
				return null; // no production tasks
			case UPDATE:
				return this.optionsRemoteUpdate(device);
			case INSTALL:
				return null; // no install tasks
			case SYNC:
				return null; // sync tasks have no options
			}
			break;
		default:
			LwLogger.logError("Can't generate options for " + device.getFinalName());
			break;
		}
		return null;
	}
	
	/**
	 * Generates update task options for EXEC devices.
	 * 
	 * @param device  Device configuration.
	 * 
	 * @return Options.
	 */
	protected String[] optionsExecUpdate(BootloadDevice device) {
		ArrayList<String> opts = new ArrayList<String>();
		opts.add("EXEC");
		String firmware = getDeviceFromName(device.getFinalName());
		String select   = getSelectFromName(device.getFinalName());
		
		// firmware
		if (firmware != null) {
			opts.add("--firmware");
			opts.add(firmware);
		}
		// UPB selector
		if (select != null) {
			opts.add("--select");
			opts.add(select);
			if (firmware != null && !firmware.equals(device.getDetectedName())) {
				// if update is running from different FW, UID validation won't work
				opts.add("--ignore_uid");
			}
		}
		
		BootloadInterface iFace = device.getInterface();
		// device address
		if (iFace instanceof EthBootloadInterface) {
			// EXEC reaches an Ethernet device through --ssh. Other interfaces add no address.
			opts.add("--ssh");
			opts.add(((EthBootloadInterface) iFace).getAddress());
		}
		
		// factory reset
		if (device.doFactoryReset()) opts.add("--factory_reset");
		
		// build options array
		return opts.toArray(new String[0]);
	}
	
	/**
	 * Generates install task options for STM32 devices.
	 * 
	 * @param device  Device configuration.
	 * 
	 * @return Options.
	 */
	protected String[] optionsSTM32Install(BootloadDevice device) {
		ArrayList<String> opts = new ArrayList<String>();
		opts.add("STM32UPB");
		String firmware = getDeviceFromName(device.getFinalName());
		
		// firmware
		if (firmware != null) {
			opts.add("--firmware");
			opts.add(firmware);
		}
		
		// operation type
		opts.add("--install");
		
		BootloadInterface iFace = device.getUpbInterface();
		if (iFace instanceof UsbBootloadInterface) {
			opts.add("usb");
		} else 	if (iFace instanceof UartBootloadInterface) {
			// A UART install passes port and baud rate as two bare arguments after --install, and
			// USB passes "usb". Any other interface adds nothing.
			opts.add(((UartBootloadInterface) iFace).getPort());
			opts.add(Integer.toString(((UartBootloadInterface) iFace).getBaudRate()));
		}
		
		// build options array
		return opts.toArray(new String[0]);
	}
	
	/**
	 * Generates update task options for STM32 devices.
	 * 
	 * @param device  Device configuration.
	 * 
	 * @return Options.
	 */
	protected String[] optionsSTM32Update(BootloadDevice device) {
		ArrayList<String> opts = new ArrayList<String>();
		opts.add("STM32UPB");
		String firmware = getDeviceFromName(device.getFinalName());
		String select   = getSelectFromName(device.getFinalName());
		
		// firmware
		if (firmware != null) {
			opts.add("--firmware");
			opts.add(firmware);
		}
		// UPB selector
		if (select != null) {
			opts.add("--select");
			opts.add(select);
			if (firmware != null && !firmware.equals(device.getDetectedName())) {
				// if update is running from different FW, UID validation won't work
				opts.add("--ignore_uid");
			}
		}
		
		BootloadInterface iFace = device.getInterface();
		// device address
		if (iFace instanceof EthBootloadInterface) {
			opts.add("--address");
			opts.add(((EthBootloadInterface) iFace).getAddress());
		} else if (iFace instanceof UsbBootloadInterface) {
			opts.add("--device");
			opts.add(((UsbBootloadInterface) iFace).getDeviceName());
			opts.add("--serial");
			opts.add(((UsbBootloadInterface) iFace).getDeviceSerial());
		}
		
		// The option is added whenever the package does not ask for legacy handling, regardless of
		// doFactoryReset. If the flag can't be read, legacy is assumed and the option is left out.
		// The reset then comes from a post-run action in actionsSTM32.
		if (!legacyFactoryReset(device)) {
			opts.add("--factory_reset");
		}
		
		// build options array
		return opts.toArray(new String[0]);
	}
	
	/**
	 * Generates update task options for REMOTE devices.
	 * 
	 * @param device  Device configuration.
	 * 
	 * @return Options.
	 */
	protected String[] optionsRemoteUpdate(BootloadDevice device) {
		ArrayList<String> opts = new ArrayList<String>();
		opts.add("REMOTE");
		String firmware = getDeviceFromName(device.getFinalName());
		String select   = getSelectFromName(device.getFinalName());
		
		// firmware
		if (firmware != null) {
			opts.add("--firmware");
			opts.add(firmware);
		}
		// UPB selector
		if (select != null) {
			opts.add("--select");
			opts.add(select);
		}
		
		BootloadInterface iFace = device.getInterface();
		// device address
		if (iFace instanceof RemoteEthBootloadInterface) {
			opts.add("--address");
			opts.add(((RemoteEthBootloadInterface) iFace).getAddress());
			opts.add("--portid");
			// The port id uses the same eight-digit hex format as the serial in the log name.
			opts.add(String.format("0x%08X", ((RemoteEthBootloadInterface) iFace).getPortId()));
		}
		// build options array
		return opts.toArray(new String[0]);
	}
	
	/**
	 * Generates actions for task.
	 * 
	 * @param task        Task.
	 * @param device      Device configuration.
	 * @param taskType    Task type.
	 * @param deviceType  Type of device.
	 */
	protected void generateTaskActions(BootloadTaskWithActions task, BootloadDevice device, BootloadTaskType taskType, String deviceType) {
		// EXEC devices and install tasks get no actions.
		switch (deviceType.toUpperCase()) {
		case "STM32":
			switch (taskType) {
			case PRODUCTION:
			case UPDATE:
				actionsSTM32(task, device, taskType, deviceType);
				break;
			default: break;
			}
			break;
		case "REMOTE":
			switch (taskType) {
			case PRODUCTION:
				break;
			case UPDATE:
				actionsRemote(task, device, taskType, deviceType);
				break;
			default: break;
			}
			break;
		}
	}
	
	/**
	 * Generates actions for STM32 device's task.
	 * 
	 * @param task        Task.
	 * @param device      Device configuration.
	 * @param taskType    Task type.
	 * @param deviceType  Type of device.
	 */
	protected void actionsSTM32(BootloadTaskWithActions task, BootloadDevice device, BootloadTaskType taskType, String deviceType) {
		LocalDeviceFactory devFactory = new LocalDeviceFactory();
		boolean isBlUpdate = false;
		try {
			// If the flag is missing or can't be read, this is not treated as a bootloader update.
			isBlUpdate = this.manager.getPackage().getGeneral().getAttribute("isblupdate").getValueAsBoolean();
		} catch (FirmwarePackageException e) {
		}
		
		// pre/post run actions
		boolean isScript = false;
		String preRunScript = device.getPreRunAction();
		// A .upbs script, matched case-insensitively, replaces all protocol actions below. Either
		// the pre-run or the post-run script alone is enough.
		if (preRunScript != null && preRunScript.toLowerCase().endsWith(".upbs")) {
			isScript = true;
			task.addPreRunAction(new ScriptBootloadTaskAction(preRunScript, device, this.manager));
		}
		String postRunScript = device.getPostRunAction();
		if (postRunScript != null && postRunScript.toLowerCase().endsWith(".upbs")) {
			isScript = true;
			task.addPostRunAction(new ScriptBootloadTaskAction(postRunScript, device, this.manager));
		}
		
		if (!isScript && (legacyFactoryReset(device))) {
			if (device.doEnterBootloadMode()) {
				// In legacy mode, entering bootload mode and factory reset are separate protocol
				// actions, each added only when the device asks for it.
				task.addPreRunAction(ProtocolBootloadTaskAction.createEnterBootloadAction(device, this.manager, devFactory));
			}
			if (device.doFactoryReset()) {
				task.addPostRunAction(ProtocolBootloadTaskAction.createFactoryResetAction(device, this.manager, devFactory));
			}
		} else if (!isScript) {
			// actions
			BootloadTaskAction backup    = isBlUpdate ? null : ProtocolBootloadTaskAction.createBackupAction(device, this.manager, devFactory);
			BootloadTaskAction convert   = isBlUpdate ? null : new ConvertBootloadTaskAction(device, this.manager, devFactory);
			BootloadTaskAction bootload  = ProtocolBootloadTaskAction.createEnterBootloadAction(device, this.manager, devFactory);
			BootloadTaskAction restore   = isBlUpdate ? null : ProtocolBootloadTaskAction.createRestoreAction(device, this.manager, devFactory);
			
			// link actions in task
			if (device.doEnterBootloadMode()) {
				// Pre-run actions are added in the order backup, convert, enter bootload mode.
				// With a factory reset, no backup or restore is made.
				if (!device.doFactoryReset() && !isBlUpdate) {
					task.addPreRunAction(backup);
					task.addPreRunAction(convert);
					task.linkActions(convert, backup);
				}
				task.addPreRunAction(bootload);
				if (!device.doFactoryReset() && !isBlUpdate) {
					task.addPostRunAction(restore);
					task.linkActions(restore, convert);
					if (device.getInterface() instanceof EthBootloadInterface) {
						// --restore_ip is a flag and carries no value.
						task.setOption("--restore_ip", new String[0]);
					}
				}
			}
		}
	}
	
	/**
	 * Generates actions for REMOTE device's task.
	 * 
	 * @param task        Task.
	 * @param device      Device configuration.
	 * @param taskType    Task type.
	 * @param deviceType  Type of device.
	 */
	protected void actionsRemote(BootloadTaskWithActions task, BootloadDevice device, BootloadTaskType taskType, String deviceType) {
		String deviceNode = this.generateDeviceNode(device);
		LocalDeviceFactory devFactory = new LocalDeviceFactory();
		
		// find if this device was already bootloaded
		boolean found = false;
		// this.tasks holds only the tasks of devices added earlier, not the task being built. So
		// the first REMOTE task on a device node gets the enter-bootload action, and each later
		// one marks the earlier ones with --no_execute.
		for (int i = 0; i < this.tasks.size(); i++) {
			if (deviceNode.equals(this.tasks.get(i).getDeviceNode()) &&
				this.tasks.get(i).containsOption("REMOTE") ) {
				found = true;
				// earlier REMOTE task on the same endpoint must not execute on its own
				if (!this.tasks.get(i).containsOption("--no_execute")) {
					this.tasks.get(i).setOption("--no_execute", null);
				}
			}
		}
		
		// if remote device is not yet bootloaded create action for it
		if (!found && device.doEnterBootloadMode()) {
			task.addPreRunAction(ProtocolBootloadTaskAction.createEnterBootloadAction(device, this.manager, devFactory));
		}
	}
}

package quasalor.upbsw.factory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;

import quasalor.firmwarepackage.FirmwarePackage;
import quasalor.upbsw.GUI.datamodel.task.BootloadTask;
import quasalor.upbsw.GUI.datamodel.task.BootloadTaskType;
import quasalor.upbuserinterface.UserInterface;
import quasalor.utilities.SystemInformation;

/**
 * Internal scheduler to handle and decide which task should be running and when.
 */
final class BootloaderScheduler implements Runnable 
{
    
    /**
     * Upper bound on tasks started and not yet removed from the task map.
     */
    private static final int THREAD_LIMIT = 5;
    
    /**
     * The queue in scheduling order. Finished tasks and consumed sync entries are removed from it.
     */
    private ArrayList<BootloadTask> tasks; 
    private FirmwarePackage pack; 
    private UserInterface uiPrototype; 
    private BootloaderSession session; 
    /**
     * Maps each started task to its cloned UI. The size counts started tasks, including finished
     * ones not yet removed.
     */
    private HashMap<BootloadTask,UserInterface> taskMap;
    /**
     * install is true while an INSTALL task is active. zeroboot is true when that install carries
     * --zeroboot, and both stay set until the matching task finishes.
     */
    private boolean install;
    private boolean zeroboot;
    private String installDevice;
    
    /**
     * Constructor for creating the internal scheduler.
     * 
     * @param tasks tasks to be scheduled
     * @param pack package that will be flashed the devices
     * @param uiPrototype user interface prototype that will be cloned for every device
     * @param session session of the scheduled tasks that contains running state of the tasks
     */
    public BootloaderScheduler(BootloadTask[] tasks, FirmwarePackage pack, UserInterface uiPrototype, BootloaderSession session) {
        this.tasks = new ArrayList<BootloadTask>(tasks.length);
		for (BootloadTask task : tasks) {
			this.tasks.add(task);
		}
        this.pack = pack;
        this.uiPrototype = uiPrototype;
        this.session = session;
        this.taskMap = new HashMap<BootloadTask, UserInterface>();
        this.install = false;
        this.zeroboot = false;
    }
    
    /**
     * Gets maximum number of parallel threads which are allowed to be started.
     * On Mac OS only a single parallel task is allowed if any task runs via USB.
     * @return allowed parallel threads
     */
    private int getMaxThreadCount()
    {
    	// Systems other than macOS always allow the full limit.
    	if (!SystemInformation.OsType.MAC.equals(SystemInformation.getType())) {
    		return THREAD_LIMIT;
    	}
    	
    	boolean containsUsbDevice = false;
    	for (BootloadTask task : this.tasks) {
    		// A task with neither --install nor --address counts as USB. One such task limits the
    		// whole run to one at a time. The limit is computed once, when run starts.
    		if (!task.containsOption("--install") && !task.containsOption("--address")) {
    			//Current task does not install, and does not have an address => the upgrade via USB
    			containsUsbDevice = true;
    			break;
    		}
    	}
    	
    	return containsUsbDevice ? 1 : THREAD_LIMIT;
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    public void run() {
    	int maxThreadCount = this.getMaxThreadCount();
        // The scheduler state is set before any task starts, so removing a UI cannot finish the
        // session while tasks are still queued.
        this.session.setSchedulerState(true);
        
        try {
            while (!this.session.isUserStopped()) {
                
                // Each pass of the loop starts after a 100 ms pause.
                try { Thread.sleep(100); } catch (InterruptedException e) {}
                
                // Get the next task for running
                HashSet<String> blacklist = new HashSet<String>();
                BootloadTask selectedTask = null; // Find valid task
                Iterator<BootloadTask> i = this.tasks.iterator();
                while (i.hasNext()) {
                    BootloadTask task = i.next();
                    
                    // Wait for queued tasks if there is a sync running
                    if (task.getType().equals(BootloadTaskType.SYNC)) {
                        selectedTask = task;
                        break;
                    }
                    
                    // Skip and remove finished tasks from list 
                    if(checkRunningDevice(task.getDeviceNode())) {
                        if (this.taskMap.containsKey(task) && checkFinishedTask(task)) {
                            this.taskMap.remove(task);
                            i.remove();
                        }
                        continue;
                    }
                    
                    // Find the first matching task for the device with the correct order
                    selectedTask = findForDevice(task.getDeviceNode(), blacklist);
                    if (selectedTask != null) {
                        break;
                    }
                }
                
                // Wait until the next task can be started
                if (selectedTask == null) {
                    // Finish the thread when all the tasks are finished
                    if (this.tasks.size() == this.taskMap.size()) {
                        break;
                    }
                    sleep();
                } else {
                    
                    // Handle sync operation
                    if (selectedTask.getType().equals(BootloadTaskType.SYNC)) {
                        int syncIndex = this.tasks.indexOf(selectedTask);
                        
                        // Wait until the sync is the first or the last queued task
                        if (syncIndex != 0 && syncIndex < this.tasks.size() - 1) {
                            sleep();
                            continue;
                        }
                        
                        // Wait for the time given in the sync options
                        String wait = selectedTask.getOptionsAsString();
                        try {
                            // The options are read as milliseconds. A non-numeric value skips the
                            // wait, but the sync is still removed.
                            Thread.sleep(Integer.parseInt(wait));
                        } catch (Exception e) {
                        }

                        this.tasks.remove(selectedTask);
                        continue;
                    }
                    
                    // Check if thread limit is reached for starting another instance
                    if (this.taskMap.size() >= maxThreadCount) {
                        sleep();
                        continue;
                    }
                    
                    // Handle zeroboot the instances
                    if (selectedTask.getType().equals(BootloadTaskType.INSTALL)) {
                        if (selectedTask.containsOption("--zeroboot")) {
                            this.zeroboot = true;
                        }
                        this.install = true;
                        this.installDevice = selectedTask.getDeviceNode();
                    }
                    
                    // Run selected valid task
                    UserInterface ui = this.uiPrototype.clone();
                    this.taskMap.put(selectedTask, ui);
                    BootloaderFactory.getInstance().runTask(this.pack, ui, selectedTask, this.session);
                }
            
            }
        } finally {
            // The finally block also runs when runTask throws. It clears the scheduler flag and
            // finishes the session if no UI is left, else the last UI removal finishes it.
            this.session.setSchedulerState(false);
            this.taskMap.clear();
            this.tasks.clear();
        }
    }
    
    /**
     * Checks if a device is currently running.
     * 
     * @param device device to be checked
     * @return true if in a running state, false otherwise
     */
    private boolean checkRunningDevice(String device) {
        for (BootloadTask t : this.taskMap.keySet()) {
            if (t.getDeviceNode().equals(device)) {
                return true;
            }
        }
        return false;
    }
    
    /**
     * Checks if a task is finished or not.
     * 
     * @param task task to be checked
     * @return true if the task is finished, false otherwise
     */
    private boolean checkFinishedTask(BootloadTask task) {
        UserInterface ui = this.taskMap.get(task);
        if (ui != null && ui.isFinished()) {
            // Install state clears when a plain INSTALL finishes, or when the PRODUCTION task
            // of the installing device finishes during a zeroboot.
            if((task.getType().equals(BootloadTaskType.INSTALL) && !this.zeroboot) || (task.getType().equals(BootloadTaskType.PRODUCTION) && this.zeroboot && task.getDeviceNode().equals(this.installDevice))) {
                this.install = false;
                this.zeroboot = false;
            }
            return true;
        }
        return false;
    }
    
    /**
     * Finds the first task for a device if the blacklist does not contain the device.
     * 
     * @param device device to be found
     * @param blacklist list of blacklisted devices for searching
     * @return found task
     */
    private BootloadTask findForDevice(String device, HashSet<String> blacklist) {
        BootloadTask selectedTask = null; 
        
        // Check if the device will be running on another task already
        if (blacklist.contains(device)) {
            return selectedTask;
        }
        
        // Look for the task with the highest priority for a device
        Iterator<BootloadTask> j = this.tasks.iterator();
        // Scans up to the first sync and keeps the device's task whose type compares lowest. On
        // equal types the earliest queued task stays.
        while (j.hasNext()) {
           
            // Check if selected task is not null
            BootloadTask found = findNextForDevice(j, device);
            if (found == null) {
                break;
            }
            
            // Replace task when running task priority is lower
            if (selectedTask == null || selectedTask.getType().compareTo(found.getType()) > 0) {
                selectedTask = found;
                continue;
            }
        }
        
        // Check the install options to allow only one parallel firmware update 
        // Also restricts the other tasks for the device
        if (selectedTask != null && selectedTask.getType().equals(BootloadTaskType.INSTALL)) {
            // While an install is active, another install is refused and the device is blacklisted
            // for the rest of this pass.
            if (this.install) {
                blacklist.add(device);
                selectedTask = null;
            }
        }
        
        return selectedTask;
    }
    
    /**
     * Looks for next for a device.
     * 
     * @param i iterator to be searching
     * @param device device to be looked for
     * @return  null when no tasks found, task otherwise
     */
    private BootloadTask findNextForDevice(Iterator<BootloadTask> i, String device) {
        while (i.hasNext()) {
            BootloadTask task = i.next();
            
            // Check for global sync
            if (task.getType().equals(BootloadTaskType.SYNC)) {
                // The search never looks past a sync.
                return null;
            }
            
            // Check for other devices
            if (task.getDeviceNode().equals(device)) {
                return task;
            }
        }
        return null;
    }
    
    /**
     * Sleeps for 100 ms.
     */
    private void sleep() {
        try { 
            Thread.sleep(100); 
        } catch (InterruptedException e) {
        }  
    }
    
}

/*
 * Turns the configured devices into one ordered list of bootload tasks. The public generateTasks
 * resets the shared lists, active device and log path. It then builds up to three tasks per device
 * from its Options and places them with addTasks into the slot of the device's sync group, where
 * sync marker tasks separate the groups. Every call works on the same singleton fields, and the
 * private methods read the values that call has just set.
 */
package quasalor.upbsw.GUI.advanced.devices;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;

import quasalor.upbsw.GUI.datamodel.devices.library.BootloadInformation;
import quasalor.upbsw.GUI.datamodel.task.BootloadTask;
import quasalor.upbsw.GUI.datamodel.task.BootloadTaskType;

class TaskGenerator {
    // The system property zerobootAddress points it elsewhere, e.g. at this machine for tests.
    private static final String ZEROBOOT_ADDRESS = System.getProperty("zerobootAddress", "172.16.0.15");                                                                   
    /**
     * Log file name; e.g. logPath "logs", node "N1" and a type whose string form is PRODUCTION
     * give logs, the separator, then N1_PRODUCTION.html.
     */
    private static final String LOG_FORMAT = "%s"+File.separator+"%s_%s.html";
    /**
     * Semicolon-separated option templates whose %s slots generateTask fills with the COM port,
     * the IP address or the zeroboot address, and for AM18XX also the device node as the --cpu
     * value.
     */
    private static final String OPTIONS_INSTALL_STM32 = "STM32UPB; --install; %s; 115200";                                              
    private static final String OPTIONS_UPDATE_STM32 = "STM32UPB; --address; %s; --no_execute";                                         
    private static final String OPTIONS_INSTALL_AM18XX = "AM18XX; --install; %s; 115200; --cpu; %s";                                    
    private static final String OPTIONS_UPDATE_AM18XX = "AM18XX; --install; %s; 115200; --cpu; %s; --no_uboot; --no_kernel";           
    private static final String OPTIONS_UPDATE_EXEC = "EXEC; --ssh; %s";
        
    private static TaskGenerator instance = null;
    private ArrayList<BootloadTask> tasks = new ArrayList<BootloadTask>();                                                                
    /**
     * Index in tasks of the marker that closes each sync group: group g's tasks lie between marker
     * g-1 and marker g.
     */
    private ArrayList<Integer> syncs = new ArrayList<Integer>();
    private String activeDevice;
    private String logPath;                                                                                                          
    
    public static TaskGenerator getInstance() {
        if (instance == null)
            instance = new TaskGenerator();
        
        return instance;
    }
    
    private TaskGenerator() { }
    
    public synchronized BootloadTask[] generateTasks(Device[] devices, String activeDevice, String logPath) {
        // Both lists are reused, so each call starts from empty; toArray hands back a separate
        // array.
        tasks.clear();
        syncs.clear();
        this.activeDevice = activeDevice;
        this.logPath = logPath;
        
        for (Device device : devices) {
            generateTasks(device);
        }
        
        // drop leading sync markers
        Iterator<BootloadTask> i = tasks.iterator();
        // Leading markers appear when group 0 is empty; e.g. a single device in group 2 gives
        // SYNC, SYNC, then its tasks, and only its tasks remain.
        while (i.hasNext()) {
            BootloadTask task = i.next();
            if (BootloadTaskType.SYNC.equals(task.getType())) {
                i.remove();
            }
            else {
                break;
            }
        }
        
        return tasks.toArray(new BootloadTask[0]);
    }
    
    private void generateTasks(Device device) {
        // Slots stay null for steps that the task type or device type does not produce, and
        // addTasks skips them; NONE leaves all three null, yet its group's markers are still
        // created.
        BootloadTask[] tasks = new BootloadTask[3];
        Options.TaskType taskType = device.getOptions().getTaskType();
        
        switch (taskType) {
            case ZEROBOOT:
                tasks[0] = generateTask(device, BootloadTaskType.INSTALL, true);
                tasks[1] = generateTask(device, BootloadTaskType.PRODUCTION, true);
                tasks[2] = generateTask(device, BootloadTaskType.UPDATE, false);
                break;
            case EUPDATE:
                tasks[0] = generateTask(device, BootloadTaskType.INSTALL, false);
                tasks[1] = generateTask(device, BootloadTaskType.UPDATE, false);
                break;
            case UPDATE:
            case UPDATE_SELECTED:
                tasks[0] = generateTask(device, BootloadTaskType.UPDATE, false);
                break;
        }
        
        // The active device is matched by node name, ignoring case.
        addTasks(tasks, device.getOptions().getBootloadInfo().getSyncGroup() ,activeDevice.equalsIgnoreCase(device.getNode()));
    }
    
    /**
     * Returns null for device types other than STM32, AM18XX, SBC and EXEC (matched upper-cased),
     * and for INSTALL on SBC or EXEC, so such steps are dropped.
     */
    private BootloadTask generateTask(Device device, BootloadTaskType taskType, boolean zeroboot) {
        BootloadInformation info = device.getOptions().getBootloadInfo();
        String firmware = device.getOptions().getFirmware();
        String select = device.getOptions().getSelect();
        BootloadTask task = null;
        
        switch (info.getType().toUpperCase()) {
            case "STM32":
                switch (taskType) {
                    case INSTALL:
                        task = new BootloadTask();
                        task.setOptions(String.format(OPTIONS_INSTALL_STM32, info.getComPort()));
                        if (zeroboot) task.setOption("--zeroboot");
                        break;
                    case PRODUCTION:
                        task = new BootloadTask();
                        // Only the production step of a zeroboot run targets ZEROBOOT_ADDRESS;
                        // otherwise the device's own IP is used.
                        task.setOptions(String.format(OPTIONS_UPDATE_STM32, zeroboot ? ZEROBOOT_ADDRESS : info.getIpAddress()));
                        if (zeroboot) task.setOption("--zeroboot");
                        task.setOption("--production");
                        task.setOption("--ignore_uid");
                        break;
                    case UPDATE:
                        task = new BootloadTask();
                        task.setOptions(String.format(OPTIONS_UPDATE_STM32, info.getIpAddress()));
                        break;
                }
                break;
            case "AM18XX":
                switch (taskType) {
                    case INSTALL:
                        task = new BootloadTask();                        
                        // AM18XX tasks go over the COM port with the node as --cpu; production and
                        // update use the template with --no_uboot and --no_kernel.
                        task.setOptions(String.format(OPTIONS_INSTALL_AM18XX, info.getComPort(), device.getNode()));
                    break;
                    case PRODUCTION:
                        task = new BootloadTask();                        
                        task.setOptions(String.format(OPTIONS_UPDATE_AM18XX, info.getComPort(), device.getNode()));
                        task.setOption("--production");
                        break;
                    case UPDATE:
                        task = new BootloadTask();                        
                        task.setOptions(String.format(OPTIONS_UPDATE_AM18XX, info.getComPort(), device.getNode()));
                        break;
                }
                break;
            case "SBC":
            case "EXEC":
                switch (taskType) {
                    case PRODUCTION:
                        task = new BootloadTask();                        
                        task.setOptions(String.format(OPTIONS_UPDATE_EXEC, info.getIpAddress()));
                        task.setOption("--production");
                    break;
                    case UPDATE:
                        task = new BootloadTask();                        
                        task.setOptions(String.format(OPTIONS_UPDATE_EXEC, info.getIpAddress()));
                        break;
                }
                break;
        }
        
        // Common settings apply only to built tasks; null or empty firmware, select or log path
        // add nothing.
        if (task == null) return null;
        
        task.setType(taskType);
        task.setDeviceNode(device.getNode());
        if (firmware != null && !firmware.isEmpty()) task.setOption("--firmware", firmware);
        if (select != null && !select.isEmpty()) task.setOption("--select", select);   
        if (logPath != null && !logPath.isEmpty()) task.setLog(String.format(LOG_FORMAT, logPath, device.getNode(), taskType));
        
        return task;
    }
    
    private void addTasks(BootloadTask[] tasks, int syncGroup, boolean isActiveDevice) {
        int position, added = 0;                                
        
        // insert position within the sync group, creating missing sync markers
        if (syncGroup < syncs.size()) {
            // Existing group: insert just before its closing marker, so later devices of the group
            // follow earlier ones.
            position = syncs.get(syncGroup);
        }
        else if (syncGroup == syncs.size()) {
            // Next group: append after the last marker; this group gets no closing marker until a
            // higher group arrives.
            position = this.tasks.size();        
        }
        else {
            // Higher group: close each group from syncs.size() to syncGroup-1 with a marker, then
            // append; e.g. tasks [A] and group 1 give [A, SYNC], syncs [1], and B goes to index 2.
            for (int i=syncs.size(); i<syncGroup; i++) {
                this.tasks.add(BootloadTask.createSync());
                syncs.add(this.tasks.size()-1);
            }                                
            position = this.tasks.size();
        }
                
        // active device has to be the first task of its sync group
        if (isActiveDevice) {
            if (syncGroup == 0) {
                position = 0;
            }
            else {
                // First slot of the group, right after the previous group's marker, which the
                // branches above have always created by now.
                position  = syncs.get(syncGroup-1)+1;                
            }
        }
                
        // add tasks into sync group
        for (int i=0; i<tasks.length; i++) {            
            if (tasks[i] != null) {
                this.tasks.add(position+added, tasks[i]); 
                added++;
            }
        }
        
        // shift synchronizing markers
        for (int i=syncGroup; i<syncs.size(); i++) {
            // Every marker from syncGroup on sits at or after the insert point and moves by the
            // count added; e.g. [A, SYNC, B] with syncs [1] plus C in group 0 gives [A, C, SYNC,
            // B] and syncs [2].
            int newPos = syncs.remove(i)+added;
            syncs.add(i, newPos);
        }        
    }       
    
}

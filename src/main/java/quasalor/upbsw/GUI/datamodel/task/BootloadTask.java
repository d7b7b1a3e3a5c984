package quasalor.upbsw.GUI.datamodel.task;

import java.util.ArrayList;

import quasalor.stm32upb.deviceinfo.InformationAcquisitor;

/**
 * Data model for each single bootloader task.
 *
 */
public class BootloadTask {

    public static final String NO_NODE_DEVICE = "NND";

    public static final String SYNC_DEVICE = "SYNC";

    public static final String DEFAULT_DEVICE = "<unknown device>";

    private BootloadTaskType type;

    private BootloadTaskOptions options;

    // note: NND means no node device, SYNC means sync task
    private String deviceNode;

    private String log;

    private InformationAcquisitor ia;

    /**
     * Initialize empty task object.
     */
    public BootloadTask() {
        // The default task is UPDATE with node NND and no options. The information acquisitor
        // stays null until it is set.
        type = BootloadTaskType.UPDATE;
        deviceNode = NO_NODE_DEVICE;
        options = new BootloadTaskOptions();
        log = "";
    }

    /**
     * Initialize task object from parameters.
     *
     * @param type the type of task
     * @param deviceNode the node device
     * @param options the semicolon separated input options
     * @param log the log
     */
    public BootloadTask(BootloadTaskType type, String deviceNode, String options, String log) {
        // The options are parsed before the node is set. setDeviceNode turns a null or empty node
        // into NND.
        this.type = type;
        this.log = log;
        this.options = new BootloadTaskOptions();
        this.options.setAll(options);
        setDeviceNode(deviceNode);
    }

    /**
     * Initialize task object from parameters.
     *
     * @param type the type of task
     * @param deviceNode the node device
     * @param options the array of options
     * @param log the log
     */
    public BootloadTask(BootloadTaskType type,String deviceNode, String[] options, String log) {
        this.type = type;
        this.log = log;
        this.options = new BootloadTaskOptions();
        this.options.setAll(options);
        setDeviceNode(deviceNode);
    }

    /**
     * Creates a SYNC task.
     *
     * @return the generated task object
     */
    public static BootloadTask createSync() {
        BootloadTask task = new BootloadTask();
        task.setType(BootloadTaskType.SYNC);
        task.setDeviceNode(SYNC_DEVICE);
        return task;
    }

    public BootloadTaskType getType() {
        return type;
    }

    public void setType(BootloadTaskType type) {
        this.type = type;
    }

    public String getDeviceNode() {
        return deviceNode;
    }

    /**
     * The node is stored upper-cased, and null or empty becomes NND. fromString writes the node
     * token directly and skips this step.
     */
    public void setDeviceNode(String deviceNode) {
        if(deviceNode != null && !deviceNode.isEmpty())
            this.deviceNode = deviceNode.toUpperCase();
        else
            this.deviceNode = NO_NODE_DEVICE;
    }

    public boolean isDeviceNodeEmpty() {
        // The check uses startsWith, so any node beginning with NND counts as empty. The test is
        // case-sensitive.
        return deviceNode.startsWith(NO_NODE_DEVICE);
    }

    public boolean containsOption(String option) {
        return options.contains(option);
    }

    public String[] getOptions() {
        return options.getAll();
    }

    public String getOptionsAsString() {
        return options.toString();
    }

    public String[] getOption(String option) {
        return options.get(option);
    }

    public void setOptions(String[] options) {
        this.options.setAll(options);
    }

    public void setOptions(String options) {
        this.options.setAll(options);
    }

    /**
     * Sets the option values for a specific option.
     *
     * @param option the option name
     * @param values the value that has to be assigned
     */
    public void setOption(String option, String... values) {
        options.set(option, values);
    }

    public String getLog() {
        return log;
    }

    public void setLog(String log) {
        this.log = log;
    }

    public InformationAcquisitor getInformationAcquisitor() {
        return ia;
    }

    public void setInformationAcquisitor(InformationAcquisitor ia) {
        this.ia = ia;
    }

    /**
     * Sets the data of the task from a string (of that format that can be acquired via the
     * {@link #toString()} method).
     *
     * @param string the input string
     */
    public void fromString(String string) {
        // Reads the toString layout: type, node, then options. Fewer than two tokens leaves the
        // task unchanged, and an unknown type keeps the current one. Semicolons are stripped from
        // option tokens, so "UPDATE N1 --a; b" gives the options [--a, b].
        String[] s = string.split(" ");
        if(s.length < 2)  return;
        ArrayList<String> options = new ArrayList<>();
        for(int i=0; i < s.length; i++)
            switch(i) {
                case 0:
                    try {
                        type = BootloadTaskType.parseString(s[i]);
                    } catch (Exception e) {
                    }
                break;
                case 1:
                    deviceNode = s[i];
                break;
                default:
                    options.add(s[i].replace(";", ""));
            }
        this.options = new BootloadTaskOptions();
        this.options.setAll(options.toArray(new String[0]));
    }

    @Override
    public String toString() {
        // Type, node and options joined by "; ", e.g. "UPDATE NND --a; b", which fromString reads
        // back.
        return type.toString().toUpperCase()+" "+deviceNode+" "+getOptionsAsString();
    }
}

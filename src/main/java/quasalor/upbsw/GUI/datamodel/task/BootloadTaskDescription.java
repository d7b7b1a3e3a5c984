/*
 * Holds the description of one bootloader task: task text, connection, device name, device label
 * and device node, all set only in the constructors.
 */
package quasalor.upbsw.GUI.datamodel.task;

/**
 * Contains a simple definition of a {@link quasalor.upbsw.GUI.datamodel.task.BootloadTask}. It
 * can be used also to add/update devices.
 *
 */
public class BootloadTaskDescription {

    /**
     * Shared placeholder whose four text fields are "N/A" and whose node is NO_NODE_DEVICE through
     * the four-argument constructor.
     */
    public static final BootloadTaskDescription DEFAULT = new BootloadTaskDescription(
            "N/A","N/A","N/A","N/A"
    );

    private String task;

    private String connection;

    private String deviceName;

    private String deviceLabel;

    private String deviceNode;

    public BootloadTaskDescription(String task, String connection, String deviceName, String deviceLabel) {
        // Without an explicit node, BootloadTask.NO_NODE_DEVICE is used, the same marker
        // BootloadTask stores for a null or empty node.
        this(task,connection,deviceName,deviceLabel,BootloadTask.NO_NODE_DEVICE);
    }

    public BootloadTaskDescription(String task, String connection, String deviceName, String deviceLabel,
                                   String deviceNode) {
        this.task = task;
        this.connection = connection;
        this.deviceName = deviceName;
        this.deviceLabel = deviceLabel;
        this.deviceNode = deviceNode;
    }

    public String getTask() {
        return task;
    }

    public String getConnection() {
        return connection;
    }

    public String getDeviceName() {
        return deviceName;
    }

    public String getDeviceLabel() {
        return deviceLabel;
    }

    public String getDeviceNode() {
        return deviceNode;
    }
}

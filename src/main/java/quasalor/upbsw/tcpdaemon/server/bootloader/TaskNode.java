/*
 * Represents one bootloader task as an LW3 node named "TASK" plus the task id. Three properties
 * hold the task's setup: type, target device node and options. The Status properties carry its
 * live state, which the console user interface writes while the task runs. The methods setInput,
 * setConfirm and setFirmware pass a client's answers to the registered TaskActions handler.
 * Everything is readable by default, and setOwner gives one owner write access to the setup
 * properties and the methods.
 */
package quasalor.upbsw.tcpdaemon.server.bootloader;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;

import quasalor.protocol.server.lw3.access.AccessID;
import quasalor.protocol.server.lw3.access.Rights;
import quasalor.protocol.server.lw3.tree.Method;
import quasalor.protocol.server.lw3.tree.MethodException;
import quasalor.protocol.server.lw3.tree.Node;
import quasalor.protocol.server.lw3.tree.Property;
import quasalor.protocol.server.lw3.utilities.BinaryOutput;
import quasalor.stm32upb.deviceinfo.InformationAcquisitor;
import quasalor.upbsw.GUI.datamodel.task.BootloadTaskStatus;
import quasalor.upbsw.GUI.datamodel.task.BootloadTaskType;
import quasalor.utilities.logger.LwLogger;

class TaskNode extends Node {

  public static final String NODE_ALIAS = "TASK";

  private static final String PROP_STATUS = "Status";
  private static final String DESC_STATUS = "The status of the task";
  private static final String PROP_TASK_TYPE = "TaskType";
  private static final String DESC_TASK_TYPE = "The type of the task";
  private static final String PROP_DEVICE_NODE = "DeviceNode";
  private static final String DESC_DEVICE_NODE = "The node name of the target device";
  private static final String PROP_OPTIONS = "Options";
  private static final String DESC_OPTIONS = "The bootloader options of the task";

  private static final String DESC_STAT = "Bootloader status information";
  private static final String PROP_STAT_INFO = "StatusInformation";
  private static final String PROP_STAT_WARN = "StatusWarning";
  private static final String PROP_STAT_ERR = "StatusError";
  private static final String PROP_STAT_SUCC = "StatusSuccess";
  private static final String PROP_STAT_TAB = "StatusTable";
  private static final String PROP_STAT_TOTAL_PROG = "StatusTotalProgress";
  private static final String PROP_STAT_PROG = "StatusProgress";
  private static final String PROP_STAT_IN = "StatusInput";
  private static final String PROP_STAT_CONF = "StatusConfirm";
  private static final String PROP_STAT_FW = "StatusFirmware";
  private static final String PROP_STAT_IA = "StatusInformationAcquisitor";

  private static final String METH_STAT_IN = "setInput";
  private static final String DESC_STAT_IN = "[<input>] Provide user input for the task";
  private static final String METH_STAT_CONF = "setConfirm";
  private static final String DESC_STAT_CONF = "[int<confirmation> {-1:cancel, 0:no, 1:yes}] Provide user confirmation for the task";
  private static final String METH_STAT_FW = "setFirmware";
  private static final String DESC_STAT_FW = "[<firmware>] Provide user selected firmware for the task";

  private TaskActions taskActions;

  TaskNode(int taskId, BootloadTaskType taskType, String deviceNode, String options) {
    super("TASK" + taskId);
    // Everyone gets read access by default; write access is granted per owner in setOwner.
    access.setDefaultRights(Rights.READ);

    addProperty(PROP_STATUS, BootloadTaskStatus.READY.toString().toLowerCase(), true).setDescription(DESC_STATUS);
    // The validator accepts a number or a name and stores the lower-case type name, so a client
    // may write either form.
    addProperty(new Property(PROP_TASK_TYPE, BootloadTaskType.UPDATE.toString(), true, new TaskTypeValidator())).setDescription(DESC_TASK_TYPE);
    addProperty(PROP_DEVICE_NODE, "", true).setDescription(DESC_DEVICE_NODE);
    addProperty(PROP_OPTIONS, "", true).setDescription(DESC_OPTIONS);

    addProperty(PROP_STAT_INFO, "", true).setDescription(DESC_STAT);
    addProperty(PROP_STAT_WARN, "", true).setDescription(DESC_STAT);
    addProperty(PROP_STAT_ERR, "", true).setDescription(DESC_STAT);
    addProperty(PROP_STAT_SUCC, "", true).setDescription(DESC_STAT);
    addProperty(PROP_STAT_TAB, "", true).setDescription(DESC_STAT);
    addProperty(Property.createIntegerProperty(PROP_STAT_TOTAL_PROG, 0, true)).setDescription(DESC_STAT);
    addProperty(Property.createIntegerProperty(PROP_STAT_PROG, 0, true)).setDescription(DESC_STAT);
    addProperty(PROP_STAT_IN, "", true).setDescription(DESC_STAT);
    addProperty(PROP_STAT_CONF, "", true).setDescription(DESC_STAT);
    addProperty(PROP_STAT_FW, "", true).setDescription(DESC_STAT);
    addProperty(PROP_STAT_IA, "", true).setDescription(DESC_STAT);

    addMethod(new SetInputMethod());
    addMethod(new SetConfirmationMethod());
    addMethod(new SetFirmwareMethod());

    // Initial values go through the setters so they are normalised the same way; for example,
    // device node "dev1" is stored as "DEV1". deviceNode must not be null.
    setTaskType(taskType);
    setDeviceNode(deviceNode);
    setOptions(options);
  }

  /**
   * Moves write access from oldOwner to newOwner: oldOwner's rights are set to null before
   * newOwner gets READ_WRITE. The status properties are not touched and keep the default rights.
   */
  void setOwner(AccessID oldOwner, AccessID newOwner) {
    getProperty(PROP_TASK_TYPE).setAccess(oldOwner, null);
    getProperty(PROP_TASK_TYPE).setAccess(newOwner, Rights.READ_WRITE);
    getProperty(PROP_DEVICE_NODE).setAccess(oldOwner, null);
    getProperty(PROP_DEVICE_NODE).setAccess(newOwner, Rights.READ_WRITE);
    getProperty(PROP_OPTIONS).setAccess(oldOwner, null);
    getProperty(PROP_OPTIONS).setAccess(newOwner, Rights.READ_WRITE);
    for (Method method : methods) {
      method.setAccess(oldOwner, null);
      method.setAccess(newOwner, Rights.READ_WRITE);
    }
  }

  BootloadTaskType getTaskType() {
    // Parses the lower-case name stored by setTaskType back into the enum.
    return BootloadTaskType.parseString(getProperty(PROP_TASK_TYPE).getValue());
  }

  void setTaskType(BootloadTaskType taskType) {
    getProperty(PROP_TASK_TYPE).setValue(taskType.toString().toLowerCase());
  }

  String getDeviceNode() {
    return getProperty(PROP_DEVICE_NODE).getValue();
  }

  void setDeviceNode(String deviceNode) {
    getProperty(PROP_DEVICE_NODE).setValue(deviceNode.toUpperCase());
  }

  String getOptions() {
    return getProperty(PROP_OPTIONS).getValue();
  }

  void setOptions(String options) {
    getProperty(PROP_OPTIONS).setValue(options);
  }

  /**
   * Swaps type, device node and options with other. Both nodes' property maps stay locked, so code
   * that locks the same maps never sees a half-done swap. The values of other are first copied
   * into temporaries. The device node is upper-cased again, which leaves it unchanged.
   */
  void exchange(TaskNode other) {
    synchronized (other.properties) {
      BootloadTaskType tempTaskType = other.getTaskType();
      String tempDeviceNode = other.getDeviceNode();
      String tempOptions = other.getOptions();
      synchronized (this.properties) {
        other.setTaskType(this.getTaskType());
        other.setDeviceNode(this.getDeviceNode());
        other.setOptions(this.getOptions());
        this.setTaskType(tempTaskType);
        this.setDeviceNode(tempDeviceNode);
        this.setOptions(tempOptions);
      }
    }
  }

  void setTaskActionsHandler(TaskActions taskActions) {
    this.taskActions = taskActions;
  }

  /**
   * Returns every status property to its initial value; the setup properties and the registered
   * handler are kept.
   */
  void resetStatus() {
    setStatus(BootloadTaskStatus.READY);
    setStatusInformation("");
    setStatusWarning("");
    setStatusError("");
    setStatusSuccess("");
    setStatusTable("");
    setStatusTotalProgress(0);
    setStatusProgress(0);
    setStatusInput("");
    setStatusConfirmation("");
    setStatusFirmware("");
    setStatusInformationAcquisitor(null);
  }

  void setStatus(BootloadTaskStatus status) {
    getProperty(PROP_STATUS).setValue(status.toString().toLowerCase());
  }

  void setStatusInformation(String statusInformation) {
    getProperty(PROP_STAT_INFO).setValue(statusInformation);
  }

  void setStatusWarning(String statusWarning) {
    getProperty(PROP_STAT_WARN).setValue(statusWarning);
  }

  void setStatusError(String statusError) {
    getProperty(PROP_STAT_ERR).setValue(statusError);
  }

  void setStatusSuccess(String statusSuccess) {
    getProperty(PROP_STAT_SUCC).setValue(statusSuccess);
  }

  void setStatusTable(String statusTable) {
    getProperty(PROP_STAT_TAB).setValue(statusTable);
  }

  void setStatusTotalProgress(int statusTotalProgress) {
    getProperty(PROP_STAT_TOTAL_PROG).setValue(Integer.toString(statusTotalProgress));
  }

  void setStatusProgress(int statusProgress) {
    getProperty(PROP_STAT_PROG).setValue(Integer.toString(statusProgress));
  }

  void setStatusInput(String statusInput) {
    getProperty(PROP_STAT_IN).setValue(statusInput);
  }

  String getStatusInput() {
    return getProperty(PROP_STAT_IN).getValue();
  }

  void setStatusConfirmation(String statusConfirmation) {
    getProperty(PROP_STAT_CONF).setValue(statusConfirmation);
  }

  String getStatusConfirmation() {
    return getProperty(PROP_STAT_CONF).getValue();
  }

  void setStatusFirmware(String statusFirmware) {
    getProperty(PROP_STAT_FW).setValue(statusFirmware);
  }

  String getStatusFirmware() {
    return getProperty(PROP_STAT_FW).getValue();
  }

  /**
   * Publishes the acquisitor as Java-serialized bytes, encoded to text by BinaryOutput; null gives
   * an empty string.
   */
  void setStatusInformationAcquisitor(InformationAcquisitor ia) {
    String encodedIa = "";
    if (ia != null) {
      ObjectOutputStream oos;
      try {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        oos = new ObjectOutputStream(bos);
        oos.writeObject(ia);
        // Closing flushes the object stream's buffer, so it must come before toByteArray or the
        // bytes would be incomplete.
        oos.close();
        bos.close();

        encodedIa = BinaryOutput.encode(bos.toByteArray());
      }
      catch (IOException e) {
        // On failure the error is logged and the property is set to the empty string, just as for
        // null.
        LwLogger.logException(e);
      }
    }
    getProperty(PROP_STAT_IA).setValue(encodedIa);
  }

  /**
   * Each method here takes exactly one argument and replies "OK". If no handler is registered, the
   * value is dropped but the reply is still "OK".
   */
  private class SetInputMethod extends Method {

    public SetInputMethod() {
      super(METH_STAT_IN);
      // Read by default, like the node itself; setOwner raises the owner to READ_WRITE.
      access.setDefaultRights(Rights.READ);
    }

    @Override
    public String call(Node node, String[] arguments, AccessID transmitter) throws MethodException {
      checkArgumentCount(arguments, 1);
      if (taskActions != null) {
        taskActions.setInput(arguments[0]);
      }
      return "OK";
    }

    @Override
    public String getDescription(Node node) {
      return DESC_STAT_IN;
    }

  }

  private class SetConfirmationMethod extends Method {

    public SetConfirmationMethod() {
      super(METH_STAT_CONF);
      access.setDefaultRights(Rights.READ);
    }

    @Override
    public String call(Node node, String[] arguments, AccessID transmitter) throws MethodException {
      checkArgumentCount(arguments, 1);
      if (taskActions != null) {
        // The value is converted to int but not range-checked here; the waiting delegate returns
        // it as given.
        taskActions.setConfirmation(convertArgumentToInt(arguments[0]));
      }
      return "OK";
    }

    @Override
    public String getDescription(Node node) {
      return DESC_STAT_CONF;
    }

  }

  private class SetFirmwareMethod extends Method {

    public SetFirmwareMethod() {
      super(METH_STAT_FW);
      access.setDefaultRights(Rights.READ);
    }

    @Override
    public String call(Node node, String[] arguments, AccessID transmitter) throws MethodException {
      checkArgumentCount(arguments, 1);
      if (taskActions != null) {
        taskActions.setFirmware(arguments[0]);
      }
      return "OK";
    }

    @Override
    public String getDescription(Node node) {
      return DESC_STAT_FW;
    }

  }

  /**
   * Implemented by the console user interface's delegate, which stores each value for the prompt
   * waiting on it.
   */
  interface TaskActions {

    void setInput(String input) throws MethodException;
    void setConfirmation(int confirm) throws MethodException;
    void setFirmware(String firmware) throws MethodException;

  }

}

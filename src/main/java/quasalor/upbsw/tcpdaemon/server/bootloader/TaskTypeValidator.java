/*
 * Normalises a task-type value. A number is looked up with parseInteger and any other text with
 * parseString. The result is the lower-case type name, or null if the lookup fails; a failed
 * number lookup does not fall back to the name.
 */
package quasalor.upbsw.tcpdaemon.server.bootloader;

import quasalor.protocol.server.lw3.tree.PropertyValueValidator;
import quasalor.upbsw.GUI.datamodel.task.BootloadTaskType;

class TaskTypeValidator implements PropertyValueValidator {

  public static String validate(String taskTypeStr) {
    BootloadTaskType taskType = null;

    try {
      try {
        taskType = BootloadTaskType.parseInteger(Integer.parseInt(taskTypeStr));
      }
      catch (NumberFormatException e) {
        taskType = BootloadTaskType.parseString(taskTypeStr);
      }
    }
    catch (IllegalArgumentException e) {}

    return (taskType == null ? null : taskType.toString().toLowerCase());
  }

  @Override
  public String validateValue(String value) {
    return validate(value);
  }

}

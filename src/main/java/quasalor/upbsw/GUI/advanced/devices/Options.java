/*
 * Holds one device's bootload settings for TaskGenerator: the task type picks which tasks are
 * built, the firmware and select strings become the --firmware and --select options, and the
 * bootload information supplies the target type, ports, address and sync group.
 */
package quasalor.upbsw.GUI.advanced.devices;

import quasalor.upbsw.GUI.datamodel.devices.library.BootloadInformation;

class Options {
    
    /**
     * In TaskGenerator, NONE yields no tasks, ZEROBOOT up to three, EUPDATE up to two, and UPDATE
     * and UPDATE_SELECTED up to one each.
     */
    public enum TaskType { NONE, ZEROBOOT, EUPDATE, UPDATE, UPDATE_SELECTED }
    
    private TaskType taskType;
    private String firmware;
    private String select;
    private BootloadInformation bootloadInfo;
    
    public Options(Options.TaskType taskType, BootloadInformation bootloadInfo) {
        this.taskType = taskType;
        this.bootloadInfo = bootloadInfo;
    }
    
    public BootloadInformation getBootloadInfo() {
        return bootloadInfo;
    }
    
    public void setTaskType(TaskType taskType) {
        this.taskType = taskType;
    }
    
    public TaskType getTaskType() {
        return taskType;
    }
    
    public void setFirmware(String firmware) {
        this.firmware = firmware;
    }
    
    public String getFirmware() {
        return firmware;
    }
    
    public void setSelect(String select) {
        this.select = select;
    }
    
    public String getSelect() {
        return select;
    }
    
}

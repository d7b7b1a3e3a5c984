/*
 * Carries the result of a device backup from the backup action to the conversion action. The
 * inherited message and type describe the outcome, and the raw backup text travels with the
 * firmware version, revision and part number that the conversion script receives.
 */
package quasalor.upbsw.GUI.wizard.task.actions;

import quasalor.upbsw.GUI.datamodel.task.BootloadTaskActionData;

public class BackupBootloadTaskActionData extends BootloadTaskActionData.MessageBootloadTaskActionData {

    private String backupData;
    private String version;
    private String revision;
    private String partNo;

    /**
     * When the backup fails, the backup action passes null for all four extra values, so readers
     * must check the type before using them.
     */
    public BackupBootloadTaskActionData(String msg, BootloadTaskActionData.MessageType type, String backupData, String version, String revision, String partNo) {
        super(msg, type);

        this.backupData = backupData;
        this.version = version;
        this.revision = revision;
        this.partNo = partNo;
    }

    public String getBackupData() {
        return backupData;
    }

    public String getVersion() {
        return version;
    }

    public String getRevision() {
        return revision;
    }

    public String getPartNo() {
        return partNo;
    }
}

/*
 * Carries the restore text from the conversion action to the restore action, alongside the
 * inherited message and type. restoreData is null when conversion was skipped.
 */
package quasalor.upbsw.GUI.wizard.task.actions;

import quasalor.upbsw.GUI.datamodel.task.BootloadTaskActionData;

public class RestoreBootloadTaskActionData extends BootloadTaskActionData.MessageBootloadTaskActionData {

    private String restoreData;

    public RestoreBootloadTaskActionData(String msg, BootloadTaskActionData.MessageType type, String restoreData) {
        super(msg, type);

        this.restoreData = restoreData;
    }

    public String getRestoreData() {
        return restoreData;
    }
}

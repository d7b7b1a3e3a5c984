/*
 * Runs bootload tasks through the local BootloaderFactory singleton, and serves as the base whose
 * methods RemoteTaskManager overrides to do the same on a daemon. runTasks drives all tasks
 * through one TaskUserInterface tied to the task-list UI. runBackgroundTask runs a single task
 * with a BackgroundUserInterface owned by the given component and returns that UI. In both
 * methods, a non-null listener is added to the session the factory returns.
 */
package quasalor.upbsw.GUI.datamodel.task;

import java.awt.Component;
import java.io.IOException;

import quasalor.firmwarepackage.FirmwarePackage;
import quasalor.upbsw.GUI.datamodel.ui.BackgroundUserInterface;
import quasalor.upbsw.GUI.datamodel.ui.TaskListUserInterface;
import quasalor.upbsw.GUI.datamodel.ui.TaskUserInterface;
import quasalor.upbsw.UPBSWMain;
import quasalor.upbsw.factory.BootloaderClaimException;
import quasalor.upbsw.factory.BootloaderFactory;
import quasalor.upbsw.factory.BootloaderSession;
import quasalor.upbsw.factory.BootloaderSessionListener;
import quasalor.upbuserinterface.UserInterface;

public class TaskManager {

    /**
     * Firmware package used by every run; subclasses read it too.
     */
    protected FirmwarePackage pack;

    public TaskManager(FirmwarePackage pack) {
        this.pack = pack;
    }

    public boolean isRunning() throws IOException {
        return BootloaderFactory.getInstance().isSchedulerRunning();
    }

    public void abort() throws IOException {
        BootloaderFactory.getInstance().abortScheduler();
    }

    public void runTasks(BootloadTask[] tasks, TaskListUserInterface listUI, BootloaderSessionListener listener)
            throws IOException, BootloaderClaimException {
        // An empty array starts no session.
        if (tasks.length == 0) {
            return;
        }

        TaskUserInterface ui = new TaskUserInterface(UPBSWMain.getApplicationInformation(), listUI);
        BootloaderSession session = BootloaderFactory.getInstance().runAllTask(pack, ui, tasks);

        if (listener != null) {
            session.addListener(listener);
        }
    }

    public UserInterface runBackgroundTask(BootloadTask task, Component guiOwner, BootloaderSessionListener listener)
            throws IOException, BootloaderClaimException {
        BackgroundUserInterface ui = new BackgroundUserInterface(UPBSWMain.getApplicationInformation(), guiOwner);
        BootloaderSession session = BootloaderFactory.getInstance().runTask(pack, ui, task);

        if (listener != null) {
            session.addListener(listener);
        }

        return ui;
    }
}

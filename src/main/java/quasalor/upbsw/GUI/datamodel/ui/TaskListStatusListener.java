/*
 * Receives the status, progress and description changes that TaskListUserInterface fires for each
 * bootload task.
 */
package quasalor.upbsw.GUI.datamodel.ui;

import quasalor.upbsw.GUI.datamodel.task.BootloadTask;
import quasalor.upbsw.GUI.datamodel.task.BootloadTaskDescription;
import quasalor.upbsw.GUI.datamodel.task.BootloadTaskStatus;

public interface TaskListStatusListener
{
	public void taskStatusChanged(BootloadTask task, BootloadTaskStatus oldStatus, BootloadTaskStatus newStatus);
	/**
	 * totalProgress is the integer average over non-sync tasks, with finished tasks counted as
	 * 100.
	 */
	public void taskProgressChanged(BootloadTask task, int taskProgress, int totalProgress);
	public void taskDescriptionChanged(BootloadTask task, BootloadTaskDescription newDescription);
}

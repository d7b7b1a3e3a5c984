/*
 * Keeps per-task status, progress and description for a fixed list of bootload tasks and reports
 * every change to registered listeners. Each task gets a private entry created in the constructor;
 * setters look the entry up, update it under the entry's lock and then fire status, progress or
 * description events, while showMessage and showTable turn user interface output into output
 * events. Overall progress is recomputed from all entries on each progress event. Each listener
 * list is guarded by its own lock, which is held while an event is delivered.
 */
package quasalor.upbsw.GUI.datamodel.ui;

import java.awt.Component;
import java.util.ArrayList;

import quasalor.upbsw.GUI.datamodel.task.BootloadTask;
import quasalor.upbsw.GUI.datamodel.task.BootloadTaskDescription;
import quasalor.upbsw.GUI.datamodel.task.BootloadTaskStatus;
import quasalor.upbsw.GUI.datamodel.task.BootloadTaskType;

public class TaskListUserInterface
{
    private Component                   owner;
    /**
     * One entry per task in constructor order; the array is assigned only in the constructor and
     * also serves as the lock for scans over all entries.
     */
    private BootloadTaskEntry[]         entries;
    private ArrayList<TaskListStatusListener> statusListeners;
    private ArrayList<TaskListOutputListener> outputListeners;
    
    /**
     * Every task starts READY with progress 0 and the DEFAULT description.
     */
    public TaskListUserInterface(BootloadTask[] tasks, Component owner)
    {
        this.owner = owner;
        this.entries = new BootloadTaskEntry[tasks.length];
        for (int i = 0; i < tasks.length; i++)
            this.entries[i] = new BootloadTaskEntry(tasks[i]);
        this.statusListeners = new ArrayList<TaskListStatusListener>();
        this.outputListeners = new ArrayList<TaskListOutputListener>();
    }
    
    // Maps user interface message types to task list output types.
    private int convertType(int messageType)
    {
        // 0, 1, -1 and -2 become information, success, warning and error; any other value is
        // returned unchanged, so 2 would pass through and read as OUTPUT_WARNING.
        switch (messageType)
        {
            case 0:
                return TaskListOutputListener.OUTPUT_INFORMATION;
            case 1:
                return TaskListOutputListener.OUTPUT_SUCCESS;
            case -1:
                return TaskListOutputListener.OUTPUT_WARNING;
            case -2:
                return TaskListOutputListener.OUTPUT_ERROR;
        }
        return messageType;
    }
    
    //--------------
    // UI elements.
    //--------------
    
    void showMessage(BootloadTask task, int type, String message, String details)
    {
        // A null message becomes empty text and non-empty details are appended on a new line, so
        // "Done" with details "x" yields "Done\nx".
        String output = message == null? "" : message;
        if (details != null && !details.isEmpty())
            output += "\n" + details;
        
        fireOutputCreated(task, convertType(type), output);
    }
    
    void showTable(BootloadTask task, String title, String table)
    {
        // Nothing is sent when both parts are null; a single null part is replaced by empty text.
        if (title == null && table == null)
            return;
        
        fireTableOutputCreated(task, title == null? "" : title, table == null? "" : table);
    }
    
    
    Component getOwner()
	{
		return owner;
	}
    
    //-----------
    // Listeners
    //-----------
    
    public void addStatusListener(TaskListStatusListener listener)
    {
        synchronized (statusListeners)
        {
            // A listener that is already registered is not added again, so it gets each event
            // once.
            if (!this.statusListeners.contains(listener))
                this.statusListeners.add(listener);
        }
    }
    
    public void removeStatusListener(TaskListStatusListener listener)
    {
        synchronized (statusListeners)
        {
            this.statusListeners.remove(listener);
        }
    }
    
    public void removeAllStatusListener()
    {
        synchronized (statusListeners)
        {
            this.statusListeners.clear();
        }
    }
    
    public void addOutputListener(TaskListOutputListener listener)
    {
        synchronized (outputListeners)
        {
            if (!this.outputListeners.contains(listener))
                this.outputListeners.add(listener);
        }
    }
    
    public void removeOutputListener(TaskListOutputListener listener)
    {
        synchronized (outputListeners)
        {
            this.outputListeners.remove(listener);
        }
    }
    
    public void removeAllOutputListener()
    {
        synchronized (outputListeners)
        {
            this.outputListeners.clear();
        }
    }
    
    /**
     * Listeners run on the calling thread while the list lock is held, so a slow listener delays
     * other add, remove and fire calls on the same list.
     */
    private void fireTaskStatusChanged(BootloadTask task, BootloadTaskStatus oldStatus, BootloadTaskStatus newStatus)
    {
        synchronized (statusListeners)
        {
            for (TaskListStatusListener listener : statusListeners)
            {
                listener.taskStatusChanged(task, oldStatus, newStatus);
            }
        }
    }
    
    private void fireTaskProgressChanged(BootloadTask task, int taskProgress)
    {
        // Averages progress over non-sync tasks: RUNNING counts its stored progress, FAILED and
        // SUCCEEDED count 100, other statuses 0. With a running task at 40, a succeeded task and a
        // ready task the total is (40 + 100 + 0) / 3 = 46 after integer division; with no non-sync
        // task it stays 0.
        int totalProgress = 0;
        
        synchronized (entries)
        {
            int taskCount = 0;
            for (BootloadTaskEntry entry : entries)
            {
                // Sync tasks are ignored while calculating the total progress.
                if (!BootloadTaskType.SYNC.equals(entry.getTask().getType()))
                {
                    BootloadTaskStatus status = entry.getStatus();

                    switch (status)
                    {
                        case RUNNING:
                            totalProgress += entry.getProgress();
                            break;

                        case FAILED:
                        case SUCCEEDED:
                            totalProgress += 100;
                            break;

                        default:
                            totalProgress += 0;
                            break;
                    }
                    taskCount++;
                }
            }
            if (taskCount > 0)
                totalProgress /= taskCount;
        }
        
        synchronized (statusListeners)
        {
            for (TaskListStatusListener listener : statusListeners)
            {
                listener.taskProgressChanged(task, taskProgress, totalProgress);
            }
        }
    }
    
    private void fireTaskDescriptionChanged(BootloadTask task, BootloadTaskDescription newDescription)
    {
        synchronized (statusListeners)
        {
            for (TaskListStatusListener listener : statusListeners)
            {
                listener.taskDescriptionChanged(task, newDescription);
            }
        }
    }
    
    private void fireOutputCreated(BootloadTask task, int outputType, String output)
    {
        synchronized (outputListeners)
        {
            for (TaskListOutputListener listener : outputListeners)
            {
                listener.taskOutputCreated(task, outputType, output);
            }
        }
    }
    
    private void fireTableOutputCreated(BootloadTask task, String title, String table)
    {
        synchronized (outputListeners)
        {
            for (TaskListOutputListener listener : outputListeners)
            {
                listener.taskTableOutputCreated(task, title, table);
            }
        }
    }
    
    //---------
    // Getters
    //---------
    
    private BootloadTaskEntry getEntry(BootloadTask task)
    {
        // Linear search by equals; a task not given to the constructor yields null, and the public
        // accessors then do nothing or return null or -1.
        synchronized (entries)
        {
            for (BootloadTaskEntry entry : entries)
            {
                if (entry.getTask().equals(task))
                    return entry;
            }
        }
        
        return null;
    }
    
    //---------------
    // Modify values
    //---------------
    
    public void resetAllStatus()
    {
        // Every entry is set to READY and a status event fires even when it was already READY; no
        // progress event is sent.
        synchronized (entries)
        {
            for (BootloadTaskEntry entry : entries)
            {
                BootloadTaskStatus oldStatus = entry.getStatus();
                entry.setStatus(BootloadTaskStatus.READY);
                fireTaskStatusChanged(entry.getTask(), oldStatus, BootloadTaskStatus.READY);
            }
        }
    }
    
    public void setStatus(BootloadTask task, BootloadTaskStatus status)
    {
        BootloadTaskEntry entry = getEntry(task);

        if (entry == null)
            return;

        // The entry lock is held while fireTaskProgressChanged takes the entries lock, so code
        // that takes them should keep the order entry first, then entries.
        synchronized (entry)
        {
            BootloadTaskStatus oldStatus = entry.getStatus();
            entry.setStatus(status);

            // On SUCCEEDED or FAILED listeners first get a progress event with 100 and then the
            // status event; the stored progress is not changed, but the average already counts the
            // task as 100 because its status was set above.
            if (BootloadTaskStatus.SUCCEEDED.equals(status) || BootloadTaskStatus.FAILED.equals(status))        // task ended
                fireTaskProgressChanged(task, 100);      // progress is always 100 in this case

            fireTaskStatusChanged(task, oldStatus, status);
        }
    }
    
    public BootloadTaskStatus getStatus(BootloadTask task)
    {
        BootloadTaskEntry entry = getEntry(task);
        
        if (entry == null)
            return null;
        
        synchronized (entry)
        {
            return entry.getStatus();
        }
    }
    
    public void setProgress(BootloadTask task, int progress)
    {
        BootloadTaskEntry entry = getEntry(task);
        
        if (entry == null)
            return;
        
        synchronized (entry)
        {
            int oldProgress = entry.getProgress();
            entry.setProgress(progress);
            
            // Events fire only when the value changes, so repeating the same progress is silent.
            if (oldProgress != progress)
                fireTaskProgressChanged(task, progress);
        }
    }
    
    public int getProgress(BootloadTask task)
    {
        BootloadTaskEntry entry = getEntry(task);
        
        // -1 marks an unknown task, since stored progress starts at 0.
        if (entry == null)
            return -1;
        
        synchronized (entry)
        {
            return entry.getProgress();
        }
    }
    
    public void setDescription(BootloadTask task, BootloadTaskDescription description)
    {
        BootloadTaskEntry entry = getEntry(task);
        
        if (entry == null)
            return;
        
        synchronized (entry)
        {
            BootloadTaskDescription oldDescription = entry.getDescription();
            entry.setDescription(description);
            
            // A change is reported when there was no previous description or when the old one
            // differs by equals.
            if (oldDescription == null || !oldDescription.equals(description))
                fireTaskDescriptionChanged(task, description);
        }
    }
    
    public BootloadTaskDescription getDescription(BootloadTask task)
    {
        BootloadTaskEntry entry = getEntry(task);
        
        if (entry == null)
            return null;
        
        synchronized (entry)
        {
            return entry.getDescription();
        }
    }
    
    /**
     * Per-task mutable state; the outer class reads and writes it while synchronized on the entry
     * itself, except resetAllStatus, which holds the entries lock instead.
     */
    private class BootloadTaskEntry
    {
        private BootloadTask task;
        private BootloadTaskStatus status;
        private int progress;
        private BootloadTaskDescription description;
        
        public BootloadTaskEntry(BootloadTask task)
        {
            this.task = task;
            this.status = BootloadTaskStatus.READY;
            this.progress = 0;
            this.description = BootloadTaskDescription.DEFAULT;
        }
        
        public BootloadTask getTask()
        {
            return task;
        }
        
        public BootloadTaskStatus getStatus()
        {
            return status;
        }

        public void setStatus(BootloadTaskStatus status)
        {
            this.status = status;
        }

        public int getProgress()
        {
            return progress;
        }

        public void setProgress(int progress)
        {
            this.progress = progress;
        }

        public BootloadTaskDescription getDescription()
        {
            return description;
        }

        public void setDescription(BootloadTaskDescription description)
        {
            this.description = description;
        }
    }
     
}

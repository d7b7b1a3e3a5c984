/*
 * Holds the state of one task reported over NetConsole. A task starts WAITING and is moved to
 * COMPLETED or FAILED by the NetConsole reader thread while other threads poll it. State access is
 * synchronized so those polls see the latest write. The setters overwrite unconditionally, so the
 * last report wins.
 */
package quasalor.am18xx.netconsole;

public class NetConsoleTask
{
    public static final int NCTASK_STATE_WAITING = 0;
    public static final int NCTASK_STATE_COMPLETED = 1;
    public static final int NCTASK_STATE_FAILED = -1;

    private String title;
    private int state;

    public NetConsoleTask(String title)
    {
        this.title = title;
        state = NCTASK_STATE_WAITING;
    }

    public String getTitle()
    {
        return title;
    }

    public synchronized boolean isTaskWaiting()
    {
        return state == NCTASK_STATE_WAITING;
    }

    public synchronized boolean isTaskCompleted()
    {
        return state == NCTASK_STATE_COMPLETED;
    }

    public synchronized boolean isTaskFailed()
    {
        return state == NCTASK_STATE_FAILED;
    }

    public synchronized void taskCompleted()
    {
        state = NCTASK_STATE_COMPLETED;
    }

    public synchronized void taskFailed()
    {
        state = NCTASK_STATE_FAILED;
    }
}

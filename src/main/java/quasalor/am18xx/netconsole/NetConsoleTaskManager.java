package quasalor.am18xx.netconsole;

import java.util.HashMap;

/**
 * Tasks by title. Methods are synchronized because the NetConsole thread adds tasks while other
 * threads look them up.
 */
public class NetConsoleTaskManager
{
    private HashMap<String, NetConsoleTask> tasks;

    public NetConsoleTaskManager()
    {
        tasks = new HashMap<String, NetConsoleTask>();
    }

    /**
     * Adds a waiting task. A task started again under the same title replaces the old one.
     */
    public synchronized void addTask(String title)
    {
        tasks.put(title, new NetConsoleTask(title));
    }

    /**
     * Returns null if no task with this title was added.
     */
    public synchronized NetConsoleTask getTask(String title)
    {
        return tasks.get(title);
    }
}

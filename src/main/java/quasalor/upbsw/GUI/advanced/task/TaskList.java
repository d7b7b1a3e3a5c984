/*
 * Keeps an ordered list of bootload tasks addressed by zero-based row index. Each mutator returns
 * the index where the affected task ends up, or -1 when the index is out of range or the change is
 * refused, so callers fire table events only on success.
 */
package quasalor.upbsw.GUI.advanced.task;

import java.util.ArrayList;

import quasalor.upbsw.GUI.datamodel.task.BootloadTask;

class TaskList {
    private ArrayList<BootloadTask> tasks;

    public TaskList() {
        tasks = new ArrayList<>();
    }

    public BootloadTask getTask(int index) {
        if (index < 0 || index >= tasks.size()) {
            return null;
        }
        return tasks.get(index);
    }

    public int getTaskCount() {
        return tasks.size();
    }

    /**
     * Appends only a task not already present by equals; a duplicate leaves the list unchanged and
     * returns -1.
     */
    public int addTask(BootloadTask task) {
        int index = tasks.indexOf(task);
        if (index != -1) {
            return -1;
        }
        tasks.add(task);
        return tasks.size()-1;
    }

    /**
     * The index may equal the size, which appends; unlike addTask, this makes no duplicate check.
     */
    public int insertTask(BootloadTask task, int index) {
        if (index < 0 || index > tasks.size()) {
            return -1;
        }
        tasks.add(index, task);
        return index;
    }

    public int removeTask(int index) {
        if (index < 0 || index >= tasks.size()) {
            return -1;
        }
        tasks.remove(index);
        return index;
    }

    public void removeAllTask() {
        tasks.clear();
    }

    public int moveTaskUp(int index) {
        if (index <= 0 || index > tasks.size()-1) {
            return -1;
        }
        BootloadTask temp = tasks.get(index-1);
        tasks.set(index-1, tasks.get(index));
        tasks.set(index, temp);
        return index-1;
    }

    public int moveTaskDown(int index) {
        if (index < 0 || index >= tasks.size()-1) {
            return -1;
        }
        BootloadTask temp = tasks.get(index+1);
        tasks.set(index+1, tasks.get(index));
        tasks.set(index, temp);
        return index+1;
    }

    /**
     * Swaps the two positions rather than shifting the rows between them: with [A, B, C], moving 0
     * to 2 gives [C, B, A].
     */
    public int moveTaskTo(int oldIndex, int newIndex) {
        if (oldIndex < 0 || oldIndex >= tasks.size() || newIndex < 0 || newIndex >= tasks.size() ) {
            return -1;
        }
        BootloadTask temp = tasks.get(oldIndex);
        tasks.set(oldIndex, tasks.get(newIndex));
        tasks.set(newIndex, temp);
        return newIndex;

    }
}

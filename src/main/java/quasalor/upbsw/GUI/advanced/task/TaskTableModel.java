/*
 * Presents the tasks of a shared TaskList as seven table columns and keeps a per-row progress text
 * fed by task status and progress events. Row data is read from the list on every call, so an
 * owner that changes the list itself must fire the table events; the model fires them only for its
 * own edits. Progress is kept in a separate list indexed by row, grown with null entries on demand
 * and read back as the ready status when missing or null. Editing the number column reorders tasks
 * by swapping two rows.
 */
package quasalor.upbsw.GUI.advanced.task;

import java.util.ArrayList;
import java.util.Collections;

import javax.swing.JTable;
import javax.swing.table.AbstractTableModel;

import quasalor.upbsw.GUI.datamodel.task.BootloadTask;
import quasalor.upbsw.GUI.datamodel.task.BootloadTaskDescription;
import quasalor.upbsw.GUI.datamodel.task.BootloadTaskStatus;
import quasalor.upbsw.GUI.datamodel.task.BootloadTaskType;
import quasalor.upbsw.GUI.datamodel.ui.TaskListStatusListener;

public class TaskTableModel extends AbstractTableModel implements TaskListStatusListener {

    private static final String[] cNames = {
            "#",
            "Task",
            "Device",
            "Device node",
            "Options",
            "Progress",
            "Log" };

    private TaskList list;
    /**
     * Indexed by row, not by task, so entries must be swapped or cleared whenever rows change
     * position; it may be shorter than the task list.
     */
    private ArrayList<String> progressList;

    public TaskTableModel(TaskList list) {
        this.list = list;
        this.progressList = new ArrayList<>();
    }

    @Override
    public int getColumnCount() {
        return cNames.length;
    }

    @Override
    public int getRowCount() {
        return list.getTaskCount();
    }

    @Override
    public String getColumnName(final int column){
        return cNames[column];
    }

    @Override
    public Object getValueAt(final int row, final int column){
        if (row < 0 || row >= list.getTaskCount()) {
            return "";
        }
        BootloadTask task = list.getTask(row);
        switch(column) {
            case 0:
                return row+1;
            case 1:
                return task.getType();
            case 2:
                // The Device column shows the first value of the "--firmware" option, or a
                // placeholder when the task has none.
                String[] options = task.getOption("--firmware");
                return ((options.length == 0) ? "<unknown device>" : options[0]);
            case 3:
                // Sync tasks never show a device node.
                if (task.getType().equals(BootloadTaskType.SYNC) || task.isDeviceNodeEmpty()) {
                    return "";
                } else {
                    return task.getDeviceNode();
                }
            case 4:
                return task.getOptionsAsString();
            case 5:
                if (row >= progressList.size()) {
                    return BootloadTaskStatus.READY.toString();
                }
                String progress = progressList.get(row);
                return ((progress == null) ? BootloadTaskStatus.READY.toString() : progress);
            case 6:
                return task.getLog();
        }
        return "";
    }


    @Override
    public boolean isCellEditable(final int row, final int column) {
        if (column < 0 || column >= cNames.length) {
            return false;
        }
        switch (column) {
            case 2:
            case 5:
                return false;
            default:
                return true;
        }
    }

    @Override
    public void setValueAt(final Object aValue, final int row, final int column) {
        if (row < 0 || row >= list.getTaskCount()) {
            return;
        }
        BootloadTask task = list.getTask(row);
        switch(column) {
            case 0:
                try {
                    // The user types a one-based position. For example, "3" on row 0 gives
                    // newIndex 2, moveTaskTo swaps rows 0 and 2, the progress list is padded to at
                    // least three entries, and rows 0 to 2 are fired as updated. Text that is not
                    // a number is ignored.
                    int newIndex = Integer.parseInt((String)aValue)-1;
                    if (list.moveTaskTo(row, newIndex) >= 0) {
                        // Progress entries follow their tasks to the swapped rows.
                        for (int i=progressList.size(); i<=Math.max(row, newIndex); i++) {
                            progressList.add(null);
                        }
                        Collections.swap(progressList, row, newIndex);
                        // fireTableRowsUpdated takes the lower row first, whichever direction the
                        // swap went.
                        if (row <= newIndex) {
                            fireTableRowsUpdated(row, newIndex);
                        } else {
                            fireTableRowsUpdated(newIndex, row);
                        }
                    }
                } catch (NumberFormatException e) { }
                break;
            case 3:
                // Device node edits on sync tasks are ignored, matching the empty cell that
                // getValueAt shows for them.
                if (!task.getType().equals(BootloadTaskType.SYNC)) {
                    task.setDeviceNode((String) aValue);
                }
                break;
            case 4:
                task.setOptions((String)aValue);
                break;
            case 6:
                task.setLog((String)aValue);
                break;
        }
    }

    public void setColumnWidths(JTable table) {
        table.getColumnModel().getColumn(0).setPreferredWidth(50);
        table.getColumnModel().getColumn(1).setPreferredWidth(100);
        table.getColumnModel().getColumn(2).setPreferredWidth(100);
        table.getColumnModel().getColumn(3).setPreferredWidth(100);
        table.getColumnModel().getColumn(4).setPreferredWidth(200);
        table.getColumnModel().getColumn(5).setPreferredWidth(100);
        table.getColumnModel().getColumn(6).setPreferredWidth(300);
    }

    /**
     * Linear search by equals that returns the first matching row, or -1 if the task is not in the
     * list.
     */
    private int findTask(BootloadTask task) {
        int index = -1;
        for (int i=0; i < list.getTaskCount(); i++) {
            if (task.equals(list.getTask(i))) {
                index = i;
                break;
            }
        }
        return index;
    }

    public void resetProgress() {
        progressList.clear();
    }

    private void setProgress(int index, String value) {
        // Pads with nulls so the index is valid; for example, with two entries and index 4, three
        // nulls are added before the set.
        for (int i=progressList.size(); i<=index; i++) {
            progressList.add(null);
        }
        progressList.set(index, value);
        fireTableRowsUpdated(index, index);
    }

    @Override
    public void taskStatusChanged(BootloadTask task, BootloadTaskStatus oldStatus, BootloadTaskStatus newStatus) {
        int index = findTask(task);
        // Events for tasks no longer in the list are dropped.
        if (index < 0) {
            return;
        }
        setProgress(index, newStatus.toString());
    }

    @Override
    public void taskProgressChanged(BootloadTask task, int taskProgress, int totalProgress) {
        int index = findTask(task);
        if (index < 0) {
            return;
        }
        // Shows only this task's percentage; the overall figure is not used here.
        setProgress(index, Integer.toString(taskProgress)+"%");
    }

    @Override
    public void taskDescriptionChanged(BootloadTask task, BootloadTaskDescription newDescription) {

    }
}

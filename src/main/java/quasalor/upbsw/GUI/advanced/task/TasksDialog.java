/*
 * Edits and runs a list of bootload tasks: a TaskList is shown in a table through TaskTableModel,
 * the buttons edit that list and then fire matching table events, and a text area and progress bar
 * below show run output. A run hands the chosen tasks to the TaskManager with a
 * TaskListUserInterface carrying this dialog's output and status listeners plus the table model,
 * and the controls stay off until the session listener reports the end. eventSelect keeps button
 * states in step with the table selection. setup must supply the TaskManager before any run or
 * close, since both paths call it.
 */
package quasalor.upbsw.GUI.advanced.task;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Point;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.IOException;

import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.ListSelectionModel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

import quasalor.gui.ExceptionReport;
import quasalor.upbsw.GUI.datamodel.task.BootloadTask;
import quasalor.upbsw.GUI.datamodel.task.BootloadTaskDescription;
import quasalor.upbsw.GUI.datamodel.task.BootloadTaskStatus;
import quasalor.upbsw.GUI.datamodel.task.TaskManager;
import quasalor.upbsw.GUI.datamodel.ui.TaskListOutputListener;
import quasalor.upbsw.GUI.datamodel.ui.TaskListStatusListener;
import quasalor.upbsw.GUI.datamodel.ui.TaskListUserInterface;
import quasalor.upbsw.factory.BootloaderClaimException;
import quasalor.upbsw.factory.BootloaderSessionListener;

public class TasksDialog extends JDialog {

    /**
     * Shared with the table model, which reads it directly; every change made here must be
     * followed by a table event on the model.
     */
    private TaskList taskList;
    private TaskManager taskManager;

    private JButton btnRemove;
    private JButton btnRemoveAll;
    private JButton btnMoveUp;
    private JButton btnMoveDown;
    private JButton btnRunAll;
    private JButton btnRun;
    private JButton btnAddSync;
    private JTable table;
    private JTextArea display;
    private JProgressBar progressBar;

    /**
     * Created once and attached to every run's TaskListUserInterface, so the same display and
     * progress bar receive all runs.
     */
    private OutputListener outputListener;
    private StatusListener statusListener;
    private SessionListener sessionListener;
    /**
     * Create the dialog.
     */
    public TasksDialog(Window owner) {
        super(owner);
        taskList = new TaskList();
        outputListener = new OutputListener();
        statusListener = new StatusListener();
        sessionListener = new SessionListener();

        setMinimumSize(new Dimension(700, 350));
        // Closing is handled in eventClosing, which hides the dialog only when no run is active.
        setDefaultCloseOperation(JDialog.DO_NOTHING_ON_CLOSE);
        addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosing(final WindowEvent e) {
                eventClosing(e);
            }
        });

        setTitle("Bootload tasks");
        setBounds(100, 100, 700, 350);
        getContentPane().setLayout(new BoxLayout(getContentPane(), BoxLayout.Y_AXIS));
        
        JPanel panel = new JPanel();
        panel.setMinimumSize(new Dimension(10, 150));
        panel.setLayout(new BorderLayout(0, 0));
        {
            JPanel buttonPane = new JPanel();
            panel.add(buttonPane, BorderLayout.SOUTH);
            buttonPane.setLayout(new BorderLayout(0, 0));
            {
                JPanel buttonGrp3 = new JPanel();
                FlowLayout flowLayout_1 = (FlowLayout) buttonGrp3.getLayout();
                flowLayout_1.setAlignment(FlowLayout.LEFT);
                buttonPane.add(buttonGrp3, BorderLayout.WEST);
                {
                    btnAddSync = new JButton("Add sync");
                    btnAddSync.addActionListener(new ActionListener() {
                        @Override
                        public void actionPerformed(ActionEvent e) {
                            actionAddSync();
                        }
                    });
                    buttonGrp3.add(btnAddSync);
                }
            }
            {
                JPanel buttonGrp1 = new JPanel();
                buttonPane.add(buttonGrp1, BorderLayout.CENTER);
                {
                    btnRemove = new JButton("Remove");
                    buttonGrp1.add(btnRemove);
                    // Selection-dependent buttons start disabled until eventSelect sees a row.
                    btnRemove.setEnabled(false);
                }
                {
                    btnRemoveAll = new JButton("Remove all");
                    btnRemoveAll.addActionListener(new ActionListener() {
                        @Override
                        public void actionPerformed(ActionEvent arg0) {
                            actionRemoveAll();
                        }
                    });
                    btnRemoveAll.setEnabled(false);
                    buttonGrp1.add(btnRemoveAll);
                }
                {
                    btnMoveUp = new JButton("Move up");
                    buttonGrp1.add(btnMoveUp);
                    btnMoveUp.setEnabled(false);
                }
                {
                    btnMoveDown = new JButton("Move down");
                    buttonGrp1.add(btnMoveDown);
                    btnMoveDown.setEnabled(false);
                }
            }
            {
                JPanel buttonGrp2 = new JPanel();
                FlowLayout flowLayout = (FlowLayout) buttonGrp2.getLayout();
                flowLayout.setAlignment(FlowLayout.RIGHT);
                buttonPane.add(buttonGrp2, BorderLayout.EAST);
                {
                    btnRunAll = new JButton("Run all");
                    btnRunAll.addActionListener(new ActionListener() {
                        @Override
                        public void actionPerformed(ActionEvent arg0) {
                            actionRunAll();
                        }
                    });
                    {
                        btnRun = new JButton("Run");
                        btnRun.addActionListener(new ActionListener() {
                            @Override
                            public void actionPerformed(ActionEvent e) {
                                actionRun();
                            }
                        });
                        btnRun.setEnabled(false);
                        buttonGrp2.add(btnRun);
                    }
                    btnRunAll.setEnabled(false);
                    buttonGrp2.add(btnRunAll);
                }
            }
        }
        {
            JPanel contentPanel = new JPanel();
            panel.add(contentPanel, BorderLayout.CENTER);
            contentPanel.setLayout(new BorderLayout(0, 0));
            {
                JScrollPane scrollPane = new JScrollPane();
                contentPanel.add(scrollPane);

                table = new JTable();
                table.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
                // Single selection keeps getSelectedRow the one row that the action buttons act
                // on.
                table.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
                table.getSelectionModel().addListSelectionListener(new ListSelectionListener() {
                    @Override
                    public void valueChanged(ListSelectionEvent e) {
                        eventSelect();
                    }
                });
                TaskTableModel model =  new TaskTableModel(taskList);
                table.setModel(model);
                // Widths are set after setModel because setting a model rebuilds the table's
                // columns from it.
                model.setColumnWidths(table);
                scrollPane.setViewportView(table);
            }
            btnMoveDown.addActionListener(new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent e) {
                    actionMoveDown();
                }
            });
            btnMoveUp.addActionListener(new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent e) {
                    actionMoveUp();
                }
            });
            btnRemove.addActionListener(new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent arg0) {
                    actionRemove();
                }
            });
        }

        JPanel outputPanel = new JPanel();
        outputPanel.setMinimumSize(new Dimension(10, 100));
        outputPanel.setLayout(new BoxLayout(outputPanel, BoxLayout.Y_AXIS));
        {
            JScrollPane scrollPane = new JScrollPane();
            scrollPane.setMinimumSize(new Dimension(50, 100));
            outputPanel.add(scrollPane);

            display = new JTextArea();
            display.setEditable(false);
            display.setFont(new Font(Font.MONOSPACED, Font.PLAIN, 11));
            scrollPane.setViewportView(display);
        }
        {
            progressBar = new JProgressBar();
            progressBar.setStringPainted(true);
            outputPanel.add(progressBar);
        }

        JSplitPane splitPane = new JSplitPane(JSplitPane.VERTICAL_SPLIT, panel, outputPanel);
        getContentPane().add(splitPane);
        // Gives the task table the upper 200 pixels of the split.
        splitPane.setDividerLocation(200);
    }

    /**
     * Shows the dialog centred over the owner, clamped so neither coordinate goes negative; for
     * example, an owner at (200, 100) sized 800 by 600 places a 700 by 350 dialog at (250, 225). A
     * false value for visible does nothing, so this overload never hides the dialog.
     */
    public void setVisible(Component owner, boolean visible) {
        if (visible) {
            if (owner != null) {
                Point p = owner.getLocation();
                int x = (p.x + (owner.getWidth()/2)) - (this.getWidth()/2);
                if (x < 0) {
                    x = 0;
                }
                int y = (p.y + (owner.getHeight()/2)) - (this.getHeight()/2);
                if (y < 0) {
                    y = 0;
                }
                this.setLocation(x, y);
            }
            setVisible(true);
        }
    }

    public void setup(TaskManager taskManager) {
        this.taskManager = taskManager;
    }

    /**
     * Turns all buttons and the table on or off together, which locks editing during a run.
     */
    private void enableComponents(boolean isEnabled) {
        btnAddSync.setEnabled(isEnabled);
        btnMoveDown.setEnabled(isEnabled);
        btnMoveUp.setEnabled(isEnabled);
        btnRemove.setEnabled(isEnabled);
        btnRemoveAll.setEnabled(isEnabled);
        btnRun.setEnabled(isEnabled);
        btnRunAll.setEnabled(isEnabled);
        table.setEnabled(isEnabled);
    }

    private void actionRemove() {
        // removeTask returns -1 when nothing is selected, so no event is fired then.
        int index = taskList.removeTask(table.getSelectedRow());
        if (index >= 0) {
            ((TaskTableModel)table.getModel()).fireTableRowsDeleted(index, index);
            // In single selection mode only the second index counts, so this selects the row above
            // the removed one.
            table.getSelectionModel().setSelectionInterval(0, index - 1);
        }
    }

    private void actionRemoveAll() {
        taskList.removeAllTask();
        ((TaskTableModel)table.getModel()).fireTableDataChanged();
        table.getSelectionModel().clearSelection();
    }

    private void actionMoveUp() {
        // moveTaskUp returns the task's new index, so the two swapped rows are index and index
        // plus one, and the moved task stays selected.
        int index = taskList.moveTaskUp(table.getSelectedRow());
        if (index >= 0) {
            ((TaskTableModel) table.getModel()).fireTableRowsUpdated(index, index+1);
            table.getSelectionModel().setSelectionInterval(0, index);
        }
    }

    private void actionMoveDown() {
        // Here the returned index is the lower row, so the rows updated are index minus one and
        // index.
        int index = taskList.moveTaskDown(table.getSelectedRow());
        if (index >= 0) {
            ((TaskTableModel) table.getModel()).fireTableRowsUpdated(index-1, index);
            table.getSelectionModel().setSelectionInterval(0, index);
        }
    }

    private void actionAddSync() {
        // Inserts the new sync task before the selected row; with no selection, insertTask returns
        // -1 and nothing changes.
        int index = taskList.insertTask(BootloadTask.createSync(), table.getSelectedRow());
        if (index >= 0) {
            ((TaskTableModel) table.getModel()).fireTableRowsInserted(index, index);
            // The new row becomes selected, so a following Add sync inserts above it.
            table.getSelectionModel().setSelectionInterval(0, index);
        }
    }

    private void actionRun() {
        BootloadTask task = taskList.getTask(table.getSelectedRow());
        if (task == null) {
            return;
        }
        // Wrapping the single task lets runs of one task and of all tasks share the same
        // TaskManager call.
        BootloadTask[] tasks = new BootloadTask[] {task};
        TaskListUserInterface listUI = new TaskListUserInterface(tasks, this);
        listUI.addOutputListener(outputListener);
        listUI.addStatusListener(statusListener);
        // The table model is registered too, so the Progress column updates for this run.
        listUI.addStatusListener((TaskTableModel)table.getModel());
        try {
            taskManager.runTasks(tasks, listUI, sessionListener);
            // Controls are disabled only when runTasks returns without throwing;
            // SessionListener.sessionFinished enables them again.
            enableComponents(false);
        } catch (IOException | BootloaderClaimException e) {
            ExceptionReport.report(e, "Failed to run task!");
        }
    }

    private void actionRunAll() {
        // Copies the tasks in table order; an empty list yields an empty array.
        BootloadTask[] tasks = new BootloadTask[taskList.getTaskCount()];
        for (int i=0; i<tasks.length; i++) {
            tasks[i] = taskList.getTask(i);
        }
        TaskListUserInterface listUI = new TaskListUserInterface(tasks, this);
        listUI.addOutputListener(outputListener);
        listUI.addStatusListener(statusListener);
        listUI.addStatusListener((TaskTableModel)table.getModel());
        try {
            taskManager.runTasks(tasks, listUI, sessionListener);
            enableComponents(false);
        } catch (IOException | BootloaderClaimException e) {
            ExceptionReport.report(e, "Failed to run tasks!");
        }
    }

    private void eventSelect() {
        // Four cases: no selection, last row, first row, and a middle row. A single-row table
        // matches the last-row case, so Move down stays off and Move up is enabled only when there
        // is more than one row.
        int index = table.getSelectedRow();
        if (index < 0) {
            btnAddSync.setEnabled(false);
            btnRemove.setEnabled(false);
            // Without a selection only the whole-list actions stay usable, and only while rows
            // exist.
            btnRemoveAll.setEnabled(table.getModel().getRowCount() > 0);
            btnRun.setEnabled(false);
            btnRunAll.setEnabled(table.getModel().getRowCount() > 0);
            btnMoveUp.setEnabled(false);
            btnMoveDown.setEnabled(false);
        } else if (index >= table.getModel().getRowCount()-1){
            btnAddSync.setEnabled(true);
            btnRemove.setEnabled(true);
            btnRemoveAll.setEnabled(true);
            btnRun.setEnabled(true);
            btnRunAll.setEnabled(true);
            if (table.getModel().getRowCount() > 1) {
                btnMoveUp.setEnabled(true);
            }
            btnMoveDown.setEnabled(false);
        } else if (index == 0) {
            btnAddSync.setEnabled(true);
            btnRemove.setEnabled(true);
            btnRemoveAll.setEnabled(true);
            btnRun.setEnabled(true);
            btnRunAll.setEnabled(true);
            btnMoveDown.setEnabled(true);
            btnMoveUp.setEnabled(false);
        } else {
            btnAddSync.setEnabled(true);
            btnRemove.setEnabled(true);
            btnRemoveAll.setEnabled(true);
            btnRun.setEnabled(true);
            btnRunAll.setEnabled(true);
            btnMoveUp.setEnabled(true);
            btnMoveDown.setEnabled(true);
        }
    }

    /**
     * While a run is active the dialog stays open whatever the answer, and Yes only asks the
     * TaskManager to abort; with no run active the dialog is just hidden. An IOException from
     * either TaskManager call is reported rather than thrown.
     */
    public void eventClosing(WindowEvent e) {
        try {
            if (taskManager.isRunning()) {
                int opt = JOptionPane.showConfirmDialog(this, "Do you want to abort the tasks?", "Abort", JOptionPane.YES_NO_OPTION);
                if (opt == JOptionPane.YES_OPTION) {
                    taskManager.abort();
                }
            } else {
                e.getWindow().setVisible(false);
            }
        } catch (IOException e1) {
            ExceptionReport.report(e1, "Failed to abort bootloader!");
        }
    }

    public void addTask(BootloadTask task) {
        // A task already in the list is ignored, and no event is fired.
        int index = taskList.addTask(task);
        if (index >= 0) {
            ((TaskTableModel) table.getModel()).fireTableRowsInserted(index, index);
            if (taskList.getTaskCount() > 0) {
                btnRemoveAll.setEnabled(true);
                btnRunAll.setEnabled(true);
            }
        }
    }

    public void setTaskList(BootloadTask[] tasks) {
        taskList.removeAllTask();
        ((TaskTableModel)table.getModel()).resetProgress();
        for (BootloadTask task : tasks) {
            // Duplicates within the array are dropped by addTask, so the table may show fewer rows
            // than the array holds.
            taskList.addTask(task);
        }
        ((TaskTableModel)table.getModel()).fireTableDataChanged();
        if (taskList.getTaskCount() > 0) {
            btnRemoveAll.setEnabled(true);
            btnRunAll.setEnabled(true);
        }
    }

    private class OutputListener implements TaskListOutputListener {
        @Override
        public void taskOutputCreated(BootloadTask task, int outputType, String output) {
            // Output of type 0 is not shown in the summary display
            if (outputType == OUTPUT_INFORMATION) {
                return;
            }
            // Summary text is appended, so it accumulates until the next session start clears it.
            display.append(TaskListOutputListener.getSummaryMessage(task, outputType, output));
        }

        @Override
        public void taskTableOutputCreated(BootloadTask task, String title, String table) {

        }
    }

    private class StatusListener implements TaskListStatusListener {
        @Override
        public void taskStatusChanged(BootloadTask task, BootloadTaskStatus oldStatus, BootloadTaskStatus newStatus) {

        }

        @Override
        public void taskProgressChanged(BootloadTask task, int taskProgress, int totalProgress) {
            // Only the overall progress goes to the bar; per-task progress reaches the table's
            // Progress column through the model.
            progressBar.setValue(totalProgress);
        }

        @Override
        public void taskDescriptionChanged(BootloadTask task, BootloadTaskDescription newDescription) {

        }
    }

    private class SessionListener implements BootloaderSessionListener {
        @Override
        public void sessionStarted() {
            // Clears the previous run's output before the new run's messages arrive.
            display.setText(null);
            display.append("Bootload process started.\n\n");
        }

        @Override
        public void sessionFinished(boolean isSuccess) {
            display.append("\nBootload process finished.");
            // Re-enables the controls that were disabled when the run started, before the modal
            // message is shown.
            enableComponents(true);
            // Both outcomes show the same message; only the title and icon differ.
            if (isSuccess) {
                JOptionPane.showMessageDialog(TasksDialog.this, "Bootload process finished.", "Success", JOptionPane.INFORMATION_MESSAGE);
            } else {
                JOptionPane.showMessageDialog(TasksDialog.this, "Bootload process finished.", "Failure", JOptionPane.ERROR_MESSAGE);
            }
        }
    }

}

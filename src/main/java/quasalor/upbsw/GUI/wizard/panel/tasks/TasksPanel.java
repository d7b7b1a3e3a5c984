/*
 * Lists the tasks of a bootload run as rows in a scrolling grid under a fixed column header and
 * keeps each row in step with task events. setupTasks must run first: it discards the old rows,
 * builds one TaskPanel per non-SYNC task and records it in panelMap. When no row results, it shows
 * a "No tasks selected!" message instead. The TaskListStatusListener callbacks then look up the
 * row by task and pass on status, progress or description changes. Every row's view button gets
 * the ActionListener given to the constructor.
 */
package quasalor.upbsw.GUI.wizard.panel.tasks;

import java.awt.BorderLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionListener;
import java.util.HashMap;
import java.util.Map;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.SwingConstants;
import javax.swing.border.EmptyBorder;

import quasalor.gui.QuasalorLookAndFeel;
import quasalor.gui.component.border.CuttingBorder;
import quasalor.gui.component.panel.BorderPanel;
import quasalor.gui.font.QuasalorFont;
import quasalor.upbsw.GUI.datamodel.task.BootloadTask;
import quasalor.upbsw.GUI.datamodel.task.BootloadTaskDescription;
import quasalor.upbsw.GUI.datamodel.task.BootloadTaskStatus;
import quasalor.upbsw.GUI.datamodel.task.BootloadTaskType;
import quasalor.upbsw.GUI.datamodel.ui.TaskListStatusListener;
import quasalor.upbsw.GUI.datamodel.ui.TaskListUserInterface;

/*******************************************************************************************************************//**
 *
 * @class 		TasksPanel
 * 
 *******************************************************************************************************************/
public class TasksPanel extends BorderPanel implements TaskListStatusListener {
	/** Property title to use with the client properties. */
	public static final String PROP_TITLE = "viewTitle";
	/** Property url to use with the client properties. */
	public static final String PROP_URL   = "viewUrl";
	
	/**
	 * Maps each shown task to its row. Only setupTasks fills it, and the three listener callbacks
	 * read it.
	 */
	private HashMap<BootloadTask, TaskPanel> panelMap;
	/**
	 * Kept so that setupTasks, which may run many times, can give it to every new row.
	 */
	private ActionListener viewButtonAction;
	
	private JPanel panelTasks;
	/**
	 * Placeholder reused across calls: the removeAll in setupTasks takes it out again.
	 */
	private JPanel panelEmpty;
		
	@SuppressWarnings("serial")
	public TasksPanel(ActionListener viewButtonAction) {
		this.viewButtonAction = viewButtonAction;
		panelMap = new HashMap<BootloadTask, TaskPanel>();
		
		setBackground(QuasalorLookAndFeel.COLOR_PANEL_DARK);
		setBorder(new CuttingBorder(10.0f, 10.0f));
		setLayout(new BorderLayout(0, 5));
		
		TasksHeaderPanel panelHeader = new TasksHeaderPanel();
		add(panelHeader, BorderLayout.NORTH);
		
		panelEmpty = new JPanel();
		panelEmpty.setBackground(QuasalorLookAndFeel.COLOR_PANEL_DARK);
		panelEmpty.setLayout(new BorderLayout(0, 0));
		panelEmpty.setBorder(new EmptyBorder(15, 0, 0, 0));
		
		JLabel lblEmpty = new JLabel("No tasks selected!");
		lblEmpty.setFont(QuasalorFont.createMedium(14));
		lblEmpty.setHorizontalAlignment(SwingConstants.CENTER);
		panelEmpty.add(lblEmpty, BorderLayout.NORTH);
		
		panelTasks = new JPanel();
		panelTasks.setBackground(QuasalorLookAndFeel.COLOR_PANEL_DARK);
		GridBagLayout gridBagLayout = new GridBagLayout();
		gridBagLayout.columnWidths  = new int[] {0, 0};
		gridBagLayout.rowHeights    = new int[] {0, 0};
		gridBagLayout.columnWeights = new double[] {1.0, Double.MIN_VALUE};
		// Starting weights only; updateRowWeights replaces them each time a row is added.
		gridBagLayout.rowWeights    = new double[] {0.0, 0.0};
		panelTasks.setLayout(gridBagLayout);

		JScrollPane scrollPane = new JScrollPane();
		// Scrolls 16 pixels per wheel step or arrow click.
		scrollPane.getVerticalScrollBar().setUnitIncrement(16);
		scrollPane.setViewportView(panelTasks);
		add(scrollPane, BorderLayout.CENTER);
	}
	
	/***************************************************************************************************************//**
	 *
	 * @brief	Adds all the tasks in the specified list to a list-wise layout
	 * 
	 * @param tasks			The tasks to add
	 * @param listUI		Interface to get provide the task description
	 * 
	 *******************************************************************************************************************/
	public void setupTasks(BootloadTask[] tasks, TaskListUserInterface listUI) {
		// Old rows drop the shared view action before they leave the grid.
		for (Map.Entry<BootloadTask, TaskPanel> entry : panelMap.entrySet()) {
			entry.getValue().destroy();
		}
		
		panelTasks.removeAll();
		panelMap.clear();
		
		for (BootloadTask task : tasks) {
			// SYNC tasks get no row, so later events for them find no panel and are dropped.
			if (!BootloadTaskType.SYNC.equals(task.getType())) {
				// task.getLog() may be null or empty; that row's view button then never becomes
				// enabled.
				TaskPanel panel = new TaskPanel(listUI.getDescription(task), task.getLog(), viewButtonAction);
				panelMap.put(task, panel);
				addPanel(panel);
			}
		}

		// Counts components, not tasks, so a list made only of SYNC tasks also shows the
		// placeholder.
		if (panelTasks.getComponentCount() == 0) {
			addPanel(panelEmpty);
		}
		
		// Component 0 always exists here, either the first row or the placeholder, so this scrolls
		// back to the top.
		panelTasks.scrollRectToVisible(panelTasks.getComponent(0).getBounds());
	}
	
	/***************************************************************************************************************//**
	 *
	 * @brief	Adds a component to the end of the grid-bag layout
	 * 
	 * @param panel			The component to add
	 * 
	 *******************************************************************************************************************/
	private void addPanel(JPanel panel) {
		// The current count is the next free row, so components stack in rows 0, 1, 2 in the order
		// they are added.
		int index = panelTasks.getComponentCount();
		GridBagConstraints gbc_panel = new GridBagConstraints();
		gbc_panel.fill = GridBagConstraints.HORIZONTAL;
		gbc_panel.anchor = GridBagConstraints.NORTH;
		gbc_panel.gridx = 0;
		gbc_panel.gridy = index;
		panelTasks.add(panel, gbc_panel);
		updateRowWeights();
	}
	
	/***************************************************************************************************************//**
	 *
	 * @brief	Sets the last row weight to 1.0 to hijack all available panel-space to align the components to the top
	 * 
	 *******************************************************************************************************************/
	private void updateRowWeights() {
		// Runs only after an add, so count is at least 1 and count-1 is a valid index. With three
		// rows the weights become {0, 0, 1}: the last row takes all spare height, and with the
		// NORTH anchor the rows stay packed at the top.
		int count = panelTasks.getComponentCount();
		double[] weights = new double[count];
		weights[count-1] = 1.0;
		
		GridBagLayout layout = (GridBagLayout) panelTasks.getLayout();
		layout.rowWeights = weights;
	}

	/***************************************************************************************************************//**
	 *
	 * @brief	Handles task status changed by updating the task specific panel
	 * 
	 *******************************************************************************************************************/
	@Override
	public void taskStatusChanged(BootloadTask task, BootloadTaskStatus oldStatus, BootloadTaskStatus newStatus) {
		// Tasks with no row, such as SYNC tasks or tasks from an earlier list, return null and are
		// ignored.
		TaskPanel panel = panelMap.get(task);
		if (panel == null) return;

		panel.setStatus(newStatus);
	}
	
	/***************************************************************************************************************//**
	 *
	 * @brief	Handles task progress changed by updating the task specific panel
	 * 
	 *******************************************************************************************************************/
	@Override
	public void taskProgressChanged(BootloadTask task, int taskProgress, int totalProgress) {
		TaskPanel panel = panelMap.get(task);
		if (panel == null) return;
		
		// totalProgress is ignored here; TasksProgressPanel is the listener that shows it.
		panel.setProgress(taskProgress);
	}

	@Override
	public void taskDescriptionChanged(BootloadTask task, BootloadTaskDescription newDescription) {
		TaskPanel panel = panelMap.get(task);
		if (panel == null) return;
		
		// Updates the row's labels and its log title together.
		panel.setDescription(newDescription);
	}
}

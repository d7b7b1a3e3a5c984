/*
 * Shows the progress of the whole task list as a single bar. As a TaskListStatusListener it acts
 * only on progress events and copies their totalProgress into the bar. Status and description
 * events are ignored. reset() puts the bar back to zero, for example before a new run.
 */
package quasalor.upbsw.GUI.wizard.panel.tasks;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.JProgressBar;

import quasalor.gui.QuasalorLookAndFeel;
import quasalor.gui.component.border.CuttingBorder;
import quasalor.gui.component.panel.BorderPanel;
import quasalor.upbsw.GUI.datamodel.task.BootloadTask;
import quasalor.upbsw.GUI.datamodel.task.BootloadTaskDescription;
import quasalor.upbsw.GUI.datamodel.task.BootloadTaskStatus;
import quasalor.upbsw.GUI.datamodel.ui.TaskListStatusListener;

/*******************************************************************************************************************//**
 *
 * @class 		TasksProgressPanel
 * 
 * @brief Monitors a list of tasks and shows the aggregated progress for the total list.
 *
 **********************************************************************************************************************/
@SuppressWarnings("serial")
public class TasksProgressPanel extends BorderPanel implements TaskListStatusListener {
	private JProgressBar progressBar;
	
	public TasksProgressPanel() {
		setBackground(QuasalorLookAndFeel.COLOR_PANEL_DARK);
		setBorder(new CuttingBorder(10.0f, 10.0f));
		
		GridBagLayout gbl = new GridBagLayout();
		gbl.columnWeights = new double[]{1.0, Double.MIN_VALUE};
		gbl.columnWidths  = new int[]   {0, 0};
		gbl.rowWeights    = new double[]{0.0, Double.MIN_VALUE};
		gbl.rowHeights    = new int[]   {0, 0};
		setLayout(gbl);
		
		progressBar = new JProgressBar();
		progressBar.setStringPainted(true);
		// With maximum 100, totalProgress is read on a 0 to 100 scale. The bar's model clamps
		// values outside it, so 120 shows as a full bar.
		progressBar.setMaximum(100);
		GridBagConstraints gbc = new GridBagConstraints();
		gbc.anchor = GridBagConstraints.CENTER;
		gbc.fill   = GridBagConstraints.HORIZONTAL;
		gbc.gridx  = 0;
		gbc.gridy  = 0;
		// Keeps the bar well inside the bordered panel: 40 pixels above and below, 100 at each
		// side.
		gbc.insets = new Insets(40, 100, 40, 100);
		add(progressBar, gbc);
	}
	
	public void reset() {
		// No custom string is set, so the painted text follows the value and shows "0%".
		progressBar.setValue(0);
	}

	/**
	 * Status changes have no effect on the overall bar.
	 */
	@Override
	public void taskStatusChanged(BootloadTask task, BootloadTaskStatus oldStatus, BootloadTaskStatus newStatus) { }

	/**
	 * Each progress event replaces the value, so the bar shows whichever total arrived last.
	 */
	@Override
	public void taskProgressChanged(BootloadTask task, int taskProgress, int totalProgress) {
		progressBar.setValue(totalProgress);
	}

	@Override
	public void taskDescriptionChanged(BootloadTask task, BootloadTaskDescription newDescription) { }
}

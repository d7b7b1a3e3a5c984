/*
 * Draws the bold column titles Task, Status and Log above the task rows. It uses the grid from
 * TaskPanel.createLayout, so the titles share the weighted columns of each row's description,
 * progress bar and view button.
 */
package quasalor.upbsw.GUI.wizard.panel.tasks;

import java.awt.GridBagConstraints;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;

import quasalor.gui.QuasalorLookAndFeel;
import quasalor.gui.font.QuasalorFont;

/*******************************************************************************************************************//**
 *
 * @class 		TasksHeaderPanel
 *
 **********************************************************************************************************************/
@SuppressWarnings("serial")
class TasksHeaderPanel extends JPanel {

	public TasksHeaderPanel() {
		setBackground(QuasalorLookAndFeel.COLOR_PANEL_DARK);
		// Unlike the rows, these labels keep their text widths and have no insets, so they follow
		// the weights only for the spare width.
		setLayout(TaskPanel.createLayout());
		
		JLabel lblTask = new JLabel("Task");
		lblTask.setHorizontalAlignment(SwingConstants.CENTER);
		lblTask.setFont(QuasalorFont.createBold(14));
		GridBagConstraints gbc = new GridBagConstraints();
		gbc.anchor = GridBagConstraints.CENTER;
		gbc.fill = GridBagConstraints.BOTH;
		gbc.gridx = 0;
		gbc.gridy = 0;
		add(lblTask, gbc);
		
		JLabel lblStatus = new JLabel("Status");
		lblStatus.setHorizontalAlignment(SwingConstants.CENTER);
		lblStatus.setFont(QuasalorFont.createBold(14));
		gbc = new GridBagConstraints();
		gbc.anchor = GridBagConstraints.CENTER;
		gbc.fill = GridBagConstraints.BOTH;
		gbc.gridx = 1;
		gbc.gridy = 0;
		add(lblStatus, gbc);
		
		JLabel lblLog = new JLabel("Log");
		lblLog.setHorizontalAlignment(SwingConstants.CENTER);
		lblLog.setFont(QuasalorFont.createBold(14));
		gbc = new GridBagConstraints();
		gbc.anchor = GridBagConstraints.CENTER;
		gbc.fill = GridBagConstraints.BOTH;
		gbc.gridx = 2;
		gbc.gridy = 0;
		add(lblLog, gbc);
	}
}

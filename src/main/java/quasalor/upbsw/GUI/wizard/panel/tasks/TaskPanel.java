/*
 * Shows one bootload task as a row of three cells: a rounded description box, a progress bar and a
 * VIEW button for the task's log. The constructor fills all three from a BootloadTaskDescription
 * and stores the log title and file URL as client properties on the button. setStatus, setProgress
 * and setDescription then update the row while the task runs. The button stays disabled until the
 * task reaches SUCCEEDED or FAILED and a log URL exists, and destroy detaches its listeners when
 * the row is thrown away. createLayout is shared with the column header so both split their width
 * by the same weights.
 */
package quasalor.upbsw.GUI.wizard.panel.tasks;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionListener;
import java.io.File;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.SwingConstants;
import javax.swing.border.EmptyBorder;

import quasalor.gui.QuasalorLookAndFeel;
import quasalor.gui.component.border.ShineBorder;
import quasalor.gui.component.panel.RoundLinePanel;
import quasalor.gui.font.QuasalorFont;
import quasalor.upbsw.GUI.datamodel.task.BootloadTaskDescription;
import quasalor.upbsw.GUI.datamodel.task.BootloadTaskStatus;

/*******************************************************************************************************************//**
 *
 * @class 		TaskPanel
 *
 **********************************************************************************************************************/
@SuppressWarnings("serial")
class TaskPanel extends JPanel {
	/**
	 * Title stored on the view button; a task "A" on device "B" gives "Log - A B".
	 */
	private static final String LOG_TITLE_FORMAT = "Log - %s %s";
	/**
	 * The doubled percent sign prints one literal "%", so 42 becomes "42%".
	 */
	private static final String PROGRESS_FORMAT = "%d%%";
	
	private DescriptionPanel panelDesc;
	private JProgressBar progressBar;
	private JButton btnView;
	
	/**
	 * Shared by each row and by TasksHeaderPanel so their columns are spread by the same weights.
	 * The fourth column with weight Double.MIN_VALUE takes almost no space. Because the row's
	 * components ask for a preferred width of 1, nearly all width is spare and goes by weight: 950
	 * spare pixels give about 350, 500 and 100, since the weights add up to 0.95.
	 */
	public static GridBagLayout createLayout() {
		GridBagLayout gbl = new GridBagLayout();
		gbl.columnWeights = new double[]{0.35, 0.5, 0.1, Double.MIN_VALUE};
		gbl.columnWidths  = new int[]   {0,    0,   0,   0};
		// The single row takes all spare height, so the cells stretch to the full row.
		gbl.rowWeights    = new double[]{1.0,  Double.MIN_VALUE};
		gbl.rowHeights    = new int[]   {0,    0};
		return gbl;		
	}
	
	/***************************************************************************************************************//**
	 *
	 * @brief	Constructor
	 * 
	 *******************************************************************************************************************/
	public TaskPanel(BootloadTaskDescription desc, String logPath, ActionListener viewButtonListener) {
		// desc must not be null: it fills the description box and, below, the view-button title.
		setBackground(QuasalorLookAndFeel.COLOR_PANEL_DARK);
		setLayout(createLayout());
		setBorder(new EmptyBorder(10, 5, 10, 5));
		
		// Description window
		panelDesc = new DescriptionPanel();
		panelDesc.setDescription(desc);
		// Width 1 leaves the width to the column weights. Height 80 is the tallest preferred
		// height in the row (bar 20, button 39), so it sets the row height.
		panelDesc.setPreferredSize(new Dimension(1, 80));
		GridBagConstraints gbc = new GridBagConstraints();
		gbc.anchor    = GridBagConstraints.CENTER;
		gbc.fill      = GridBagConstraints.BOTH;
		gbc.gridx     = 0;
		gbc.gridy     = 0;
		// This right inset plus the bar's left inset puts 30 pixels between the description and
		// the bar.
		gbc.insets    = new Insets(0, 0, 0, 15);
		add(panelDesc, gbc);
		
		// Progress window
		progressBar = new JProgressBar();
		progressBar.setStringPainted(true);
		// The READY text shows until the first status or progress update replaces it.
		progressBar.setString(BootloadTaskStatus.READY.toString());
		progressBar.setPreferredSize(new Dimension(1, 20));
		gbc = new GridBagConstraints();
		gbc.anchor    = GridBagConstraints.CENTER;
		gbc.fill      = GridBagConstraints.HORIZONTAL;
		gbc.gridx     = 1;
		gbc.gridy     = 0;
		gbc.insets    = new Insets(0, 15, 0, 15);
		add(progressBar, gbc);
		
		// View button
		btnView = new JButton("VIEW");
		// Stays disabled until setStatus sees a finished task with a stored log URL.
		btnView.setEnabled(false);
		btnView.setPreferredSize(new Dimension(1, 39));
		// The title is kept on the button itself, so whoever handles the click can read it from
		// the event source.
		btnView.putClientProperty(TasksPanel.PROP_TITLE, String.format(LOG_TITLE_FORMAT, desc.getTask(), desc.getDeviceName()));
		// A null or empty log path stores a null URL, and the button then never becomes enabled.
		// Otherwise the path becomes a file URL (file:/tmp/a.html, file:/C:/a.html).
		btnView.putClientProperty(TasksPanel.PROP_URL, logPath != null && !logPath.isEmpty() ? new File(logPath).toURI().toString() : null);
		// The same listener is shared by every row and stays registered until destroy.
		btnView.addActionListener(viewButtonListener);
		gbc = new GridBagConstraints();
		gbc.anchor = GridBagConstraints.CENTER;
		gbc.fill = GridBagConstraints.HORIZONTAL;
		gbc.gridx = 2;
		gbc.gridy = 0;
		gbc.insets = new Insets(0, 15, 0, 0);
		add(btnView, gbc);
	}
	
	/***************************************************************************************************************//**
	 *
	 * @brief	Removes registered listeners
	 * 
	 *******************************************************************************************************************/
	public void destroy() {
		// Removes every listener, the shared view action included, so a discarded row's button no
		// longer holds it.
		for (ActionListener listener : btnView.getActionListeners()) {
			btnView.removeActionListener(listener);
		}
	}
	
	public void setDescription(BootloadTaskDescription desc) {
		panelDesc.setDescription(desc);
		// The title is rebuilt too, so a changed task or device name also changes the log title.
		btnView.putClientProperty(TasksPanel.PROP_TITLE, String.format(LOG_TITLE_FORMAT, desc.getTask(), desc.getDeviceName()));
	}
	
	/***************************************************************************************************************//**
	 *
	 * @brief	Handles task status changed and updates the UI
	 * 
	 * @param status		The new status of the task
	 * 
	 *******************************************************************************************************************/
	public void setStatus(BootloadTaskStatus status) {
		// Only SUCCEEDED and FAILED count as finished. Any other status goes to default, which
		// empties the bar and disables the button again, for example when a task is run anew.
		switch(status) {
		case SUCCEEDED:
		case FAILED:
			// A finished task whose row got no log URL keeps the button disabled.
			if (btnView.getClientProperty(TasksPanel.PROP_URL) != null) {
				btnView.setEnabled(true);
			}
			// Both outcomes fill the bar completely; only the colour tells them apart: red for
			// FAILED, green for SUCCEEDED.
			progressBar.setValue(progressBar.getMaximum());
			progressBar.setString(status.toString());
			// The colour is handed over as the "barColor" client property, not through a
			// JProgressBar setter.
			progressBar.putClientProperty("barColor", 
					BootloadTaskStatus.FAILED.equals(status) ? QuasalorLookAndFeel.COLOR_RED : QuasalorLookAndFeel.COLOR_GREEN);
			break;
		default: 
			btnView.setEnabled(false);
			progressBar.setValue(0);
			progressBar.setString(status.toString());
			progressBar.putClientProperty("barColor", QuasalorLookAndFeel.COLOR_GREEN);
			break;
		}
		
		// Repaint so the new value, text and colour all show at once.
		progressBar.repaint();
	}

	/***************************************************************************************************************//**
	 *
	 * @brief	Updates the progress bar with the specified progress
	 * 
	 * @param progress		The current progress of the task executed on the device
	 * 
	 *******************************************************************************************************************/
	public void setProgress(int progress) {
		// Only the upper bound is capped: a report of 130 shows a full bar and "100%".
		int value = progress >= 100 ? 100 : progress;
		progressBar.setValue(value);
		// The percentage text replaces the status text until the next setStatus call writes a
		// status again.
		progressBar.setString(String.format(PROGRESS_FORMAT, value));
		progressBar.repaint();
	}
	
	/***************************************************************************************************************//**
	 *
	 * @class 		DescriptionPanel
	 *
	 **********************************************************************************************************************/
	@SuppressWarnings("serial")
	private class DescriptionPanel extends RoundLinePanel {
		private JLabel lblDeviceName;
		private JLabel lblTask;
		private JLabel lblConnection;
		private JLabel lblInfoUpper;
		private JLabel lblInfoLower;
		
		/***********************************************************************************************************//**
		 *
		 * @brief Constructor
		 * 
		 ***************************************************************************************************************/
		public DescriptionPanel() {
			super(3.0f, 5.0f, 5.0f);
			setBackground(QuasalorLookAndFeel.COLOR_PANEL_MED);
			setBorder(new ShineBorder(5.0f, 5.0f));
			
			// Two columns and three rows: device name and task on top, the two info lines down the
			// left, and the connection at bottom right, level with the lower info line.
			GridBagLayout gbl = new GridBagLayout();
			gbl.columnWeights = new double[]{1.0, 1.0, Double.MIN_VALUE};
			gbl.columnWidths  = new int[]{0, 0, 0};
			gbl.rowWeights    = new double[]{1.0, 1.0, 1.0, Double.MIN_VALUE};
			gbl.rowHeights    = new int[]{0, 0, 0, 0};
			setLayout(gbl);
			
			lblDeviceName = new JLabel();
			lblDeviceName.setFont(QuasalorFont.createBold(12));
			GridBagConstraints gbc = new GridBagConstraints();
			gbc.anchor = GridBagConstraints.WEST;
			gbc.fill = GridBagConstraints.BOTH;
			gbc.gridx = 0;
			gbc.gridy = 0;
			gbc.insets = new Insets(0, 10, 0, 10);
			add(lblDeviceName, gbc);
			
			lblTask = new JLabel();
			lblTask.setHorizontalAlignment(SwingConstants.RIGHT);
			lblTask.setFont(QuasalorFont.createBold(12));
			gbc = new GridBagConstraints();
			gbc.anchor = GridBagConstraints.EAST;
			gbc.fill = GridBagConstraints.BOTH;
			gbc.gridx = 1;
			gbc.gridy = 0;
			gbc.insets = new Insets(0, 10, 0, 10);
			add(lblTask, gbc);
			
			lblInfoUpper = new JLabel();
			gbc = new GridBagConstraints();
			gbc.anchor = GridBagConstraints.WEST;
			gbc.fill = GridBagConstraints.BOTH;
			gbc.gridx = 0;
			gbc.gridy = 1;
			gbc.insets = new Insets(0, 10, 0, 10);
			add(lblInfoUpper, gbc);
			
			lblInfoLower = new JLabel();
			gbc = new GridBagConstraints();
			gbc.anchor = GridBagConstraints.WEST;
			gbc.fill = GridBagConstraints.BOTH;
			gbc.gridx = 0;
			gbc.gridy = 2;
			gbc.insets = new Insets(0, 10, 0, 10);
			add(lblInfoLower, gbc);
			
			lblConnection = new JLabel();
			lblConnection.setHorizontalAlignment(SwingConstants.RIGHT);
			gbc = new GridBagConstraints();
			gbc.anchor = GridBagConstraints.EAST;
			gbc.fill = GridBagConstraints.BOTH;
			gbc.gridx = 1;
			gbc.gridy = 2;
			gbc.insets = new Insets(0, 10, 0, 10);
			add(lblConnection, gbc);
		}
		
		/**
		 * Sets every label from desc; the info lines are placed by the device node.
		 */
		public void setDescription(BootloadTaskDescription desc) {
			lblDeviceName.setText(desc.getDeviceName());
			lblTask.setText(desc.getTask());
			lblConnection.setText(desc.getConnection());
			// With no device node, or one starting with "NND", the upper line is blanked and the
			// device label moves down beside the connection. Otherwise the label sits above the
			// node.
			if (desc.getDeviceNode() == null || desc.getDeviceNode().startsWith("NND")) {
				lblInfoUpper.setText("");
				lblInfoLower.setText(desc.getDeviceLabel());
			} else {
				lblInfoUpper.setText(desc.getDeviceLabel());
				lblInfoLower.setText(desc.getDeviceNode());
			}
			// Repaint so the new texts show at once.
			repaint();
		}
	}
}

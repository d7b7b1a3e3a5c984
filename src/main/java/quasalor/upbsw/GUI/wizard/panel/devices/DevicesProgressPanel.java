/*
 * Builds a dark panel that stacks a centred wait message above a progress bar. Callers first set
 * the bar's maximum with setTotalProgress and then advance it with setCurrentProgress, and the bar
 * prints its own percentage.
 */
package quasalor.upbsw.GUI.wizard.panel.devices;

import java.awt.FlowLayout;

import javax.swing.BoxLayout;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.border.EmptyBorder;

import quasalor.gui.QuasalorLookAndFeel;
import quasalor.gui.font.QuasalorFont;

class DevicesProgressPanel extends JPanel
{
	private JProgressBar progress;
	
	DevicesProgressPanel()
	{
		this.setBackground(QuasalorLookAndFeel.COLOR_PANEL_DARK);
		this.setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
		this.setBorder(new EmptyBorder(15, 40, 0, 40));

		JPanel panel = new JPanel(new FlowLayout(FlowLayout.CENTER));
		this.add(panel);

		JLabel lblTitle = new JLabel("Gathering information. Please wait...");
		lblTitle.setFont(QuasalorFont.createMedium(14.0f));
		panel.add(lblTitle);

		progress = new JProgressBar();
		// With a maximum of 4 and a value of 1, the painted string reads 25%.
		progress.setStringPainted(true);
		this.add(progress);
	}
	
	void setTotalProgress(int total)
	{
		progress.setMaximum(total);
	}
	
	void setCurrentProgress(int value)
	{
		progress.setValue(value);
	}
}

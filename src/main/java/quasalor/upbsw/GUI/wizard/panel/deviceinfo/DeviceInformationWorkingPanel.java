/*
 * Builds a vertically stacked panel with a centered "Working. Please wait..." message between
 * 10-pixel gaps, then a 30x30 progress indicator in a centered row, all on the background shared
 * with DeviceInformationPanel.
 */
package quasalor.upbsw.GUI.wizard.panel.deviceinfo;

import java.awt.Dimension;
import java.awt.FlowLayout;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.border.EmptyBorder;

import quasalor.gui.component.decoration.ProgressIndicator;

/**
 * Represents the panel shown while work is in progress.
 * 
 */
class DeviceInformationWorkingPanel extends JPanel
{
    // ////////////////////////////////////////////////////////////
    // Constructors
    // ////////////////////////////////////////////////////////////

    /**
     * Constructor.
     */
    public DeviceInformationWorkingPanel()
    {
        super();

        setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
        setPreferredSize(new Dimension(1, 100));
        setBackground(DeviceInformationPanel.BACKGROUND);
        setBorder(new EmptyBorder(0, 2, 2, 2));
        {
            JLabel lblText = new JLabel("Working. Please wait...");
            // BoxLayout on the Y axis positions children by their X alignment, so 0.5 centers the
            // label.
            lblText.setAlignmentX(0.5f);

            add(Box.createVerticalStrut(10));
            add(lblText);
            add(Box.createVerticalStrut(10));
        }
        {
            // Zero gaps keep the indicator centered without extra padding around it.
            JPanel panelProgress = new JPanel(new FlowLayout(FlowLayout.CENTER,
                    0, 0));
            panelProgress.setBackground(DeviceInformationPanel.BACKGROUND);
            add(panelProgress);

            // The glue absorbs any spare height below the progress row, keeping the content near
            // the top.
            add(Box.createVerticalGlue());

            ProgressIndicator progress = new ProgressIndicator();
            progress.setPreferredSize(new Dimension(30, 30));
            panelProgress.add(progress);
        }
    }

}

package quasalor.upbsw.GUI.wizard.progress;

import java.awt.Graphics;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JComponent;
import javax.swing.JLabel;

/**
 * Displays our wizard progress.
 *
 */
public class ProgressDisplay extends JComponent {
    private static final int GAP = 5;

    private static final String STEP_FORMAT = "%d. %s";

    private ProgressType type;

    /**
     * Create a progress display with "box" style (components are covered by rounded rectangles with text).
     *
     * @param stepNames Steps' names.
     * @return Our new progress displayer.
     */
    public static ProgressDisplay createBoxStyle(String[] stepNames) {
        return new ProgressDisplay(stepNames, ProgressType.BOX);
    }

    /**
     * Create a progress display with "arrow" style (components have arrows as heads and tails).
     *
     * @param stepNames Steps' names.
     * @return Our new progress displayer.
     */
    public static ProgressDisplay createArrowStyle(String[] stepNames) {
        return new ProgressDisplay(stepNames, ProgressType.ARROW);
    }

    private ProgressDisplay(String[] stepNames, ProgressType type) {
        this.type = type;
        setLayout( new BoxLayout(this, BoxLayout.X_AXIS) );
        // Takes a JLabel's font so step text matches ordinary labels.
        setFont( (new JLabel()).getFont() );
        buildComponents(stepNames);
    }

    /**
     * Change our steps.
     *
     * @param stepNames New steps.
     */
    public void setSteps(String[] stepNames) {
        removeAll();
        buildComponents(stepNames);
        revalidate();
        repaint();
    }

    /**
     * Mark the first stepNumber steps as completed and the rest as default.
     *
     * @param stepNumber The number of the step.
     */
    public void setStep(int stepNumber) {
        // j counts only step components and skips the struts between them. For example, with 3
        // steps setStep(2) completes the first two, and 0 or less clears all.
        int j = 0;
        for (int i = 0; i < getComponentCount(); ++i) {
            if (getComponent(i) instanceof ProgressComponent)
                ((ProgressComponent) getComponent(i)).setStatus(j++ < stepNumber ? ProgressStatus.COMPLETED : ProgressStatus.DEFAULT);
        }

        repaint();
    }

    private void buildComponents(String[] stepNames) {
        // Null or empty names leave the display with no steps.
        if (stepNames == null || stepNames.length == 0)
            return;

        for (int i = 0; i < stepNames.length; ++i) {
            ProgressPosition pos = ProgressPosition.MIDDLE;
            if (i == 0) pos = ProgressPosition.START;
            else if (i == stepNames.length - 1) pos = ProgressPosition.END;

            // A single arrow step would be both start and end, so it is drawn as a box.
            ProgressComponent c = new ProgressComponent(type == ProgressType.ARROW && stepNames.length == 1 ? ProgressType.BOX : type, pos);
            c.setText(String.format(STEP_FORMAT, i + 1, stepNames[i]));
            c.setFont(getFont());
            c.setForeground(getForeground());
            add(c);
            // Struts go only between steps, never after the last.
            if (i < stepNames.length - 1)
                add(Box.createHorizontalStrut(GAP));
        }
    }

    @Override
    protected void paintComponent(Graphics g) {
        // Paints only the background; the step components are painted over it as children.
        g.setColor(getBackground());
        g.fillRect(0, 0, getWidth(), getHeight());
    }
}

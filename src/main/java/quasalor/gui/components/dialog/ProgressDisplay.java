/*
 * Runs a single shared modal dialog that shows how many of a known number of items a background
 * task has finished, as two counts and a percentage bar. A caller first calls start with the
 * labels and the item total, which shows the dialog later on the event thread, and then calls
 * update once per finished item or batch. Reaching the total hides the dialog, and stop also hides
 * it. When handled is true, the close button only raises a flag that the task reads through
 * isInterrupted. Otherwise it ends the whole process.
 */
package quasalor.gui.components.dialog;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.EventQueue;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.IOException;
import java.io.InputStream;

import javax.imageio.ImageIO;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.border.EmptyBorder;

import quasalor.utilities.Resource;

public class ProgressDisplay extends JDialog {

    private static JLabel completed;

    private static JLabel total;

    private static JProgressBar progress;

    /**
     * Built when the class loads; its constructor fills the static label and bar fields, so static
     * fields declared after this line must stay without initializers or they would reset those
     * values.
     */
    private static final ProgressDisplay instance = new ProgressDisplay();

    private static volatile long completedItems;

    private static long totalItems;

    private static JLabel lblCompleted;

    private static JLabel lblTotal;

    /**
     * Chooses what the close button does: true sets the interrupted flag, false calls System.exit.
     */
    private static boolean handled;

    private static volatile boolean interrupted;

    private ProgressDisplay() {
        try (InputStream in = Resource.getResourceAsStream("/quasalor/gui/icons/ldu_icon.png")) {
            setIconImage(ImageIO.read(in));
        } catch (IOException e) {
            e.printStackTrace();
        }

        setResizable(false);
        setModal(true);
        setDefaultCloseOperation(JDialog.DO_NOTHING_ON_CLOSE);
        addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosing(WindowEvent e) {
                if (handled) {
                    interrupted = true;
                } else {
                    System.exit(0);
                }
            }
        });

        setBounds(100, 100, 450, 120);
        getContentPane().setLayout(new BorderLayout());
        JPanel contentPanel = new JPanel();
        contentPanel.setBorder(new EmptyBorder(5, 5, 5, 5));
        getContentPane().add(contentPanel, BorderLayout.CENTER);
        contentPanel.setLayout(null);
        lblCompleted = new JLabel("");
        lblCompleted.setBounds(10, 10, 120, 14);
        contentPanel.add(lblCompleted);
        completed = new JLabel("");
        completed.setBounds(142, 10, 130, 14);
        contentPanel.add(completed);
        lblTotal = new JLabel("");
        lblTotal.setBounds(10, 35, 120, 14);
        contentPanel.add(lblTotal);
        total = new JLabel("");
        total.setBounds(142, 35, 130, 14);
        contentPanel.add(total);
        progress = new JProgressBar();
        progress.setBounds(10, 60, 424, 14);
        progress.setStringPainted(true);
        contentPanel.add(progress);
    }

    public void setVisible(Component owner, boolean visible) {

        if (visible) {
            setLocationRelativeTo(owner);
            setVisible(true);
        }

    }

    public static void start(final Component owner, final String name, final String completedText,
            final String totalText, final long totalItems, final boolean handled) {
        ProgressDisplay.handled = handled;
        // Cleared on every start so a cancel from an earlier run does not stop the new one.
        interrupted = false;
        instance.setTitle(name + " in progress, please wait...");
        ProgressDisplay.totalItems = totalItems;
        completedItems = 0;
        lblTotal.setText(totalText);
        lblCompleted.setText(completedText);
        total.setText(groupDigits(String.valueOf(totalItems)));
        completed.setText(String.valueOf(completedItems));
        progress.setMaximum(100);
        progress.setValue(0);

        // Showing is posted to the event thread because a modal setVisible(true) blocks until the
        // dialog hides, and start must return so the caller can begin the work.
        EventQueue.invokeLater(new Runnable() {
            @Override
            public void run() {
                instance.setVisible(owner, true);
            }
        });
    }

    public static void update() {
        update(1);
    }

    public static void update(int increment) {
        // The counter may pass the total when increments overshoot; the check below still hides
        // the dialog.
        completedItems += increment;
        completed.setText(groupDigits(String.valueOf(completedItems)));
        // Gives a whole percentage, e.g. 37 of 150 items is 3700 / 150 = 24. start must have set a
        // nonzero total first, since dividing a long by zero throws ArithmeticException.
        progress.setValue((int) (completedItems * 100 / totalItems));
        if (completedItems >= totalItems) {
            stop();
        }
    }

    public static void stop() {
        EventQueue.invokeLater(new Runnable() {
            @Override
            public void run() {
                instance.setVisible(false);
            }
        });

    }

    /**
     * Also hides the dialog when it sees the flag, so a polling task can simply stop working once
     * this returns true.
     */
    public static boolean isInterrupted() {
        if (interrupted)
            stop();
        return interrupted;
    }

    /**
     * Walks the digits from right to left and inserts a space before every fourth one, so
     * "1234567" becomes "1 234 567"; strings of three characters or fewer come back unchanged.
     */
    private static String groupDigits(String value) {
        StringBuilder sb = new StringBuilder();
        if (value.length() > 3) {
            int c = 0;
            for (int i = value.length() - 1; i >= 0; i--) {
                if (c == 3) {
                    sb.insert(0, " ");
                    c = 0;
                }
                sb.insert(0, value.charAt(i));
                c++;
            }
            return sb.toString();
        } else
            return value;
    }

}

/*
 * Shows a single shared modal "please wait" dialog with a message and an animated image while a
 * task of unknown length runs. start shows it later on the event thread and stop hides it the same
 * way. When handled is true, the close button only sets a flag that the task polls through
 * isInterrupted. Otherwise it ends the process.
 */
package quasalor.gui.components.dialog;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.EventQueue;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.IOException;
import java.io.InputStream;

import javax.imageio.ImageIO;
import javax.swing.ImageIcon;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.border.EmptyBorder;

import quasalor.utilities.Resource;

public class WaitDisplay extends JDialog {

    /**
     * Created once when the class loads and reused by every start and stop call.
     */
    private static final WaitDisplay instance = new WaitDisplay();

    private static boolean handled;

    private static volatile boolean interrupted;

    private WaitDisplay() {
        setTitle("Please wait...");
        try (InputStream iconStream = Resource.getResourceAsStream("/quasalor/gui/icons/ldu_icon.png")) {
            setIconImage(ImageIO.read(iconStream));
        } catch (IOException e) {
            e.printStackTrace();
        }

        setResizable(false);
        setModal(true);
        setDefaultCloseOperation(JDialog.DO_NOTHING_ON_CLOSE);
        addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosing(WindowEvent e) {
                // A handled task gets the interrupted flag and must stop itself; an unhandled one
                // cannot be cancelled, so closing exits the JVM.
                if (handled) {
                    interrupted = true;
                } else {
                    System.exit(0);
                }
            }
        });

        setBounds(100, 100, 300, 120);
        getContentPane().setLayout(new BorderLayout());
        JPanel contentPanel = new JPanel();
        contentPanel.setBorder(new EmptyBorder(5, 5, 5, 5));
        getContentPane().add(contentPanel, BorderLayout.CENTER);
        // One column at least 300 pixels wide, holding the message in a 14-pixel row above a
        // 50-pixel row for the animation.
        GridBagLayout gbl_contentPanel = new GridBagLayout();
        gbl_contentPanel.columnWidths = new int[] { 300, 0 };
        gbl_contentPanel.rowHeights = new int[] { 14, 50, 0 };
        gbl_contentPanel.columnWeights = new double[] { 0.0, Double.MIN_VALUE };
        gbl_contentPanel.rowWeights = new double[] { 0.0, 0.0, Double.MIN_VALUE };
        contentPanel.setLayout(gbl_contentPanel);

        JLabel text = new JLabel("Working. Please wait...");
        text.setAlignmentX(0.5f);
        GridBagConstraints gbc_text = new GridBagConstraints();
        gbc_text.insets = new Insets(0, 0, 5, 0);
        gbc_text.gridx = 0;
        gbc_text.gridy = 0;
        contentPanel.add(text, gbc_text);

        JLabel pic = new JLabel("");
        try {
            // If loading the animation throws IOException, the trace is printed and the label
            // stays without an icon; the text row is still shown.
            pic.setIcon(new ImageIcon(Resource.getResourceImage("/quasalor/gui/icons/progress.gif")));
        } catch (IOException e) {
            e.printStackTrace();
        }
        pic.setAlignmentX(0.5f);
        GridBagConstraints gbc_pic = new GridBagConstraints();
        gbc_pic.gridx = 0;
        gbc_pic.gridy = 1;
        contentPanel.add(pic, gbc_pic);
    }

    public void setVisible(Component owner, boolean visible) {

        if (visible) {
            setLocationRelativeTo(owner);
            setVisible(true);
        }

    }

    /**
     * The flag is reset before showing so an earlier cancel does not end this run. Showing goes
     * through invokeLater because the modal setVisible blocks until stop hides the dialog.
     */
    public static void start(final Component owner, final boolean handled) {
        WaitDisplay.handled = handled;
        interrupted = false;
        EventQueue.invokeLater(new Runnable() {
            @Override
            public void run() {
                instance.setVisible(owner, true);
            }
        });
    }

    public static void stop() {

        // Hiding on the event thread lets a worker thread call this and lets the blocked
        // setVisible in start return.
        EventQueue.invokeLater(new Runnable() {
            @Override
            public void run() {
                instance.setVisible(false);
            }
        });

    }

    /**
     * A task should poll this between steps; once true, the dialog is already being hidden.
     */
    public static boolean isInterrupted() {
        if (interrupted)
            stop();
        return interrupted;
    }
}

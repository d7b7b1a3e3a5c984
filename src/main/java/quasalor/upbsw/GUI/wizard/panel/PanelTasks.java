/*
 * Runs the bootload step of the wizard. On forward entry it builds the task list for the selected
 * devices, wires it to the task table, the progress panel and an output collector, and enables
 * START when there is at least one task. While ready, the next target is SPECIAL, and panelSpecial
 * switches the panel into run mode and starts the tasks through the task manager, retrying while
 * the bootloader is claimed. A session listener re-enables navigation when the run ends. Leaving
 * forward hands the collected summary text to the shared options for the summary panel, and
 * per-URL viewer windows and a details window show fuller output.
 */
package quasalor.upbsw.GUI.wizard.panel;

import java.awt.BasicStroke;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.Stroke;
import java.io.IOException;
import java.util.HashMap;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.border.Border;

import quasalor.gui.ExceptionReport;
import quasalor.gui.QuasalorLookAndFeel;
import quasalor.gui.component.window.QuasalorFrame;
import quasalor.gui.component.window.QuasalorOptionPane;
import quasalor.upbsw.GUI.datamodel.main.RemoteManager;
import quasalor.upbsw.GUI.datamodel.task.BootloadTask;
import quasalor.upbsw.GUI.datamodel.ui.TaskListOutputListener;
import quasalor.upbsw.GUI.datamodel.ui.TaskListUserInterface;
import quasalor.upbsw.GUI.wizard.dialog.WizardBootloadDetails;
import quasalor.upbsw.GUI.wizard.dialog.select.Interface;
import quasalor.upbsw.GUI.wizard.main.WizardGUI;
import quasalor.upbsw.GUI.wizard.panel.options.Options;
import quasalor.upbsw.GUI.wizard.panel.tasks.TasksPanel;
import quasalor.upbsw.GUI.wizard.panel.tasks.TasksProgressPanel;
import quasalor.upbsw.GUI.wizard.task.WizardRemoteTaskGenerator;
import quasalor.upbsw.GUI.wizard.task.WizardTaskGenerator;
import quasalor.upbsw.factory.BootloaderClaimException;
import quasalor.upbsw.factory.BootloaderSessionListener;

public class PanelTasks extends AbstractPanel {

    private static PanelTasks instance;

    /**
     * Lazily creates the single instance; the static warningPopUp also goes through it to parent
     * its dialog.
     */
    static PanelTasks getInstance() {
        if (instance == null) {
            instance = new PanelTasks();
        }
        return instance;
    }

    /**
     * Tasks for the current device selection; rebuilt on every forward entry and run by
     * panelSpecial.
     */
    private BootloadTask[] tasks;
    private TaskListUserInterface listUI;
    private TaskListener taskListener;
    private SessionListener sessionListener;
    /**
     * Viewer windows keyed by the URL they show, so repeated clicks reuse a window; all of them
     * are disposed when a new run starts.
     */
    private HashMap<String,QuasalorFrame> logWindows = new HashMap<>();

    /**
     * SPECIAL while ready to start, SUMMARY once a run has begun; switched by stateReady and
     * stateRun.
     */
    private Panel nextPanel = Panel.SPECIAL;
    private Component[] comps;

    private TasksPanel panelTasks;
    private TasksProgressPanel panelProgress;
    private JButton nextButton;
    private JButton prevButton;

    private WizardBootloadDetails windowDetails;

    /**
     * Static values shared with warningPopUp: iface names the cable in its text, and stop, when
     * set, keeps navigation on this panel.
     */
    private static String iface = "unknown";
    private static boolean stop = false;

    private PanelTasks() {

        setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));

        panelTasks = new TasksPanel(e -> actionView(e.getSource()));
        panelTasks.setPreferredSize(new Dimension(1, Short.MAX_VALUE));
        add(panelTasks);
        add(Box.createVerticalStrut(20));

        panelProgress = new TasksProgressPanel();
        add(panelProgress);

        windowDetails = new WizardBootloadDetails();
        JButton btnDetails = new JButton("DETAILS");
        btnDetails.addActionListener(e -> actionDetails());
        comps = new Component[]{ btnDetails };

        taskListener = new TaskListener();
        sessionListener = new SessionListener();

        // Keeps the cable name in step with the selected interface, showing ETH as LAN.
        Interface.addViewChangeListener((iFace) -> {
            iface = iFace.toString();
            if (iface.equals("ETH")) {
                iface = "LAN";
            }
        });

    }

    @Override
    public Component[] getFooter() {
        return comps;
    }

    @Override
    public String[] getHeader() {
        return options.getClient().equals(Options.BootloaderClient.REMOTE) ? PANEL_HDR_REMOTE : PANEL_HDR_LOCAL;
    }

    @Override
    public int getStepNumber() {
        // Step 3 for both client types.
        return options.getClient().equals(Options.BootloaderClient.REMOTE) ? 3 : 3;
    }

    @Override
    public Panel getNextPanel() {
        // A cancelled warning prompt overrides the normal target and returns TASKS, which is this
        // same panel.
        if (stop) {
            return Panel.TASKS;
        }
        return nextPanel;
    }

    @Override
    public Panel getPrevPanel() {
        return options.getClient().equals(Options.BootloaderClient.REMOTE) ? Panel.DEVICES : Panel.DEVICE_INFO;
    }

    @Override
    public void setNextButton(JButton nextButton) {
        // Kept so stateReady, stateRun and the session listener can relabel and toggle it; it
        // stays disabled until tasks exist.
        this.nextButton = nextButton;
        nextButton.setText("START");
        nextButton.setEnabled(false);
    }

    public static void warningPopUp() {
        String output = "Please do not power off the device or unplug the " + iface + " cable while the upgrade is in progress. \n" + "Press OK to start or Cancel to go back." ;
        // Only a response of 3 sets stop; any other response clears it, so each prompt decides
        // afresh.
        int resp = QuasalorOptionPane.showConfirmDialog(getInstance(), output, "Warning", 21, 12);
        if (resp == 3)
            stop = true;
        else
            stop = false;
    }

    @Override
    public void setPrevButton(JButton prevButton) {
        this.prevButton = prevButton;
    }

    @Override
    public void panelIsShown(boolean fwd) {
        // Returning from the summary keeps the finished run: run mode is restored and NEXT is
        // enabled, so the user can go forward again without rerunning.
        if (!fwd) {
            stateRun();
            nextButton.setEnabled(true);
        } else {
            stateReady();

            // Generate tasks
            WizardTaskGenerator taskGenerator;
            // Remote clients need the RemoteManager-based generator; every other client uses the
            // plain generator, and both write under the log directory.
            switch (options.getClient()) {
                case REMOTE:
                    taskGenerator = new WizardRemoteTaskGenerator((RemoteManager) manager, options.getLog());
                    tasks = taskGenerator.generateTasks(options.getAllDevice());
                    break;
                default:
                    taskGenerator = new WizardTaskGenerator(manager, options.getLog());
                    tasks = taskGenerator.generateTasks(options.getAllDevice());
                    break;
            }

            // Detaches the previous list UI's listeners so old tasks no longer update the panels
            // or the output collector.
            if (listUI != null) {
                listUI.removeAllOutputListener();
                listUI.removeAllStatusListener();
            }
            listUI = new TaskListUserInterface(tasks, WizardGUI.getMainFrame());
            taskGenerator.generateDescriptions(listUI);

            // Set listeners
            listUI.addStatusListener(panelTasks);
            listUI.addStatusListener(panelProgress);
            listUI.addOutputListener(taskListener);

            panelTasks.setupTasks(tasks, listUI);


            // An empty task list leaves START disabled; otherwise START gets the yellow rounded
            // border as a cue.
            if (tasks.length > 0) {
                nextButton.setEnabled(true);
                nextButton.setBorder(new RoundedBorder(10));
            }
        }
    }

    @Override
    public void panelIsHidden(boolean fwd) {
        // Only forward departure publishes the summary, which PanelSummary reads when shown; the
        // details window is hidden either way.
        if (fwd) {
            options.setSummary(taskListener.getSummary());
        }
        if (windowDetails != null) {
            windowDetails.setVisible(false);
        }
    }

    @Override
    public void panelSpecial() {
        // Both buttons stay disabled during the run. SessionListener.sessionFinished enables them
        // again, and the failure path below does so if the run never starts.
        stateRun();
        nextButton.setEnabled(false);
        prevButton.setEnabled(false);
        for (QuasalorFrame window : logWindows.values()) {
            window.dispose();
        }
        logWindows.clear();

        boolean started = false;

        // Up to 10 attempts, with a 1 second sleep after each failed one. A claimed bootloader is
        // retried silently until the 10th attempt, which shows an error; an IOException is
        // reported on every attempt and the loop keeps trying.
        for (int i=0; i<10; i++) {
            try {
                taskManager.runTasks(tasks, listUI, sessionListener);
                started = true;
                break;
            } catch (IOException ex) {
                ExceptionReport.report(ex, "Exception occurred while starting tasks.\n Please contact the support team.");
            } catch (BootloaderClaimException ex) {
                if (i >= 9) {
                    QuasalorOptionPane.showMessageDialog(WizardGUI.getMainFrame(), "Could not start bootloader.\nA previous operation is in progress.", "Error", 13);
                }
            }
            try {
                Thread.sleep(1000);
            } catch (InterruptedException e) {}
        }

        // Nothing started, so the panel goes back to the ready state with both buttons usable.
        if (!started) {
            stateReady();
            nextButton.setEnabled(true);
            prevButton.setEnabled(true);
        }
    }

    @Override
    public void panelSpecialCancel() {
        // nothing
    }

    /**
     * Resets progress, points next at SPECIAL and shows a disabled START; panelIsShown enables it
     * after generating tasks.
     */
    private void stateReady() {
        panelProgress.reset();
        nextPanel = Panel.SPECIAL;
        nextButton.setText("START");
        nextButton.setEnabled(false);
        nextButton.setBorder(BorderFactory.createEmptyBorder());
    }

    private void stateRun() {
        // Device info is marked invalid as soon as a run is set up, before SUMMARY becomes the
        // next target.
        options.invalidateDeviceInfo();
        nextPanel = Panel.SUMMARY;
        nextButton.setText("NEXT");
        nextButton.setBorder(BorderFactory.createEmptyBorder());
    }

    /**
     * Task table buttons carry the viewUrl and viewTitle client properties; buttons without both
     * as strings are ignored.
     */
    private void actionView(final Object source_) {
        if (!(source_ instanceof JButton)) {
            return;
        }
        final Object url = ((JButton) source_).getClientProperty("viewUrl");
        final Object title = ((JButton) source_).getClientProperty("viewTitle");
        if ((url instanceof String) && (title instanceof String)) {
            QuasalorFrame frame = logWindows.get(url);
            // An existing window is reshown if hidden and then raised; a failed open caches
            // nothing, so the next click tries again.
            if (frame != null) {
                if (!frame.isVisible()) {
                    frame.setVisible(true);
                }
                frame.toFront();
            } else {
                try {
                    frame = openBrowserWindow((String)url, (String)title);
                    logWindows.put((String)url, frame);
                } catch (Exception e) {
                    ExceptionReport.report(e, "Exception occurred while opening browser.\nPlease contact the support team.");
                }
            }
        }
    }

    private void actionDetails() {
        // Opens the details window over the main frame the first time; after that it only raises
        // it.
        if (!windowDetails.isVisible()) {
            windowDetails.setVisible(true, WizardGUI.getMainFrame());
        } else {
            windowDetails.toFront();
        }
    }

    /**
     * Collects run output: summary holds the text later shown on the summary panel, while the
     * details window gets every message, including information-only ones.
     */
    private class TaskListener implements TaskListOutputListener {

        private StringBuilder summary = new StringBuilder();

        public void appendOutput(String output) {
            // Appends are serialized on the listener so the summary and details text keep the same
            // order.
            synchronized (this) {
                summary.append(output);
                windowDetails.getDetailsText().append(output);
            }
        }

        public void clearOutputs(){
            summary.setLength(0);
            windowDetails.getDetailsText().setText(null);
        }

        public String getSummary() {
            return summary.toString();
        }

        @Override
        public void taskOutputCreated(BootloadTask task, int outputType, String output) {
            synchronized (this) {
                switch (outputType) {
                    // Information messages go only to the details window; all other types are
                    // added to both the summary and the details.
                    case OUTPUT_INFORMATION:
                        windowDetails.getDetailsText().append(TaskListOutputListener.getDetailsMessage(task, outputType, output));
                        break;
                    default:
                        summary.append(TaskListOutputListener.getSummaryMessage(task, outputType, output));
                        windowDetails.getDetailsText().append(TaskListOutputListener.getDetailsMessage(task, outputType, output));
                }
            }
        }

        @Override
        public void taskTableOutputCreated(BootloadTask task, String title, String table) {
            String output = title + "\n" + table;
            // Only firmware information tables (matched by title, ignoring case) are shown, and
            // only in the details window; other tables are dropped.
            if (title.equalsIgnoreCase("Firmware Information")) {
                windowDetails.getDetailsText().append(TaskListOutputListener.getDetailsMessage(task, OUTPUT_INFORMATION, output + "\n"));
            }
        }

    }

    private class SessionListener implements BootloaderSessionListener {

        @Override
        public void sessionStarted() {
            // Each session starts from empty summary and details text, so output from an earlier
            // run is not carried over.
            taskListener.clearOutputs();
            taskListener.appendOutput("Bootload process started.\n\n");
        }

        @Override
        public void sessionFinished(final boolean isSuccess) {
            taskListener.appendOutput("\nBootload process finished: " + (isSuccess ? "SUCCESS" : "FAILURE"));
            // The result dialog and the button re-enabling run on the event dispatch thread, after
            // the final line has been appended.
            EventQueue.invokeLater(() -> {
                if (isSuccess) {
                    QuasalorOptionPane.showMessageDialog(WizardGUI.getMainFrame(), "Bootload process completed successfully.", "Success", 11);
                } else {
                    QuasalorOptionPane.showMessageDialog(WizardGUI.getMainFrame(), "Bootload process failed.", "Failure", 13);
                }
                nextButton.setEnabled(true);
                prevButton.setEnabled(true);
            });
        }

    }

    /**
     * Highlight border for the START button: a 3 px yellow rounded outline.
     */
    private class RoundedBorder implements Border {

        private int radius;


        RoundedBorder(int radius) {
            this.radius = radius;
        }


        public void paintBorder(Component c, Graphics g, int x, int y, int width, int height) {

            final double thickness = 3.0d;

            final Graphics2D g2 = (Graphics2D) g;

            g2.setColor(QuasalorLookAndFeel.COLOR_YELLOW);
            final Stroke oldStroke = g2.getStroke();
            g2.setStroke(new BasicStroke((float)thickness));
            // The rectangle starts 1 px in from the top-left and is 3 px smaller, keeping most of
            // the wide stroke inside the component; the previous stroke is restored so later
            // painting is unaffected.
            g2.drawRoundRect(x + 1, y + 1, width - 3, height - 3, radius, radius);
            g2.setStroke(oldStroke);

        }

        public Insets getBorderInsets(Component c) {
            // Reserves radius pixels on every side, for example 10 for the START button, which
            // pads its label.
            return new Insets(this.radius, this.radius, this.radius, this.radius);
        }

        public boolean isBorderOpaque() {
            return true;
        }
    }

}

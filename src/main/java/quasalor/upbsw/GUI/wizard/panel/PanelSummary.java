/*
 * Shows the last wizard step: a read-only text area with the run summary from the shared options,
 * plus footer buttons that open the log directory or export logs to a ZIP. Export runs on a
 * background thread. It first writes the on-screen summary to summary.log inside the log
 * directory. It then collects log-type files from that directory, from the remote server when the
 * manager is a RemoteManager in TCP mode, and from the local logger directory, each under its own
 * top-level folder, and zips them. A wait dialog covers the export, and its interruption flag also
 * serves as the cancel signal for the remote log download.
 */
package quasalor.upbsw.GUI.wizard.panel;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Desktop;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

import quasalor.gui.ExceptionReport;
import quasalor.gui.QuasalorLookAndFeel;
import quasalor.gui.component.border.CuttingBorder;
import quasalor.gui.component.panel.BorderPanel;
import quasalor.gui.component.window.QuasalorOptionPane;
import quasalor.gui.component.window.QuasalorWaitDialog;
import quasalor.ssh.TransferProgressListener;
import quasalor.upbsw.GUI.datamodel.main.RemoteManager;
import quasalor.upbsw.GUI.wizard.main.WizardGUI;
import quasalor.upbsw.GUI.wizard.main.WizardGUIMainFrame;
import quasalor.upbsw.GUI.wizard.panel.options.Options;
import quasalor.utilities.ZipHandler;
import quasalor.utilities.ZipHandler.FileMap;
import quasalor.utilities.filechooser.FileChooser;
import quasalor.utilities.filechooser.FileExtensionFilter;
import quasalor.utilities.logger.LwLogger;

public class PanelSummary extends AbstractPanel {
    
    private static PanelSummary instance;
    
    /**
     * Lazily creates the one instance on the first call and returns that same object afterwards,
     * so the text area and footer buttons are built only once.
     */
    static PanelSummary getInstance() {
        if (instance == null) {
            instance = new PanelSummary();
        }
        return instance;
    }

    /**
     * Buttons handed to the wizard frame through getFooter; every call returns this same array.
     */
    private Component[] footer;
    private JTextArea txtSummary;
    
    private PanelSummary() {
        
        JButton btnOpenLogs = new JButton("OPEN LOGS");
        btnOpenLogs.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(final ActionEvent e) {
                actionOpen();
            }
        });
        
        JButton btnExportLogs = new JButton("EXPORT LOGS");
        btnExportLogs.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(final ActionEvent e) {
                actionExport();
            }
        });
        footer = new Component[] {
            btnOpenLogs,
            btnExportLogs,
        };
        
        setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
        
        JPanel panelTitle = new JPanel(new FlowLayout(FlowLayout.LEFT, 10, 0));
        panelTitle.setBackground(QuasalorLookAndFeel.COLOR_PANEL_MED);
        add(panelTitle);
        add(Box.createVerticalStrut(6));
        
        JLabel lblTitle = new JLabel("Summary");
        lblTitle.setFont(lblTitle.getFont().deriveFont(14.0f));
        panelTitle.add(lblTitle);
        
        JPanel panelSummary = new BorderPanel();
        panelSummary.setLayout(new BorderLayout(0, 0));
        panelSummary.setBorder(new CuttingBorder(10.0f, 10.0f));
        add(panelSummary);
        
        JScrollPane scrollPane = new JScrollPane();
        panelSummary.add(scrollPane, BorderLayout.CENTER);
        
        // Read-only; its text is replaced each time the panel is shown, and it is also the source
        // for summary.log on export.
        txtSummary = new JTextArea();
        txtSummary.setEditable(false);
        scrollPane.setViewportView(txtSummary);
        
    }

    @Override
    public Component[] getFooter() {
        return footer;
    }

    @Override
    public String[] getHeader() {
        // Remote runs use the remote header set and have one extra step (5 instead of 4).
        return options.getClient().equals(Options.BootloaderClient.REMOTE) ? PANEL_HDR_REMOTE : PANEL_HDR_LOCAL;
    }
    
    @Override
    public int getStepNumber() {
        return options.getClient().equals(Options.BootloaderClient.REMOTE) ? 5 : 4;
    }

    @Override
    public Panel getNextPanel() {
        // This is the last step, so forward always leads to EXIT; the buttons are relabeled EXIT
        // and REPEAT to match.
        return Panel.EXIT;
    }
    
    @Override
    public Panel getPrevPanel() {
        // Going back from a remote run lands on the device list rather than the device info panel.
        return options.getClient().equals(Options.BootloaderClient.REMOTE) ? Panel.DEVICES : Panel.DEVICE_INFO;
    }
    
    @Override
    public void setNextButton(JButton nextButton) {
        nextButton.setText("EXIT");
    }
    
    @Override
    public void setPrevButton(JButton prevButton) {
        prevButton.setText("REPEAT");
    }
    
    @Override
    public void panelIsShown(boolean fwd) {
        String summary = options.getSummary();
        // A null summary keeps whatever text was shown before; resetting the caret to 0 scrolls
        // the area back to the top of a new summary.
        if (summary != null) {
            txtSummary.setText(summary);
            txtSummary.setCaretPosition(0);
        }
    }
    
    @Override
    public void panelIsHidden(boolean fwd) {}

    @Override
    public void panelSpecial() {}

    @Override
    public void panelSpecialCancel() {}
    
    private void actionOpen() {
        String path = options.getLog();
        // With no log directory there is nothing to open, so the click is ignored.
        if (path == null) {
            return;
        }
        try {
            Desktop.getDesktop().open(new File(path));
        } catch (IOException | IllegalArgumentException e) {
            ExceptionReport.report(e, "Exception occurred while opening the log directory.");
        }
    }
    
    private void createSummaryFile() throws IOException {
        // Written into the log directory itself so that, because it ends in .log, it is picked up
        // with the other files when that directory is zipped. Newlines become CRLF, and an
        // existing summary.log is overwritten.
        PrintWriter writer = new PrintWriter(options.getLog() + File.separator + "summary.log");
        writer.print(txtSummary.getText().replace("\n", "\r\n"));
        writer.flush();
        writer.close();
    }
    
    /**
     * Only .html, .upbl and .log files go into the export; the match is on the case-sensitive name
     * suffix.
     */
    private boolean isLogFile(final File file) {
        final String name = file.getName();
        if (name.endsWith(".html")) {
            return true;
        }
        if (name.endsWith(".upbl")) {
            return true;
        }
        if (name.endsWith(".log")) {
            return true;
        }
        return false;
    }
    
    /**
     * Entry point for one source tree: rootDir true means a non-empty targetDir replaces the root
     * directory's own name in the ZIP paths.
     */
    private void addFile(final FileMap map, final String targetDir, final File file) {
        getFilesDeep(map, targetDir, file, true);
    }
    
    /**
     * Recursively maps ZIP entry paths to absolute file paths. Example: targetDir "logs" and root
     * /a/run containing x.log and sub/y.html give logs/x.log and logs/sub/y.html; with targetDir
     * null the root name is kept, giving /run/x.log. Every subdirectory below the root adds its
     * own name.
     */
    private void getFilesDeep(final FileMap map, final String targetDir, final File file, final boolean rootDir) {
        String dir = (targetDir == null) ? "" : targetDir;
        if (file.isDirectory()) {
            if (!dir.isEmpty() && rootDir) {
                // do nothing
            } else {
                dir += "/" + file.getName();
            }
            for (final File item : file.listFiles()) {
                getFilesDeep(map, dir, item, false);
            }
        } else if (isLogFile(file)) {
            map.put(dir + "/" + file.getName(), file.getAbsolutePath());
        }
    }
    
    private void actionExport() {
        FileChooser fc = new FileChooser();
        fc.setInitialDir(options.getLog());
        fc.setFileExtensionFilter(new FileExtensionFilter("*.zip", "ZIP file"));
        if (fc.showSaveDialog(WizardGUI.getMainFrame())) {
            String path = fc.getSelection()[0];
            // The .zip suffix is appended when missing, and the existence check below uses the
            // completed path.
            if (!path.endsWith(".zip")) {
                path += ".zip";
            }
            if (new File(path).exists()) {
                int opt = QuasalorOptionPane.showConfirmDialog(WizardGUI.getMainFrame(), "The selected file already exists. Do you want to replace it?", "Confirmation", 22);
                // Any answer other than 1 to the replace prompt abandons the export before the
                // thread starts.
                if (opt != 1) {
                    return;
                }
            }
            // Effectively final copy so the anonymous Runnable can capture the path.
            final String fPath = path;
            // Collecting and zipping run off the event thread. The wait dialog opened first is
            // always stopped in finally, whether the ZIP was written or an IOException ended the
            // export.
            new Thread(
                new Runnable() {
                    @Override
                    public void run() {
                        try {
                            QuasalorWaitDialog.start(WizardGUI.getMainFrame(), true);
                            // create summary file
                            createSummaryFile();
                            // build the zip
                            final FileMap map = new FileMap();
                            // main directory
                            addFile(map, "logs", new File(options.getLog()));
                            // remote server
                            if (manager.getTCPMode() && (manager instanceof RemoteManager)) {
                                // Remote logs are downloaded into the work directory first and
                                // then added under remote_logs; a failure here is reported, but
                                // the export goes on without them.
                                try {
                                    addFile(map, "remote_logs", ((RemoteManager) manager).getLogs(WizardGUIMainFrame.WORK_DIR + "/remote_logs", new ProgressListener()));
                                } catch (Exception e) {
                                    ExceptionReport.report(e, "Exception occurred while retrieving server logs.");
                                }
                            }
                            // local log directory
                            try {
                                // Problems finding the local log directory are only logged, and a
                                // null directory is skipped, so neither prevents the ZIP.
                                final String logDir = LwLogger.getLogDirectory();
                                if (logDir != null) {
                                    addFile(map, "local_logs", new File(logDir));
                                }
                            } catch (Exception e) {
                                LwLogger.logException(e);
                            }
                            // Entries from all three sources land in one ZIP at the chosen path;
                            // an IOException from here or from createSummaryFile skips the success
                            // message.
                            ZipHandler.createZip(fPath, map);
                            QuasalorOptionPane.showMessageDialog(WizardGUI.getMainFrame(), "Log files exported successfully.", "Export", 11);
                        } catch (IOException e) {
                            ExceptionReport.report(e, "Exception occurred while creating ZIP file.");
                        } finally {
                            QuasalorWaitDialog.stop();
                        }
                    }
                }, "Log file export thread"
            ).start();        
        }
    }

    /**
     * Ignores progress and only answers the cancel query, so interrupting the wait dialog is how a
     * remote log download is aborted.
     */
    private class ProgressListener implements TransferProgressListener {

        @Override
        public void transferUpdated(long partOfWork, long workDone, long workTotal) {
            // nothing to do
        }

        @Override
        public void transferStarted(TransferType transferType, String sourcePath, String targetPath, long workTotal) {
            // nothing to do
        }

        @Override
        public void transferEnded(boolean success) {
            // nothing to do
        }

        @Override
        public boolean isTransferCancelled() {
            return QuasalorWaitDialog.isInterrupted();
        }

    }
    
}

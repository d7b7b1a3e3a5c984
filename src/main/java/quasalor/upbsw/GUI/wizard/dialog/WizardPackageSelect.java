/*
 * Lets the user choose a firmware package already on the device, upload a local .lfp file first,
 * or delete one from the device. Browse and Delete each start their own named thread. Browse runs
 * file choice, an existence check, overwrite confirmation, reading the package's version and
 * description, and the upload, then adds the new row on the Swing event thread. The inner
 * ProgressListener holds the running and cancelled flags. The selection handler and Cancel both
 * consult those flags, and its callbacks drive the progress bar and enable or disable the buttons.
 * Next stores the chosen package name for getPackage and disposes; Cancel clears it, first asking
 * to abort any running upload.
 */
package quasalor.upbsw.GUI.wizard.dialog;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;

import javax.imageio.ImageIO;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.border.EmptyBorder;

import quasalor.firmwarepackage.FirmwarePackage;
import quasalor.firmwarepackage.parser.PackageParser;
import quasalor.firmwarepackage.source.PackageSource;
import quasalor.gui.ExceptionReport;
import quasalor.gui.QuasalorLookAndFeel;
import quasalor.gui.component.border.CuttingBorder;
import quasalor.gui.component.panel.BorderPanel;
import quasalor.gui.component.table.QuasalorTableAligner;
import quasalor.gui.component.window.QuasalorDialog;
import quasalor.gui.component.window.QuasalorOptionPane;
import quasalor.gui.font.QuasalorFont;
import quasalor.ssh.TransferProgressListener;
import quasalor.upbsw.GUI.datamodel.main.RemoteManager;
import quasalor.upbsw.GUI.datamodel.packages.PackageInfo;
import quasalor.upbsw.GUI.datamodel.packages.PackageVersionComparator;
import quasalor.upbsw.GUI.datamodel.packages.PackagesTableModel;
import quasalor.upbsw.GUI.wizard.main.WizardGUI;
import quasalor.upbsw.GUI.wizard.panel.utility.Preferences;
import quasalor.utilities.Resource;
import quasalor.utilities.filechooser.FileChooser;
import quasalor.utilities.filechooser.FileExtensionFilter;

/**
 * Wizard package selection dialog.
 */
public class WizardPackageSelect extends QuasalorDialog
{

    /** Remote manager. */
    private RemoteManager manager;

    /** Progress listener. */
    private ProgressListener progressListener;

    /** Selected package. */
    private String selected;

    /** Button: browse. */
    private JButton btnBrowse;

    /** Button: delete. */
    private JButton btnDelete;

    /** Button: next (OK). */
    private JButton btnNext;

    /** Package */
    private JTextField txtPackage;

    /** Packages table */
    private JTable tblPackages;

    /** Upload panel. */
    private JPanel panelUpload;

    /** Progress: upload. */
    private JProgressBar progressUpload;

    /**
     * Creates new {@link WizardPackageSelect} instance.
     *
     * @param manager
     *        remote manager
     * @param owner
     *        owner component
     */
    public WizardPackageSelect(final RemoteManager manager, final Component owner)
    {
        super(true, owner);

        this.manager = manager;
        progressListener = new ProgressListener();

        setModal(true);
        setMinimumSize(new Dimension(500, 500));
        setPreferredSize(new Dimension(300, 300));
        // The close button does nothing by itself; the window listener below routes it through
        // actionCancel, so an upload in progress still gets the abort confirmation.
        setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
        setTitle("Select package");

        addWindowListener(new WindowAdapter()
        {
            @Override
            public void windowClosing(final WindowEvent e)
            {
                actionCancel();
            }
        });

        try (InputStream iconStream = Resource.getResourceAsStream("/quasalor/gui/icons/ldu_icon.png"))
        {
            setIconImage(ImageIO.read(iconStream));
        }
        catch (IOException e)
        {
        }

        JPanel panelContent = new JPanel();
        panelContent.setBackground(QuasalorLookAndFeel.COLOR_PANEL_MED);
        panelContent.setLayout(new BoxLayout(panelContent, BoxLayout.Y_AXIS));
        panelContent.setBorder(new EmptyBorder(20, 20, 0, 20));

        JPanel panelBrowseTitle = new JPanel(new FlowLayout(FlowLayout.LEFT, 10, 0));
        panelBrowseTitle.setBackground(QuasalorLookAndFeel.COLOR_PANEL_MED);
        panelContent.add(panelBrowseTitle);
        panelContent.add(Box.createVerticalStrut(6));

        JLabel lblBrowse = new JLabel("Select package to upload");
        lblBrowse.setFont(lblBrowse.getFont().deriveFont(14f));
        panelBrowseTitle.add(lblBrowse);

        JPanel panelBrowse = new JPanel(new BorderLayout(10, 0));
        panelBrowse.setBackground(QuasalorLookAndFeel.COLOR_PANEL_MED);
        panelContent.add(panelBrowse);
        panelContent.add(Box.createVerticalStrut(26));

        JPanel panelPackage = new BorderPanel();
        panelPackage.setLayout(new BorderLayout(0, 0));
        panelPackage.setBorder(new CuttingBorder(10f, 10f));
        panelBrowse.add(panelPackage, BorderLayout.CENTER);

        txtPackage = new JTextField();
        // Read-only: the path can only be set by the Browse flow.
        txtPackage.setEditable(false);
        txtPackage.setColumns(20);
        panelPackage.add(txtPackage, BorderLayout.CENTER);

        btnBrowse = new JButton("BROWSE...");
        btnBrowse.addActionListener(e -> actionBrowse());
        panelBrowse.add(btnBrowse, BorderLayout.EAST);

        JPanel panelPackagesTitle = new JPanel(new FlowLayout(FlowLayout.LEFT, 10, 0));
        panelPackagesTitle.setBackground(QuasalorLookAndFeel.COLOR_PANEL_MED);
        panelContent.add(panelPackagesTitle);
        panelContent.add(Box.createVerticalStrut(6));

        JLabel lblPackages = new JLabel("Packages on the device");
        lblPackages.setFont(lblPackages.getFont().deriveFont(14f));
        panelPackagesTitle.add(lblPackages);

        JPanel panelPackages = new BorderPanel();
        panelPackages.setLayout(new BorderLayout(0, 0));
        panelPackages.setBorder(new CuttingBorder(10f, 10f));
        // Oversized preferred height lets the packages table take the remaining vertical space in
        // the BoxLayout without widening the dialog.
        panelPackages.setPreferredSize(new Dimension(1, Short.MAX_VALUE));
        panelContent.add(panelPackages);
        panelContent.add(Box.createVerticalStrut(20));

        JScrollPane scrollPackages = new JScrollPane();
        panelPackages.add(scrollPackages, BorderLayout.CENTER);

        PackagesTableModel model = new PackagesTableModel();
        // The table's rows are ordered by PackageVersionComparator.
        model.sort(new PackageVersionComparator());
        tblPackages = new JTable(model);
        tblPackages.getSelectionModel().setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        tblPackages.getSelectionModel().addListSelectionListener(e -> {
            // Intermediate events are skipped while the selection is still changing, so
            // actionSelect runs once per settled change.
            if (e.getValueIsAdjusting())
            {
                return;
            }

            actionSelect();
        });
        QuasalorTableAligner.applyAlignment(tblPackages);
        scrollPackages.setViewportView(tblPackages);

        panelUpload = new JPanel();
        // Hidden until transferStarted shows it beneath the table.
        panelUpload.setVisible(false);
        panelUpload.setLayout(new BorderLayout(0, 3));
        panelUpload.setBorder(new EmptyBorder(5, 0, 5, 0));
        panelPackages.add(panelUpload, BorderLayout.SOUTH);

        JLabel lblUpload = new JLabel("Uploading");
        lblUpload.setHorizontalAlignment(SwingConstants.CENTER);
        lblUpload.setFont(QuasalorFont.createMedium(14f));
        panelUpload.add(lblUpload, BorderLayout.NORTH);

        progressUpload = new JProgressBar();
        progressUpload.setStringPainted(true);
        progressUpload.setMaximum(100);
        panelUpload.add(progressUpload, BorderLayout.SOUTH);

        JPanel panelButtons = new JPanel();
        panelButtons.setLayout(new BoxLayout(panelButtons, BoxLayout.X_AXIS));
        panelButtons.setBackground(QuasalorLookAndFeel.COLOR_PANEL_MED);
        panelContent.add(panelButtons);

        JButton btnCancel = new JButton("CANCEL");
        btnCancel.setPreferredSize(new Dimension(105, 39));
        btnCancel.addActionListener(e -> actionCancel());
        panelButtons.add(btnCancel);
        panelButtons.add(Box.createHorizontalGlue());

        btnDelete = new JButton("DELETE");
        // Delete and Next start disabled; only actionSelect enables them once a row is selected.
        btnDelete.setEnabled(false);
        btnDelete.setPreferredSize(new Dimension(105, 39));
        btnDelete.addActionListener(e -> actionDelete());
        panelButtons.add(btnDelete);
        panelButtons.add(Box.createHorizontalGlue());

        btnNext = new JButton("NEXT");
        btnNext.setEnabled(false);
        btnNext.setPreferredSize(new Dimension(105, 39));
        btnNext.addActionListener(e -> actionOK());
        panelButtons.add(btnNext);

        setContent(panelContent);
    }

    /**
     * Updates packages.
     *
     * @param packages
     *        packages
     */
    public void setPackages(final PackageInfo[] packages)
    {
        ((PackagesTableModel) tblPackages.getModel()).setPackages(packages);
    }

    /**
     * Returns selected package.
     *
     * @return selected package
     */
    public String getPackage()
    {
        return selected;
    }

    /**
     * Returns selected {@link PackageInfo}.
     *
     * @return selected package info
     */
    private PackageInfo getSelectionPackage()
    {
        // With no row selected, getSelectedRow gives -1; callers here treat a null result as no
        // selection.
        return ((PackagesTableModel) tblPackages.getModel()).getPackageAt(tblPackages.getSelectedRow());
    }

    /**
     * Selection changed event.
     */
    private void actionSelect()
    {
        // During an upload, selection changes must not re-enable the buttons that transferStarted
        // disabled.
        if (progressListener.isRunning())
        {
            return;
        }

        PackageInfo selection = getSelectionPackage();
        if (selection != null)
        {
            btnDelete.setEnabled(true);
            btnNext.setEnabled(true);
        }
        else
        {
            btnDelete.setEnabled(false);
            btnNext.setEnabled(false);
        }
    }

    /**
     * Browse button clicked event.
     */
    private void actionBrowse()
    {
        // The whole browse, check, parse and upload sequence runs on one named thread, and any
        // failure stops it at that step.
        Thread thread = new Thread(() -> {
            String dir = Preferences.PACKAGE_DIR.getValue();
            FileChooser fc = new FileChooser();
            fc.setInitialDir(dir);
            fc.setFileExtensionFilter(new FileExtensionFilter("*.lfp", "Firmware Package"));
            if (!fc.showOpenDialog(WizardGUI.getMainFrame()))
            {
                return;
            }

            // Only the first selected path is used; its directory is saved as the preference only
            // when it differs, so the next Browse opens there.
            String path = fc.getSelection()[0];
            String newDir = new File(path).getParent();
            if (!newDir.equals(dir))
            {
                Preferences.PACKAGE_DIR.setValue(newDir);
            }

            txtPackage.setText(path);

            // Exists
            boolean exists;
            try
            {
                // Asks the device whether a package for this path is already present; any error is
                // reported and the sequence ends before anything is uploaded.
                exists = manager.checkPackageExists(path);
            }
            catch (Exception e)
            {
                ExceptionReport.report(e, "Exception occurred while communicating with device.\n"
                                                + "Please contact the support team.");
                return;
            }

            if (exists)
            {
                int opt = QuasalorOptionPane.showConfirmDialog(this,
                                                                "The package already exists. Do you want to overwrite it?",
                                                                "Confirmation",
                                                                22,
                                                                12);
                // Any answer other than 1 leaves the device package untouched and stops before
                // parsing or upload.
                if (opt != 1)
                {
                    return;
                }
            }

            // Package info
            FirmwarePackage pack = null;
            PackageInfo packInfo;
            try
            {
                // The package is opened locally only to read its version and description for the
                // new table row; the row's name comes from RemoteManager.getPackageNodeName(path).
                pack = new FirmwarePackage(new PackageParser());
                pack.open(new PackageSource(path));
                pack.processConfigFile();
                packInfo = new PackageInfo(RemoteManager.getPackageNodeName(path),
                                           pack.getInformation().getVersion(),
                                           pack.getInformation().getDescription(),
                                           true);
            }
            catch (Exception e)
            {
                ExceptionReport.report(e, "Exception occurred while opening package.\n"
                                                + "Please contact the support team.");
                return;
            }
            finally
            {
                // Runs on success and on the error return alike, so the opened package is always
                // closed when pack was created.
                if (pack != null)
                {
                    pack.close();
                }
            }

            // Upload
            try
            {
                // Called by hand before the upload so the dialog enters its upload state at once.
                // The progress panel shows, the buttons are disabled and isRunning is set, all
                // before the uploader reports any progress.
                progressListener.transferStarted(TransferProgressListener.TransferType.UPLOAD, null, null, 0);
                manager.uploadPackage(path, progressListener);
            }
            catch (InterruptedException e)
            {
                // An interrupted upload ends silently, with no message and no table change.
                return;
            }
            catch (RemoteManager.PackageUploadException e)
            {
                QuasalorOptionPane.showMessageDialog(WizardGUI.getMainFrame(),
                                                      e.getMessage(),
                                                      "Error",
                                                      13);
                // Restores the buttons, hides the progress panel and clears the listener flags, so
                // the user can browse again.
                reset();
                return;
            }
            catch (Exception e)
            {
                ExceptionReport.report(e, "Exception occurred while communicating with device.\n"
                                                + "Please contact the support team.");
                return;
            }

            // Update model
            SwingUtilities.invokeLater(() -> {
                if (exists)
                {
                    // When overwriting, rows with the same name are removed before the new row is
                    // added, so the package is not listed twice.
                    for (int i = 0; i < ((PackagesTableModel) tblPackages.getModel()).getRowCount(); i += 1)
                    {
                        PackageInfo info = ((PackagesTableModel) tblPackages.getModel()).getPackageAt(i);
                        if (info.getName().equals(packInfo.getName()))
                        {
                            ((PackagesTableModel) tblPackages.getModel()).removePackage(info);
                        }
                    }
                }
                ((PackagesTableModel) tblPackages.getModel()).addPackage(packInfo);
                // Clearing the selection fires the selection listener, which re-evaluates Delete
                // and Next through actionSelect.
                tblPackages.clearSelection();
            });
        });
        thread.setName("Package upload thread");
        thread.start();
    }

    /**
     * Delete button clicked event.
     */
    private void actionDelete()
    {
        // Confirmation and the device call run on their own named thread.
        Thread thread = new Thread(() -> {
            int opt = QuasalorOptionPane.showConfirmDialog(this,
                                                            "Are you sure you want to delete the package?",
                                                            "Confirmation",
                                                            22);
            if (opt != 1)
            {
                return;
            }
            try
            {
                // The selection is read after confirmation, so the row selected when the user
                // confirms is the one deleted.
                PackageInfo selection = getSelectionPackage();
                // The row is removed from the table only when the device deletion returns without
                // an exception.
                manager.deletePackage(selection.getName());
                ((PackagesTableModel) tblPackages.getModel()).removePackage(selection);
            }
            catch (Exception e)
            {
                ExceptionReport.report(e, "Exception occurred while communicating with device.\n"
                                                + "Please contact the support team.");
            }
        });

        thread.setName("Package delete thread");
        thread.start();
    }

    /**
     * Next button clicked event.
     */
    private void actionOK()
    {
        PackageInfo pack = getSelectionPackage();
        // Records the name, or null if no row is selected, before disposing, so getPackage
        // reflects the choice.
        selected = (pack == null ? null : pack.getName());

        dispose();
    }

    /**
     * Cancel button clicked event.
     */
    private void actionCancel()
    {
        if (progressListener.isRunning())
        {
            // Aborting needs confirmation; any answer other than 1 keeps the dialog open and the
            // upload running.
            int opt = QuasalorOptionPane.showConfirmDialog(this,
                                                            "Package upload in progress. Do you want to abort?",
                                                            "Confirmation",
                                                            22,
                                                            12);
            if (opt != 1)
            {
                return;
            }
            // Only sets the cancelled flag, which the uploader can read through
            // isTransferCancelled; the dialog is disposed straight after.
            progressListener.cancel();
        }

        selected = null;
        dispose();
    }

    /**
     * Resets dialog after error occurred.
     */
    public void reset()
    {
        // Puts the dialog back into its idle state after a failed upload. The progress panel is
        // hidden, Browse is re-enabled, Delete follows the current selection and both listener
        // flags are cleared.
        panelUpload.setVisible(false);
        panelUpload.getParent().repaint();
        btnBrowse.setEnabled(true);
        btnDelete.setEnabled(getSelectionPackage() != null);
        // Next is enabled here without checking the table selection.
        btnNext.setEnabled(true);

        progressListener.reset();
    }

    /**
     * Package upload progress listener.
     */
    private class ProgressListener implements TransferProgressListener
    {

        /** Is running. */
        private volatile boolean isRunning;

        /** Is cancelled. */
        private volatile boolean isCancelled;

        /**
         * Returns true if transfer is in progress.
         *
         * @return true if transfer is in progress
         */
        public boolean isRunning()
        {
            return isRunning;
        }

        /**
         * Stops current transfer.
         */
        public void cancel()
        {
            // Cleared again by transferStarted and reset.
            isCancelled = true;
        }

        /**
         * Resets listener after error.
         */
        public void reset()
        {
            isRunning = false;
            isCancelled = false;
        }

        /*
         * (non-Javadoc)
         *
         * @see quasalor.ssh.TransferProgressListener#transferStarted
         */
        @Override
        public void transferStarted(final TransferType type,
                                    final String source,
                                    final String destination,
                                    final long total)
        {
            // Starting a transfer clears any earlier cancel request.
            isRunning = true;
            isCancelled = false;

            panelUpload.setVisible(true);
            panelUpload.getParent().repaint();
            progressUpload.setValue(0);
            btnBrowse.setEnabled(false);
            btnDelete.setEnabled(false);
            btnNext.setEnabled(false);
        }

        /*
         * (non-Javadoc)
         *
         * @see quasalor.ssh.TransferProgressListener#transferUpdated
         */
        @Override
        public void transferUpdated(final long updated,
                                    final long completed,
                                    final long total)
        {
            // Multiplies in long before dividing, so large byte counts do not overflow; completed
            // 512 of total 2048 gives 51200 / 2048 = 25 percent.
            progressUpload.setValue((int) ((completed * 100) / total));
        }

        /*
         * (non-Javadoc)
         *
         * @see quasalor.ssh.TransferProgressListener#transferEnded
         */
        @Override
        public void transferEnded(final boolean success)
        {
            // Only Browse is re-enabled here, whatever the success flag; Delete and Next wait for
            // a selection change handled by actionSelect.
            isRunning = false;
            panelUpload.setVisible(false);
            panelUpload.getParent().repaint();
            btnBrowse.setEnabled(true);
        }

        /*
         * (non-Javadoc)
         *
         * @see quasalor.ssh.TransferProgressListener#isTransferCancelled
         */
        @Override
        public boolean isTransferCancelled()
        {
            return isCancelled;
        }
    }
}

/*
 * Builds a Swing panel that shows the running and the newest available version and lets the user
 * switch automatic checks, pick a reminder delay, edit proxy settings and start a check, an update
 * or a postponement. The constructor registers the handler through
 * VersionCheckOnline.createInstance and lays out the widgets; setup must then be called with check
 * results to fill the update version, enable the buttons and build the DownloadHandler. Update
 * runs the download on a worker thread while switchView swaps the button row for a progress bar.
 * The inner handler writes progress into that bar and answers cancellation queries from a volatile
 * flag that windowClosing sets when the user confirms aborting.
 */
package quasalor.utilities.update.panel;

import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Calendar;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JSeparator;
import javax.swing.JToggleButton;
import javax.swing.SwingUtilities;
import javax.swing.border.EmptyBorder;

import quasalor.utilities.Version;
import quasalor.utilities.gui.DefaultGuiBridge;
import quasalor.utilities.gui.GuiBridge;
import quasalor.utilities.logger.DebugDetails;
import quasalor.utilities.logger.LwLogger;
import quasalor.utilities.update.VersionCheckDownloadHandler;
import quasalor.utilities.update.VersionCheckInfo;
import quasalor.utilities.update.VersionCheckOnline;
import quasalor.utilities.update.VersionCheckOnlineHandler;

/** Panel to check for application update.
 */
public class VersionCheckPanel extends JPanel implements WindowListener {
    // Constants
    private static final long REMINDER_OFFSET_DAY = (long)24*60*60*1000;
    /**
     * The day constant is 86,400,000 ms, kept in long by the cast on its first factor; a week is
     * seven of them, 604,800,000 ms.
     */
    private static final long REMINDER_OFFSET_WEEK = 7*REMINDER_OFFSET_DAY;
    /**
     * A month is taken as 4 weeks, i.e. 28 days = 2,419,200,000 ms. This exceeds the int maximum
     * of 2,147,483,647; the products do not wrap because each one has a long operand.
     */
    private static final long REMINDER_OFFSET_MONTH = 4*REMINDER_OFFSET_WEEK;
    /**
     * Labels shown in the reminder combo box; each index matches the entry at the same index in
     * REMINDER_OFFSETS.
     */
    private static final String[] REMINDER_VALUES = {"Next time", "1 day", "1 week", "1 month"};
    /**
     * The -1 at index 0 is never added to a date, because actionPostpone only applies indexes
     * above 0.
     */
    private static final long[] REMINDER_OFFSETS = {-1, REMINDER_OFFSET_DAY, REMINDER_OFFSET_WEEK, REMINDER_OFFSET_MONTH};

    // Variables
    private GuiBridge guiBridge;

    /**
     * Stays empty until setup runs, and is cleared again when setup receives null.
     */
    private JLabel txtUVersion;
    /**
     * Its selection is pushed to VersionCheckOnline on every click through actionAuto.
     */
    private JToggleButton chbAuto;
    private JComboBox<String> cbReminder;
    private JButton btnSetup;
    private JButton btnUpdate;
    private JButton btnPostpone;

    /**
     * Holds the info and options panels plus, at the bottom, either panelButtons or panelProgress,
     * which switchView exchanges.
     */
    private JPanel panelBg;
    private JPanel panelButtons;

    /**
     * Created in the constructor but only attached to panelBg while a download runs.
     */
    private JPanel panelProgress;
    private JProgressBar progressBar;

    /**
     * Built lazily on the first proxy setup and reused afterwards, so the dialog keeps its
     * instance between openings.
     */
    private ProxySettingsPanel pSettings;
    /**
     * Null until setup finds a newer version; actionUpdate hands it to VersionCheckOnline.update
     * as it is.
     */
    private DownloadHandler dloadHandler;

    /**
     * Running application's version, compared with the online version in setup and with the
     * minimum version in the URL choice.
     */
    private int appVersion;
    /**
     * True from switchView(true) until switchView(false); windowClosing uses it to decide whether
     * to ask before closing.
     */
    private boolean isDownload;
    /**
     * Written on the event thread by switchView and windowClosing and read by isDownloadCancelled;
     * volatile makes a write visible to any other thread that calls it.
     */
    private volatile boolean isCancelled;

    /** Constructor.
     * @param gb GUI bridge, not mandatory (can be null) for developer to use GuiBridge
     * @param checkHandler Online version check handler.
     * @see GuiBridge
     */
    public VersionCheckPanel(GuiBridge gb, VersionCheckOnlineHandler checkHandler) {
        appVersion = checkHandler.getVersion();
        isDownload = false;
        isCancelled = false;

        // Must precede the getInstance call below, which reads the stored auto-check setting from
        // the instance made here.
        VersionCheckOnline.createInstance(checkHandler);

        // A null bridge is replaced by DefaultGuiBridge before any widget is created, so every
        // later gb and guiBridge call has a bridge.
        if (gb == null) {
            gb = DefaultGuiBridge.getInstance();
        }
        this.guiBridge = gb;
        boolean isAuto = VersionCheckOnline.getInstance().isAutoCheck();
        int version = checkHandler.getVersion();

        setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
        // Minimum width of 500 pixels; the zero height leaves the height to the box layout.
        setMinimumSize(new Dimension(500, 0));

        panelBg = gb.createBackgroundPanel();
        panelBg.setLayout(new BoxLayout(panelBg, BoxLayout.Y_AXIS));
        panelBg.setBorder(new EmptyBorder(5, 5, 5, 5));
        add(panelBg);

        // Information
        JPanel panelInfo = gb.createPanel();
        GridBagLayout gbl_panelInfo = new GridBagLayout();
        // Columns 0 and 3 only hold 5-pixel struts as margins, column 1 gets a minimum width of
        // 220 for the labels and column 2 (weight 1.0) takes the extra width; the options panel
        // uses the same widths so both label columns line up.
        gbl_panelInfo.columnWidths = new int[]{0, 220, 0, 0, 0};
        gbl_panelInfo.rowHeights = new int[]{0, 0, 0, 0, 0};
        gbl_panelInfo.columnWeights = new double[]{0.0, 0.0, 1.0, 0.0, Double.MIN_VALUE};
        gbl_panelInfo.rowWeights = new double[]{0.0, 0.0, 0.0, 0.0, Double.MIN_VALUE};
        panelInfo.setLayout(gbl_panelInfo);
        panelBg.add(panelInfo);

        GridBagConstraints gbc_space0 = new GridBagConstraints();
        gbc_space0.anchor = GridBagConstraints.EAST;
        gbc_space0.insets = new Insets(0, 0, 5, 5);
        gbc_space0.gridx = 0;
        gbc_space0.gridy = 0;
        panelInfo.add(Box.createVerticalStrut(5), gbc_space0);

        GridBagConstraints gbc_space1 = new GridBagConstraints();
        gbc_space1.anchor = GridBagConstraints.WEST;
        gbc_space1.insets = new Insets(0, 0, 5, 5);
        gbc_space1.gridx = 3;
        gbc_space1.gridy = 0;
        panelInfo.add(Box.createVerticalStrut(5), gbc_space1);

        JLabel lblInfo = new JLabel("Information");
        GridBagConstraints gbc_lblInformation = new GridBagConstraints();
        gbc_lblInformation.anchor = GridBagConstraints.WEST;
        gbc_lblInformation.insets = new Insets(0, 0, 5, 5);
        gbc_lblInformation.gridx = 1;
        gbc_lblInformation.gridy = 0;
        panelInfo.add(lblInfo, gbc_lblInformation);


        // Two separators, in columns 1 and 2, underline the section title across the label and
        // value columns.
        GridBagConstraints gbc_separator0 = new GridBagConstraints();
        gbc_separator0.fill = GridBagConstraints.HORIZONTAL;
        gbc_separator0.insets = new Insets(0, 0, 5, 0);
        gbc_separator0.gridx = 1;
        gbc_separator0.gridy = 1;
        panelInfo.add(new JSeparator(), gbc_separator0);

        GridBagConstraints gbc_separator1 = new GridBagConstraints();
        gbc_separator1.fill = GridBagConstraints.HORIZONTAL;
        gbc_separator1.insets = new Insets(0, 0, 5, 0);
        gbc_separator1.gridx = 2;
        gbc_separator1.gridy = 1;
        panelInfo.add(new JSeparator(), gbc_separator1);

        JLabel lblCVersion = new JLabel("Current version:");
        GridBagConstraints gbc_lblCVersion = new GridBagConstraints();
        gbc_lblCVersion.anchor = GridBagConstraints.EAST;
        gbc_lblCVersion.insets = new Insets(0, 0, 5, 5);
        gbc_lblCVersion.gridx = 1;
        gbc_lblCVersion.gridy = 2;
        panelInfo.add(lblCVersion, gbc_lblCVersion);

        // Shows the version read from the handler, converted with the same false flag that setup
        // uses for the update version.
        JLabel txtCVersion = new JLabel(Version.convertVersionToString(version, false));
        txtCVersion.setFont(txtCVersion.getFont().deriveFont(Font.BOLD));
        GridBagConstraints gbc_lblVb = new GridBagConstraints();
        gbc_lblVb.anchor = GridBagConstraints.WEST;
        gbc_lblVb.insets = new Insets(0, 0, 5, 0);
        gbc_lblVb.gridx = 2;
        gbc_lblVb.gridy = 2;
        panelInfo.add(txtCVersion, gbc_lblVb);

        JLabel lblUVersion = new JLabel("Update version:");
        GridBagConstraints gbc_lblUVersion = new GridBagConstraints();
        gbc_lblUVersion.anchor = GridBagConstraints.EAST;
        gbc_lblUVersion.insets = new Insets(0, 0, 0, 5);
        gbc_lblUVersion.gridx = 1;
        gbc_lblUVersion.gridy = 3;
        panelInfo.add(lblUVersion, gbc_lblUVersion);

        // Left without text here; setup fills it once results arrive.
        txtUVersion = new JLabel();
        txtUVersion.setFont(txtUVersion.getFont().deriveFont(Font.BOLD));
        GridBagConstraints gbc_lblVb_1 = new GridBagConstraints();
        gbc_lblVb_1.anchor = GridBagConstraints.WEST;
        gbc_lblVb_1.gridx = 2;
        gbc_lblVb_1.gridy = 3;
        panelInfo.add(txtUVersion, gbc_lblVb_1);

        // 20-pixel gap between the information and options sections.
        panelBg.add(Box.createVerticalStrut(20));

        // Options
        JPanel panelOptions = gb.createPanel();
        GridBagLayout gbl_panelOptions = new GridBagLayout();
        gbl_panelOptions.columnWidths = new int[]{0, 220, 0, 0, 0};
        gbl_panelOptions.rowHeights = new int[]{0, 0, 0, 0, 0};
        gbl_panelOptions.columnWeights = new double[]{0.0, 0.0, 1.0, 0.0, Double.MIN_VALUE};
        gbl_panelOptions.rowWeights = new double[]{0.0, 0.0, 0.0, 0.0, 0.0};
        panelOptions.setLayout(gbl_panelOptions);
        panelBg.add(panelOptions);

        GridBagConstraints gbc_space2 = new GridBagConstraints();
        gbc_space2.anchor = GridBagConstraints.EAST;
        gbc_space2.insets = new Insets(0, 0, 5, 5);
        gbc_space2.gridx = 0;
        gbc_space2.gridy = 0;
        panelOptions.add(Box.createVerticalStrut(5), gbc_space2);

        GridBagConstraints gbc_space3 = new GridBagConstraints();
        gbc_space3.anchor = GridBagConstraints.WEST;
        gbc_space3.insets = new Insets(0, 0, 5, 5);
        gbc_space3.gridx = 3;
        gbc_space3.gridy = 0;
        panelOptions.add(Box.createVerticalStrut(5), gbc_space3);

        JLabel lblOptions = new JLabel("Options");
        GridBagConstraints gbc_lblOptions = new GridBagConstraints();
        gbc_lblOptions.anchor = GridBagConstraints.WEST;
        gbc_lblOptions.insets = new Insets(0, 0, 5, 5);
        gbc_lblOptions.gridx = 1;
        gbc_lblOptions.gridy = 0;
        panelOptions.add(lblOptions, gbc_lblOptions);

        GridBagConstraints gbc_separator2 = new GridBagConstraints();
        gbc_separator2.fill = GridBagConstraints.HORIZONTAL;
        gbc_separator2.insets = new Insets(0, 0, 5, 0);
        gbc_separator2.gridx = 1;
        gbc_separator2.gridy = 1;
        panelOptions.add(new JSeparator(), gbc_separator2);

        GridBagConstraints gbc_separator3 = new GridBagConstraints();
        gbc_separator3.fill = GridBagConstraints.HORIZONTAL;
        gbc_separator3.insets = new Insets(0, 0, 5, 0);
        gbc_separator3.gridx = 2;
        gbc_separator3.gridy = 1;
        panelOptions.add(new JSeparator(), gbc_separator3);

        JLabel lblAuto = new JLabel("Check for updates automatically:");
        GridBagConstraints gbc_lblCheckForUpdates = new GridBagConstraints();
        gbc_lblCheckForUpdates.insets = new Insets(0, 0, 5, 5);
        gbc_lblCheckForUpdates.anchor = GridBagConstraints.EAST;
        gbc_lblCheckForUpdates.gridx = 1;
        gbc_lblCheckForUpdates.gridy = 2;
        panelOptions.add(lblAuto, gbc_lblCheckForUpdates);

        chbAuto = gb.createCheckBox();
        // Starts from the auto-check setting held by the VersionCheckOnline instance created
        // above.
        chbAuto.setSelected(isAuto);
        chbAuto.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                actionAuto();
            }
        });
        GridBagConstraints gbc_chckbxCheckForUpdates = new GridBagConstraints();
        gbc_chckbxCheckForUpdates.anchor = GridBagConstraints.WEST;
        gbc_chckbxCheckForUpdates.insets = new Insets(0, 0, 5, 0);
        gbc_chckbxCheckForUpdates.gridx = 2;
        gbc_chckbxCheckForUpdates.gridy = 2;
        panelOptions.add(chbAuto, gbc_chckbxCheckForUpdates);

        JLabel lblReminder = new JLabel("Remind me later:");
        GridBagConstraints gbc_lblRemindMeLater = new GridBagConstraints();
        gbc_lblRemindMeLater.insets = new Insets(0, 0, 5, 5);
        gbc_lblRemindMeLater.anchor = GridBagConstraints.EAST;
        gbc_lblRemindMeLater.gridx = 1;
        gbc_lblRemindMeLater.gridy = 3;
        panelOptions.add(lblReminder, gbc_lblRemindMeLater);

        cbReminder = gb.createComboBox();
        // Fixes the preferred width at 200 while keeping the combo box's own minimum height.
        cbReminder.setPreferredSize(new Dimension(200, cbReminder.getMinimumSize().height));
        cbReminder.setModel(new DefaultComboBoxModel<>(REMINDER_VALUES));
        GridBagConstraints gbc_comboBox = new GridBagConstraints();
        gbc_comboBox.insets = new Insets(0, 0, 5, 0);
        gbc_comboBox.fill = GridBagConstraints.HORIZONTAL;
        gbc_comboBox.gridx = 2;
        gbc_comboBox.gridy = 3;
        panelOptions.add(cbReminder, gbc_comboBox);


        JLabel lblProxySettings = new JLabel("Proxy settings:");
        GridBagConstraints gbc_lblProxySettings = new GridBagConstraints();
        gbc_lblProxySettings.anchor = GridBagConstraints.EAST;
        gbc_lblProxySettings.insets = new Insets(0, 0, 5, 5);
        gbc_lblProxySettings.gridx = 1;
        gbc_lblProxySettings.gridy = 4;
        panelOptions.add(lblProxySettings, gbc_lblProxySettings);

        // Opens the proxy dialog through actionProxy; switchView disables it during a download.
        btnSetup = gb.createButton("Setup");
        btnSetup.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                actionProxy();
            }
        });
        GridBagConstraints gbc_btnSetup = new GridBagConstraints();
        gbc_btnSetup.anchor = GridBagConstraints.WEST;
        gbc_btnSetup.gridx = 2;
        gbc_btnSetup.gridy = 4;
        panelOptions.add(btnSetup, gbc_btnSetup);

        // Buttons
        this.panelButtons = gb.createBackgroundPanel();
        // Right-aligns the check, update and postpone buttons in a row at the bottom of panelBg.
        panelButtons.setLayout(new FlowLayout(FlowLayout.RIGHT));
        panelBg.add(panelButtons);

        JButton btnCheck = gb.createButton("Check now");
        btnCheck.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                actionCheck();
            }
        });
        panelButtons.add(btnCheck);

        btnUpdate = gb.createButton("Update");
        // Stays disabled until setup finds a strictly newer version and the snapshot test allows
        // updating.
        btnUpdate.setEnabled(false);
        btnUpdate.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                actionUpdate();
            }
        });
        panelButtons.add(btnUpdate);

        btnPostpone = gb.createButton("Postpone");
        // Disabled until setup finds a strictly newer version, whatever the snapshot state.
        btnPostpone.setEnabled(false);
        btnPostpone.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                actionPostpone();
            }
        });
        panelButtons.add(btnPostpone);

        // Progress
        panelProgress = gb.createPanel();
        panelProgress.setLayout(new BoxLayout(panelProgress, BoxLayout.X_AXIS));
        progressBar = gb.createProgressBar();
        // Draws the percentage text on the bar; DownloadHandler sets values from 0 to 100.
        progressBar.setStringPainted(true);
        panelProgress.add(progressBar);
    }

    /** Updates panel with new version check results.
     * @param info New version check results. It can be null if no version check information is available.
     */
    public void setup(VersionCheckInfo info) {
        // Drops any handler from an earlier call so that an update can never reuse a previous
        // result.
        dloadHandler = null;
        if (info == null) {
            btnUpdate.setEnabled(false);
            btnPostpone.setEnabled(false);
            txtUVersion.setText(null);
        }
        else {
            // The online version string goes through the same conversion as the current version,
            // so both can be compared as ints.
            int uVersion = Version.convertStringToVersion(info.getVersion(), false);
            // An equal or older online version, for example an online value equal to appVersion,
            // disables both actions and builds no handler.
            if (uVersion <= appVersion) {
                btnUpdate.setEnabled(false);
                btnPostpone.setEnabled(false);
            }
            else {
                // When isSnapshot reports true the update button is not touched here and keeps its
                // current state, while postponing is still offered.
                if (VersionCheckOnline.isSnapshot() == false) {
                    btnUpdate.setEnabled(true);
                }
                btnPostpone.setEnabled(true);

                // The download and checksum URLs come from the same minimum-version test, so the
                // checksum always belongs to the chosen file.
                String downloadUrl = getDownloadUrl(info);
                String checksumUrl = getChecksumUrl(info);
                dloadHandler = new DownloadHandler(downloadUrl, checksumUrl, getDestinationPath(downloadUrl));
            }
            // The update version is shown whether or not it is newer, but not when info is null.
            txtUVersion.setText(Version.convertVersionToString(uVersion, false));
        }
    }

    /** Returns appropriate URL address for download process based on version check results and current version.
     * @param info Version check results.
     * @return URL address for download.
     */
    private String getDownloadUrl(VersionCheckInfo info) {
        // When the running version is at least the minimum version from the results, the updater
        // URL is returned; below it, the installer URL.
        if (appVersion >= Version.convertStringToVersion(info.getMinVersion(), true)) {
            // Use active updater
            LwLogger.logSwDebug("VersionCheck online - updater selected", DebugDetails.MED);
            return info.getDownloadUpdaterUrl();
        }
        LwLogger.logSwDebug("VersionCheck online - installer selected", DebugDetails.MED);
        return info.getDownloadInstallerUrl();
    }

    /** Returns appropriate URL address for checksum file based on version check results and current version.
     * @param info Version check results.
     * @return URL address for checksum file.
     */
    private String getChecksumUrl(VersionCheckInfo info) {
        // Use updater-related file
        if (appVersion >= Version.convertStringToVersion(info.getMinVersion(), true)) {
            // Mirrors the test in getDownloadUrl so the checksum file matches the selected
            // download.
            return info.getChecksumUpdaterUrl();
        }

        return info.getChecksumInstallerUrl();
    }

    /** Returns destination path (full) of the downloaded file.
     * @param downloadUrl URL to download from.
     * @return Full name of the destination file.
     */
    private String getDestinationPath(String downloadUrl) {
        // Get filename of the downloaded file
        int index = downloadUrl.lastIndexOf('/');
        // Keeps the text after the last slash, so a URL ending in files/setup.exe yields
        // setup.exe; with no slash, lastIndexOf gives -1 and the whole string is used.
        String fname = downloadUrl.substring(index + 1);
        // Get system temp directory and append filename
        return System.getProperty("java.io.tmpdir") + "/" + fname;
    }

    /** Closes panel. */
    private void close() {
        // Disposes the window that contains this panel rather than just hiding the panel.
        SwingUtilities.getWindowAncestor(this).dispose();
    }

    /** Switches between view and progress bar element.
     * @param download True to show the progress bar, false to show the buttons.
     */
    private void switchView(boolean download) {
        // Entering download mode swaps the buttons for the progress bar, locks the option widgets,
        // resets the bar to 0 and clears any earlier cancel request before the worker starts.
        if (download == true) {
            panelBg.remove(panelButtons);
            panelBg.add(panelProgress);
            this.chbAuto.setEnabled(false);
            this.cbReminder.setEnabled(false);
            this.btnSetup.setEnabled(false);
            this.progressBar.setValue(0);
            this.isDownload = true;
            this.isCancelled = false;
        }
        else {
            // Leaving download mode restores the buttons and options and clears both flags, so a
            // later update starts fresh.
            this.panelBg.remove(panelProgress);
            this.panelBg.add(panelButtons);
            this.chbAuto.setEnabled(true);
            this.cbReminder.setEnabled(true);
            this.btnSetup.setEnabled(true);
            this.isDownload = false;
            this.isCancelled = false;
        }

        // Needed after removing and adding children so the layout is recomputed and the swapped
        // row appears.
        panelBg.revalidate();
    }

    /** Change state of auto check option action. */
    private void actionAuto() {
        VersionCheckOnline.getInstance().setAutoCheck(chbAuto.isSelected());
    }

    /** Setup proxy action. */
    private void actionProxy() {
        // The dialog is opened in a later event-queue task instead of inside the button's own
        // listener call.
        EventQueue.invokeLater(new Runnable() {
            public void run() {
                if (pSettings == null) {
                    pSettings = new ProxySettingsPanel(guiBridge);
                }
                // Loads the current proxy from VersionCheckOnline each time, so the dialog shows
                // the stored setup rather than unsaved edits.
                pSettings.setSetup(VersionCheckOnline.getInstance().getProxy());
                guiBridge.showDialog(VersionCheckPanel.this, "Proxy settings", pSettings, null, false);

                // The proxy is read back right after showDialog returns and is only stored when
                // the settings panel reports OK.
                if (pSettings.isReturnOk()) {
                    VersionCheckOnline.getInstance().setProxy(pSettings.getSetup());
                }
            }
        });
    }

    /** Check now action. */
    private void actionCheck() {
        // Only the IOException is handled here: it shows an error dialog and is logged, and the
        // panel stays as it is.
        try {
            VersionCheckOnline.getInstance().check();
        }
        catch (IOException e) {
            guiBridge.showMessageDialog(this, "Error", "Failed to get newest version.", 12);
            LwLogger.logException(e);
        }
    }

    /** Update action. */
    private void actionUpdate() {
        // Switch view
        switchView(true);

        // Run in thread
        Thread thrd = new Thread(new Runnable() {
            // The download runs off the event thread so the window can repaint the progress bar
            // and handle closing during the transfer.
            public void run() {
                try {
                    // The notice is shown before update is called, so the download starts only
                    // after showMessageDialog returns.
                    guiBridge.showMessageDialog(VersionCheckPanel.this, "Information",
                            "The application will close after the download has finished.", 10);
                    VersionCheckOnline.getInstance().update(dloadHandler);
                    // Reached only when update returns without throwing; each failure path below
                    // shows a message, leaves the application running and brings the buttons back.
                    System.exit(0);
                }
                catch (FileNotFoundException e) {
                    // File-not-found, interruption and process errors show their own message and
                    // are logged as errors; other IOExceptions get a generic message and a full
                    // exception log.
                    guiBridge.showMessageDialog(VersionCheckPanel.this, "Error", e.getMessage(), 12);
                    LwLogger.logSwError("VersionCheckOnline update - " + e.toString());
                }
                catch (InterruptedException e) {
                    guiBridge.showMessageDialog(VersionCheckPanel.this, "Error", e.getMessage(), 12);
                    LwLogger.logSwError("VersionCheckOnline update - " + e.toString());
                }
                catch (quasalor.utilities.Process.ProcessErrorException e) {
                    guiBridge.showMessageDialog(VersionCheckPanel.this, "Error", e.getMessage(), 12);
                    LwLogger.logSwError("VersionCheckOnline update - " + e.toString());
                }
                catch (IOException e) {
                    guiBridge.showMessageDialog(VersionCheckPanel.this, "Error", "Failed to update.", 12);
                    LwLogger.logException(e);
                }
                // Reached after any of the handled failures; switching back is posted to the event
                // thread because this code runs on the worker.
                EventQueue.invokeLater(() -> switchView(false));
            }}, "VersionCheckPanel download thread");
        thrd.start();

    }

    /** Postpone checks action. */
    private void actionPostpone() {
        // Index 0 ("Next time") stores no reminder date and only closes the window.
        int index = this.cbReminder.getSelectedIndex();
        if (index > 0) {
            // For "1 week" (index 2) the stored date is now plus 604,800,000 ms.
            long now = Calendar.getInstance().getTimeInMillis();
            long offset = REMINDER_OFFSETS[index];
            VersionCheckOnline.getInstance().setReminderDate(now + offset);
        }
        close();
    }

    @Override
    public void windowClosing(WindowEvent e) {
        // Outside a download the window closes at once; during one the user is asked first.
        if (isDownload) {
            // Ask for abort
            int opt = guiBridge.showConfirmationDialog(this, "Confirmation",
                    "Closing the window will abort the update process.\nDou you want to continue?",
                    13, 21);
            // Only answer value 1 sets the cancel flag and disposes the window; any other answer
            // leaves the window open and the download running.
            if (opt == 1) {
                isCancelled = true;
                e.getWindow().dispose();
            }
        }
        else {
            e.getWindow().dispose();
        }
    }

    /**
     * The remaining window events need no handling; only closing matters to this panel.
     */
    @Override
    public void windowOpened(WindowEvent e) {
    }

    @Override
    public void windowClosed(WindowEvent e) {
    }

    @Override
    public void windowIconified(WindowEvent e) {
    }

    @Override
    public void windowDeiconified(WindowEvent e) {
    }

    @Override
    public void windowActivated(WindowEvent e) {
    }

    @Override
    public void windowDeactivated(WindowEvent e) {
    }

 // Classes
    /** Download handler - used to download and execute update. */
    private class DownloadHandler extends VersionCheckDownloadHandler {
        /** Constructs download handler.
         * @param downloadUrl URL address to download from.
         * @param checksumUrl URL address to checksum file download from.
         * @param dstPath Destination path.
         */
        public DownloadHandler(String downloadUrl, String checksumUrl, String dstPath) {
            // All three values come from setup: the chosen download URL, its matching checksum URL
            // and a temp-directory path named after the URL's last segment.
            super(downloadUrl, checksumUrl, dstPath);
        }

        /**
         * No work is needed at the start, because switchView already set the bar to 0.
         */
        @Override
        public void downloadStarted(String src, String dst, long total) {
            // Do nothing
        }

        @Override
        public void downloadProgress(long completed, long increment, long total) {
            // Multiplying before dividing keeps the fraction: 512 of 2048 bytes gives 51200/2048 =
            // 25, while dividing first would give 0.
            progressBar.setValue((int)(completed*100/total));
        }

        /**
         * Nothing is done on finish; the worker thread's code after update either exits the
         * application or restores the buttons.
         */
        @Override
        public void downloadFinished(boolean success) {
            // Do nothing
        }

        /**
         * Returns the outer panel's volatile flag, which windowClosing sets and switchView clears.
         */
        @Override
        public boolean isDownloadCancelled() {
            return isCancelled;
        }
    }
}

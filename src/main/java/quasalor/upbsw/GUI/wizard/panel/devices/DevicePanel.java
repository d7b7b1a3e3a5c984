/*
 * Shows one remote board as a card: a name strip on the left, and on the right a column with name,
 * serial, status, a versions button, factory-reset controls and a task combo box that is only
 * visible in advanced mode. The owner builds the card with dialogs shared by all cards, then calls
 * update with the device, its status, info and error. update stores these, merges the firmware
 * lists for the versions dialog and refreshes both subpanels. Choosing a combo entry runs
 * actionOperation, which writes the chosen task and firmware name back into the BootloadDevice and
 * recolours the outline. getBoard, the listeners and the dialogs all read the stored device, so
 * update must run before any of them.
 */
package quasalor.upbsw.GUI.wizard.panel.devices;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.event.ItemEvent;
import java.beans.Transient;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;
import javax.swing.border.Border;
import javax.swing.border.EmptyBorder;

import quasalor.gui.QuasalorLookAndFeel;
import quasalor.gui.component.border.RoundLineBorder;
import quasalor.gui.component.border.ShineBorder;
import quasalor.gui.component.button.FlatButton;
import quasalor.gui.component.combobox.FlatComboBox;
import quasalor.gui.component.panel.RoundLinePanel;
import quasalor.gui.component.window.QuasalorOptionPane;
import quasalor.gui.font.QuasalorFont;
import quasalor.upbsw.GUI.datamodel.deviceinfo.DeviceInformation;
import quasalor.upbsw.GUI.datamodel.deviceinfo.exception.DeviceInformationException;
import quasalor.upbsw.GUI.datamodel.deviceinfo.firmware.FirmwareInformation;
import quasalor.upbsw.GUI.datamodel.devices.DeviceStatus;
import quasalor.upbsw.GUI.wizard.dialog.WizardFirmwareSelect;
import quasalor.upbsw.GUI.wizard.dialog.WizardVersions;
import quasalor.upbsw.GUI.wizard.main.WizardGUI;
import quasalor.upbsw.GUI.wizard.panel.options.BootloadDevice;
import quasalor.upbsw.GUI.wizard.panel.options.TcpBootloadInterface;
import quasalor.upbsw.tcpdaemon.common.remote.RemoteBoard;

class DevicePanel extends RoundLinePanel {
    /**
     * Combo entries, each shown through toString as its label; the static helpers map them to and
     * from BootloadDevice.Task.
     */
    private static enum Operation {
        NONE                            ("None"),
        UPGRADE_FIRMWARES_AND_BOOTLOADER("Upgrade firmwares and bootloader"),
        UPGRADE_BOOTLOADER              ("Upgrade bootloader"),
        UPGRADE_FIRMWARES               ("Upgrade firmwares"),
        UPGRADE_SELECTED                ("Upgrade selected");

        public static final Operation[] OPERATIONS_STM32  = {NONE, UPGRADE_FIRMWARES_AND_BOOTLOADER, UPGRADE_FIRMWARES, UPGRADE_SELECTED};
        public static final Operation[] OPERATIONS_AM18XX = {NONE, UPGRADE_FIRMWARES_AND_BOOTLOADER, UPGRADE_BOOTLOADER, UPGRADE_FIRMWARES};
        public static final Operation[] OPERATIONS_EXEC   = {NONE, UPGRADE_FIRMWARES, UPGRADE_SELECTED};

        /**
         * AM18XX boards get the bootloader-only entry but no "Upgrade selected", EXEC boards get
         * only none, firmwares and selected, and any other type, null included, falls back to the
         * STM32 list.
         */
        public static Operation[] getOperations(BootloadDevice.Type type) {
            if (BootloadDevice.Type.AM18XX.equals(type)) {
                return OPERATIONS_AM18XX;
            }
            if (BootloadDevice.Type.EXEC.equals(type)) {
                return OPERATIONS_EXEC;
            }

            return OPERATIONS_STM32;
        }

        /**
         * Tasks with no case here, such as INSTALL_SELECTED, fall to the default branch and show
         * as NONE.
         */
        public static Operation convertTask(BootloadDevice.Task task) {
            if (task == null) {
                return Operation.NONE;
            }
            switch (task) {
                case INSTALL:
                    return Operation.UPGRADE_FIRMWARES_AND_BOOTLOADER;
                case UPDATE_BOOTLOADER:
                    return Operation.UPGRADE_BOOTLOADER;
                case UPDATE:
                    return Operation.UPGRADE_FIRMWARES;
                case UPDATE_SELECTED:
                    return Operation.UPGRADE_SELECTED;
                default:
                    return Operation.NONE;
            }
        }

        /**
         * NONE and null both give a null task, meaning nothing to do, so INSTALL_SELECTED to NONE
         * to null is not a round trip.
         */
        public static BootloadDevice.Task convertOperation(Operation op) {
            if (op == null) {
                return null;
            }
            switch (op) {
                case UPGRADE_FIRMWARES:
                    return BootloadDevice.Task.UPDATE;
                case UPGRADE_BOOTLOADER:
                    return BootloadDevice.Task.UPDATE_BOOTLOADER;
                case UPGRADE_FIRMWARES_AND_BOOTLOADER:
                    return BootloadDevice.Task.INSTALL;
                case UPGRADE_SELECTED:
                    return BootloadDevice.Task.UPDATE_SELECTED;
                default:
                    return null;
            }
        }

        private Operation(String text) {
            this.text = text;
        }

        private String text;

        @Override
        public String toString() {
            return text;
        }
    }

    private static final Color BORDER_DEFAULT = RoundLinePanel.DEFAULT_COLOR;
    private static final Color BORDER_SELECTED = QuasalorLookAndFeel.COLOR_YELLOW;
    private static final Color BORDER_ERROR = QuasalorLookAndFeel.COLOR_RED;
    private static final Color BG_BOARD_DEFAULT = QuasalorLookAndFeel.COLOR_PANEL_LIGHT;
    private static final Color BG_BOARD_DISABLED = QuasalorLookAndFeel.COLOR_PANEL_DARK;
    private static final Color BG_INFOS_DEFAULT = QuasalorLookAndFeel.COLOR_PANEL_MED;
    private static final Color BG_INFOS_DISABLED = QuasalorLookAndFeel.COLOR_PANEL_DARK;
    private static final int BORDER_RADIUS = 5;
    private static final int BORDER_THICKNESS = 3;
    private static final int HEIGHT_SIMPLE = 150;
    private static final int HEIGHT_ADVANCED = HEIGHT_SIMPLE + 30;
    private static final String DEFAULT_VALUE = "N/A";
    private static final String INFO_NAME_FORMAT = "<html><font face=\"Roboto Bold\">Name: </font>%s</html>";
    private static final String INFO_SERIAL_FORMAT = "<html><font face=\"Roboto Bold\">Serial: </font>%s</html>";
    private static final String INFO_STATUS_FORMAT = "<html><font face=\"Roboto Bold\">Status: </font>%s</html>";

    /**
     * Replaced on every update; the device is also the target of every task, name and
     * factory-reset change made from this card.
     */
    private BootloadDevice device;
    /**
     * The device's task as of the last update; it is the fallback when firmware selection is
     * cancelled and the reference for whether the combo shows a changed choice.
     */
    private BootloadDevice.Task defaultTask;
    /**
     * Bootloader firmwares first, regular firmwares after them; this is what the versions dialog
     * lists when there is no error.
     */
    private FirmwareInformation[] fws;
    private DeviceInformationException error;

    private WizardVersions dialogVersions;
    private WizardFirmwareSelect dialogFirmwares;
    /**
     * Set only between the two assignments around showDialog in actionVersions; while it is set,
     * update re-feeds the dialog so it shows the latest data.
     */
    private volatile boolean isVersionsOpen;

    private Dimension preferredSize;
    private BoardPanel panelBoard;
    private InfosPanel panelInfos;

    public DevicePanel(RemoteBoard board, boolean isAdvanced,
            WizardVersions dialogVersions,
            WizardFirmwareSelect dialogFirmwares) {
        super(BORDER_THICKNESS, BORDER_RADIUS, BORDER_RADIUS);

        this.dialogVersions = dialogVersions;
        this.dialogFirmwares = dialogFirmwares;

        // Width 1 leaves the width to the parent layout, which stretches cards horizontally; the
        // advanced height adds 30 pixels for the combo row.
        preferredSize = new Dimension(1, isAdvanced ? HEIGHT_ADVANCED : HEIGHT_SIMPLE);
        setDrawContour(true);
        setLineColor(BORDER_DEFAULT);
        setBackground(QuasalorLookAndFeel.COLOR_PANEL_DARK);
        setBorder(new ShineBorder(BORDER_RADIUS, BORDER_RADIUS));
        setLayout(new BorderLayout(0, 0));

        panelBoard = new BoardPanel(board.toString());
        add(panelBoard, BorderLayout.WEST);

        panelInfos = new InfosPanel(isAdvanced);
        add(panelInfos, BorderLayout.CENTER);
    }

    /**
     * Throws if the device's interface is not a TcpBootloadInterface, or if update has not run
     * yet.
     */
    public RemoteBoard getBoard() {
        return ((TcpBootloadInterface) device.getInterface()).getBoard();
    }

    public void update(BootloadDevice device, DeviceStatus status, DeviceInformation info, DeviceInformationException error) {
        this.device = device;
        defaultTask = device.getTask();
        this.error = error;

        // Merge firmwares and bootloaders for dialog
        FirmwareInformation[] fws = info.getFirmwares();
        FirmwareInformation[] bootloaderFws = info.getBootloaderFirmwares();
        // Null lists count as zero. With 2 bootloaders and 3 firmwares the array has 5 slots:
        // bootloaders at 0–1 and firmwares at 2–4. If both lists are null the array is empty.
        this.fws = new FirmwareInformation[(fws == null ? 0 : fws.length) + (bootloaderFws == null ? 0 : bootloaderFws.length)];
        if (bootloaderFws != null) {
            System.arraycopy(bootloaderFws, 0, this.fws, 0, bootloaderFws.length);
        }
        if (fws != null) {
            System.arraycopy(fws, 0, this.fws, (bootloaderFws == null ? 0 : bootloaderFws.length), fws.length);
        }

        // Disabled cards switch to dark backgrounds and keep default borders.
        boolean enabled = DeviceList.isStatusEnabled(status);
        panelBoard.setEnabled(enabled);
        panelInfos.setEnabled(enabled);
        // Only AM18XX boards support factory reset.
        panelInfos.update(info.getName(),
                info.getSerial(),
                status.getName(),
                defaultTask,
                BootloadDevice.Type.AM18XX.equals(device.getType()),
                info.isFactoryDefaultsForced());

        // The yellow outline appears only when the device already has a task and the card is
        // enabled.
        setLineColor(defaultTask == null || !enabled ? BORDER_DEFAULT : BORDER_SELECTED);

        // Keeps an open versions dialog showing the new firmwares or error.
        if (isVersionsOpen) {
            setupVersionsDialog();
        }

        revalidate();
        repaint();
    }

    /**
     * Setting the selection fires the combo's action listener, so the default task is written back
     * into the device through actionOperation.
     */
    public void selectDefaultTask() {
        panelInfos.setSelectedOperation(Operation.convertTask(defaultTask));
    }

    /**
     * convertTask(null) is NONE, so the device's task is cleared to null through actionOperation.
     */
    public void selectNoneTask() {
        panelInfos.setSelectedOperation(Operation.convertTask(null));
    }

    /**
     * Returns the fixed size from the constructor, whatever the content.
     */
    @Override
    @Transient
    public Dimension getPreferredSize() {
        return preferredSize;
    }

    /**
     * Without an error the dialog lists the merged firmwares. With an error it shows the error and
     * whether UPB mode is supported for this device type.
     */
    private void setupVersionsDialog() {
        if (error == null) {
            dialogVersions.setupVersions(getBoard(), fws);
        }
        else {
            dialogVersions.setupError(getBoard(), error, DeviceList.isUpbModeSupported(device.getType()));
        }
    }

    private void actionVersions() {
        setupVersionsDialog();

        isVersionsOpen = true;
        dialogVersions.showDialog();
        isVersionsOpen = false;
    }

    /**
     * A null selection, for example while the model is being replaced, changes nothing.
     */
    private void actionOperation(Operation op) {
        if (op == null) {
            return;
        }

        boolean deviceOnly = false;
        // Firmware and bootloader upgrades need an identified device. If getFinalName is null, the
        // user is told so and the choice is switched to a selected upgrade with the dialog
        // restricted to devices.
        if (!Operation.NONE.equals(op)
                && !Operation.UPGRADE_SELECTED.equals(op)
                && device.getFinalName() == null) {
            QuasalorOptionPane.showMessageDialog(WizardGUI.getMainFrame(), "The board \"" + getBoard() + "\" could not be identified.\n" +
                    "Please select the device from the list.", "Unidentified board", 12);
            op = Operation.UPGRADE_SELECTED;
            deviceOnly = true;
        }

        BootloadDevice.Task task = Operation.convertOperation(op);
        String fwName = null;
        // The user picks a firmware. If the last update carried an error, the task becomes
        // INSTALL_SELECTED instead of UPDATE_SELECTED.
        if (Operation.UPGRADE_SELECTED.equals(op)) {
            fwName = actionUpgradeSelected(deviceOnly);
            task = error == null ? task : BootloadDevice.Task.INSTALL_SELECTED;
            // A null name from the dialog restores the default task and re-selects its combo
            // entry, which fires this method again with that entry.
            if (fwName == null) {
                task = defaultTask;
                op = Operation.convertTask(defaultTask);
                selectDefaultTask();
            }
        }

        device.setTask(task);
        // The name is null for every path except a completed selected upgrade, so picking another
        // entry clears a firmware chosen earlier.
        device.setName(fwName);

        // Uses op after the possible revert, so the outline matches the entry that ends up
        // selected.
        setLineColor(Operation.NONE.equals(op) ? BORDER_DEFAULT : BORDER_SELECTED);
        // The combo gets the highlighted border only when the chosen task differs from the
        // default. Default UPDATE with chosen UPDATE gives false; default UPDATE with NONE (null)
        // gives true; default null with INSTALL gives true; both null gives false.
        panelInfos.setOperationSelected((task != null || defaultTask != null) && (task == null || !task.equals(defaultTask)));
        repaint();
    }

    private String actionUpgradeSelected(boolean deviceOnly) {
        // Returns the firmware name picked in the dialog, or null when none was picked.
        return dialogFirmwares.showDialog(getBoard(), device.getDetectedName(), deviceOnly);
    }

    /**
     * Fixed 100-pixel-wide strip with the board name in upper case, centred.
     */
    private class BoardPanel extends JPanel {
        private JLabel lblBoard;

        public BoardPanel(String boardName) {
            setBackground(BG_BOARD_DEFAULT);
            setLayout(new BorderLayout(0, 0));
            setPreferredSize(new Dimension(100, 1));

            lblBoard = new JLabel(boardName.toUpperCase());
            lblBoard.setFont(QuasalorFont.createMedium(14f));
            lblBoard.setForeground(QuasalorLookAndFeel.COLOR_PANEL_DARK);
            lblBoard.setHorizontalAlignment(SwingConstants.CENTER);
            lblBoard.setVerticalAlignment(SwingConstants.CENTER);
            add(lblBoard, BorderLayout.CENTER);
        }

        @Override
        public void setEnabled(boolean enabled) {
            super.setEnabled(enabled);
            setBackground(enabled ? BG_BOARD_DEFAULT : BG_BOARD_DISABLED);
            lblBoard.setEnabled(enabled);
        }
    }

    /**
     * Vertical column of device details and controls; it reads and writes the outer card's device
     * and error fields.
     */
    private class InfosPanel extends JPanel {
        /**
         * The button label turns red and gets a red border when the last update carried an error.
         */
        private static final String STR_VERSIONS_DEFAULT = "<html><font color=\"#ffffff\">Check versions</font></html>";
        private static final String STR_VERSIONS_ERROR = "<html><font color=\"#fe0000\">Check versions</font></html>";

        private boolean isAdvanced;

        private JLabel lblName;
        private JLabel lblSerial;
        private JLabel lblStatus;
        private FlatButton btnVersions;
        private Border borderVersionDefault;
        private Border borderVersionError;
        private FlatComboBox<Operation> comboTask;
        private Border borderTaskDefault;
        private Border borderTaskSelected;
        private JCheckBox chbFactory;
        private JLabel lblFactory;

        public InfosPanel(boolean isAdvanced) {
            this.isAdvanced = isAdvanced;

            setBackground(BG_INFOS_DEFAULT);
            setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
            setPreferredSize(new Dimension(200, 1));
            setBorder(new EmptyBorder(10, 10, 10, 10));

            lblName = new JLabel();
            lblName.setAlignmentX(Component.LEFT_ALIGNMENT);
            add(lblName);
            add(Box.createVerticalStrut(3));

            lblSerial = new JLabel();
            lblSerial.setAlignmentX(Component.LEFT_ALIGNMENT);
            add(lblSerial);
            add(Box.createVerticalStrut(3));

            lblStatus = new JLabel();
            lblStatus.setAlignmentX(Component.LEFT_ALIGNMENT);
            add(lblStatus);
            add(Box.createVerticalGlue());

            chbFactory = new JCheckBox("Factory reset");
            chbFactory.setVisible(false);
            // Writes the factory-reset flag directly into the device currently held by the card.
            chbFactory.addItemListener(e -> device.setFactoryReset(e.getStateChange() == ItemEvent.SELECTED));
            add(chbFactory);

            lblFactory = new JLabel("Factory reset");
            lblFactory.setAlignmentX(Component.LEFT_ALIGNMENT);
            lblFactory.setVisible(false);
            lblFactory.setFont(QuasalorFont.createBold(12f));
            lblFactory.setForeground(QuasalorLookAndFeel.COLOR_RED);
            add(lblFactory);
            add(Box.createVerticalStrut(10));

            btnVersions = new FlatButton();
            btnVersions.setAlignmentX(Component.LEFT_ALIGNMENT);
            btnVersions.setFont(QuasalorFont.createRegular(12f));
            btnVersions.setMinimumSize(new Dimension(1, 25));
            btnVersions.setPreferredSize(new Dimension(130, 25));
            btnVersions.setMaximumSize(new Dimension(32768, 25));
            btnVersions.addActionListener(e -> actionVersions());
            add(btnVersions);
            add(Box.createVerticalStrut(10));

            // The button's own border is kept so it can be restored after the red error border.
            borderVersionDefault = btnVersions.getBorder();
            borderVersionError = new RoundLineBorder(BORDER_ERROR, 2, 4, 4, new Insets(0, 10, 0, 10));

            comboTask = new FlatComboBox<>();
            comboTask.setAlignmentX(Component.LEFT_ALIGNMENT);
            comboTask.setEditable(false);
            comboTask.setMaximumRowCount(10);
            comboTask.setVisible(isAdvanced);
            comboTask.setMinimumSize(new Dimension(1, 25));
            comboTask.setPreferredSize(new Dimension(130, 25));
            comboTask.setMaximumSize(new Dimension(32768, 25));
            // Fires on every selection, including those made in code by update, selectDefaultTask
            // and selectNoneTask.
            comboTask.addActionListener(e -> actionOperation((Operation) comboTask.getSelectedItem()));
            // Wheel events over the combo are re-sent to this panel with this panel as source, so
            // this panel and its ancestors receive them too.
            comboTask.addMouseWheelListener(e -> {
                e.setSource(this);
                InfosPanel.this.dispatchEvent(e);
            });
            add(comboTask);

            // The combo's own border is kept so it can be restored when the choice matches the
            // default task.
            borderTaskDefault = comboTask.getBorder();
            borderTaskSelected = new RoundLineBorder(BORDER_SELECTED, 2, 4, 4, new Insets(0, 10, 0, 10));
        }

        /**
         * Null or empty values are shown as "N/A"; the status text is not passed through this.
         */
        private String validateValue(String value) {
            return value == null || value.isEmpty() ? DEFAULT_VALUE : value;
        }

        public void update(String name, String serial, String status, BootloadDevice.Task task, boolean factoryResetSupported, boolean forcedFactoryReset) {
            lblName.setText(String.format(INFO_NAME_FORMAT, validateValue(name)));
            lblSerial.setText(String.format(INFO_SERIAL_FORMAT, validateValue(serial)));
            lblStatus.setText(String.format(INFO_STATUS_FORMAT, status));

            btnVersions.setText(error == null ? STR_VERSIONS_DEFAULT : STR_VERSIONS_ERROR);
            btnVersions.setBorder(error == null ? borderVersionDefault : borderVersionError);

            chbFactory.setVisible(isAdvanced && factoryResetSupported && !forcedFactoryReset);
            chbFactory.setSelected(false);
            lblFactory.setVisible(factoryResetSupported && forcedFactoryReset);
            device.setFactoryReset(factoryResetSupported && forcedFactoryReset);

            // A new model is built on every update, so the entries follow the device's current
            // type.
            comboTask.setModel(new DefaultComboBoxModel<>(Operation.getOperations(device.getType())));

            setSelectedOperation(Operation.convertTask(task));

            revalidate();
            repaint();
        }

        public void setSelectedOperation(Operation op) {
            if (comboTask != null) {
                comboTask.setSelectedItem(op);
            }
        }

        /**
         * Only the border changes; the selected item is left as it is.
         */
        public void setOperationSelected(boolean selected) {
            if (comboTask == null) {
                return;
            }
            comboTask.setBorder(selected ? borderTaskSelected : borderTaskDefault);
        }

        @Override
        public void setEnabled(boolean enabled) {
            super.setEnabled(enabled);
            setBackground(enabled ? BG_INFOS_DEFAULT : BG_INFOS_DISABLED);
            lblName.setEnabled(enabled);
            lblSerial.setEnabled(enabled);
            lblStatus.setEnabled(enabled);
            btnVersions.setEnabled(enabled);
            // Disabling restores the default borders; enabling keeps whatever border is currently
            // set.
            btnVersions.setBorder(enabled ? btnVersions.getBorder() : borderVersionDefault);
            comboTask.setEnabled(enabled);
            comboTask.setBorder(enabled ? comboTask.getBorder() : borderTaskDefault);
            chbFactory.setEnabled(enabled);
        }
    }
}

package quasalor.upbsw.GUI.wizard.dialog;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;

import javax.imageio.ImageIO;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.border.EmptyBorder;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

import quasalor.firmwarepackage.information.DeviceInformation;
import quasalor.firmwarepackage.information.FileInformation;
import quasalor.firmwarepackage.information.PackageInformation;
import quasalor.gui.QuasalorLookAndFeel;
import quasalor.gui.component.border.CuttingBorder;
import quasalor.gui.component.panel.BorderPanel;
import quasalor.gui.component.window.QuasalorDialog;
import quasalor.gui.components.filteredlist.FilteredListModel;
import quasalor.upbsw.tcpdaemon.common.remote.RemoteBoard;
import quasalor.utilities.Resource;

/**
 * The dialog to select a device and/or some of its firmware.
 * 
 */
public class WizardFirmwareSelect extends QuasalorDialog {

    /**
     * Title of dialog which is being formatted with board
     */
    private static final String TITLE_FORMAT = "%s - Select firmwares";

    /**
     * Title of dialog (in case of only device selection) which is being formatted with board
     */
    private static final String TITLE_DEVICE_ONLY_FORMAT = "%s - Select device";

    /**
     * Size of dialog when firmware panel is visible
     */
    private static final Dimension SIZE_NORMAL = new Dimension(700, 500);

    /**
     * Size of dialog when firmware panel is not visible
     */
    private static final Dimension SIZE_DEVICE_ONLY = new Dimension(400, 500);

    /**
     * Name of the device / firmware if no description could be retrieved
     */
    private static final String NAME_DEFAULT = "N/A";

    /**
     * Firmware value for not selected
     */
    private static final String VAL_NOT_SELECTED = "0";

    /**
     * Firmware value for selected
     */
    private static final String VAL_SELECTED = "1";

    /**
     * Firmware value for all selected
     */
    private static final String VAL_ALL = "";

    /**
     * Matches a name ending in a space and digits, such as "Main CPU 3", so the old number can be
     * replaced by the occurrence index.
     */
    private static final String FIRMWARE_NAME_REGEX = ".*[ ][\\d]+";

    /**
     * Duplicate description plus its occurrence index, e.g. "Main" and 2 gives "Main 2".
     */
    private static final String MULTI_OCC_FIRMWARE_NAME = "%s %s";

    /**
     * Information of devices and firmwares
     */
    private PackageInformation info;

    /**
     * Device selection panel
     */
    private DevicePanel panelDevice;

    /**
     * Firmware selection panel
     */
    private FirmwarePanel panelFirmware;

    /**
     * Search filter panel
     */
    private SearchPanel panelSearch;

    /**
     * OK button panel
     */
    private ButtonPanel panelButton;

    /**
     * Creates the firmware selection dialog.
     * 
     * @param info
     *            - Information of devices and firmwares
     * @param owner
     *            - Parent component of the dialog
     */
    public WizardFirmwareSelect(PackageInformation info, Component owner) {
        super(true, owner);
        this.info = info;
        setModal(true);
        setPreferredSize(SIZE_NORMAL);
        setMinimumSize(new Dimension(300, 300));
        setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
        try (InputStream iconStream = Resource.getResourceAsStream("/quasalor/gui/icons/ldu_icon.png")) {
            setIconImage(ImageIO.read(iconStream));
        } catch (IOException e) {
        }

        final JPanel panelContent = new JPanel();
        panelContent.setBackground(QuasalorLookAndFeel.COLOR_PANEL_MED);
        panelContent.setLayout(new BoxLayout(panelContent, BoxLayout.Y_AXIS));
        panelContent.setBorder(new EmptyBorder(20, 20, 0, 20));

        final JPanel panelTop = new JPanel();
        panelTop.setBackground(QuasalorLookAndFeel.COLOR_PANEL_MED);
        panelTop.setLayout(new BoxLayout(panelTop, BoxLayout.X_AXIS));
        // The huge preferred height lets BoxLayout give the top row most of the vertical space,
        // while the bottom row, with a preferred height of 1, stays small.
        panelTop.setPreferredSize(new Dimension(1, Short.MAX_VALUE));
        panelContent.add(panelTop);
        panelContent.add(Box.createVerticalStrut(15));

        panelDevice = new DevicePanel();
        panelDevice.setPreferredSize(new Dimension(Short.MAX_VALUE, 1));
        panelTop.add(panelDevice);

        panelFirmware = new FirmwarePanel();
        panelFirmware.setPreferredSize(new Dimension(Short.MAX_VALUE, 1));
        panelTop.add(panelFirmware);

        final JPanel panelBottom = new JPanel();
        panelBottom.setBackground(QuasalorLookAndFeel.COLOR_PANEL_MED);
        panelBottom.setLayout(new BoxLayout(panelBottom, BoxLayout.X_AXIS));
        panelBottom.setPreferredSize(new Dimension(1, 1));
        panelContent.add(panelBottom);

        panelSearch = new SearchPanel();
        panelSearch.setPreferredSize(new Dimension(Short.MAX_VALUE, 1));
        panelBottom.add(panelSearch);

        panelButton = new ButtonPanel();
        panelButton.setPreferredSize(new Dimension(Short.MAX_VALUE, 1));
        panelBottom.add(panelButton);

        setContent(panelContent);
    }

    /**
     * Opens the dialog for the given board and returns the selected device name and firmware values.
     * 
     * @param board
     *            - Board which is used to build the title
     * @param deviceName
     *            - Device name to be selected when dialog opens
     * @param deviceOnly
     *            - True if only a device is to be selected
     * @return The selected device name and firmware values separated by a semicolon (;) or null on cancel.
     */
    public String showDialog(RemoteBoard board, String deviceName, boolean deviceOnly) {
        // Clearing the device selection fires the list listener, which empties the firmware list
        // left over from a previous call.
        panelDevice.reset();
        // The search must be cleared before selectDevice. A device hidden by a leftover filter
        // could not be found and selected.
        panelSearch.reset();
        // Set visibility before selecting a device. updateDeviceSelection checks it to decide
        // whether the device alone enables OK.
        panelFirmware.setVisible(!deviceOnly);
        if (deviceName != null) {
            panelDevice.selectDevice(deviceName);
            panelDevice.requestListFocus();
        }
        setTitle(String.format(deviceOnly ? TITLE_DEVICE_ONLY_FORMAT : TITLE_FORMAT, board.toString()));
        setSize(deviceOnly ? SIZE_DEVICE_ONLY : SIZE_NORMAL);
        // Modal, so this blocks until the dialog is disposed by OK or the close button.
        setVisible(true, this.getOwner());

        // Closing the window leaves the flag false, so a close counts as cancel. Reading the flag
        // also resets it for the next call.
        if (!panelButton.isButtonPressed()) {
            return null;
        }

        // Holds the selected device name.
        String firmware = panelDevice.getSelection();
        String select = deviceOnly ? VAL_ALL : panelFirmware.getSelection();
        // Example: with device "X" and the first and third of three firmwares chosen, the result
        // is "X;101". If all are chosen or the device has none, it is just "X".
        return VAL_ALL.equals(select) ? firmware : firmware + ";" + select;
    }

    /**
     * Sets up the firmware selection panel with the selected device.
     */
    private void updateDeviceSelection() {
        String sel = panelDevice.getSelection();
        // No device selected gives an empty firmware list.
        panelFirmware.setup(sel == null ? null : info.getDevice(sel));
        // With the firmware panel hidden, the device selection alone decides OK. Otherwise a
        // device and a valid firmware selection are both needed.
        if (!panelFirmware.isVisible()) {
            panelButton.setButtonEnabled(sel != null);
        } else {
            panelButton.setButtonEnabled(sel != null && panelFirmware.getSelection() != null);
        }
    }

    /**
     * Enables or disables the OK button.
     */
    private void updateFirmwareSelection() {
        String sel = panelFirmware.getSelection();
        // Null only when firmwares exist and none is chosen. An empty list gives "" and so enables
        // OK.
        panelButton.setButtonEnabled(sel != null);
    }

    /**
     * Panel to select the devices.
     * 
     */
    private class DevicePanel extends JPanel {

        /**
         * Device list component.
         */
        private JList<String> deviceList;

        /**
         * Creates the device selection panel.
         */
        public DevicePanel() {
            setBackground(QuasalorLookAndFeel.COLOR_PANEL_MED);
            setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));

            final JPanel panelTitle = new JPanel(new FlowLayout(FlowLayout.LEFT, 10, 0));
            panelTitle.setBackground(QuasalorLookAndFeel.COLOR_PANEL_MED);
            add(panelTitle);
            add(Box.createVerticalStrut(6));

            final JLabel lblTitle = new JLabel("Select device to upgrade");
            lblTitle.setFont(lblTitle.getFont().deriveFont(14.0f));
            panelTitle.add(lblTitle);

            final JPanel panelDevices = new BorderPanel();
            panelDevices.setLayout(new BorderLayout(0, 0));
            panelDevices.setBorder(new CuttingBorder(10.0f, 10.0f));
            add(panelDevices);

            FilteredListModel<String> model = new FilteredListModel<>();
            // Empty device names show as "N/A", so several devices may share that entry.
            for (DeviceInformation device : info.getDevices()) {
                String desc = device.getName();
                if (desc == null || desc.isEmpty()) {
                    desc = NAME_DEFAULT;
                }
                model.addElement(desc);
            }
            deviceList = new JList<>(model);
            deviceList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
            deviceList.addListSelectionListener(new ListSelectionListener() {
                @Override
                public void valueChanged(ListSelectionEvent e) {
                    // Skip intermediate events so the firmware list is rebuilt once per final
                    // selection.
                    if (e.getValueIsAdjusting()) {
                        return;
                    }
                    updateDeviceSelection();
                }
            });
            JScrollPane scrollPane = new JScrollPane();
            scrollPane.setViewportView(deviceList);
            panelDevices.add(scrollPane, BorderLayout.CENTER);
        }

        /**
         * Gets the selected device.
         * 
         * @return The selected device name or null if nothing is selected.
         */
        public String getSelection() {
            return deviceList.getSelectedValue();
        }

        /**
         * Selects the device with the given name.
         * 
         * @param deviceName
         *            - Name of the device
         */
        public void selectDevice(String deviceName) {
            // Scrolls to the device. A name not in the list leaves the selection unchanged.
            deviceList.setSelectedValue(deviceName, true);
        }

        /**
         * Requests the focus for the device list.
         */
        public void requestListFocus() {
            deviceList.requestFocus();
        }

        /**
         * Resets the panel.
         */
        public void reset() {
            deviceList.clearSelection();
        }

        /**
         * Filters the device list.
         * 
         * @param filter
         *            - String to filter
         */
        @SuppressWarnings("unchecked")
        public void filterDevices(String filter) {
            // The selection model is index based and the filter shifts indices, so the selected
            // value is saved and reselected by value.
            String selection = deviceList.getSelectedValue();
            ((FilteredListModel<String>) deviceList.getModel()).setFilter(filter);
            for (int i = 0; i < deviceList.getModel().getSize(); i++) {
                if (deviceList.getModel().getElementAt(i) == selection) {
                    deviceList.setSelectedValue(selection, true);
                    return;
                }
            }
            // The selected device is no longer visible, so the selection is dropped instead of
            // pointing at a hidden device.
            deviceList.clearSelection();
        }
    }

    /**
     * Panel to select the firmwares.
     * 
     */
    private class FirmwarePanel extends JPanel {

        /**
         * Firmware list component.
         */
        private JList<String> firmwareList;

        /**
         * Creates the firmware selection panel.
         */
        public FirmwarePanel() {
            setBackground(QuasalorLookAndFeel.COLOR_PANEL_MED);
            setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
            setBorder(new EmptyBorder(0, 60, 0, 0));

            final JPanel panelTitle = new JPanel(new FlowLayout(FlowLayout.LEFT, 10, 0));
            panelTitle.setBackground(QuasalorLookAndFeel.COLOR_PANEL_MED);
            add(panelTitle);
            add(Box.createVerticalStrut(6));

            final JLabel lblTitle = new JLabel("Select firmwares to upgrade");
            lblTitle.setFont(lblTitle.getFont().deriveFont(14.0f));
            panelTitle.add(lblTitle);

            final JPanel panelFirmwares = new BorderPanel();
            panelFirmwares.setLayout(new BorderLayout(0, 0));
            panelFirmwares.setBorder(new CuttingBorder(10.0f, 10.0f));
            add(panelFirmwares);

            firmwareList = new JList<>(new DefaultListModel<String>());
            firmwareList.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
            firmwareList.addListSelectionListener(new ListSelectionListener() {
                @Override
                public void valueChanged(ListSelectionEvent e) {
                    if (e.getValueIsAdjusting()) {
                        return;
                    }
                    updateFirmwareSelection();
                }
            });
            JScrollPane scrollPane = new JScrollPane();
            scrollPane.setViewportView(firmwareList);
            panelFirmwares.add(scrollPane, BorderLayout.CENTER);
        }

        /**
         * Gets the firmware values of the selected firmwares.
         * 
         * @return "0" or "1" for each firmware concatenated, empty if there are no firmwares or all are selected,
         *         or null if nothing is selected.
         */
        public String getSelection() {
            // Encodes one character per firmware in list order. Example: four firmwares with
            // indices 0 and 2 selected give "1010".
            int total = firmwareList.getModel().getSize();
            // A device without firmwares counts as "all selected".
            if (total == 0) {
                return VAL_ALL;
            }
            // No selection returns null, which keeps OK disabled.
            if (firmwareList.getSelectedIndex() == -1) {
                return null;
            }
            StringBuilder sb = new StringBuilder();
            int sel = 0;
            for (int i = 0; i < total; i++) {
                sel += firmwareList.getSelectionModel().isSelectedIndex(i) ? 1 : 0;
                sb.append(firmwareList.getSelectionModel().isSelectedIndex(i) ? VAL_SELECTED
                        : VAL_NOT_SELECTED);
            }
            // All selected collapses to "", so the caller sends only the device name.
            return sel == total ? VAL_ALL : sb.toString();
        }

        /**
         * Sets up the firmware list with the given device info.
         * 
         * @param info
         *            - Device information
         */
        public void setup(DeviceInformation info) {
            // This cast relies on the list keeping the DefaultListModel set in the constructor.
            DefaultListModel<String> model = (DefaultListModel<String>) firmwareList.getModel();
            model.clear();
            firmwareList.clearSelection();
            if (info == null) {
                return;
            }
            FileInformation[] fileInformations = info.getFirmwares();

            String[] formattedDescs = generateFormattedDescriptions(fileInformations);

            for (int i = 0; i < fileInformations.length; i++) {
                String desc = formattedDescs[i];
                // Fallback order is formatted description, then file name, then "N/A".
                if (desc == null || desc.isEmpty()) {
                    desc = fileInformations[i].getFile();
                }
                if (desc == null || desc.isEmpty()) {
                    desc = NAME_DEFAULT;
                }
                model.addElement(desc);
            }
        }

        /**
         * Returns an array parallel to fileInformations. Entries with no description stay null.
         * Descriptions seen more than once are numbered by order of appearance: "Main", "Main",
         * "Boot" become "Main 1", "Main 2", "Boot".
         */
        private String[] generateFormattedDescriptions(FileInformation[] fileInformations) {
            String[] formattedDescs = new String[fileInformations.length];

            // Running occurrence count of duplicated descriptions
            HashMap<String, Integer> descOccurence = new HashMap<>();

            // Firmware descriptions, which exist in multiple occurrence
            HashMap<String, Boolean> descMulti = new HashMap<>();

            // 1. Step - Check for firmware name duplications
            for (FileInformation fw : fileInformations) {
                // Any second sighting marks the description true. A single occurrence stays false.
                String desc = fw.getDescription();
                if (desc != null && !desc.isEmpty()) {
                    if (descMulti.containsKey(desc)) {
                        descMulti.put(desc, true);
                    } else {
                        descMulti.put(desc, false);
                    }
                }
            }

            // 2. Step - Setup non-duplicate fw names, update multiple fw names
            for (int i = 0; i < fileInformations.length; i++) {
                String desc = fileInformations[i].getDescription();
                if (desc != null && !desc.isEmpty()) {
                    boolean multiple = descMulti.containsKey(desc) ? descMulti.get(desc) : false;
                    if (multiple) {
                        if (descOccurence.containsKey(desc)) {
                            // Counted per original description, so each duplicate group is
                            // numbered from 1.
                            descOccurence.put(desc, descOccurence.get(desc) + 1);
                        } else {
                            descOccurence.put(desc, 1);
                        }
                        String newFirmwareName;
                        // Strip an existing numeric suffix before appending the occurrence number
                        if (desc.matches(FIRMWARE_NAME_REGEX)) {
                            // The regex guarantees a space before the trailing digits, and digits
                            // hold no space, so the last space is that one. "FPGA 2" twice becomes
                            // "FPGA 1" and "FPGA 2".
                            newFirmwareName = desc.substring(0, desc.lastIndexOf(" "));
                        } else {
                            newFirmwareName = desc;
                        }
                        formattedDescs[i] = String.format(MULTI_OCC_FIRMWARE_NAME, newFirmwareName, descOccurence.get(desc));
                    } else {
                        formattedDescs[i] = desc;
                    }
                } else {
                    formattedDescs[i] = null;
                }
            }

            return formattedDescs;
        }
    }

    /**
     * Panel to search devices within the device list.
     * 
     */
    private class SearchPanel extends JPanel {

        private JTextField txtSearch;

        /**
         * Creates the search filter panel.
         */
        public SearchPanel() {
            setBackground(QuasalorLookAndFeel.COLOR_PANEL_MED);
            setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));

            final JPanel panelTitle = new JPanel(new FlowLayout(FlowLayout.LEFT, 10, 0));
            panelTitle.setBackground(QuasalorLookAndFeel.COLOR_PANEL_MED);
            add(panelTitle);
            add(Box.createVerticalStrut(6));

            final JLabel lblTitle = new JLabel("Search");
            lblTitle.setFont(lblTitle.getFont().deriveFont(14.0f));
            panelTitle.add(lblTitle);

            final JPanel panelSearch = new BorderPanel();
            panelSearch.setLayout(new BorderLayout(0, 0));
            panelSearch.setBorder(new CuttingBorder(10.0f, 10.0f));
            add(panelSearch);

            txtSearch = new JTextField();
            txtSearch.setBorder(new EmptyBorder(6, 5, 6, 5));
            txtSearch.getDocument().addDocumentListener(new DocumentListener() {
                @Override
                public void removeUpdate(DocumentEvent e) {
                    // Refilter on every edit so the device list follows the typed text.
                    panelDevice.filterDevices(txtSearch.getText());
                }

                @Override
                public void insertUpdate(DocumentEvent e) {
                    panelDevice.filterDevices(txtSearch.getText());
                }

                @Override
                public void changedUpdate(DocumentEvent e) {
                }
            });
            panelSearch.add(txtSearch, BorderLayout.CENTER);
        }

        /**
         * Resets the search text.
         */
        public void reset() {
            // Clearing non-empty text fires removeUpdate, which shows the full device list again.
            txtSearch.setText(null);
        }
    }

    /**
     * OK button panel.
     * 
     */
    private class ButtonPanel extends JPanel {

        /**
         * True if OK button was pressed
         */
        private boolean isOKPressed;

        /**
         * OK Button
         */
        private JButton btnOK;

        /**
         * Creates the OK button panel.
         */
        public ButtonPanel() {
            setBackground(QuasalorLookAndFeel.COLOR_PANEL_MED);
            setLayout(new FlowLayout(FlowLayout.RIGHT, 0, 0));
            setBorder(new EmptyBorder(25, 60, 0, 0));

            btnOK = new JButton("OK");
            // Disabled until a selection makes a result valid.
            btnOK.setEnabled(false);
            btnOK.setPreferredSize(new Dimension(105, 39));
            btnOK.addActionListener((e) -> {
                // The flag is set before dispose because showDialog reads it as soon as the modal
                // dialog closes.
                isOKPressed = true;
                WizardFirmwareSelect.this.dispose();
            });
            add(btnOK);
        }

        /**
         * Gets value indicating if OK button was pressed and resets it's state.
         * 
         * @return True - if OK was pressed, false otherwise
         */
        public boolean isButtonPressed() {
            // Read and reset, so a later showDialog does not see an old OK.
            boolean ret = isOKPressed;
            isOKPressed = false;
            return ret;
        }

        /**
         * Turn On/Off OK button
         * 
         * @param isEnabled
         *                  true - button enabled
         */
        public void setButtonEnabled(boolean isEnabled) {
            btnOK.setEnabled(isEnabled);
        }
    };
}

/*
 * Presents a wizard step listing the remote boards known to the device manager and lets the user
 * choose a bootload task for each one. Each time the panel is shown, it builds a fresh DeviceList
 * and subscribes a status listener. A structure change rebuilds the whole list on a background
 * thread, a single board's status change refreshes just that row, and a row's action command
 * starts bootloader identification for that board. panelSpecial checks for unidentified boards and
 * forced factory defaults, then copies the boards that have a task into the options and advances
 * the wizard. While the identify-all job runs, the listBuilding flag makes the other background
 * jobs return at once.
 */
package quasalor.upbsw.GUI.wizard.panel;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.SwingConstants;
import javax.swing.border.EmptyBorder;

import quasalor.gui.QuasalorLookAndFeel;
import quasalor.gui.component.border.CuttingBorder;
import quasalor.gui.component.panel.BorderPanel;
import quasalor.gui.component.window.QuasalorOptionPane;
import quasalor.gui.component.window.QuasalorWaitDialog;
import quasalor.gui.font.QuasalorFont;
import quasalor.upbsw.GUI.datamodel.deviceinfo.DeviceInformation;
import quasalor.upbsw.GUI.datamodel.deviceinfo.exception.DeviceInformationException;
import quasalor.upbsw.GUI.datamodel.deviceinfo.exception.DeviceInformationExceptionReason;
import quasalor.upbsw.GUI.datamodel.devices.DeviceStatus;
import quasalor.upbsw.GUI.datamodel.main.RemoteManager;
import quasalor.upbsw.GUI.wizard.main.WizardGUI;
import quasalor.upbsw.GUI.wizard.panel.devices.DeviceList;
import quasalor.upbsw.GUI.wizard.panel.devices.DevicesPanel;
import quasalor.upbsw.GUI.wizard.panel.options.BootloadDevice;
import quasalor.upbsw.GUI.wizard.panel.options.Options;
import quasalor.upbsw.GUI.wizard.panel.options.TcpBootloadInterface;
import quasalor.upbsw.tcpdaemon.common.remote.RemoteBoard;
import quasalor.upbsw.tcpdaemon.common.remote.RemoteStatusListener;

public class PanelDevices extends AbstractPanel {

    // <editor-fold defaultstate="collapsed" desc=" Constructor ">
    static PanelDevices getInstance() {
        // The panel is created on the first request, and every later call returns the same object.
        // Its flags, list and listeners therefore carry over between visits to this step.
        if (instance == null) {
            instance = new PanelDevices();
        }
        return instance;
    }

    private PanelDevices() {
        // <editor-fold defaultstate="collapsed" desc=" Constants "> 
        final JButton btnNone = new JButton("CLEAR SELECTION");
        btnNone.setEnabled(false);
        // The footer buttons start disabled, and only a completed rebuildList enables them. CLEAR
        // SELECTION passes false, DEFAULT SELECTION passes true.
        btnNone.addActionListener(e -> selectDefaultOrNone(false));
        final JButton btnDefault = new JButton("DEFAULT SELECTION");
        btnDefault.setEnabled(false);
        btnDefault.addActionListener(e -> selectDefaultOrNone(true));        
        // rebuildList reaches these buttons by index, so this order (clear first, default second)
        // must stay as it is.
        footer = new Component[] { btnNone, btnDefault };
        // </editor-fold>        

        // <editor-fold defaultstate="collapsed" desc=" Initialization ">                         
        listener = new DeviceListListener();
        // Both listeners are created once and reused. panelIsShown adds this same listener object
        // and panelIsHidden removes it, so each registration has a matching removal.
        bootloadActionListener = new BootloadActionListener();
        // </editor-fold>

        // <editor-fold defaultstate="collapsed" desc=" Components "> 
        // <editor-fold defaultstate="collapsed" desc=" North ">
        this.setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));

        final JPanel panelTitle = new JPanel(new BorderLayout(0, 0));
        panelTitle.setBackground(QuasalorLookAndFeel.COLOR_PANEL_MED);
        panelTitle.setBorder(new EmptyBorder(0, 10, 0, 0));
        panelTitle.setPreferredSize(new Dimension(1, 1));
        this.add(panelTitle);
        this.add(Box.createVerticalStrut(6));

        final JLabel lblSimpleTitle = new JLabel("Select board(s) from the list");               
        lblSimpleTitle.setFont(lblSimpleTitle.getFont().deriveFont(14f));
        panelTitle.add(lblSimpleTitle, BorderLayout.NORTH);
        lblAdvancedWarning = new JLabel("The following are advanced options. Do not change them unless you know exactly what you are doing.");
        lblAdvancedWarning.setFont(QuasalorFont.createLight(11f));
        lblAdvancedWarning.setHorizontalAlignment(SwingConstants.LEFT);
        lblAdvancedWarning.setVisible(false);
        panelTitle.add(lblAdvancedWarning, BorderLayout.SOUTH);
        // </editor-fold>

        // <editor-fold defaultstate="collapsed" desc=" Center "> 
        final JPanel panelDevices = new BorderPanel();
        panelDevices.setLayout(new BorderLayout(0, 0));
        panelDevices.setBorder(new CuttingBorder(10f, 10f));
        panelDevices.setPreferredSize(new Dimension(1, Short.MAX_VALUE));
        this.add(panelDevices);

        final JScrollPane scrollPane = new JScrollPane();
        // Makes each scroll step move 16 pixels, so scrolling through the device rows goes faster.
        scrollPane.getVerticalScrollBar().setUnitIncrement(16);
        panelDevices.add(scrollPane);

        this.panelDevices = new DevicesPanel();
        scrollPane.setViewportView(this.panelDevices);
        // </editor-fold>
        // </editor-fold>
    }
    // </editor-fold>

    // <editor-fold defaultstate="collapsed" desc=" Simple getters "
    public Component[] getFooter() {
        // The footer buttons are only offered in advanced mode; in simple mode this returns null.
        return isAdvanced ? footer : null;
    }

    public String[] getHeader() {
        return AbstractPanel.PANEL_HDR_REMOTE;
    }

    public int getStepNumber() {
        return 2;
    }

    public Panel getNextPanel() {
        // goCreate is true after panelIsShown, so Next first leads to SPECIAL.
        // createBootloadDevices clears it just before calling actionNext, so that call lands on
        // TASKS.
        return goCreate ? Panel.SPECIAL : Panel.TASKS;
    }

    public Panel getPrevPanel() {
        return Panel.CONNECT;
    }
    // </editor-fold>

    // <editor-fold defaultstate="collapsed" desc=" Button settings ">    
    public void setNextButton(JButton nextButton) {
        this.btnNext = nextButton;
        // Next stays disabled until a background rebuild finishes and enables it again.
        this.btnNext.setEnabled(false);
    }

    public void setPrevButton(JButton prevButton) {
    }
    // </editor-fold>

    public void panelIsShown(boolean fwd) {
        // Reset on every showing, so each visit has to pass through panelSpecial again before
        // reaching TASKS.
        goCreate = true;
        isAdvanced = Options.BootloaderMode.ADVANCED.equals(options.getMode());
        lblAdvancedWarning.setVisible(isAdvanced);
        repaint();

        // A new DeviceList is made on every showing. It is assigned before the listener is added,
        // so callbacks never see the list from an earlier visit.
        list = new DeviceList((RemoteManager) manager, devManager.getLabel());
        devManager.addStatusListener(listener);
        rebuildList();
    }

    public void panelIsHidden(boolean fwd) {
        // Stops status callbacks and interrupts the devices panel's pending work, so no updates
        // arrive after the user has left this step.
        devManager.removeStatusListener(listener);
        panelDevices.interrupt();
    }

    public void panelSpecial() {
        boolean errors = false;
        // A board counts as unidentified when its error reason suggests bootloader identification
        // and no task is set for it.
        for (int i = 0; i < list.getDeviceCount(); i++) {
            if (isManualSuggested(list.getError(list.getDevice(i))) && list.getDevice(i).getTask() == null) {
                errors = true;
                break;
            }
        }

        if (errors) {
            // The dialog result decides the flow. A result of 1 runs identify-all, which finishes
            // by creating the devices itself. A result of 2 skips those boards and continues. Any
            // other result stays on this panel.
            final int opt = QuasalorOptionPane.showConfirmDialog(
                    WizardGUI.getMainFrame(),
                    "There are unidentified boards on the list.\nDo you want to run the identification using the bootloader?\nThis may take a few minutes.\nSelecting \"no\" will skip these boards.",
                    "Unidentified boards", 23, 12);
            if (opt == 1) {
                manualListAll();
                return;
            } else if (opt != 2) {
                return;
            }
        }

        // The factory-defaults warning covers the boards that will be bootloaded, including after
        // the user skips unidentified boards.
        boolean factoryForced = false;
        for (int i = 0; i < list.getDeviceCount(); i++) {
            if (list.getDevice(i).getTask() != null && list.getInformation(list.getDevice(i)).isFactoryDefaultsForced()) {
                factoryForced = true;
                break;
            }
        }
        if (factoryForced) {
            // If the user declines the factory-defaults warning, nothing is copied and the wizard
            // stays here.
            if (!PanelDeviceInfo.showFactoryWarning()) {
                return;
            }
        }
        createBootloadDevices();
    }

    public void panelSpecialCancel() {
    }

    private void createBootloadDevices() {
        // The options' device list is cleared first, so pressing the button again does not add the
        // same boards twice.
        options.removeAllDevice();
        for (int i = 0; i < list.getDeviceCount(); i++) {
            final BootloadDevice device = list.getDevice(i);
            if (device.getTask() != null) {
                options.addDevice(device);
            }
        }
        goCreate = false;
        // goCreate must already be false when this runs, otherwise getNextPanel would send the
        // wizard back to SPECIAL.
        WizardGUI.getMainFrame().actionNext();
    }

    private void selectDefaultOrNone(boolean selectDefault) {
        for (int i = 0; i < list.getDeviceCount(); i++) {
            // Applies to every listed device. The devices panel decides whether each one gets its
            // default task or none.
            panelDevices.selectDefaultOrNoneTask(list.getDevice(i), selectDefault);
        }
    }

    private void rebuildList() {
        // While identify-all runs, the rebuild request is dropped, not queued.
        if (listBuilding) {
            return;
        }
        // Disabled during the build so that the selection buttons cannot act on a list that is
        // half built.
        footer[0].setEnabled(false);
        footer[1].setEnabled(false);
        final Thread thread = new Thread(() -> {
            // Interrupts earlier work on the devices panel before a new list is built into it.
            panelDevices.interrupt();
            try {
                list.createList(devManager, panelDevices);
            } catch (InterruptedException e) {
                // An interrupted build returns early and leaves Next and the footer disabled until
                // the next successful rebuild.
                return;
            }
            final BootloadDevice[] devices = new BootloadDevice[list.getDeviceCount()];
            final DeviceInformation[] infos = new DeviceInformation[list.getDeviceCount()];
            final DeviceInformationException[] errors = new DeviceInformationException[list.getDeviceCount()];
            final DeviceStatus[] statuses = new DeviceStatus[list.getDeviceCount()];
            for (int i = 0; i < devices.length; i++) {
                devices[i] = list.getDevice(i);
                // Every rebuild resets each device's task to its default, so earlier user choices
                // are lost.
                devices[i].setTask(list.getDefaultTask(devices[i]));
                infos[i] = list.getInformation(devices[i]);
                errors[i] = list.getError(devices[i]);
                // The cast expects every listed device to use a TcpBootloadInterface, which is how
                // its RemoteBoard is found.
                statuses[i] = devManager.getBoardStatus(((TcpBootloadInterface) devices[i].getInterface()).getBoard());
            }
            panelDevices.initialize(devices, statuses, infos, errors, manager.getPackage().getInformation(), bootloadActionListener, isAdvanced);
            btnNext.setEnabled(true);
            footer[0].setEnabled(true);
            footer[1].setEnabled(true);
        });
        thread.setName("DeviceList generation thread");
        // Daemon threads do not keep the JVM running if the application exits while a build is
        // still going.
        thread.setDaemon(true);
        thread.start();
    }

    private void updateList(RemoteBoard board, DeviceStatus newStatus) {
        if (listBuilding) {
            return;
        }
        final Thread thread = new Thread(() -> {
            // A null result means the list has no device to refresh for this board, so nothing is
            // updated.
            final BootloadDevice device = list.updateList(board, newStatus);
            if (device == null) {
                return;
            }
            // A status change also resets that one board's task to its default.
            device.setTask(list.getDefaultTask(device));
            final DeviceInformation info = list.getInformation(device);
            final DeviceInformationException error = list.getError(device);
            final DeviceStatus status = devManager.getBoardStatus(((TcpBootloadInterface) device.getInterface()).getBoard());
            panelDevices.update(device, status, info, error);
        });
        thread.setName("DeviceList update thread");
        thread.setDaemon(true);
        thread.start();
    }

    private void manualList(RemoteBoard board) {
        if (listBuilding) {
            return;
        }
        final Thread thread = new Thread(() -> {
            BootloadDevice device;
            try {
                QuasalorWaitDialog.start(WizardGUI.getMainFrame(), true);
                device = list.manualUpdateList(board);
            } finally {
                // The wait dialog is stopped in finally, so it closes even if identification
                // throws.
                QuasalorWaitDialog.stop();
            }
            if (device == null) {
                return;
            }
            device.setTask(list.getDefaultTask(device));
            final DeviceInformation info = list.getInformation(device);
            final DeviceInformationException error = list.getError(device);
            final DeviceStatus status = devManager.getBoardStatus(((TcpBootloadInterface) device.getInterface()).getBoard());
            panelDevices.update(device, status, info, error);
        });
        thread.setName("DeviceList manual thread");
        thread.setDaemon(true);
        thread.start();
    }

    private void manualListAll() {
        // The flag is set before the thread starts, so rebuilds, updates and single
        // identifications requested in the meantime return immediately.
        listBuilding = true;
        final Thread thread = new Thread(() -> {
            try {
                QuasalorWaitDialog.start(WizardGUI.getMainFrame(), true);

                for (int i = 0; i < list.getDeviceCount(); i++) {
                    if (list.getError(list.getDevice(i)) != null && isManualSuggested(list.getError(list.getDevice(i)))) {
                        // Each board whose error suggests identification is run through the
                        // bootloader in turn. A null result skips to the next board.
                        final BootloadDevice device = list.manualUpdateList(((TcpBootloadInterface) list.getDevice(i).getInterface()).getBoard());
                        if (device == null) {
                            continue;
                        }
                        device.setTask(list.getDefaultTask(device));
                        final DeviceInformation info = list.getInformation(device);
                        final DeviceInformationException error = list.getError(device);
                        final DeviceStatus status = devManager.getBoardStatus(((TcpBootloadInterface) device.getInterface()).getBoard());
                        panelDevices.update(device, status, info, error);
                    }
                }
                // Once every board has been tried, the devices are copied into options and the
                // wizard advances directly from this worker thread.
                createBootloadDevices();
            } finally {
                QuasalorWaitDialog.stop();
                // Cleared in finally, so list events are handled again even if identification
                // fails.
                listBuilding = false;
            }
        });
        thread.setName("DeviceList manual all thread");
        thread.setDaemon(true);
        thread.start();
    }

    /**
     * Only the transport-type reasons (CONNECTION, RESPONSE, SEND, UNKNOWN) return true. For
     * example, a CONNECTION error flags the board for identification, while a PACKAGE error or no
     * error at all does not.
     */
    private boolean isManualSuggested(DeviceInformationException error) {
        if (error == null) {
            return false;
        }
        final DeviceInformationExceptionReason reason = error.getReason();
        switch (reason) {
            case CONNECTION:
            case RESPONSE:
            case SEND:
            case UNKNOWN:
                return true;

            case DEVICE:
            case IMPLEMENT:
            case PACKAGE:
                return false;

            default:
                return false;
        }
    }

    // <editor-fold defaultstate="collapsed" desc=" RemoteStatusListener implementation "
    private class DeviceListListener implements RemoteStatusListener {

        public void statusStructureChanged() {
            // A change to the board set rebuilds the entire list.
            rebuildList();
        }

        public void deviceStatusChanged(RemoteBoard board, DeviceStatus oldStatus, DeviceStatus newStatus) {
            // A change to one board only refreshes that board's row; the old status is not used.
            updateList(board, newStatus);
        }
    }
    // </editor-fold>

    // <editor-fold defaultstate="collapsed" desc=" ActionListener implementation "
    private class BootloadActionListener implements ActionListener {

        public void actionPerformed(ActionEvent e) {
            final String action = e.getActionCommand();
            if (action == null) {
                return;
            }
            // The action command carries the text from which the RemoteBoard is built. Events with
            // a null command are ignored.
            manualList(new RemoteBoard(action));
        }
    }
    // </editor-fold>

    // <editor-fold defaultstate="collapsed" desc=" Variables ">
    // <editor-fold defaultstate="collapsed" desc=" Constant discovery variables ">
    private static PanelDevices instance; // Instance of the class

    private boolean isAdvanced; // Shows whether the bootloader is in advanced mode or not
    private boolean goCreate; // Shows, whether to go to create task of not
    /**
     * Declared volatile because the identify-all worker writes it while listener and other threads
     * read it.
     */
    private volatile boolean listBuilding; // Shows whether the list is being generated or not

    private DeviceList list; // Device list with bootloadable devices
    private DeviceListListener listener; // Listens to remote device list changes       
    private BootloadActionListener bootloadActionListener;
    /**
     * Holds the clear and default selection buttons, in that order.
     */
    private Component[] footer;
    // </editor-fold>

    // <editor-fold defaultstate="collapsed" desc=" Components ">
    private JButton btnNext; // Reference of the next button displayed in the header

    private JLabel lblAdvancedWarning; // Label that shows under the page header when the bootloader is in advanced mode    
    private DevicesPanel panelDevices; // Component for device panel description and reaction for changes in the list.    
    // </editor-fold>
    // </editor-fold>
}

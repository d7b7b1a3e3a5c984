/*
 * Drives a firmware update or a device-information read of a QuasaLor device through its
 * bootloader. Callers configure the sequencer with setters for the package, command and options,
 * interface, address, port ID, device and serial filters and the selection string. They then call
 * start, which lists the package's firmwares and runs the private update path. That path connects
 * over Ethernet or USB, waits for the bootloader extension, reads the installation record,
 * resolves the target device tree and checks versions, then either programs the selected firmware
 * nodes or reads device information per port. Fields such as selectedFirmware and
 * bootloadInterface can be filled in during a run and keep their values for later runs, and
 * failures come back as negative integer codes, with zero meaning success.
 */
package quasalor.remote;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.UnknownHostException;
import java.nio.file.NoSuchFileException;
import java.util.ArrayList;

import quasalor.bootloaders.ApplicationInformation;
import quasalor.bootloaders.BootSequencer;
import quasalor.bootloaders.BootloaderException;
import quasalor.firmwarepackage.DeviceTree;
import quasalor.firmwarepackage.FirmwarePackage;
import quasalor.firmwarepackage.FirmwarePackageException;
import quasalor.firmwarepackage.FirmwarePackageVersion;
import quasalor.firmwarepackage.attribute.FirmwarePackageAttribute;
import quasalor.firmwarepackage.node.FirmwarePackageNode;
import quasalor.firmwarepackage.parser.PackageParser;
import quasalor.firmwarepackage.source.PackageSource;
import quasalor.remote.component.ComponentFactory;
import quasalor.remote.component.RemoteDeviceComponent;
import quasalor.remote.component.RemoteDeviceInformation;
import quasalor.stm32upb.component.ConfigurableComponent;
import quasalor.stm32upb.component.bootctrl.BootCtrl;
import quasalor.stm32upb.component.bootctrl.BootCtrlStatus;
import quasalor.stm32upb.datastruct.bir.BIR;
import quasalor.stm32upb.datastruct.uid.UID;
import quasalor.stm32upb.datastruct.uid.UIDVersion13;
import quasalor.stm32upb.device.DeviceManager;
import quasalor.stm32upb.device.ethernet.EthernetDeviceManager;
import quasalor.stm32upb.device.usb.USBDeviceManager;
import quasalor.stm32upb.deviceinfo.InformationAcquisitor;
import quasalor.stm32upb.fileioctrl.FileIOCtrlException;
import quasalor.upbuserinterface.UserInterface;
import quasalor.usbhidapi.wrapper.UsbHidDevice;
import quasalor.usbhidapi.wrapper.exceptions.HidException;
import quasalor.utilities.Version;
import quasalor.utilities.logger.LwLogger;

import org.xml.sax.SAXException;

/**
 * Class used to sequence the update of a QuasaLor device.
 *
 */
public class RemoteBootSequencer implements BootSequencer {

    /**
     * Command codes live in the high byte of command (0x100 and 0x200), so they combine with
     * option flags in the low byte; start and update dispatch on command & 0xFF00.
     */
    public final static int UPBCOMMAND_UPDATE = (1 << 8);
    public final static int UPBCOMMAND_DEVICE_INFO = (2 << 8);
    
    /**
     * Option flags occupy the low byte; each is a single bit, so testOption can check several at
     * once.
     */
    public final static int UPBOPTION_IGNORE_UID = 0x01;
    public final static int UPBOPTION_VERIFY = 0x02;
    public final static int UPBOPTION_EXECUTE = 0x04;

    private UserInterface ui;
    private ApplicationInformation appInfo;
    /**
     * Optional collector of device, bootloader and board information; every use is guarded by a
     * null check, so leaving it unset only skips collection.
     */
    private InformationAcquisitor ia;
    /**
     * Passed together with address to EthernetDeviceManager when connecting over Ethernet.
     */
    private String localIP;

    /**
     * Current firmware package; it must be set through openPackage or setPackage before start,
     * which dereferences it without a null check.
     */
    private FirmwarePackage pack;

    /**
     * Packed command word: command code in bits 8 to 15, option flags in bits 0 to 7.
     */
    private int command;
    /**
     * Package device name to program; when null, getDevice fills it from the name read back from
     * the device or from the user interface, and the value persists into later runs.
     */
    private String selectedFirmware;
    /**
     * Remote port to address; zero makes deviceInfo enumerate all available ports.
     */
    private int selectedPortID;
    private String address;
    private String selectedDevice;
    private String selectedSerial;
    /**
     * Compared ignoring case against ETH and USB; null lets connect infer it from address.
     */
    private String bootloadInterface;
    /**
     * Per-node enable flags by index under board index 0; when null, each node's enabled attribute
     * decides instead.
     */
    private ArrayList<Boolean> updateSelection;

    /**
     * Creates the RemoteBootSequencer.
     * @param appInfo The application information.
     * @param ui The user interface.
     */
    public RemoteBootSequencer(ApplicationInformation appInfo, UserInterface ui) {
        this.appInfo = appInfo;
        this.ui = ui;
        // Hands the user interface to FirmwarePackageAttribute through a static setter before any
        // package is opened.
        FirmwarePackageAttribute.setUserInput(ui);
        // Default is update with verification and execution afterwards: 0x100 | 0x02 | 0x04 =
        // 0x106, with the UID check left on.
        command = UPBCOMMAND_UPDATE | UPBOPTION_VERIFY | UPBOPTION_EXECUTE;
    }

    public void setLocalIP(String localIP) {
        this.localIP = localIP;
    }

    public void setCommand(int cmd) {
        // Keeps only the option byte of the old word and ORs the new code over it; e.g. from
        // 0x106, setCommand(UPBCOMMAND_DEVICE_INFO) gives 0x006 | 0x200 = 0x206.
        command = (command & 0x00FF) | cmd;
    }

    public void setOption(int option) {
        // Only the low byte is accepted, so passing a command code such as UPBCOMMAND_DEVICE_INFO
        // (0x200) changes nothing.
        command |= option & 0x00FF;
    }

    public void clearOption(int option) {
        // XOR with 0xFFFF inverts the flag within 16 bits, so the AND clears those bits; e.g.
        // clearing UPBOPTION_EXECUTE from 0x106 gives 0x102.
        command &= (0xFFFF ^ option);
    }

    public boolean testOption(int option) {
        // True only when every bit of option is set, so a mask of several flags needs all of them;
        // update also passes UPBCOMMAND_UPDATE here to test bit 8.
        return (command & option) == option;
    }

    @Override
    public void selectFirmware(String device) {
        selectedFirmware = device;
    }

    public void setPortID(int portID) {
        selectedPortID = portID;
    }
    
    public void setAddress(String address) {
        this.address = address;
    }

    public void selectDevice(String device) {
        selectedDevice = device;
    }

    public void selectSerial(String serial) {
        this.selectedSerial = serial;
    }

    public void setBootloadInterface(String type) {
        bootloadInterface = type;
    }

    @Override
    public void setUpdateSelection(String select) {
        // Replaces any previous selection; e.g. "101" gives true, false, true, and any character
        // other than '1' counts as false.
        updateSelection = new ArrayList<>();
        for (int i = 0; i < select.length(); i++) {
            updateSelection.add(select.charAt(i) == '1');
        }
    }
    
    public UserInterface getUI() {
        return ui;
    }

    public void setInformationAcquisitor(InformationAcquisitor ia) {
        this.ia = ia;
    }
    
    @Override
    public void openPackage(String path) throws IOException {
        // Closes the previously opened package before the reference is replaced.
        if (pack != null) {
            pack.close();
        }
        pack = new FirmwarePackage(new PackageParser());
        pack.open(new PackageSource(path));
    }

    @Override
    public void setPackage(FirmwarePackage pack) {
        // Replaces the reference without closing any package held before.
        this.pack = pack;
    }

    @Override
    public boolean isPackageOpened() {
        return pack != null;
    }

    @Override
    public FirmwarePackage getPackage() {
        return pack;
    }

    @Override
    public void closePackage() throws IOException {
        if (pack != null) {
            pack.close();
            // Clearing the field makes isPackageOpened report false and turns a second call into a
            // no-op.
            pack = null;
        }
    }

    @Override
    public int start(boolean loadConfig) throws Exception {
        int ret = 0;
        ui.showAndLogMessage(0, "Processing config file...", null);
        ui.showMessage(0, "", null);
        try {
            // With loadConfig false, the package's config file is not processed here.
            if (loadConfig) {
                pack.processConfigFile();
            }

            // Every device name in the package is added to the user interface's firmware list
            // before any connection attempt.
            for (int i = 0; i < pack.getInformation().getDeviceCount(); i++) {
                ui.getFirmwareList().addFirmware(pack.getInformation().getDevice(i).getName());
            }
            showPackageBrief();
            // Both command codes go through update(), which does the per-command branching itself;
            // any other command byte leaves ret at 0.
            switch (command & 0xFF00) {
                case UPBCOMMAND_UPDATE:
                    ret = update();
                    break;
                case UPBCOMMAND_DEVICE_INFO:
                    ret = update();
                    break;
            }
        } catch (FileIOCtrlException fce) {
            LwLogger.logException(fce);
            if (fce.getComponent() != null) {
                ui.showAndLogMessage(-2, fce.getMessage(), fce.getComponent().getStatusAsString());
            } else {
                ui.showAndLogMessage(-2, fce.getMessage(), null);
            }
            ret = -61;
        } catch (FirmwarePackageException fpe) {
            ui.showAndLogMessage(-2, fpe.getMessage(), null);
            ret = -11;
        }
        return ret;
    }

    /**
     * Sets the progress total to 100 units per selected component, or 200 when verification is on;
     * e.g. three components with UPBOPTION_VERIFY give 600. Any command other than update reports
     * -1.
     */
    private void setupProgress(DeviceManager manager) throws FirmwarePackageException {
        int total = -1;
        switch (command & 0xFF00) {
            case UPBCOMMAND_UPDATE:
                total = countProgramComponents(manager);
                total *= testOption(UPBOPTION_VERIFY) ? 200 : 100;
                break;
        }
        ui.setTotalProgress(total);
    }

    /**
     * Counts the nodes under board index 0 that will be programmed, using the same rule as
     * update(manager, device): the selection flag by index when a selection exists, otherwise each
     * node's enabled attribute with default true. A selection shorter than the node list leaves
     * the remaining nodes uncounted, and a failed device lookup yields 0.
     */
    private int countProgramComponents(DeviceManager manager) throws FirmwarePackageException {
        int ret = 0;
        DeviceTree device;
        try {
            device = pack.getDevice(selectedFirmware);
        } catch (Exception e) {
            return 0;
        }

        FirmwarePackageNode job = device.getFirmwaresByBoardIndex(0);
        for (int i = 0; i < job.getNodeCount(); i++) {
            FirmwarePackageNode fw = job.getNode(i);

            if (updateSelection != null) {
                if (updateSelection.size() > i && updateSelection.get(i)) {
                    ret++;
                }
            } else {
                if (fw.getAttributeDefault("enabled", "true").getValueAsBoolean()) {
                    ret++;
                }
            }
        }
        return ret;
    }

    /**
     * Shows required versus actual versions, then rejects an incompatible package format outright
     * and asks for confirmation when the bootloader firmware or this software is older than the
     * package requires. Only a confirmation result of 1 continues; any other answer returns false,
     * which update turns into -20.
     */
    private boolean checkVersion(BIR bir, DeviceTree device) throws FirmwarePackageException {
        // Check system requirement
        int req_fw_version = pack.getGeneral().getAttribute("fwversion").getValueAsIntVersion();
        // A missing swversion attribute falls back to "0", while fwversion and lfpversion are read
        // through getAttribute with no default.
        int req_sw_version = pack.getGeneral().getAttributeDefault("swversion", "0").getValueAsIntVersion();
        String lfpVersion = pack.getGeneral().getAttribute("lfpversion").getValueAsString();
        String swVersion = Version.convertVersionToString(appInfo.getVersion(), false);

        ui.showAndLogTable("Version Check", new String[]{
            "Required UPB Software Version",
            Version.convertVersionToString(req_sw_version, false),
            "Used UPB Software Version",
            swVersion,
            "Required UPB Firmware Version",
            Version.convertVersionToString(req_fw_version, false),
            "Used UPB Firmware Version",
            Version.convertVersionToString(bir.getBootloaderVersion(), false),
            "Required LFP Version",
            FirmwarePackageVersion.convIntToLfpVersion(256),
            "Package LFP Version",
            lfpVersion
        });

        // Format compatibility is checked before the version prompts, so an incompatible package
        // never reaches the confirmation dialogs.
        if (FirmwarePackageVersion.checkPackageVersion(pack) == false) {
            ui.showAndLogMessage(-2, "The firmware package is incompatible with this version of the software.", null);
            return false;
        }

        // Both comparisons use integer versions, from getValueAsIntVersion on the package side and
        // from the record or application info on the other.
        if (req_fw_version > bir.getBootloaderVersion()) {
            int opt = ui.getConfirmation(1, "The firmware package requires newer version of the UPB firmware.\nDo you want to continue anyway? (Not recommended)", 1);
            if (opt != 1) {
                return false;
            }
        }

        if (req_sw_version > appInfo.getVersion()) {
            int opt = ui.getConfirmation(1, "The firmware package requires newer version of the UPB software.\nDo you want to continue anyway? (Not recommended)", 1);
            if (opt != 1) {
                return false;
            }
        }

        ui.showMessage(0, "Software Versions checked.", null);
        ui.showMessage(0, "", null);

        return true;
    }

    /**
     * Shows the package metadata table; start calls it once, before connecting.
     */
    private void showPackageBrief() throws FirmwarePackageException {
        // Show package brief information
        ui.showAndLogTable("Package Information", new String[]{
            "Package",
            pack.getInformation().getName(),
            "Version",
            pack.getInformation().getVersion(),
            "Company",
            pack.getInformation().getCompany(),
            "Description",
            pack.getInformation().getDescription(),
            "Created by",
            pack.getInformation().getCreatedBy()
        });
        ui.showMessage(0, "", null);
    }

    /**
     * Opens a device manager on the chosen interface and initialises its default components. Every
     * failure is reported to the user interface and thrown as a BootloaderException with a
     * negative code: -23 for a missing or unknown address, -40 for no device, -24 for USB
     * enumeration failure and -90 for an unknown interface.
     */
    private DeviceManager connect() throws BootloaderException, FirmwarePackageException {

        // An explicit interface wins. Otherwise an address means Ethernet, and anything else
        // means USB. The inferred value is stored in the field, so it also applies to later
        // calls.
        if (bootloadInterface == null && address != null) {
            bootloadInterface = "ETH";
        } else if (bootloadInterface == null) {
            bootloadInterface = "USB";
        }

        DeviceManager manager = null;

        ui.showAndLogMessage(0, "Connecting...", null);

        if (bootloadInterface.equalsIgnoreCase("ETH")) {
            // An explicit ETH setting without an address is refused before any network access.
            if (address == null) {
                ui.showAndLogMessage(-2, "No IP address set for Ethernet device.", null);
                throw new BootloaderException(-23);
            }

            try {
                manager = new EthernetDeviceManager(address, localIP);

                // Polls the BOOTCTRL status up to ten times, one second apart, so about ten
                // seconds in all; an exception while polling counts as a failed attempt.
                int count = 10;
                while (count > 0) {
                    try {
                        if (((BootCtrlStatus) manager.getComponentByAlias("BOOTCTRL").status()).isBootloaderRunning()) {
                            break;
                        }
                    } catch (Exception ex) {
                    }
                    count--;
                    try {
                        Thread.sleep(1000);
                    } catch (InterruptedException ex) {
                    }
                }

                // count reaches 0 only when all ten polls failed, because a successful poll breaks
                // out with count still positive.
                if (count <= 0) {
                    ui.showAndLogMessage(-2, "No device is connected.", null);
                    throw new BootloaderException(-40);
                }
            } catch (UnknownHostException uhe) {
                ui.showAndLogMessage(-2, "Unknown host " + address, null);
                throw new BootloaderException(-23);
            }
        } else if (bootloadInterface.equalsIgnoreCase("USB")) {
            // Searches for a HID device matching the selected device and serial up to six times,
            // five seconds apart, so about thirty seconds; an enumeration error aborts at once
            // without retrying.
            int count = 6;
            UsbHidDevice device = null;
            while (count > 0 && device == null) {
                try {
                    device = USBDeviceManager.searchDevice(selectedDevice, selectedSerial);
                } catch (HidException e) {
                    ui.showAndLogMessage(-2, "Failed to enumerate USB HID devices.", null);
                    throw new BootloaderException(-24);
                }
                if (device == null) {
                    try {
                        Thread.sleep(5000);
                    } catch (InterruptedException ex) {
                    }
                    count--;
                }
            }
            if (device == null) {
                ui.showAndLogMessage(-2, "No device is connected or not in firmware update mode.", null);
                throw new BootloaderException(-40);
            }
            manager = new USBDeviceManager(device);
            ui.showAndLogMessage(0, "Device found : " + manager.toString(), null);
        } else {
            ui.showAndLogMessage(-2, "Required protocol is unknown or unsupported by this software.", null);
            throw new BootloaderException(-90);
        }

        if (manager != null) {
            // Runs for both interfaces once a manager exists; the update path looks components up
            // by alias only after this call.
            manager.initDefaultComponents();
        }

        return manager;
    }

    /**
     * Checks the connected device against the selected firmware name unless UPBOPTION_IGNORE_UID
     * is set, then resolves that name to a device tree in the package, asking the user when it is
     * missing or unknown. All failures are rethrown as BootloaderException codes: -40, -53, -22,
     * -54 or -10.
     */
    private DeviceTree getDevice(DeviceManager manager) throws BootloaderException, FileIOCtrlException, FirmwarePackageException {
        if (!testOption(UPBOPTION_IGNORE_UID)) {
            ui.showMessage(0, "", null);
            ui.showAndLogMessage(0, "Reading device information...", null);

            String deviceName;
            ComponentFactory compFac = new ComponentFactory();
            // The component is created only to read its status; the finally block resets and
            // releases it whether or not the read fails.
            RemoteDeviceComponent comp = compFac.createComponent(manager, selectedPortID);
            RemoteDeviceInformation info;
            try {
                comp.config(null);
                info = comp.getDeviceStatus();
            } finally {
                comp.reset();
                compFac.releaseComponent(comp);
            }
            if (info.isDisconnected() || info.isUnsupported()) {
                ui.showAndLogMessage(-2, "Unsupported or disconnected device.", null);
                throw new BootloaderException(-40);
            }
            deviceName = info.getName();
            
            if (ia != null) {
                ia.addDeviceInformation(deviceName);
            }

            ui.showAndLogMessage(0, "Device name : " + deviceName, null);
            ui.showMessage(0, "", null);

            // With no firmware preselected, the name read from the device is adopted; otherwise
            // the two names must match according to FirmwarePackage.matchDeviceNames, or the run
            // stops with -53.
            if (selectedFirmware == null) {
                selectedFirmware = deviceName;
            } else if (!FirmwarePackage.matchDeviceNames(deviceName, selectedFirmware)) {
                ui.showAndLogMessage(-2, "Selected device name does not match with the read device name.", null);
                throw new BootloaderException(-53);
            }
        } else {
            // With UPBOPTION_IGNORE_UID set, nothing is read from the device, so selectedFirmware
            // must come from the caller or the user interface.
            ui.showAndLogMessage(-1, "Content of the device is ignored.", null);
        }

        DeviceTree device = null;

        try {
            if (selectedFirmware != null) {
                device = pack.getDevice(selectedFirmware);
            }

            // Wrong device name
            if (selectedFirmware == null || device == null) {
                // Falls back to asking the user; a null answer yields -22.
                selectedFirmware = ui.getFirmware();
                if (selectedFirmware == null) {
                    ui.showAndLogMessage(-2, "No firmware selected.", null);
                    throw new BootloaderException(-22);
                }
                device = pack.getDevice(selectedFirmware);
            }
        } catch (FirmwarePackageException e) {
            ui.showAndLogMessage(-2, "No firmware available for the selected device.", null);
            throw new BootloaderException(-54);
        } catch (SAXException | IOException e) {
            ui.showAndLogMessage(-2, "Cannot parse config file.", e.getMessage());
            throw new BootloaderException(-10);
        }

        return device;
    }

    /**
     * Runs one session on a connected device: waits for the bootloader extension, reads and shows
     * the Bootloader Installation Record, resolves the target device for update commands, checks
     * versions and dispatches on the command byte. Returns 0 on success or the negative code of
     * the first failure; on success, and when getDevice throws a BootloaderException, the device
     * is restarted in application mode if UPBOPTION_EXECUTE is set.
     */
    private int update() throws FirmwarePackageException, IOException, FileIOCtrlException {
        
        DeviceManager manager;
        try {
            manager = connect();
        } catch (BootloaderException e) {
            return e.getErrorCode();
        }

        if (manager == null) {
            return -40;
        }

        // Checks the status up to sixteen times while the extension reports initialising, one
        // second apart; after fifteen waits it gives up with -81.
        int retries = 15;
        BIR bir;
        BootCtrlStatus status;
        while (true) {
            status = (BootCtrlStatus) manager.getComponentByAlias("BOOTCTRL").status();
            if (!status.isExtensionInitializing()) {
                break;
            }
            if (retries <= 0) {
                ui.showAndLogMessage(-2, "Failed to initialize Bootloader Extension.", "Timed out.");
                return -81;
            }
            retries--;
            try {
                Thread.sleep(1000);
            } catch (InterruptedException ex) {
            }
        }

        // retries below 15 means the extension was seen initialising at least once, so an extra
        // ten-second wait follows before the error flag is read; a device that was ready at once
        // skips it.
        if (retries < 15) {
            try {
                // Wait ten seconds
                Thread.sleep(10000);
            } catch (InterruptedException ex) {
            }
        }
        
        if (((BootCtrlStatus) manager.getComponentByAlias("BOOTCTRL").status()).isExtensionError()) {
            ui.showAndLogMessage(-2, "Failed to initialize Bootloader Extension.", "Unknown error occurred.");
            return -81;
        }

        ui.showMessage(0, "", null);
        ui.showAndLogMessage(0, "Reading Bootloader Installation Record...", null);
        ui.showMessage(0, "", null);

        // The record is read as a file through a TFTP client of the UPB.INR component; a null
        // parse result ends the run with -51.
        bir = BIR.createFromMemoryFile(manager.getComponentByAlias("UPB.INR").createTFTPClient(ui).getFile(-1));
        if (bir == null) {
            ui.showAndLogMessage(-2, "Failed to read the Bootloader Installation Record.", null);
            return -51;
        }

        ui.showAndLogTable("Bootloader Installation Record", bir.getTable());
        if (ia != null) {
            ia.addBootloaderInforamtion(bir);
        }

        DeviceTree device = null;
        // testOption with UPBCOMMAND_UPDATE checks bit 8, so for UPBCOMMAND_DEVICE_INFO (0x200) no
        // device is resolved and device stays null.
        if (testOption(UPBCOMMAND_UPDATE)) {
            try {
                device = getDevice(manager);
            } catch (BootloaderException e) {
                // A failed device match still hands control back to the application when
                // UPBOPTION_EXECUTE is set.
                restartDeviceInApplicationMode(manager);
                return e.getErrorCode();
            } catch (FileIOCtrlException e) {
                ui.showAndLogMessage(-2, "Invalid portID or no device connected.", null);
                return -40;
            }
            if (device == null) {
                ui.showAndLogMessage(-2, "No device selected.", null);
                return -21;
            }
        }

        if (!checkVersion(bir, device)) {
            return -20;
        }

        // -3 remains only if the command byte matches neither code.
        int ret = -3;

        switch (command & 0xFF00) {
            case UPBCOMMAND_UPDATE:
                ret = update(manager, device);
                break;
            case UPBCOMMAND_DEVICE_INFO:
                ret = deviceInfo(manager);
                break;
        }
        // Any non-zero result returns before the success message and the restart.
        if (ret != 0) {
            return ret;
        }
        
        ui.showAndLogMessage(1, "Components upgraded successfully.", null);
        restartDeviceInApplicationMode(manager);
        
        // device is null for the device-information command, so only an update resets its device
        // tree's attributes.
        if (device != null) {
            device.getDevice().resetAttributes();
        }

        return 0;
    }

    /**
     * Sends runApplication to BOOTCTRL only when UPBOPTION_EXECUTE is set; otherwise the device is
     * left in the bootloader.
     */
    private void restartDeviceInApplicationMode(DeviceManager manager) throws FileIOCtrlException {
        if (testOption(UPBOPTION_EXECUTE)) {
            ui.showMessage(0, "", null);
            ui.showAndLogMessage(0, "Starting device...", null);
            ui.showMessage(0, "", null);
            ((BootCtrl) (manager.getComponentByAlias("BOOTCTRL"))).runApplication();
        }
    }

    /**
     * Programs each selected firmware node under board index 0 through one remote component on
     * selectedPortID, showing file information and statistics, then resets the device. Returns 0,
     * -12 when a named file is missing from the package, or -70 when programming reports failure;
     * controller exceptions are rethrown after statistics are logged, and the component is always
     * reset and released.
     */
    private int update(DeviceManager manager, DeviceTree device) throws FirmwarePackageException, FileIOCtrlException, IOException {

        setupProgress(manager);

        // Works on a copy because the loop consumes the list with remove(0), which leaves the
        // field intact for later runs and for countProgramComponents.
        ArrayList<Boolean> updateSelection = (this.updateSelection == null) ? null : new ArrayList<>(this.updateSelection);

        FirmwarePackageNode work = device.getFirmwaresByBoardIndex(0);
        
        ComponentFactory compFac = new ComponentFactory();
        RemoteDeviceComponent comp = compFac.createComponent(manager, selectedPortID);
        try {
            comp.config(null);
            RemoteDeviceInformation info = comp.getDeviceStatus();
            gatherDeviceInfo(info, selectedPortID);

            for (int c = 0; c < work.getNodeCount(); c++) {

                // With a selection, one flag is removed per node, so flag c always belongs to node
                // c; once the list is empty, every later node is skipped. Without one, the enabled
                // attribute (default true) decides. E.g. selection "01" with three nodes programs
                // only node 1.
                if ((updateSelection != null) ? (!updateSelection.isEmpty() && updateSelection.remove(0)) : work.getNode(c).getAttributeDefault("enabled", "true").getValueAsBoolean()) {

                    String file = work.getNode(c).getAttributeDefault("file", "").getValueAsString();
                    byte[] bin = null;

                    try {
                        // An empty file attribute is only a warning: bin stays null and the node
                        // is still passed to programAndVerify.
                        if (!file.isEmpty()) {
                            bin = pack.getFile(file);
                        } else {
                            ui.showAndLogMessage(-1, "No firmware file set.", null);
                        }
                    } catch (FileNotFoundException | NoSuchFileException e) {
                        ui.showAndLogMessage(-2, "File not found: " + file, null);
                        return -12;
                    }
                    
                    // The information table is shown only for nodes that name a file, since its
                    // version lookup is keyed by that file name.
                    if (!file.isEmpty()) {
                        ui.showAndLogTable("Firmware Information", new String[]{
                            "Firmware",
                            work.getNode(c).getAttribute("description").getValueAsString(),
                            "Current Version",
                            info.getFwVersion(),
                            "Upgrade Version",
                            pack.getInformation().getFile(file).getVersion(),
                            "File",
                            file,
                            "Size",
                            String.format("%d byte(s)", (bin == null) ? 0 : bin.length)
                        });

                        ui.showMessage(0, "", null);
                    }

                    try {
                        // The verify flag comes from UPBOPTION_VERIFY, and statistics are logged
                        // after both a result and an exception.
                        boolean result = comp.programAndVerify(bin, work.getNode(c), ui, testOption(UPBOPTION_VERIFY));
                        logComponentStatistics(comp);
                        if (!result) {
                            ui.showAndLogMessage(-2, "Programming failed.", null);
                            return -70;
                        }
                    } catch (FileIOCtrlException e) {
                        logComponentStatistics(comp);
                        throw e;
                    }
                }
            }
            // resetDevice runs only after every selected node was processed; early returns skip it
            // but still reach the finally block.
            comp.resetDevice();
        } finally {
            comp.reset();
            compFac.releaseComponent(comp);
        }
        
        return 0;
    }

    /**
     * Shows each statistics row as its own table; a read error is ignored, so logging never
     * replaces the programming result or exception.
     */
    private void logComponentStatistics(ConfigurableComponent component) {
        String[][] stat;
        try {
            stat = component.getStatistics();
            for (int t = 0; t < stat.length; t++) {
                ui.showAndLogTable("Component Statistics", stat[t]);
            }
        } catch (FileIOCtrlException ex) {
        }
    }

    /**
     * Reads and shows device information for the selected port, or for every port reported by the
     * component factory when selectedPortID is 0. Each port gets its own component, which is reset
     * and released even if reading fails; an empty port list only prints a notice and still
     * returns 0.
     */
    private int deviceInfo(DeviceManager manager) throws FirmwarePackageException, FileIOCtrlException {

        ComponentFactory compFac = new ComponentFactory();
        
        int[] ports;
        if (selectedPortID != 0) {
            ports = new int[]{selectedPortID};
        } else {
            // No portID was specified, loop over all available ports
            ui.showAndLogMessage(0, "Gathering available portIDs...", null);
            ui.showMessage(0, "", null);

            ports = compFac.getPortIDs(manager);
            if (ports.length == 0) {
                ui.showAndLogMessage(0, "No ports are available.", null);
                ui.showMessage(0, "", null);
            } else {
                StringBuilder sb = new StringBuilder();
                for (int i = 0; i < ports.length; i++) {
                    // Port IDs print as eight hex digits with a 0x prefix, e.g. 10 becomes
                    // 0x0000000A, joined by commas.
                    sb.append(String.format("0x%08X", ports[i]));
                    if (i < ports.length - 1) {
                        sb.append(", ");
                    }
                }
                ui.showAndLogMessage(0, "Available portIDs: " + sb.toString(), null);
                ui.showMessage(0, "", null);
            }
        }
        
        for (int portId : ports) {
            ui.showAndLogMessage(0, "Reading device information for portID: " + String.format("0x%08X", portId), null);
            ui.showMessage(0, "", null);
            
            RemoteDeviceComponent comp = compFac.createComponent(manager, portId);
            try {
                comp.config(null);
                gatherDeviceInfo(comp.getDeviceStatus(), portId);
            } finally {
                comp.reset();
                compFac.releaseComponent(comp);
            }
        }

        return 0;
    }
    
    /**
     * Packs the remote device's name, port and firmware version into a blank UID record, so it is
     * shown with the UID table layout and handed to the information acquisitor.
     */
    private void gatherDeviceInfo(RemoteDeviceInformation info, int portId) {
        // The blank UID is cast to UIDVersion13 to reach setName, setLabel and the firmware
        // version storage.
        UIDVersion13 uid = (UIDVersion13) UID.createBlank();
        uid.setName(info.getName());
        // The label is the port ID as eight hex digits without prefix, e.g. 255 gives 000000FF.
        uid.setLabel(String.format("%08X", portId));

        String version = info.getFwVersion();
        // A missing or empty version is replaced by the string form of version 0, so the
        // conversion below always receives a formatted value.
        if (version == null || version.isEmpty()) {
            version = Version.convertVersionToString(0, false);
        }
        // The converted version is stored in firmware version slot 0.
        uid.getFirmwareVersionStorage().setVersion(0, Version.convertStringToVersion(version, true));

        ui.showAndLogTable("Device Information", uid.getTable());
        ui.showMessage(0, "", null);
        
        if (ia != null) {
            ia.addBoardInformation(uid);
        }
    }

}

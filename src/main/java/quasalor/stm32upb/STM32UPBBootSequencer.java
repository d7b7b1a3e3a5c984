/*
 * Runs firmware operations on STM32-class devices from an opened firmware package. The operations
 * are bootloader install over a DFU link, bootloader image export, board firmware update and
 * production, device reset, UID erase, firmware listing and UPB script execution. start() picks
 * the operation from the high byte of the command word. checkInterface and connect choose Ethernet
 * or USB and build a DeviceManager, getDevice resolves the package device tree, and the per-board
 * update selects each board by GPIO, reads its UID EEPROM, runs the configured components and
 * writes the firmware version storage back. The selection fields and the interface and protocol
 * fields are shared state: the check methods overwrite the interface and protocol, and a package
 * must be set or opened before start is called. Script instructions call back into
 * handleScriptInstruction, which can start nested sequencers on the same package through
 * startConsole.
 */
package quasalor.stm32upb;

import gnu.io.NoSuchPortException;
import gnu.io.PortInUseException;
import gnu.io.UnsupportedCommOperationException;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.nio.file.NoSuchFileException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;

import quasalor.bootloaders.ApplicationInformation;
import quasalor.bootloaders.BootSequencer;
import quasalor.bootloaders.BootloaderException;
import quasalor.db.oracle.OracleDB;
import quasalor.firmwarepackage.DeviceTree;
import quasalor.firmwarepackage.FirmwarePackage;
import quasalor.firmwarepackage.FirmwarePackageException;
import quasalor.firmwarepackage.FirmwarePackageVersion;
import quasalor.firmwarepackage.attribute.FirmwarePackageAttribute;
import quasalor.firmwarepackage.information.DeviceInformation;
import quasalor.firmwarepackage.information.FileInformation;
import quasalor.firmwarepackage.node.FirmwarePackageNode;
import quasalor.firmwarepackage.parser.PackageParser;
import quasalor.firmwarepackage.source.PackageSource;
import quasalor.stm32upb.component.ComponentFactory;
import quasalor.stm32upb.component.ConfigurableComponent;
import quasalor.stm32upb.component.ControlComponent;
import quasalor.stm32upb.component.CustomizerComponent;
import quasalor.stm32upb.component.ProgrammableComponent;
import quasalor.stm32upb.component.bootctrl.BootCtrl;
import quasalor.stm32upb.component.bootctrl.BootCtrlStatus;
import quasalor.stm32upb.component.customizer.CustomizerException;
import quasalor.stm32upb.component.gpio.GPIO;
import quasalor.stm32upb.component.i2ceeprom.I2CEEPROM;
import quasalor.stm32upb.datastruct.FVS;
import quasalor.stm32upb.datastruct.bir.BIR;
import quasalor.stm32upb.datastruct.bir.BIRVersion20;
import quasalor.stm32upb.datastruct.uid.UID;
import quasalor.stm32upb.datastruct.uid.UIDVersion10;
import quasalor.stm32upb.device.DeviceManager;
import quasalor.stm32upb.device.ethernet.EthernetDeviceManager;
import quasalor.stm32upb.device.usb.USBDeviceManager;
import quasalor.stm32upb.deviceinfo.InformationAcquisitor;
import quasalor.stm32upb.dfu.DFUInterface;
import quasalor.stm32upb.dfu.uart.UARTDFU;
import quasalor.stm32upb.dfu.usb.USBDFU;
import quasalor.stm32upb.fileioctrl.FileIOCtrlException;
import quasalor.stm32upb.report.ReportCreator;
import quasalor.stm32upb.tftp.TFTPClient;
import quasalor.upbscript.UPBScript;
import quasalor.upbscript.UPBScriptException;
import quasalor.upbscript.UPBScriptHandler;
import quasalor.upbscript.UPBScriptInstruction;
import quasalor.upbscript.UPBScriptVariable;
import quasalor.upbscript.protocol.client.QuasalorDevice;
import quasalor.upbscript.protocol.client.QuasalorProtocol;
import quasalor.upbscript.protocol.client.device.QuasalorEthDevice;
import quasalor.upbscript.protocol.client.device.QuasalorUSBDevice;
import quasalor.upbscript.protocol.client.lw2.QuasalorProtocol2;
import quasalor.upbscript.protocol.client.lw3.QuasalorProtocol3;
import quasalor.upbuserinterface.GeneralConsoleUserInterface;
import quasalor.upbuserinterface.ThreadConsoleUserInterface;
import quasalor.upbuserinterface.UserInterface;
import quasalor.usbhidapi.wrapper.UsbHidDevice;
import quasalor.usbhidapi.wrapper.exceptions.HidException;
import quasalor.utilities.Version;
import quasalor.utilities.logger.LwLogger;

import org.xml.sax.SAXException;

/**
 * Acts as the sequencer and as the script handler, so UPBScript instances built in script() route
 * their extension instructions back to this object. The 16-bit command word keeps the operation
 * code in bits 8 to 15 and option flags in bits 0 to 7, which the setters below keep apart by
 * masking.
 */
public class STM32UPBBootSequencer implements BootSequencer, UPBScriptHandler {

    /**
     * Operation codes sit in the high byte, so start(), setupProgress and update compare them
     * against command & 0xFF00. For example, a command word of 0x0806 masks to 0x0800, the script
     * operation.
     */
    public static final int UPBCOMMAND_EXPORT           = 0x0100;
    public static final int UPBCOMMAND_INSTALL          = 0x0200;
    public static final int UPBCOMMAND_RESET            = 0x0300;
    public static final int UPBCOMMAND_UPDATE           = 0x0400;
    public static final int UPBCOMMAND_BACKUP           = 0x0500;
    public static final int UPBCOMMAND_RESTORE          = 0x0600;
    public static final int UPBCOMMAND_LISTFIRMWARES    = 0x0700;
    public static final int UPBCOMMAND_SCRIPT           = 0x0800;
    public static final int UPBCOMMAND_ERASE_UID        = 0x0900;
    public static final int UPBCOMMAND_DEVICE_INFO      = 0x0A00;
    public static final int UPBCOMMAND_PRODUCTION       = 0xFF00;

    /**
     * Option flags are single bits of the low byte and can be combined; for example, VERIFY |
     * EXECUTE gives 0x06, the options in the default word 0x0406.
     */
    public static final int UPBOPTION_IGNORE_UID        = 0x01;
    public static final int UPBOPTION_VERIFY            = 0x02;
    public static final int UPBOPTION_EXECUTE           = 0x04;
    public static final int UPBOPTION_ZEROBOOT          = 0x08;
    public static final int UPBOPTION_BATCH             = 0x10;
    public static final int UPBOPTION_FACTORY_RESET     = 0x20;
    public static final int UPBOPTION_RESTORE_IP        = 0x40;
    public static final int UPBOPTION_DEBUG             = 0x80;

    /**
     * These are bits of the UID system-information word that setPostBootloadBits sets or clears;
     * they lie outside the 16-bit command word and are not options.
     */
    public static final int BITVALUE_FACTORY_RESET          = 0x01000000;
    public static final int BITVALUE_RESTORE_IP_FROM_UID    = 0x00800000;

    /**
     * Static, so every sequencer instance, including the nested consoles started by scripts, sees
     * the same value; a production update over USB writes it, and script() falls back to it when
     * no serial was selected.
     */
    private static String inProductionUsedDeviceSerial = null;

    // Data members
    protected FirmwarePackage pack;
    /**
     * Passed as the local bind address to the Ethernet device manager and to the Ethernet script
     * device; it can stay null.
     */
    private String localIP;
    /**
     * Holds the operation in bits 8 to 15 and the options in bits 0 to 7; see setCommand and
     * setOption for how the two halves are kept apart.
     */
    protected int command;
    protected String address;
    protected String scriptFile;
    protected String exportFile;
    protected String backupFile;
    /**
     * When either this or selectedSerial is non-null and no address is set, checkInterface chooses
     * USB, and connect passes both values to the USB device search.
     */
    protected String selectedDevice;
    protected String selectedSerial;
    /**
     * Names a package device; when it is null, getDevice fills it from the UID EEPROM name or a
     * user prompt, and checkProtocol or install prompt for it.
     */
    protected String selectedFirmware;
    /**
     * Can be preset by the caller, but checkInterface overwrites it with the interface it settles
     * on, and connect and script() branch on that stored value.
     */
    protected String bootloadInterface;
    /**
     * Like bootloadInterface, checkProtocol overwrites this with the accepted protocol name, which
     * script() then maps to the LW2 or LW3 protocol class.
     */
    protected String scriptProtocol;
    /**
     * One flag per firmware entry, counted across all boards in board order; null means the
     * per-firmware "enabled" attribute decides instead.
     */
    protected ArrayList<Boolean> updateSelection;
    /**
     * Used only by install; createUARTDFU or createUSBDFU must set it first, since install calls
     * methods on it without a null check.
     */
    protected DFUInterface dfu;

    protected UserInterface ui;
    protected ApplicationInformation appInfo;
    /**
     * Optional collector of device, bootloader and board information; each use below checks it for
     * null first.
     */
    protected InformationAcquisitor ia;
    protected ReportCreator reportCreator;

    /**
     * Filled by readingUIDs during production with one UID per readable board, and searched by
     * findUID when fillDevice copies values into the package nodes.
     */
    private ArrayList<UID> uidList;

    /**
     * Registers the user interface with FirmwarePackageAttribute through a static call, so the
     * registration is not per instance, and publishes the software version as the __SWVERSION
     * script variable.
     */
    public STM32UPBBootSequencer(ApplicationInformation appInfo, UserInterface ui) {
        this.appInfo = appInfo;
        this.ui = ui;
        this.uidList = new ArrayList<>();

        FirmwarePackageAttribute.setUserInput(ui);

        this.pack = null;
        // The default is the update operation with execute and verify set, 0x0400 | 0x04 | 0x02 =
        // 0x0406; reset() restores the same word.
        this.command = UPBCOMMAND_UPDATE | UPBOPTION_EXECUTE | UPBOPTION_VERIFY;

        this.backupFile = null;
        this.selectedFirmware = null;
        this.selectedDevice = null;
        this.selectedSerial = null;
        this.reportCreator = new ReportCreator(ui);

        // The version string is converted from the application's integer version and upper-cased
        // before scripts can read it.
        UPBScript.setGlobalVariable("__SWVERSION", Version.convertVersionToString(appInfo.getVersion(), false).toUpperCase());
    }

    public UserInterface getUI() {
        return this.ui;
    }

    public String getLocalIP() {
        return localIP;
    }

    public void setLocalIP(String localIP) {
        this.localIP = localIP;
    }

    /**
     * Restores only the command word; selections, files, package and interface choices keep their
     * values.
     */
    public void reset() {
        this.command = UPBCOMMAND_UPDATE | UPBOPTION_EXECUTE | UPBOPTION_VERIFY;
    }

    public void setCommand(int cmd) {
        // Keeps the option byte and replaces the operation byte. For example, with 0x0406 and cmd
        // 0x0800 the result is 0x0006 | 0x0800 = 0x0806, so setting an operation twice does not
        // merge two codes.
        this.command = (this.command & 0xFF) | cmd;
    }

    public void setOption(int option) {
        // Masking with 0xFF keeps a stray operation code from being ORed in through this method;
        // for example, setOption(0x0210) only sets 0x10.
        this.command |= (0xFF & option);
    }

    public void clearOption(int option) {
        // XOR with 0xFFFF builds a mask with the given bits cleared; for example, 0x0806 with
        // option 0x04 gives 0x0806 & 0xFFFB = 0x0802. Any bits above bit 15 are cleared as well.
        this.command &= (0xFFFF ^ option);
    }

    public boolean testOption(int option) {
        // True only when every bit of the argument is set, so testing VERIFY | EXECUTE on 0x0802
        // is false; an argument of 0 tests true.
        return ((this.command & option) == option);
    }

    public void setBackupFile(String backupfile) {
        this.backupFile = backupfile;
    }

    public void setScriptFile(String scriptfile) {
        this.scriptFile = scriptfile;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    /**
     * Without an address the local host is returned; otherwise the name is resolved, and that
     * resolution can throw UnknownHostException.
     */
    public InetAddress getAddress() throws UnknownHostException {
        if (address == null) {
            return InetAddress.getLocalHost();
        } else {
            return InetAddress.getByName(address);
        }
    }

    public void selectDevice(String device) {
        this.selectedDevice = device;
    }

    public void selectSerial(String serial) {
        this.selectedSerial = serial;
    }

    /**
     * Mirrors the choice into the __FIRMWARE script variable, storing an empty string when the
     * selection is cleared with null.
     */
    public void selectFirmware(String device) {
        this.selectedFirmware = device;

        if (device == null) {
            UPBScript.setGlobalVariable("__FIRMWARE", "");
        } else {
            UPBScript.setGlobalVariable("__FIRMWARE", device);
        }
    }

    public String getSelectedFirmware() {
        return selectedFirmware;
    }

    public void setExportFile(String exportfile) {
        this.exportFile = exportfile;
    }

    public void setBootloadInterface(String type) {
        this.bootloadInterface = type;
    }

    public void setScriptProtocol(String type) {
        this.scriptProtocol = type;
    }

    public void createUARTDFU(String port, String baudrate) {
        if (dfu instanceof UARTDFU) {
            ((UARTDFU) dfu).close();
        }
        // The baud rate arrives as text, and Integer.parseInt throws NumberFormatException for
        // non-numeric input; a previous UART interface is closed before it is replaced.
        dfu = new UARTDFU(port, Integer.parseInt(baudrate), ui);
    }

    /**
     * Replaces any previous DFU interface with a USB one; no close call is made on the old object
     * here.
     */
    public void createUSBDFU() {
        dfu = new USBDFU(ui);
    }

    public void setUpdateSelection(String select) {
        // Builds a fresh list each call. Each character '1' selects the firmware at that position
        // and any other character deselects it, so "101" selects firmware 0 and 2; positions past
        // the string's length count as deselected.
        updateSelection = new ArrayList<>();
        for (int i = 0; i < select.length(); i++) {
            updateSelection.add(select.charAt(i) == '1');
        }
    }

    public void setQuietMode(boolean isQuiet) {
        ui.setQuiet(isQuiet);
    }

    public void setInformationAcquisitor(InformationAcquisitor ia) {
        this.ia = ia;
    }

    /**
     * Closes an already open package before parsing the new one, so only one package is held at a
     * time.
     */
    public void openPackage(String path) throws IOException {
        if (pack != null) {
            pack.close();
        }
        pack = new FirmwarePackage(new PackageParser());
        pack.open(new PackageSource(path));
    }

    /**
     * Stores the reference as given; startConsole uses this to hand the parent's package to nested
     * consoles.
     */
    public void setPackage(FirmwarePackage pack) {
        this.pack = pack;
    }

    public boolean isPackageOpened() {
        return (pack != null);
    }

    public FirmwarePackage getPackage() {
        return pack;
    }

    /**
     * Nulls the field after closing, so isPackageOpened reports false and a second call does
     * nothing.
     */
    public void closePackage() throws IOException {
        if (pack != null) {
            pack.close();
            pack = null;
        }
    }

    public void setEnvirontmentVariable(String name, String value) {
        UPBScript.setGlobalVariable(name, value);
    }

    /**
     * Returns 0 on success or a negative error code. Some checked exceptions are mapped to codes
     * in the catch blocks below, and any other exception propagates to the caller.
     */
    public int start(boolean loadConfig) throws Exception {
        int ret = 0;

        do {
            ui.showAndLogMessage(0, "Processing config file...", null);
            ui.showMessage(0, "", null);
            try {
                if (loadConfig) {
                    // Nested consoles call start(false), so they reuse the configuration already
                    // processed by the parent sequencer.
                    pack.processConfigFile();
                }

                // Each pass adds every package device name to the UI firmware list before the
                // operation runs.
                for (int i = 0; i < pack.getInformation().getDeviceCount(); i++) {
                    ui.getFirmwareList().addFirmware(pack.getInformation().getDevice(i).getName());
                }

                String pkgName = pack.getInformation().getName() + " " + pack.getInformation().getVersion();
                // When the package name and version are both blank, __PACKAGE falls back to the
                // package file name.
                UPBScript.setGlobalVariable("__PACKAGE", pkgName.trim().isEmpty() ? pack.getInformation().getFile() : pkgName);

                showPackageBrief();

                // The operation byte selects the branch; a code that matches no case leaves ret at
                // 0.
                switch (command & 0xFF00) {
                    case UPBCOMMAND_EXPORT:
                        ret = export(pack.getDevice(selectedFirmware));
                        break;
                    case UPBCOMMAND_INSTALL:
                        ret = install(pack.getDevice(selectedFirmware));
                        break;
                    case UPBCOMMAND_RESET:
                        ret = resetDevice();
                        break;
                    case UPBCOMMAND_UPDATE:
                        ret = update();
                        break;
                    case UPBCOMMAND_BACKUP:
                        // Backup and restore are rejected with -3 and make no device contact.
                        ui.showAndLogMessage(-2, "Unsupported feature.", null);
                        ret = -3;
                        break;
                    case UPBCOMMAND_RESTORE:
                        ui.showAndLogMessage(-2, "Unsupported feature.", null);
                        ret = -3;
                        break;
                    // Listing leaves ret at 0, so in batch mode the user is still asked whether to
                    // repeat.
                    case UPBCOMMAND_LISTFIRMWARES:
                        listFirmwares();
                        break;
                    case UPBCOMMAND_SCRIPT:
                        ret = script();
                        break;
                    case UPBCOMMAND_ERASE_UID:
                        ret = eraseUID();
                        break;
                    // Device-info and production runs share update(), which branches on the
                    // operation byte internally.
                    case UPBCOMMAND_DEVICE_INFO:
                        ret = update();
                        break;
                    case UPBCOMMAND_PRODUCTION:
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
            } catch (CustomizerException ce) {
                LwLogger.logException(ce);
                ui.showAndLogMessage(-2, ce.getMessage(), null);
                ret = -61;
            } catch (FirmwarePackageException fpe) {
                LwLogger.logException(fpe);
                ui.showAndLogMessage(-2, fpe.getMessage(), null);
                ret = -11;
            } catch (UPBScriptException se) {
                LwLogger.logException(se);
                ui.showAndLogMessage(-2, se.getMessage(), null);
                ret = -91;
            }
        } while (testOption(UPBOPTION_BATCH) && ret == 0 && ui.getConfirmation(1, "Repeat bootload process?", 0) == 1);

        return ret;
    }

    /**
     * Sets the UI total in progress units. Install uses one image worth 100, or 200 with verify.
     * Update and production use 100 per programmable component, or 200 with verify, plus 100 per
     * board that has work. Other operations send -1.
     */
    private void setupProgress(DeviceManager manager) throws FirmwarePackageException {
        int total = -1;

        switch (command & 0xFF00) {
            case UPBCOMMAND_INSTALL:
                total = (testOption(UPBOPTION_VERIFY) ? 200 : 100);
                break;
            case UPBCOMMAND_UPDATE:
            case UPBCOMMAND_PRODUCTION:
                // Example: 3 programmable components with verify on 2 boards that have firmware
                // gives 3 * 200 + 2 * 100 = 800 units.
                total = countProgramComponents(manager, ((command & 0xFF00) == UPBCOMMAND_PRODUCTION));
                total *= (testOption(UPBOPTION_VERIFY) ? 200 : 100);
                total += (countBoards((command & 0xFF00) == UPBCOMMAND_PRODUCTION) * 100);
                break;
        }

        ui.setTotalProgress(total);
    }

    /**
     * Counts boards whose firmware node, or production node in production mode, has at least one
     * child.
     */
    private int countBoards(boolean isProduction) throws FirmwarePackageException {
        DeviceTree device;

        try {
            device = pack.getDevice(selectedFirmware);
        } catch (Exception e) {
            // Any failure to resolve the selected device, including a null selection that
            // getDevice rejects, counts as zero boards instead of an error.
            return 0;
        }

        int ret = 0;
        for (int i = 0; i < device.getBoardCount(); i++) {
            FirmwarePackageNode job;

            if (isProduction) {
                job = device.getProductionByBoardIndex(i);
            } else {
                job = device.getFirmwaresByBoardIndex(i);
            }
            ret += (job.getNodeCount() > 0 ? 1 : 0);
        }

        return ret;
    }

    private int countProgramComponents(DeviceManager manager, boolean isProduction) throws FirmwarePackageException {
        int ret = 0;
        DeviceTree device;

        try {
            device = pack.getDevice(selectedFirmware);
        } catch (Exception e) {
            return 0;
        }

        // Components are created only so their types can be checked.
        ComponentFactory compFac = new ComponentFactory();

        int index = -1;

        for (int i = 0; i < device.getBoardCount(); i++) {
            FirmwarePackageNode job;

            if (isProduction) {
                job = device.getProductionByBoardIndex(i);
            } else {
                job = device.getFirmwaresByBoardIndex(i);
            }

            for (int j = 0; j < job.getNodeCount(); j++) {
                FirmwarePackageNode fw = job.getNode(j);

                // The index runs across all boards in the same order that update consumes
                // updateSelection. With selection "01", only the second firmware overall is
                // counted, whichever board it is on.
                index++;
                if (updateSelection != null) {
                    if ((updateSelection.size() <= index)
                            || !updateSelection.get(index)) {
                        continue;
                    }
                } else {
                    // Without a selection string, a firmware counts unless its "enabled" attribute
                    // is false, and it defaults to "true" when absent.
                    if (!fw.getAttributeDefault("enabled", "true").getValueAsBoolean()) {
                        continue;
                    }
                }

                for (int k = 0; k < fw.getNodeCount(); k++) {
                    // Only ProgrammableComponent instances add to the count, so customizer and
                    // control steps get no progress share.
                    ConfigurableComponent c = compFac.createComponent(manager, fw.getNode(k));
                    if (c instanceof ProgrammableComponent) {
                        ret++;
                    }
                }
            }
        }

        return ret;
    }

    /**
     * Accepts only a package device whose "device" attribute is STM32, compared
     * case-insensitively; a null tree is reported and rejected.
     */
    private boolean checkBootloader(DeviceTree deviceTree) throws FirmwarePackageException {
        if (deviceTree == null) {
            ui.showAndLogMessage(-2, "No device selected.", null);
            return false;
        }

        FirmwarePackageNode node = deviceTree.getDevice();
        String req_bootloader = node.getAttribute("device").getValueAsString().toUpperCase();
        String bootloader = "STM32";

        ui.showAndLogTable("Bootloader Check", new String[]{"Required Bootloader", req_bootloader, "Used Bootloader", bootloader});

        if (!req_bootloader.equalsIgnoreCase("STM32")) {
            ui.showAndLogMessage(-2, "Can not process package with this bootloader.", null);
            return false;
        }

        return true;
    }

    /**
     * Chooses the interface in priority order. An IP address gives ETH, a device or serial
     * selection gives USB, an explicitly set interface comes next, and the package device's
     * "interface" attribute is the last fallback.
     */
    private boolean checkInterface() throws FirmwarePackageException {
        String req_interface = null;

        if (this.address != null) {
            req_interface = "ETH";
        } else if (this.selectedDevice != null || this.selectedSerial != null) {
            req_interface = "USB";
        } else if (this.bootloadInterface != null) {
            req_interface = this.bootloadInterface;
        } else if (selectedFirmware != null) {
            try {
                DeviceTree deviceTree = pack.getDevice(selectedFirmware);
                if (deviceTree != null) {
                    FirmwarePackageNode node = deviceTree.getDevice();
                    req_interface = node.getAttribute("interface").getValueAsString().toUpperCase();
                }
            } catch (Exception e) {
            }
        }

        if (req_interface == null) {
            ui.showAndLogMessage(-2, "No device and no interface selected.", null);
            return false;
        }

        ui.showAndLogTable("Interface Check", new String[]{"Supported Firmware Upgrade Interface(s)", "USB, ETH", "Selected Firmware Upgrade Interface", req_interface});

        if (!(req_interface.equalsIgnoreCase("USB") || req_interface.equalsIgnoreCase("ETH"))) {
            ui.showAndLogMessage(-2, "This version of the software supports only the USB and ETHERNET interface.", null);
            return false;
        }

        // Storing the normalized choice makes connect and script() branch on the same value; it
        // also makes later calls reuse it when no address or USB selection is present.
        this.bootloadInterface = req_interface;

        ui.showMessage(0, "Bootloader interface checked.", null);
        ui.showMessage(0, "", null);

        return true;
    }

    /**
     * An explicitly set protocol wins. Otherwise a missing firmware selection is first filled by
     * prompting the user, and the package device's "protocol" attribute supplies the value.
     */
    private boolean checkProtocol() throws FirmwarePackageException {
        String req_protocol = null;

        if (this.scriptProtocol != null) {
            req_protocol = this.scriptProtocol;
        } else if (selectedFirmware == null) {
            selectedFirmware = ui.getFirmware();
            // Calling selectFirmware also updates the __FIRMWARE script variable for the prompted
            // choice.
            selectFirmware(selectedFirmware);
        }

        if (selectedFirmware != null && req_protocol == null) {
            try {
                DeviceTree deviceTree = pack.getDevice(selectedFirmware);
                if (deviceTree != null) {
                    FirmwarePackageNode node = deviceTree.getDevice();
                    req_protocol = node.getAttribute("protocol").getValueAsString().toUpperCase();
                }
            } catch (Exception e) {
            }
        }

        if (req_protocol == null) {
            ui.showAndLogMessage(-2, "No device and no protocol selected.", null);
            return false;
        }

        ui.showAndLogTable("Protocol Check", new String[]{"Supported Script Protocol(s)", "LW2, LW3", "Selected Script Protocol", req_protocol});

        if (!(req_protocol.equalsIgnoreCase("LW2") || req_protocol.equalsIgnoreCase("LW3"))) {
            ui.showAndLogMessage(-2, "This version of the software supports only the LW2 and LW3 protocols.", null);
            return false;
        }

        // Stored so script() can map the accepted name to a protocol implementation.
        this.scriptProtocol = req_protocol;

        ui.showMessage(0, "Script protocol checked.", null);
        ui.showMessage(0, "", null);

        return true;
    }

    /**
     * Checking the Package and UPB Software Versions; side effect is writing out the table!
     */
    private boolean checkVersion(BIR bir, DeviceTree device) throws FirmwarePackageException {
        // Versions are compared as integers. A package without "swversion" defaults to 0, so the
        // software-version check passes for it, while a missing "fwversion" or "lfpversion"
        // attribute throws FirmwarePackageException.
        int req_fw_version = pack.getGeneral().getAttribute("fwversion").getValueAsIntVersion();
        int req_sw_version = pack.getGeneral().getAttributeDefault("swversion", "0").getValueAsIntVersion();
        String lfpVersion = pack.getGeneral().getAttribute("lfpversion").getValueAsString();

        String swVersion = Version.convertVersionToString(appInfo.getVersion(), false);

        ui.showAndLogTable("Version Check", new String[]{
            "Required UPB Software Version", Version.convertVersionToString(req_sw_version, false),
            "Used UPB Software Version", swVersion,
            "Required UPB Firmware Version", Version.convertVersionToString(req_fw_version, false),
            "Used UPB Firmware Version", Version.convertVersionToString(bir.getBootloaderVersion(), false),
            "Required LFP Version", FirmwarePackageVersion.convIntToLfpVersion(256),
            "Package LFP Version", lfpVersion});

        // An incompatible package format is a hard failure, unlike the software and firmware
        // version mismatches below, which the user can override.
        if (!FirmwarePackageVersion.checkPackageVersion(pack)) {
            ui.showAndLogMessage(-2, "The firmware package is incompatible with this version of the software.", null);
            return false;
        }

        // Requirement newer than the running software: continuing needs a confirmation answer of
        // 1, and any other answer returns false.
        if (req_sw_version > appInfo.getVersion()) {
            int opt = ui.getConfirmation(1, "The firmware package requires newer version of the UPB software.\nDo you want to continue anyway? (Not recommended)", 1);
            if (opt != 1) {
                return false;
            }
        }

        // The installed firmware version comes from the BIR passed in, read from the device or
        // built from the package in export and install.
        if (req_fw_version > bir.getBootloaderVersion()) {
            int opt = ui.getConfirmation(1, "The firmware package requires newer version of the UPB firmware.\nDo you want to continue anyway? (Not recommended)", 1);
            if (opt != 1) {
                return false;
            }
        }

        ui.showMessage(0, "Software Versions checked.", null);
        ui.showMessage(0, "", null);

        return true;
    }

    /**
     * Prints the package identity table that start shows before each operation.
     */
    private void showPackageBrief() throws FirmwarePackageException {
        ui.showAndLogTable("Package Information", new String[]{
            "Package", pack.getInformation().getName(),
            "Version", pack.getInformation().getVersion(),
            "Company", pack.getInformation().getCompany(),
            "Description", pack.getInformation().getDescription(),
            "Created by", pack.getInformation().getCreatedBy()});
        ui.showMessage(0, "", null);
    }

    /**
     * Lists only package devices of type STM32; other device types are skipped silently.
     */
    private void listFirmwares() throws FirmwarePackageException {
        ui.showMessage(0, "Listing Devices and Firmwares...", null);
        ui.showMessage(0, "----------------------------------------------------------------------", null);
        for (int i = 0; i < pack.getInformation().getDeviceCount(); i++) {
            DeviceInformation device = pack.getInformation().getDevice(i);
            if (device.getType().equalsIgnoreCase("STM32")) {
                ui.showMessage(0, "Device : " + device.getName(), null);
                // The table alternates description and version, so a device with 2 firmwares gives
                // 4 cells, each indented by four spaces.
                String[] table = new String[device.getFirmwareCount() * 2];
                for (int j = 0; j < device.getFirmwareCount(); j++) {
                    FileInformation firmware = device.getFirmware(j);
                    table[j * 2] = "    " + firmware.getDescription();
                    table[j * 2 + 1] = "    " + firmware.getVersion();
                }
                ui.showAndLogTable("Firmwares", table);
                // The blank separator uses the overall device index, so no blank line follows the
                // last package device even when it was skipped as a non-STM32 device.
                if (i < pack.getInformation().getDeviceCount() - 1) {
                    ui.showMessage(0, "", null);
                }
            }
        }
        ui.showMessage(0, "----------------------------------------------------------------------", null);
        ui.showMessage(0, "", null);
    }

    /**
     * Builds a customized bootloader image and writes it to exportFile without touching a device.
     * A blank BIR of the package's "bir_version" (default 1.0.0b0) is filled from the package
     * before the version check runs against it. The same image array passed to
     * customizeBootloader is then written.
     */
    private int export(DeviceTree device) throws FirmwarePackageException, IOException {
        // check bootloader
        if (!checkBootloader(device)) {
            return -3;
        }

        // check interface
        if (!checkInterface()) {
            return -41;
        }

        // The UPB node names the bootloader template file and carries the BIR settings used below.
        FirmwarePackageNode upb = device.getUPB();

        String file = upb.getAttribute("file").getValueAsString();
        ui.showAndLogMessage(0, "UPB Binary Template : " + file, null);

        byte[] image;
        try {
            // A template missing from the package returns -12 before any BIR is created.
            image = pack.getFile(file);
        } catch (FileNotFoundException | NoSuchFileException e) {
            ui.showAndLogMessage(-2, "File is missing from package.", null);
            return -12;
        }

        // The BIR layout version comes from the package, defaulting to 1.0.0b0; createBlank
        // returns null for a version it cannot build.
        int birVersion = upb.getAttributeDefault("bir_version", "1.0.0b0").getValueAsIntVersion();
        BIR bir = BIR.createBlank(birVersion);

        if (bir == null) {
            ui.showAndLogMessage(-2, "Could not create blank BIR for version: " + Version.convertVersionToString(birVersion, false), null);
            return -3;
        }

        bir.parseFromFirmwarePackageNode(upb, pack);

        // The version check runs on the parsed BIR before customization, so a rejected version
        // leaves the image unchanged and writes no file.
        if (!checkVersion(bir, device)) {
            return -20;
        }

        bir.customizeBootloader(image);

        ui.showAndLogTable("Bootloader Installation Record", bir.getTable());
        ui.showMessage(0, "", null);
        ui.showAndLogMessage(0, "Exporting binary as " + exportFile + "...", null);

        // FileOutputStream creates or truncates exportFile; the finally block closes the stream
        // even when the write throws.
        FileOutputStream fos = new FileOutputStream(exportFile);
        try {
            fos.write(image);
        } finally {
            fos.close();
        }

        return 0;
    }

    /**
     * Connects, waits for the boot-control extension, then either starts the application or
     * restarts the bootloader, depending on the execute option.
     */
    private int resetDevice() throws FirmwarePackageException, FileIOCtrlException {
        DeviceManager manager;

        try {
            manager = connect();
        } catch (BootloaderException e) {
            return e.getErrorCode();
        }

        if (manager == null) {
            return -40;
        }

        // The status is polled up to 16 times one second apart: the first poll plus 15 retries,
        // about 15 seconds. An extension still initializing after that returns -81.
        int retries = 15;

        while (true) {
            BootCtrlStatus status = (BootCtrlStatus) manager.getComponentByAlias("BOOTCTRL").status();
            // If Boot Control extension initialization completed
            if (!status.isExtensionInitializing()) {
                break;
            }
            // If the retry is smaller or equal to zero, the update is not started
            if (retries <= 0) {
                ui.showAndLogMessage(-2, "Failed to initialize Bootloader Extension.", "Timed out.");
                return -81;
            }
            // Decrement the retry counter
            --retries;
            // Wait for a second before the retry
            try {
                Thread.sleep(1000);
            } catch (InterruptedException ex) {
            }
        }

        // Fewer than 15 retries left means at least one poll saw the extension still initializing,
        // so an extra 10 seconds are spent before its error flag is read.
        if (retries < 15) {
            // If the boot control extension initialization was not completed
            // first time when trying to get status, wait 10 seconds for
            // safety and continue with update
            try {
                Thread.sleep(10000);
            } catch (InterruptedException ex) {
            }
        }

        // The error flag is checked after the wait, so an extension that finished initializing
        // with an error still stops the operation.
        if (((BootCtrlStatus) manager.getComponentByAlias("BOOTCTRL").status()).isExtensionError()) {
            ui.showAndLogMessage(-2, "Failed to initialize Bootloader Extension.", "Unknown error occurred.");
            return -81;
        }

        try {
            // With execute set the device leaves the bootloader for the application; without it
            // the bootloader is restarted, and either path reports a FileIOCtrlException as -80.
            if (testOption(UPBOPTION_EXECUTE)) {
                ui.showAndLogMessage(0, "Leaving bootloader, starting application...", null);
                ((BootCtrl) manager.getComponentByAlias("BOOTCTRL")).runApplication();
                ui.showAndLogMessage(1, "Device started successfully.", null);
            } else {
                ui.showAndLogMessage(0, "Restarting bootloader...", null);
                ((BootCtrl) manager.getComponentByAlias("BOOTCTRL")).resetDevice();
                ui.showAndLogMessage(1, "Device reset successfully.", null);
            }
        } catch (FileIOCtrlException ex) {
            ui.showAndLogMessage(-2, "Failed to reset device.", ex.getMessage());
            return -80;
        }

        return 0;
    }

    /**
     * Resolving the device through getDevice makes the UID name check apply here too, unless the
     * ignore-UID option is set.
     */
    private int eraseUID() throws FirmwarePackageException, FileIOCtrlException {
        DeviceManager manager;

        try {
            manager = connect();
        } catch (BootloaderException e) {
            return e.getErrorCode();
        }

        if (manager == null) {
            return -40;
        }

        DeviceTree device;
        try {
            device = getDevice(manager);
        } catch (BootloaderException e) {
            return e.getErrorCode();
        }

        if (device == null) {
            return -21;
        }

        ui.showMessage(0, "Erasing UID EEPROM...", null);
        // UID_SIZE bytes of 0xFF are the data written to the UID EEPROM to erase it.
        byte[] data = new byte[UID.UID_SIZE];
        Arrays.fill(data, (byte) 0xFF);

        // Erasing UID EEPROM
        I2CEEPROM eeprom = (I2CEEPROM) manager.getComponentByAlias("UID.INF");
        // The EEPROM is configured from the UID node next to the UPB node in the package device
        // tree.
        eeprom.config(device.getUPB().getParent().getNode("UID").getNode("I2CEEPROM"));
        TFTPClient tftp = eeprom.createTFTPClient(ui);
        // A failed TFTP put returns -55 and leaves the EEPROM content unknown to this code.
        if (!tftp.putFile(data)) {
            ui.showAndLogMessage(-2, "Failed to erase the Board UID EEPROM.", null);
            return -55;
        }

        ui.showAndLogMessage(1, "UID EEPROM erased successfully.", null);
        return 0;
    }

    /**
     * Installs the bootloader image through the DFU interface. The order is check, build the
     * image, connect, erase when on UART, write, optionally verify, optionally start; the UART
     * port is closed on every exit path.
     */
    private int install(DeviceTree device) throws FirmwarePackageException, IOException {
        try {
            // firmware selection
            if (this.selectedFirmware == null) {
                // Prompts only when no firmware was preselected; a null answer returns -22.
                this.selectedFirmware = ui.getFirmware();
                if (selectedFirmware == null) {
                    ui.showAndLogMessage(-2, "No firmware selected.", null);
                    return -22;
                } else {
                    try {
                        // A failed lookup is swallowed, so the device argument is kept and
                        // checkBootloader rejects it when it is null.
                        device = pack.getDevice(this.selectedFirmware);
                    } catch (Exception e) {
                    }
                }
            }

            // check bootloader
            if (!checkBootloader(device)) {
                return -3;
            }

            // check interface
            if (!checkInterface()) {
                return -41;
            }

            FirmwarePackageNode upb = device.getUPB();
            ui.showMessage(0, "", null);

            // load binary template
            String file = upb.getAttribute("file").getValueAsString();
            ui.showAndLogMessage(0, "UPB Binary Template : " + file, null);

            byte[] image;
            try {
                image = pack.getFile(file);
            } catch (FileNotFoundException | NoSuchFileException e) {
                ui.showAndLogMessage(-2, "File is missing from package.", null);
                return -12;
            }

            int birVersion = upb.getAttributeDefault("bir_version", "1.0.0b0").getValueAsIntVersion();
            BIR bir = BIR.createBlank(birVersion);

            if (bir == null) {
                ui.showAndLogMessage(-2, "Could not create blank BIR for version: " + Version.convertVersionToString(birVersion, false), null);
                return -3;
            }

            bir.parseFromFirmwarePackageNode(upb, pack);
            // Unlike export, the image is customized before the version check runs.
            bir.customizeBootloader(image);

            // check package and sw versions
            if (!checkVersion(bir, device)) {
                return -20;
            }

            // connect to device
            ui.showAndLogMessage(0, "Connecting...", null);
            // Only the UART path connects, shows ROM information and erases explicitly; a USB DFU
            // interface goes straight to writing the image.
            if (dfu instanceof UARTDFU) {
                UARTDFU uartDFU = (UARTDFU) dfu;

                ui.showAndLogTable("Serial Port Information", new String[]{
                    "Port", uartDFU.getPort(),
                    "Baudrate", String.format("%d", uartDFU.getBaudrate())
                });

                // Port problems return -30, while an unsupported operation, a failed connect or
                // any other exception returns -31.
                try {
                    if (!uartDFU.connect()) {
                        ui.showAndLogMessage(-2, "Cannot enter UARTDFU mode.", null);
                        return -31;
                    }
                } catch (UnsupportedCommOperationException e) {
                    ui.showAndLogMessage(-2, "Unsupported UARTDFU operation.", null);
                    return -31;
                } catch (PortInUseException e) {
                    ui.showAndLogMessage(-2, "Cannot open port: already in use.", null);
                    return -30;
                } catch (NoSuchPortException e) {
                    ui.showAndLogMessage(-2, "Cannot open port: no such port.", null);
                    return -30;
                } catch (Exception e) {
                    ui.showAndLogMessage(-2, e.toString(), null);
                    return -31;
                }

                // show device info
                ui.showMessage(0, "", null);
                ui.showAndLogTable("Device Information", new String[]{
                    "Device", uartDFU.getFormattedProductID(),
                    "ROM Version", uartDFU.getFormattedVersion()
                });

                ui.showMessage(0, "", null);

                ui.showAndLogMessage(0, "Erasing device...", null);
                // An extended flash erase runs before programming, and a failure returns -31
                // before any write.
                if (!uartDFU.extEraseFlash()) {
                    ui.showAndLogMessage(-2, "Erasing device failed.", null);
                    return -31;
                }
            }

            ui.showMessage(0, "", null);
            ui.showAndLogTable("Bootloader Installation Record", bir.getTable());

            // The install branch of setupProgress does not use the manager, so null is passed
            // here.
            setupProgress(null);

            // write bootloader image
            ui.showMessage(0, "", null);
            ui.showAndLogMessage(0, "Programming UPB firmware...", null);
            // Every DFU step failure returns -31, and the finally block still closes the UART
            // port.
            if (!dfu.writeBootLoaderImage(image)) {
                ui.showAndLogMessage(-2, "Programming UPB firmware failed.", null);
                return -31;
            }

            // verify bootloader flashing
            if (testOption(UPBOPTION_VERIFY)) {
                ui.showMessage(0, "", null);
                ui.showAndLogMessage(0, "Verifying UPB firmware...", null);
                if (!dfu.verifyBootloaderImage(image)) {
                    ui.showAndLogMessage(-2, "Verifying UPB firmware failed.", null);
                    return -31;
                }
            }

            ui.showAndLogMessage(1, "Programming UPB completed.", null);

            // run bootloader
            if (testOption(UPBOPTION_EXECUTE)) {
                ui.showAndLogMessage(0, "Starting UPB...", null);
                // The zero-boot option is passed to the DFU interface when the bootloader is
                // started.
                if (!dfu.runBootloader(testOption(UPBOPTION_ZEROBOOT))) {
                    ui.showAndLogMessage(-2, "Failed to start UPB.", null);
                    return -31;
                }
            }
        } finally {
            // Runs on every return path, including the early checks, so a UART port opened by
            // connect is released.
            if (dfu instanceof UARTDFU) {
                ((UARTDFU) dfu).close();
            }
        }

        return 0;
    }

    /**
     * Returns an initialized DeviceManager or throws BootloaderException carrying the error code;
     * callers return that code.
     */
    private DeviceManager connect() throws BootloaderException, FirmwarePackageException {
        if (!checkInterface()) {
            throw new BootloaderException(-41);
        }

        DeviceManager manager = null;

        ui.showAndLogMessage(0, "Connecting...", null);

        // The ETH branch needs an address, because checkInterface can also pick ETH from an
        // explicit setting or from the package.
        if (bootloadInterface.equalsIgnoreCase("ETH")) {
            if (address == null) {
                ui.showAndLogMessage(-2, "No IP address set for Ethernet device.", null);
                throw new BootloaderException(-23);
            }

            try {
                // A host name that cannot be resolved becomes error -23, the same code as a
                // missing address.
                manager = new EthernetDeviceManager(address, localIP);
            } catch (UnknownHostException uhe) {
                ui.showAndLogMessage(-2, "Unknown host " + address, null);
                throw new BootloaderException(-23);
            }

            // Check if the bootloader extension is running
            int count = 10;

            // Up to 10 status polls one second apart. A poll that throws counts the same as one
            // where the bootloader is not yet running, and when all 10 fail the method throws -40.
            while (count > 0) {
                try {
                    if (((BootCtrlStatus) manager.getComponentByAlias("BOOTCTRL").status()).isBootloaderRunning()) {
                        break;
                    }
                } catch (Exception e) {
                }
                --count;
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException ex) {
                }
            }

            if (count <= 0) {
                ui.showAndLogMessage(-2, "No device is connected.", null);
                throw new BootloaderException(-40);
            }
        } else if (bootloadInterface.equalsIgnoreCase("USB")) {
            // The USB device search is tried up to 6 times, 5 seconds apart, about 30 seconds in
            // all; an enumeration failure is fatal at once with -24.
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
                    } catch (InterruptedException e) {
                    }
                    --count;
                }
            }
            if (device == null) {
                ui.showAndLogMessage(-2, "No device is connected or not in firmware update mode.", null);
                throw new BootloaderException(-40);
            }

            // The device's toString output is shown as the found device.
            manager = new USBDeviceManager(device);
            ui.showAndLogMessage(0, "Device found : " + manager.toString(), null);
        } else {
            ui.showAndLogMessage(-2, "Required protocol is unknown or unsupported by this software.", null);
            throw new BootloaderException(-90);
        }

        // Default components such as BOOTCTRL, UID.INF and UPB.INR are looked up by alias later,
        // so they are initialized here before the manager is returned.
        if (manager != null) {
            manager.initDefaultComponents();
        }

        return manager;
    }

    /**
     * Resolves the package device tree, reading the device UID EEPROM to name or check the
     * firmware unless the ignore-UID option is set.
     */
    private DeviceTree getDevice(DeviceManager manager) throws BootloaderException {
        if (!testOption(UPBOPTION_IGNORE_UID)) {
            ui.showMessage(0, "", null);
            ui.showAndLogMessage(0, "Reading UID EEPROM...", null);
            // The UID.INF component is read whole through TFTP; a failed read and unparseable
            // content both throw -52.
            byte[] uid_bin = manager.getComponentByAlias("UID.INF").createTFTPClient(ui).getFile(-1);
            if (uid_bin == null) {
                ui.showAndLogMessage(-2, "Failed to read the UID EEPROM.", null);
                throw new BootloaderException(-52);
            }
            UID uid = UID.createFromMemoryFile(uid_bin);
            if (uid == null) {
                ui.showAndLogMessage(-2, "Content of the UID EEPROM is wrong. Please contact your local distributor.", null);
                throw new BootloaderException(-52);
            }

            if (ia != null) {
                ia.addDeviceInformation(uid.getName());
            }

            ui.showAndLogMessage(0, "Device name : " + uid.getName(), null);
            ui.showMessage(0, "", null);
            // With no preselection the UID name becomes the firmware selection. A preselection
            // must match the UID name under FirmwarePackage.matchDeviceNames, or -53 is thrown.
            if (selectedFirmware == null) {
                selectedFirmware = uid.getName();
            } else if (!FirmwarePackage.matchDeviceNames(uid.getName(), selectedFirmware)) {
                ui.showAndLogMessage(-2, "Selected device name does not match with the device name in the UID EEPROM.", null);
                throw new BootloaderException(-53);
            }
        } else {
            ui.showAndLogMessage(-1, "Content of the UID EEPROM is ignored.", null);
        }

        DeviceTree device = null;
        try {
            // When the selected name has no device in the package, the user is prompted once; a
            // null answer throws -22.
            if (selectedFirmware != null) {
                device = pack.getDevice(selectedFirmware);
            }
            if (this.selectedFirmware == null || device == null) {
                this.selectedFirmware = ui.getFirmware();
                if (selectedFirmware == null) {
                    ui.showAndLogMessage(-2, "No firmware selected.", null);
                    throw new BootloaderException(-22);
                }
                device = pack.getDevice(this.selectedFirmware);
            }
            // The information collector gets the firmware name only when the UID step added
            // nothing, as happens with the ignore-UID option.
            if (ia != null) {
                if (ia.getDeviceInformation() == null) {
                    ia.addDeviceInformation(selectedFirmware);
                }
            }
        } catch (FirmwarePackageException ex) {
            ui.showAndLogMessage(-2, "No firmware available for the selected device.", null);
            throw new BootloaderException(-54);
        } catch (SAXException | IOException se) {
            ui.showAndLogMessage(-2, "Cannot parse config file.", se.getMessage());
            throw new BootloaderException(-10);
        }

        return device;
    }

    /**
     * Each statistics row is shown as its own table, and a component that throws when asked for
     * statistics is skipped.
     */
    private void logComponentStatistics(ConfigurableComponent component) {
        try {
            //Show statistics
            String[][] stat = component.getStatistics();
            for (int t = 0; t < stat.length; t++) {
                ui.showAndLogTable("Component Statistics", stat[t]);
            }
        } catch (FileIOCtrlException ex) {
            // No statistics data, thus exception happened
            // We do not need to do anything, since the item is not should be shown
        }
    }

    /**
     * Connects, waits for the boot-control extension as resetDevice does, reads the BIR, resolves
     * and version-checks the device, and prepares production data. It then programs all boards,
     * sets the post-bootload UID bits and optionally starts the application.
     */
    private int update() throws FirmwarePackageException, IOException, FileIOCtrlException, CustomizerException {
        DeviceManager manager;

        try {
            manager = connect();
        } catch (BootloaderException e) {
            return e.getErrorCode();
        }

        if (manager == null) {
            return -40;
        }

        // Up to 15 retries one second apart, followed by an extra 10 seconds if any retry was
        // needed, the same timing as in resetDevice.
        int retries = 15;

        while (true) {
            BootCtrlStatus status = (BootCtrlStatus) manager.getComponentByAlias("BOOTCTRL").status();
            // If Boot Control extension initialization completed
            if (!status.isExtensionInitializing()) {
                break;
            }
            // If the retry is smaller or equal to zero, the update is not started
            if (retries <= 0) {
                ui.showAndLogMessage(-2, "Failed to initialize Bootloader Extension.", "Timed out.");
                return -81;
            }
            // Decrement the retry counter
            --retries;
            // Wait for a second before the retry
            try {
                Thread.sleep(1000);
            } catch (InterruptedException ex) {
            }
        }

        if (retries < 15) {
            // If the boot control extension initialization was not completed
            // first time when trying to get status, wait 10 seconds for
            // safety and continue with update
            try {
                Thread.sleep(10000);
            } catch (InterruptedException ex) {
            }
        }

        if (((BootCtrlStatus) manager.getComponentByAlias("BOOTCTRL").status()).isExtensionError()) {
            ui.showAndLogMessage(-2, "Failed to initialize Bootloader Extension.", "Unknown error occurred.");
            return -81;
        }

        // Reading Bootloader Installation Record
        ui.showMessage(0, "", null);
        ui.showAndLogMessage(0, "Reading Bootloader Installation Record...", null);
        ui.showMessage(0, "", null);
        // The BIR is read from the UPB.INR component; a failed read or unparseable data gives a
        // null BIR and -51.
        BIR bir = BIR.createFromMemoryFile(manager.getComponentByAlias("UPB.INR").createTFTPClient(ui).getFile(-1));
        if (bir == null) {
            ui.showAndLogMessage(-2, "Failed to read the Bootloader Installation Record.", null);
            return -51;
        }

        ui.showAndLogTable("Bootloader Installation Record", bir.getTable());
        if (ia != null) {
            ia.addBootloaderInforamtion(bir);
        }

        DeviceTree device;
        try {
            // getDevice may change selectedFirmware from the UID or a prompt, so it runs after the
            // BIR read and before the version check.
            device = getDevice(manager);
        } catch (BootloaderException e) {
            return e.getErrorCode();
        }

        if (device == null) {
            ui.showAndLogMessage(-2, "No device selected.", null);
            return -21;
        }

        // check package and sw versions
        if (!checkVersion(bir, device)) {
            return -20;
        }

        if ((command & 0xFF00) == UPBCOMMAND_PRODUCTION) {
            if (!testOption(UPBOPTION_IGNORE_UID)) {
                // Production first reads every board's UID and copies matching values into the
                // UIDCREATOR nodes; this is skipped when UID content is ignored.
                readingUIDs(manager, device);
                fillDevice(device);
            }
            // The UI then fills device-node variables, which may override values taken from the
            // UIDs.
            ui.getVariables(device.getDevice());
            if (bootloadInterface.equalsIgnoreCase("USB")) {
                try {
                    FirmwarePackageNode productionNode = device.getDevice().getNode("BOARD").getNode("PRODUCTION");
                    // Each production child with a UIDCREATOR node overwrites the shared serial,
                    // so the last one found wins; children without that node or attribute are
                    // skipped.
                    for (int i = 0; i < productionNode.getNodeCount(); i++) {
                        try {
                            inProductionUsedDeviceSerial = productionNode.getNode(i).getNode("UIDCREATOR").getAttribute("product_serial_number").getValue();
                        } catch (FirmwarePackageException ex) {
                        }
                    }
                } catch (FirmwarePackageException ex) {
                }
            }
        }

        // A nonzero result from the per-board pass returns at once, skipping the UID bits and the
        // application start.
        int ret = update(manager, device);
        if (ret != 0) {
            return ret;
        }
        ui.showAndLogMessage(1, "Components upgraded successfully.", null);

        try {
            // Done once per run, after all boards, on the device UID rather than the board UIDs.
            setPostBootloadBits(manager);
        } catch (BootloaderException e) {
            return e.getErrorCode();
        }

        if (testOption(UPBOPTION_EXECUTE)) {
            ui.showMessage(0, "", null);
            ui.showAndLogMessage(0, "Starting device...", null);
            ui.showMessage(0, "", null);
            ((BootCtrl) manager.getComponentByAlias("BOOTCTRL")).runApplication();
        }

        // Reached only on success; every error return above skips this call.
        device.getDevice().resetAttributes();

        return 0;
    }

    /**
     * Writes the factory-reset and restore-IP request bits into the device UID. Only a version 1.0
     * UID is rewritten; any other UID version is read and left unchanged.
     */
    private void setPostBootloadBits(DeviceManager manager) throws BootloaderException {
        TFTPClient tftp = manager.getComponentByAlias("UID.INF").createTFTPClient(ui);

        byte[] uid_bin = tftp.getFile(-1);
        if (uid_bin == null) {
            ui.showAndLogMessage(-2, "Failed to read the UID EEPROM.", null);
            throw new BootloaderException(-52);
        }
        UID uid = UID.createFromMemoryFile(uid_bin);
        if (uid == null) {
            ui.showAndLogMessage(-2, "Content of the UID EEPROM is wrong. Please contact your local distributor.", null);
            throw new BootloaderException(-52);
        }
        if (uid instanceof UIDVersion10) {

            // Each bit follows its option. For example, sysInfo 0x01000005 with neither option
            // gives 0x00000005, and with both options it gives 0x01800005.
            int sysInfo = ((UIDVersion10) uid).getSystemInformation();

            if (testOption(UPBOPTION_FACTORY_RESET)) {
                sysInfo |= BITVALUE_FACTORY_RESET;
                ui.showAndLogMessage(0, "Performing factory reset...", null);
            } else {
                sysInfo &= ~BITVALUE_FACTORY_RESET;
            }

            if (testOption(UPBOPTION_RESTORE_IP)) {
                sysInfo |= BITVALUE_RESTORE_IP_FROM_UID;
                ui.showAndLogMessage(0, "Restoring IP address...", null);
            } else {
                sysInfo &= ~BITVALUE_RESTORE_IP_FROM_UID;
            }

            ((UIDVersion10) uid).setSystemInformation(sysInfo);

            // The whole UID image is put back through the same TFTP client, and a failed write
            // throws -55.
            if (!tftp.putFile(uid.getData())) {
                ui.showAndLogMessage(-2, "Failed to write the Board UID EEPROM.", null);
                throw new BootloaderException(-55);
            }
        }
    }

    /**
     * Production pre-pass: selects each board in turn and reads its UID EEPROM into uidList. Read
     * and parse failures are only reported, so such a board contributes no entry.
     */
    private void readingUIDs(DeviceManager manager, DeviceTree device) throws FirmwarePackageException, FileIOCtrlException {
        ui.showAndLogMessage(0, "Reading UIDs...", null);
        uidList.clear();

        // Deselect All boards
        ui.showAndLogMessage(0, "Deselecting all board...", null);
        // Every board is driven to its deselected level before any is selected, so only one board
        // is active during each read. The invert attribute swaps which level means deselected.
        GPIO[] board_select_gpio = new GPIO[device.getBoardCount()];
        for (int b = 0; b < device.getBoardCount(); b++) {
            // board select gpio (deselect all)
            FirmwarePackageNode gpio = device.getBoard(b).getNode("GPIOS").getNode("BOARDSELECT");
            if (gpio.getAttribute("gpio").getValueAsString().length() != 0) {
                // Board select lines use GPIO index 1 + b, while the reset line below uses index
                // 0.
                board_select_gpio[b] = new GPIO(manager, 1 + b);
                board_select_gpio[b].config(gpio);
                if (gpio.getAttribute("invert").getValueAsBoolean()) {
                    board_select_gpio[b].write(GPIO.HIGH);
                } else {
                    board_select_gpio[b].write(GPIO.LOW);
                }
            }
        }

        // The board-select GPIO array is indexed by board, and a null entry means the board has no
        // select line configured.
        for (int b = 0; b < device.getBoardCount(); b++) {
            FirmwarePackageNode board = device.getBoard(b);

            if (device.getBoardCount() > 1) {
                ui.showAndLogMessage(0, "Upgrading Board : " + board.getAttribute("description").getValueAsString() + "...", null);
                ui.showMessage(0, "", null);
            }

            // select board
            if (board_select_gpio[b] != null) {
                ui.showAndLogMessage(0, "Selecting board...", null);
                if (board.getNode("GPIOS").getNode("BOARDSELECT").getAttribute("invert").getValueAsBoolean()) {
                    board_select_gpio[b].write(GPIO.LOW);
                } else {
                    board_select_gpio[b].write(GPIO.HIGH);
                }
            }

            // release board reset
            GPIO board_reset_gpio = null;
            // The reset line is driven only when it has a GPIO name and is enabled; the invert
            // attribute decides whether HIGH or LOW releases it.
            FirmwarePackageNode board_reset = device.getBoard(b).getNode("GPIOS").getNode("BOARDRESET");
            if ((board_reset.getAttribute("gpio").getValueAsString().length() != 0) && (board_reset.getAttribute("enabled").getValueAsBoolean())) {
                ui.showAndLogMessage(0, "Releasing board from reset...", null);
                board_reset_gpio = new GPIO(manager, 0);
                board_reset_gpio.config(board_reset);
                if (board_reset.getAttribute("invert").getValueAsBoolean()) {
                    board_reset_gpio.write(GPIO.HIGH);
                } else {
                    board_reset_gpio.write(GPIO.LOW);
                }
            }

            ui.showAndLogMessage(0, "Reading Board UID EEPROM...", null);
            ui.showMessage(0, "", null);
            // Read board UID
            I2CEEPROM board_uid_eeprom = new I2CEEPROM(manager, 1);
            board_uid_eeprom.config(device.getUIDByBoardIndex(b).getNode("i2ceeprom"));
            byte[] board_uid_bin = board_uid_eeprom.createTFTPClient(ui).getFile(-1);
            // Failures here are reported without a return, unlike the per-board update, which
            // stops with -52.
            if (board_uid_bin != null) {
                UID board_uid = UID.createFromMemoryFile(board_uid_bin);
                if (board_uid != null) {
                    // uidList holds only this read's UIDs, and findUID returns the first UID in read order
                    // with a matching name.
                    uidList.add(board_uid);
                } else {
                    ui.showAndLogMessage(-2, "Content of the UID EEPROM is wrong. Please contact your local distributor.", null);
                }
            } else {
                ui.showAndLogMessage(-2, "Failed to read the UID EEPROM.", null);
            }

            // deselect board
            if (board_select_gpio[b] != null) {
                ui.showAndLogMessage(0, "Deselecting board...", null);
                if (board.getNode("GPIOS").getNode("BOARDSELECT").getAttribute("invert").getValueAsBoolean()) {
                    board_select_gpio[b].write(GPIO.HIGH);
                } else {
                    board_select_gpio[b].write(GPIO.LOW);
                }
            }
        }
    }

    /**
     * Recursively overwrites each attribute whose alias has a value in the UID; a null from
     * uid.getValue leaves the package value in place.
     */
    private void setNodeValues(UID uid, FirmwarePackageNode node) throws FirmwarePackageException {
        for (int i = 0; i < node.getAttributeCount(); i++) {
            String attributeName = node.getAttribute(i).getAlias();
            String uidValue = uid.getValue(attributeName);
            if (uidValue != null) {
                node.getAttribute(i).setValue(uidValue);
            }
        }
        for (int i = 0; i < node.getNodeCount(); i++) {
            setNodeValues(uid, node.getNode(i));
        }
    }

    /**
     * The name comparison ignores case; null means no UID read in this pass carries that name.
     */
    private UID findUID(String name) {
        for (int i = 0; i < uidList.size(); i++) {
            if (uidList.get(i).getName().equalsIgnoreCase(name)) {
                return uidList.get(i);
            }
        }
        return null;
    }

    /**
     * Returns the first attribute whose alias is "name", compared case-insensitively, or null when
     * there is none.
     */
    private String getNameFromNode(FirmwarePackageNode node) throws FirmwarePackageException {
        for (int i = 0; i < node.getAttributeCount(); i++) {
            if (node.getAttribute(i).getAlias().equalsIgnoreCase("name")) {
                return node.getAttribute(i).getValueAsString();
            }
        }
        return null;
    }

    /**
     * For each board with a production node, finds the first child containing a UIDCREATOR node
     * and fills it from the UID whose name matches that node's name attribute.
     */
    private void fillDevice(DeviceTree device) throws FirmwarePackageException {
        // for each board
        for (int i = 0; i < device.getBoardCount(); i++) {

            FirmwarePackageNode board, uidCreator;

            try {
                board = device.getProductionByBoardIndex(i);
            } catch (FirmwarePackageException ex) {
                continue;
            }
            uidCreator = null;
            // Children without a UIDCREATOR node throw and are skipped; the loop stops at the
            // first child that has one.
            for (int j = 0; j < board.getNodeCount(); j++) {
                try {
                    uidCreator = board.getNode(j).getNode("UIDCREATOR");
                    break;
                } catch (FirmwarePackageException ex) {
                    continue;
                }
            }
            if (uidCreator != null) {
                // get uid name
                String nodeName = getNameFromNode(uidCreator);
                if (nodeName != null) {
                    // find uid with uidName
                    UID uid = this.findUID(nodeName);
                    if (uid != null) {
                        setNodeValues(uid, uidCreator);
                    }
                }
            }

        }
    }

    /**
     * Programs every board of the device. It selects the board, releases its reset, reads and
     * checks its UID, runs the components of each chosen firmware, records the new versions in the
     * UID's firmware version storage, writes the UID back and releases the board.
     */
    private int update(DeviceManager manager, DeviceTree device) throws FirmwarePackageException, FileIOCtrlException, IOException, CustomizerException {
        // Deselect All boards
        ui.showAndLogMessage(0, "Deselecting all board...", null);
        GPIO[] board_select_gpio = new GPIO[device.getBoardCount()];
        for (int b = 0; b < device.getBoardCount(); b++) {
            // board select gpio (deselect all)
            FirmwarePackageNode gpio = device.getBoard(b).getNode("GPIOS").getNode("BOARDSELECT");
            if (gpio.getAttribute("gpio").getValueAsString().length() != 0) {
                board_select_gpio[b] = new GPIO(manager, 1 + b);
                board_select_gpio[b].config(gpio);
                if (gpio.getAttribute("invert").getValueAsBoolean()) {
                    board_select_gpio[b].write(GPIO.HIGH);
                } else {
                    board_select_gpio[b].write(GPIO.LOW);
                }
            }
        }

        // Start progress
        setupProgress(manager);

        // A copy is consumed with remove(0), so the caller's selection stays intact for a batch
        // repeat.
        ArrayList<Boolean> updateSelection = (this.updateSelection == null ? null : new ArrayList<>(this.updateSelection));

        for (int b = 0; b < device.getBoardCount(); b++) {
            FirmwarePackageNode board = device.getBoard(b);

            if (device.getBoardCount() > 1) {
                ui.showAndLogMessage(0, "Upgrading Board : " + board.getAttribute("description").getValueAsString() + "...", null);
                ui.showMessage(0, "", null);
            }

            // select board
            if (board_select_gpio[b] != null) {
                ui.showAndLogMessage(0, "Selecting board...", null);
                if (board.getNode("GPIOS").getNode("BOARDSELECT").getAttribute("invert").getValueAsBoolean()) {
                    board_select_gpio[b].write(GPIO.LOW);
                } else {
                    board_select_gpio[b].write(GPIO.HIGH);
                }
            }

            // release board reset
            GPIO board_reset_gpio = null;
            FirmwarePackageNode board_reset = device.getBoard(b).getNode("GPIOS").getNode("BOARDRESET");
            if ((board_reset.getAttribute("gpio").getValueAsString().length() != 0) && (board_reset.getAttribute("enabled").getValueAsBoolean())) {
                ui.showAndLogMessage(0, "Releasing board from reset...", null);
                board_reset_gpio = new GPIO(manager, 0);
                board_reset_gpio.config(board_reset);
                if (board_reset.getAttribute("invert").getValueAsBoolean()) {
                    board_reset_gpio.write(GPIO.HIGH);
                } else {
                    board_reset_gpio.write(GPIO.LOW);
                }
            }

            FirmwarePackageNode work;
            // Production runs the board's production node; update and device-info runs use its
            // firmware node.
            if ((command & 0xFF00) == UPBCOMMAND_PRODUCTION) {
                work = device.getProductionByBoardIndex(b);
            } else {
                work = device.getFirmwaresByBoardIndex(b);
            }

            ui.showAndLogMessage(0, "Reading Board UID EEPROM...", null);
            ui.showMessage(0, "", null);
            // Read board UID
            I2CEEPROM board_uid_eeprom = new I2CEEPROM(manager, 1);
            board_uid_eeprom.config(device.getUIDByBoardIndex(b).getNode("i2ceeprom"));
            byte[] board_uid_bin = board_uid_eeprom.createTFTPClient(ui).getFile(-1);
            // An unreadable board UID EEPROM stops the whole pass with -52, leaving this board
            // selected.
            if (board_uid_bin == null) {
                ui.showAndLogMessage(-2, "Failed to read the UID EEPROM.", null);
                return -52;
            }

            UID board_uid = UID.createFromMemoryFile(board_uid_bin);
            if (board_uid == null) {
                // In device-info mode an unparseable UID is recorded as null, the board is
                // released and the next board is handled.
                if ((command & 0xFF00) == UPBCOMMAND_DEVICE_INFO) {
                    if (ia != null) {
                        ia.addBoardInformation(board_uid);
                    }
                    releaseBoard(board, board_reset_gpio, board_select_gpio[b]);
                    continue;
                }

                // With the ignore-UID option a blank UID replaces unparseable content, so the
                // board is still programmed and the blank UID is later written back.
                if (testOption(UPBOPTION_IGNORE_UID)) {
                    ui.showAndLogMessage(-1, "Content of the UID EEPROM is wrong, creating blank UID.", null);
                    board_uid = UID.createBlank();
                } else {
                    ui.showAndLogMessage(-2, "Content of the UID EEPROM is wrong. Please contact your local distributor.", null);
                    return -52;
                }
            } else {
                // Show board UID
                ui.showAndLogTable("Board UID", board_uid.getTable());
                ui.showMessage(0, "", null);
            }

            if (ia != null) {
                ia.addBoardInformation(board_uid);
            }

            // for each firmware
            ComponentFactory compFac = new ComponentFactory();
            for (int c = 0; c < work.getNodeCount(); c++) {
                // check selection
                if ((command & 0xFF00) == UPBCOMMAND_UPDATE) {
                    if (updateSelection != null) {
                        if (updateSelection.isEmpty() || !updateSelection.remove(0)) {
                            continue;
                        }
                    } else if (!work.getNode(c).getAttributeDefault("enabled", "true").getValueAsBoolean()) {
                        continue;
                    }
                }

                // load firmware image
                String file = "";
                // A firmware node without a file attribute keeps an empty name, and components
                // then receive a null binary.
                try {
                    file = work.getNode(c).getAttribute("file").getValueAsString();
                } catch (FirmwarePackageException fpe) {
                    // do nothing
                }
                byte[] bin = null;
                try {
                    // Production firmware without a file is expected, so the warning appears only
                    // in other operations.
                    if (!file.isEmpty()) {
                        bin = pack.getFile(file);
                    } else {
                        if ((command & 0xFF00) != UPBCOMMAND_PRODUCTION) {
                            ui.showAndLogMessage(-1, "No firmware file set.", null);
                        }
                    }
                } catch (FileNotFoundException | NoSuchFileException e) {
                    ui.showAndLogMessage(-2, "File \"" + file + "\" not found.", null);
                    return -12;
                }

                // Get fvs block number
                int fvs_block = -1;
                // "upb_fw" maps to block 32, which stands for the bootloader; a missing or
                // non-numeric attribute leaves -1, which shows no version table and records no
                // version.
                try {
                    String fvs_block_string = work.getNode(c).getAttribute("fvs_block_number").getValue();
                    if (fvs_block_string.equals("upb_fw")) {
                        fvs_block = 32;
                    } else {
                        fvs_block = work.getNode(c).getAttribute("fvs_block_number").getValueAsInt();
                    }
                } catch (FirmwarePackageException fpe) {
                    // do nothing
                }

                // show name and version
                if (fvs_block == 32) {
                    // For block 32 the current version comes from a freshly read BIR, with a
                    // revision only when it is a version 2.0 record.
                    BIR bir = BIR.createFromMemoryFile(manager.getComponentByAlias("UPB.INR").createTFTPClient(ui).getFile(-1));
                    if (bir instanceof BIRVersion20) {
                        if ((board_uid != null) && !file.isEmpty()) {
                            ui.showAndLogTable("Firmware Information", new String[]{
                                "Firmware", work.getNode(c).getAttribute("description").getValueAsString(),
                                "Current Version", bir.getBootloaderVersionAsString(),
                                "Upgrade Version", pack.getInformation().getFile(file).getVersion(),
                                "Current Revision", Integer.toString(((BIRVersion20) bir).getBootloaderRevision()),
                                "Upgrade Revision", pack.getInformation().getFile(file).getRevision(),
                                "File", file,
                                "Size", String.format("%d byte(s)", (bin == null ? 0 : bin.length))
                            });
                        }
                    } else {
                        if ((board_uid != null) && !file.isEmpty()) {
                            ui.showAndLogTable("Firmware Information", new String[]{
                                "Firmware", work.getNode(c).getAttribute("description").getValueAsString(),
                                "Current Version", bir.getBootloaderVersionAsString(),
                                "Upgrade Version", pack.getInformation().getFile(file).getVersion(),
                                "Current Revision", "-",
                                "Upgrade Revision", pack.getInformation().getFile(file).getRevision(),
                                "File", file,
                                "Size", String.format("%d byte(s)", (bin == null ? 0 : bin.length))
                            });
                        }
                    }
                } else if (fvs_block >= 0) {
                    // Other blocks show the version and revision stored for that block in the
                    // board UID's firmware version storage.
                    if ((board_uid != null) && !file.isEmpty()) {
                        ui.showAndLogTable("Firmware Information", new String[]{
                            "Firmware", work.getNode(c).getAttribute("description").getValueAsString(),
                            "Current Version", board_uid.getFirmwareVersionStorage().getVersionAsString(fvs_block),
                            "Upgrade Version", pack.getInformation().getFile(file).getVersion(),
                            "Current Revision", board_uid.getFirmwareVersionStorage().getRevisionAsString(fvs_block),
                            "Upgrade Revision", pack.getInformation().getFile(file).getRevision(),
                            "File", file,
                            "Size", String.format("%d byte(s)", (bin == null ? 0 : bin.length))
                        });
                    }
                }
                ui.showMessage(0, "", null);

                // Device-info runs stop after showing versions, so no component is created or run.
                if ((command & 0xFF00) != UPBCOMMAND_DEVICE_INFO) {
                    // create and config components
                    ArrayList<ConfigurableComponent> componentList = new ArrayList<>();
                    int nodeCount = work.getNode(c).getNodeCount();
                    for (int k = 0; k < nodeCount; k++) {
                        // Components are enabled unless their "enabled" attribute says otherwise,
                        // defaulting to "yes"; a node the factory cannot build returns -60 before
                        // any component of this firmware runs.
                        if (work.getNode(c).getNode(k).getAttributeDefault("enabled", "yes").getValueAsBoolean()) {
                            ConfigurableComponent tmpComponent = compFac.createComponent(manager, work.getNode(c).getNode(k));
                            if (tmpComponent == null) {
                                ui.showAndLogMessage(-2, "The required controller or programmer is not supported by this software.", null);
                                return -60;
                            }
                            tmpComponent.config(work.getNode(c).getNode(k));
                            componentList.add(tmpComponent);
                        }
                    }

                    // Separate instanceof checks below mean a component implementing several roles
                    // runs customize, then program, then control, and any false result returns
                    // -70.
                    ConfigurableComponent[] component = componentList.toArray(new ConfigurableComponent[componentList.size()]);

                    // For all components
                    for (int k = 0; k < component.length; k++) {
                        // Statistics are logged after each step, even when the step throws, before
                        // the exception is rethrown.
                        ConfigurableComponent comp = component[k];

                        // If it is customizer component
                        if ((comp) instanceof CustomizerComponent) {
                            // Customization receives the firmware binary and can inspect or change
                            // it before a programmable step runs.
                            try {
                                // Process customizer component
                                boolean result = ((CustomizerComponent) comp).customize(bin, work.getNode(c).getNode(k), this);
                                logComponentStatistics(comp);

                                if (!result) {
                                    ui.showAndLogMessage(-2, "Programming failed.", null);
                                    return -70;
                                }
                            } catch (CustomizerException ce) {
                                logComponentStatistics(comp);
                                throw ce;
                            }
                        }

                        // If it is programmable component
                        if ((comp) instanceof ProgrammableComponent) {
                            try {
                                // Process programmable component
                                boolean result = ((ProgrammableComponent) comp).programAndVerify(bin, work.getNode(c).getNode(k), ui, testOption(UPBOPTION_VERIFY));
                                logComponentStatistics(comp);

                                if (!result) {
                                    ui.showAndLogMessage(-2, "Programming failed.", null);
                                    return -70;
                                }
                            } catch (FileIOCtrlException fce) {
                                logComponentStatistics(comp);
                                throw fce;
                            }
                        }

                        // If it is control component
                        if (component[k] instanceof ControlComponent) {
                            try {
                                // Process control component
                                boolean result = ((ControlComponent) comp).control(work.getNode(c).getNode(k), this);
                                logComponentStatistics(comp);

                                if (!result) {
                                    ui.showAndLogMessage(-2, "Programming failed.", null);
                                    return -70;
                                }
                            } catch (FileIOCtrlException fce) {
                                logComponentStatistics(comp);
                                throw fce;
                            }
                        }
                    }

                    // reset
                    for (int k = 0; k < component.length; k++) {
                        // Components are reset and released only after all of them have run; an
                        // early return above skips this loop.
                        component[k].reset();
                        compFac.releaseComponent(component[k]);
                    }

                    // update board uid
                    if ((fvs_block >= 0) && (fvs_block < 32)) {
                        // Blocks 0 to 31 are recorded in the UID's firmware version storage; block
                        // 32 and -1 are not.
                        if ((board_uid != null) && !file.isEmpty()) {
                            String version = pack.getInformation().getFile(file).getVersion();
                            // An empty package version becomes version 0 and an empty revision
                            // becomes "0"; the revision must be a decimal integer for
                            // Integer.parseInt.
                            if (version.isEmpty()) {
                                version = Version.convertVersionToString(0, false);
                            }
                            String revision = pack.getInformation().getFile(file).getRevision();
                            if (revision.isEmpty()) {
                                revision = "0";
                            }
                            board_uid.getFirmwareVersionStorage().setVersion(fvs_block, Version.convertStringToVersion(version, true));
                            board_uid.getFirmwareVersionStorage().setRevision(fvs_block, Integer.parseInt(revision));
                        }
                    }
                }
            }

            // Production components may have rewritten the UID EEPROM, so it is re-read and
            // parsed, and the in-memory firmware version storage is put into the new UID so the
            // versions recorded above are kept.
            if ((command & 0xFF00) == UPBCOMMAND_PRODUCTION) {
                board_uid_eeprom.reconfig();
                byte[] board_uid_bin_updated = board_uid_eeprom.createTFTPClient(ui).getFile(-1);
                if (board_uid_bin_updated != null) {
                    if (board_uid != null) {
                        FVS fvs = board_uid.getFirmwareVersionStorage();
                        board_uid = UID.createFromMemoryFile(board_uid_bin_updated);
                        // If the re-read data cannot be parsed, board_uid becomes null and the
                        // write-back below is skipped for this board.
                        if (board_uid != null) {
                            board_uid.setFirmwareVersionStorage(fvs);
                        }
                    }
                }
            }

            // update uid and fvs
            if ((board_uid != null) && (work.getNodeCount() > 0)) {
                ui.showAndLogMessage(0, "Updating FVS...", null);

                // The EEPROM is reconfigured before writing, and the whole UID image goes back by
                // TFTP; a failed write returns -55.
                board_uid_eeprom.reconfig();
                if (!board_uid_eeprom.createTFTPClient(ui).putFile(board_uid.getData())) {
                    ui.showAndLogMessage(-2, "Failed to write the Board UID EEPROM.", null);
                    return -55;
                }
            }

            // Reached after a board's work completes; the error returns above leave the board
            // selected.
            releaseBoard(board, board_reset_gpio, board_select_gpio[b]);
        }

        return 0;
    }

    /**
     * Puts the board's reset line back to its default state and deselects the board, as each
     * board's pass ends.
     */
    private void releaseBoard(FirmwarePackageNode board, GPIO resetGpio, GPIO selectGpio) throws FirmwarePackageException, FileIOCtrlException {
        // reset internal gpio states
        if (resetGpio != null) {
            // The reset GPIO is returned to its default state rather than driven to a fixed level.
            ui.showAndLogMessage(0, "Setting default reset state...", null);
            resetGpio.reset();
        }

        // deselect board
        if (selectGpio != null) {
            ui.showAndLogMessage(0, "Deselecting board...", null);
            if (board.getNode("GPIOS").getNode("BOARDSELECT").getAttribute("invert").getValueAsBoolean()) {
                selectGpio.write(GPIO.HIGH);
            } else {
                selectGpio.write(GPIO.LOW);
            }
        }
    }

    /**
     * Runs a UPB script against the device over a Quasalor protocol. The script is looked up in
     * the package first and on the file system second. A file name containing "report", in any
     * case, marks a report script. Returns the script's own result.
     */
    public int script() throws FirmwarePackageException, IOException, UPBScriptException {
        // check interface
        if (!checkInterface()) {
            return -41;
        }

        // check protocol
        if (!checkProtocol()) {
            return -90;
        }

        QuasalorDevice device = null;

        // ETH needs an address, while USB uses the selected firmware and serial; any other
        // interface leaves the device null and returns -41.
        if (this.bootloadInterface.equalsIgnoreCase("ETH")) {

            if (this.address == null) {
                ui.showAndLogMessage(-2, "No IP address set for Ethernet device.", null);
                return -23;
            }

            try {
                // Script devices on Ethernet connect to port 6107 of the resolved address, bound
                // to the optional local IP.
                device = new QuasalorEthDevice(InetAddress.getByName(this.address), 6107, this.localIP);
            } catch (UnknownHostException uhe) {
                ui.showAndLogMessage(-2, "Unknown host " + this.address, null);
                return -23;
            }

        } else if (this.bootloadInterface.equalsIgnoreCase("USB")) {

            // Without a serial, the one recorded by the last production run over USB is used; it
            // may still be null.
            if (this.selectedSerial == null) {
                this.selectedSerial = STM32UPBBootSequencer.inProductionUsedDeviceSerial;
            }

            device = new QuasalorUSBDevice(selectedFirmware, this.selectedSerial);
        }

        if (device == null) {
            ui.showAndLogMessage(-2, "Required interface is unknown or unsupported by this software.", null);
            return -41;
        }

        QuasalorProtocol protocol = null;
        // checkProtocol limits the stored protocol to LW2 or LW3, compared case-insensitively, so
        // the null check below catches only an unexpected value.
        if (scriptProtocol.equalsIgnoreCase("LW2")) {
            protocol = new QuasalorProtocol2(device);
        } else if (scriptProtocol.equalsIgnoreCase("LW3")) {
            protocol = new QuasalorProtocol3(device);
        }

        if (protocol == null) {
            ui.showAndLogMessage(-2, "Required protocol is unknown or unsupported by this software.", null);
            return -90;
        }

        UPBScript script = new UPBScript(protocol, ui);
        script.setScriptHandler(this);

        try {
            // A script file not found in the package falls through to the file system; a missing
            // file there returns -12.
            byte[] upbs = pack.getFile(this.scriptFile);
            script.setIsReportScript(this.scriptFile.toLowerCase().contains("report"));
            ui.showAndLogMessage(0, "Parsing internal script file " + this.scriptFile + "...", null);
            script.parseInternal(upbs);
        } catch (FileNotFoundException | NoSuchFileException e) {
            // check external script
            File file = new File(this.scriptFile);
            if (!file.exists()) {
                ui.showAndLogMessage(-2, "Script file not found!", null);
                return -12;
            }
            ui.showAndLogMessage(0, "Parsing external script file " + this.scriptFile + "...", null);
            script.parseExternal(this.scriptFile);
        }

        ui.showMessage(0, "", null);

        if (testOption(UPBOPTION_DEBUG)) {
            ui.showAndLogMessage(0, "Executing in debug mode...", null);
        } else {
            ui.showAndLogMessage(0, "Executing...", null);
        }
        ui.showAndLogMessage(0, "", null);
        // Returns the script's own result, and only a 0 result prints the completion message.
        int ret = script.execute(true);

        if (ret == 0) {
            ui.showAndLogMessage(1, "Script execution completed.", null);
        }

        return ret;
    }

    @Override
    public int handleScriptInstruction(UPBScript script, UPBScriptInstruction instruction) throws UPBScriptException {
        // START runs a nested console synchronously and turns a nonzero result into a script
        // exception.
        if (instruction.getCommand().equalsIgnoreCase("START")) {
            if (testOption(UPBOPTION_DEBUG)) {
                ui.showMessage(0, "Staring new console...", null);
            }

            int ret = startConsole(instruction.getArguments(), script, null);

            if (ret != 0) {
                throw new UPBScriptException(instruction);
            } else {
                return ret;
            }

        } else if (instruction.getCommand().equalsIgnoreCase("THREAD")) {
            if (testOption(UPBOPTION_DEBUG)) {
                ui.showMessage(0, "Staring new console...", null);
            }
            final String[] args = instruction.getArguments();

            // THREAD returns 0 at once and runs the console on a new thread named after the first
            // argument; the remaining arguments become the console's arguments.
            Thread t = new Thread(new Runnable() {
                @Override
                public void run() {
                    // The script object is the lock, so _threadCount updates from several threads
                    // and the SYNC reads do not interleave.
                    synchronized (script) {
                        UPBScriptVariable var = script.getVariable("_threadCount");
                        if (var == null) {
                            script.setVariable("_threadCount", Integer.toString(1));
                        } else {
                            script.setVariable("_threadCount", Integer.toString(Integer.parseInt(var.getValue()) + 1));
                        }
                    }

                    // Create arguments for the new console
                    String name = args[0];
                    // Drops the thread name, so arguments {"A", "-x"} give console arguments
                    // {"-x"}.
                    String[] fArgs = new String[args.length - 1];
                    System.arraycopy(args, 1, fArgs, 0, fArgs.length);

                    // The console result is discarded; a failing thread only decrements the
                    // counter.
                    startConsole(fArgs, script, new ThreadConsoleUserInterface(appInfo, name));

                    synchronized (script) {
                        UPBScriptVariable var = script.getVariable("_threadCount");
                        if (var == null) {
                            script.setVariable("_threadCount", Integer.toString(0));
                        } else {
                            script.setVariable("_threadCount", Integer.toString(Integer.parseInt(var.getValue()) - 1));
                        }
                    }

                }
            }, "UPBS bootload thread");
            t.start();

            return 0;
        } else if (instruction.getCommand().equalsIgnoreCase("SYNC")) {
            // SYNC polls once per second until _threadCount is missing or 0; an interrupt turns
            // into a script exception.
            while (true) {
                synchronized (script) {
                    UPBScriptVariable var = script.getVariable("_threadCount");

                    if ((var == null) || (Integer.parseInt(var.getValue()) == 0)) {
                        break;
                    }
                }

                try {
                    Thread.sleep(1000);
                } catch (InterruptedException ex) {
                    throw new UPBScriptException(instruction);
                }
            }

            return 0;
        } else if (instruction.getCommand().equalsIgnoreCase("REPORTADD")) {
            String[] args = instruction.getArguments();
            // REPORTADD passes its first four arguments to the report creator.
            reportCreator.addData(args[0], args[1], args[2], args[3]);
            return 0;
        } else if (instruction.getCommand().equalsIgnoreCase("REPORTCREATE")) {
            String arg = instruction.getArguments()[0];
            // An empty report name is a script error; a creator failure is reported and returns
            // -91.
            if (arg.isEmpty()) {
                throw new UPBScriptException(instruction);
            }

            try {
                reportCreator.createReport(arg, script.isAuthentic());
            } catch (ReportCreator.ReportCreatorException ex) {
                ui.showAndLogMessage(-2, "Failed to create report.", ex.getMessage());
                return -91;
            }

            return 0;
        } else if (instruction.getCommand().equalsIgnoreCase("QUERY")) {
            String arg = instruction.getArguments()[0];
            // The QUERY argument is split at the first space. For example, "SERIAL select ..."
            // stores the query result in variable SERIAL, and an argument without a space is a
            // script error.
            int index = arg.indexOf(' ');
            if (index < 0) {
                throw new UPBScriptException(instruction);
            }

            String var = arg.substring(0, index);
            arg = arg.substring(index + 1);

            try {
                // The query goes to the shared database instance, and its single string result
                // becomes the script variable; an SQLException is shown and becomes a script
                // exception.
                String value = OracleDB.getInstance().executeQuery(arg);
                script.setVariable(var, value);
            } catch (SQLException ex) {
                ui.showMessage(-2, ex.getMessage(), null);
                throw new UPBScriptException(instruction);
            }

            return 0;
        }

        // Any instruction not handled above is a script error.
        throw new UPBScriptException(instruction);
    }

    /**
     * Builds a nested bootloader console that shares this package and firmware selection, runs it
     * with the given arguments and returns its result code. The ui parameter hides the field, so
     * the nested console gets its own interface.
     */
    private int startConsole(String[] args, UPBScript script, UserInterface ui) {
        int ret;

        // "STM32UPB" is put in front as the first argument before the script's arguments are
        // appended.
        String[] fArgs = new String[args.length + 1];
        fArgs[0] = "STM32UPB";
        System.arraycopy(args, 0, fArgs, 1, args.length);

        // START passes null and gets a new general console interface; THREAD passes a
        // thread-specific one.
        if (ui == null) {
            ui = new GeneralConsoleUserInterface(appInfo);
        }

        // Create STM32 UPB Bootloader instance
        STM32UPBBootloader console = new STM32UPBBootloader(appInfo, ui);
        // Set package
        console.getSequencer().setPackage(pack);
        // Set selected firmware if set
        if (getSelectedFirmware() != null) {
            console.getSequencer().selectFirmware(getSelectedFirmware());
        }

        try {
            console.processArguments(fArgs);
            // -1000 is the result kept when the console's start throws; bad arguments return -1
            // and a missing file returns -12 before the UI starts.
            ret = -1000;
        } catch (IllegalArgumentException e) {
            LwLogger.logException(e);
            return -1;
        } catch (FileNotFoundException fnfe) {
            LwLogger.logException(fnfe);
            return -12;
        }

        try {
            // start(false) skips config processing, so the shared package is used as already
            // configured.
            ui.start(false);
            ret = console.start(false);
            // If device was not set, set the new one from console
            if (getSelectedFirmware() == null) {
                // A firmware the nested console resolved is adopted by this sequencer when it had
                // none.
                selectFirmware(console.getSequencer().getSelectedFirmware());
            }
        } catch (Exception e) {
            LwLogger.logException(e);
            ui.showMessage(0, LwLogger.getStackTrace(e), null);
            ret = -1000;
        }
        // finish is called after both a normal start and an exception, with success meaning a 0
        // result.
        ui.finish(false, ret == 0);

        return ret;
    }

    @Override
    public String toString() {
        // Lists the connection, command and selection fields; the package, backup file and DFU
        // interface are not included.
        StringBuilder sb = new StringBuilder();
        String nl = "\n";
        String indent = "\t";

        sb.append(this.getClass().getSimpleName()).append("{").append(nl);
        // Append data members to the string:
        sb.append(indent).append("localIP: ").append(localIP).append(nl);
        sb.append(indent).append("address: ").append(address).append(nl);
        sb.append(indent).append("command: ").append(command).append(nl);
        sb.append(indent).append("interface: ").append(bootloadInterface).append(nl);
        sb.append(indent).append("script protocol: ").append(scriptProtocol).append(nl);
        sb.append(indent).append("script file: ").append(scriptFile).append(nl);
        sb.append(indent).append("export file: ").append(exportFile).append(nl);
        sb.append(indent).append("selected device: ").append(selectedDevice).append(nl);
        sb.append(indent).append("selected serial: ").append(selectedSerial).append(nl);
        sb.append(indent).append("selected firmware: ").append(selectedFirmware).append(nl);
        sb.append("}");

        return sb.toString();
    }

}

/*
 * Runs one firmware update or production run from a firmware package against a device reached
 * either locally or over SSH. Callers first configure it: the package through openPackage or
 * setPackage, the command and option bits, the firmware name, the job selection string and the
 * host address. Then they call start, which lists the package's devices, shows the package details
 * and runs update. update resolves the target device, checks the software and package versions and
 * sizes the progress bar. It then walks the enabled or selected jobs of board 0, builds a
 * component for each operation and passes the binary from one data-processing component to the
 * next. Failures are shown through the user interface and turned into negative return codes, and
 * the device connection is closed however update exits.
 */
package quasalor.exec;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.nio.file.NoSuchFileException;
import java.util.ArrayList;

import quasalor.bootloaders.ApplicationInformation;
import quasalor.bootloaders.BootSequencer;
import quasalor.exec.component.ComponentFactory;
import quasalor.exec.component.DataProcessorComponent;
import quasalor.exec.component.ExecuteComponent;
import quasalor.exec.component.ExecuteIOException;
import quasalor.exec.device.DeviceManager;
import quasalor.exec.device.local.LocalDevice;
import quasalor.exec.device.ssh.SshDevice;
import quasalor.firmwarepackage.DeviceTree;
import quasalor.firmwarepackage.FirmwarePackage;
import quasalor.firmwarepackage.FirmwarePackageException;
import quasalor.firmwarepackage.FirmwarePackageVersion;
import quasalor.firmwarepackage.attribute.FirmwarePackageAttribute;
import quasalor.firmwarepackage.node.FirmwarePackageNode;
import quasalor.firmwarepackage.parser.PackageParser;
import quasalor.firmwarepackage.source.PackageSource;
import quasalor.upbuserinterface.UserInterface;
import quasalor.utilities.Version;

public class ExecBootSequencer implements BootSequencer
{
    /**
     * Passed as the firmware name, this value makes getDevice pick the first package device whose
     * type is SBC, instead of a device named by the caller.
     */
    public static final String UPDATE_SBC = "_SBC_";

    /**
     * The command occupies the high byte of the command word and options the low byte; start and
     * setupProgress switch on command & 0xff00.
     */
    public static final int UPBCOMMAND_UPDATE = 0x0100;
    public static final int UPBCOMMAND_PRODUCTION = 0xff00;

    /**
     * When set, checkPackage accepts any package version, and update does not write the package
     * version back to an SBC device.
     */
    public static final int UPBOPTION_IGNORE_VERSION = 0x1;

    /**
     * Operation aliases, compared ignoring case, that each add 100 to the total progress set by
     * setupProgress.
     */
    private final static String[] PROGRESS_COMPONENTS = {"TRANSFER", "SCRIPT"};

    private UserInterface ui;
    private ApplicationInformation appInfo;
    private FirmwarePackage pack;
    private String selectedFirmware;
    private String hostAddress;

    /**
     * Combined word: bits 8-15 hold the command, bits 0-7 the options.
     */
    private int command;
    /**
     * One flag per job of board 0, in job order; null means each job's own "enabled" attribute
     * decides whether it runs.
     */
    private ArrayList<Boolean> updateSelection;

    private boolean isFactoryResetNeeded = false;

    public ExecBootSequencer(ApplicationInformation appInfo, UserInterface ui)
    {
        this.appInfo = appInfo;
        this.ui = ui;

        // Registers the UI with FirmwarePackageAttribute through a static method before this
        // sequencer opens any package.
        FirmwarePackageAttribute.setUserInput(ui);

        this.command = UPBCOMMAND_UPDATE;
    }

    public void setCommand(int cmd)
    {
        // Keeps the option byte and drops the old command before OR-ing in the new one; for
        // example 0x0101 with UPBCOMMAND_PRODUCTION becomes 0xff01.
        this.command &= 0x00ff;
        this.command |= cmd;
    }

    public void setOption(int option)
    {
        // Only the low byte of option is used, so setting an option never changes the command
        // byte.
        this.command |= (0xff & option);
    }

    public void clearOption(int option)
    {
        // For example 0xff01 with UPBOPTION_IGNORE_VERSION gives 0xff00, leaving the command
        // untouched.
        this.command &= (0xffff ^ option);
    }

    public boolean testOption(int option)
    {
        // True only when every bit of option is set, so testOption(UPBCOMMAND_PRODUCTION) is true
        // only when the command byte is 0xff.
        return (this.command & option) == option;
    }

    public void selectFirmware(String device)
    {
        this.selectedFirmware = device;
    }

    public String getSelectedFirmware()
    {
        return this.selectedFirmware;
    }

    public void setUpdateSelection(String select)
    {
        // Character '1' selects a job and any other character deselects it; for example "101"
        // selects jobs 0 and 2 and skips job 1. A null string throws NullPointerException.
        updateSelection = new ArrayList<>();
        for (int i = 0; i < select.length(); i++)
            updateSelection.add((select.charAt(i) == '1'));
    }

    public void setHostAddress(String hostAddress)
    {
        this.hostAddress = hostAddress;
    }

    public String getHostAddress()
    {
        return hostAddress;
    }

    public UserInterface getUI()
    {
        return ui;
    }

    public void openPackage(String path) throws IOException
    {
        // Closing first means a repeated --package does not leave the earlier package open.
        if(pack != null)
            pack.close();

        pack = new FirmwarePackage(new PackageParser());
        pack.open(new PackageSource(path));
    }

    public void setPackage(FirmwarePackage pack)
    {
        // Replaces the reference without closing a package that is already open.
        this.pack = pack;
    }

    public boolean isPackageOpened()
    {
        return pack != null;
    }

    public FirmwarePackage getPackage()
    {
        return pack;
    }

    public void closePackage() throws IOException
    {
        if(pack != null)
        {
            pack.close();
            pack = null;
        }
    }

    /**
     * Returns 0 on success or a negative code: -61 for process, execution or device I/O errors
     * (such as an SSH host that does not answer), -11 for package errors, or the code from
     * update(). A command byte that matches neither case returns 0 without doing anything.
     */
    public int start(boolean loadConfig) throws Exception
    {
        int ret = 0;

        // pack must already be set by openPackage or setPackage, because every step below reads
        // from it.
        ui.showAndLogMessage(0, "Processing config file...", null);
        ui.showMessage(0, "", null);

        try
        {
            if(loadConfig)
                pack.processConfigFile();

            // Adds the name of every device in the package to the UI's firmware list.
            for(int i = 0; i < pack.getInformation().getDeviceCount(); i++)
                ui.getFirmwareList().addFirmware(pack.getInformation().getDevice(i).getName());

            showPackageBrief();

            // Both commands call the same update(); production differs only inside update, through
            // its testOption(UPBCOMMAND_PRODUCTION) checks.
            switch(command & 0xff00)
            {
                case UPBCOMMAND_UPDATE:
                    ret = update();
                    break;

                case UPBCOMMAND_PRODUCTION:
                    ret = update();
                    break;
            }
        }
        catch(quasalor.utilities.Process.ProcessErrorException e)
        {
            // -61 covers process, execution and device I/O failures, -11 package errors; any other
            // exception leaves start uncaught.
            ui.showAndLogMessage(-2, e.getBrief(), e.getDetials());
            ret = -61;
        }
        catch(ExecuteIOException e)
        {
            ui.showAndLogMessage(-2, e.getMessage(), e.getDetails());
            ret = -61;
        }
        catch(FirmwarePackageException fpe)
        {
            ui.showAndLogMessage(-2, fpe.getMessage(), null);
            ret = -11;
        }
        catch(IOException e)
        {
            ui.showAndLogMessage(-2, "Device communication failed.", e.getMessage());
            ret = -61;
        }

        return ret;
    }

    private void showPackageBrief() throws FirmwarePackageException
    {
        ui.showAndLogTable("Package Information", new String[]
        {
                "Package", pack.getInformation().getName(),
                "Version", pack.getInformation().getVersion(),
                "Company", pack.getInformation().getCompany(),
                "Description", pack.getInformation().getDescription(),
                "Created by", pack.getInformation().getCreatedBy()
        });
        ui.showMessage(0, "", null);
    }

    private void setupProgress() throws FirmwarePackageException
    {
        // Stays -1 when the command byte matches neither case.
        int total = -1;

        switch(command & 0xff00)
        {
            case UPBCOMMAND_UPDATE:
                // For example, two selected jobs that each hold a TRANSFER and a SCRIPT operation
                // give 4 * 100 = 400.
                total = countProgressComponents(false) * 100;
                break;

            case UPBCOMMAND_PRODUCTION:
                total = countProgressComponents(true) * 100;
                break;
        }

        ui.setTotalProgress(total);
    }

    private int countProgressComponents(boolean isProduction) throws FirmwarePackageException
    {
        int ret = 0;

        DeviceTree device;

        try
        {
            // Any failure to find the device yields 0 here; getDevice reports the same failure
            // later with an error code.
            device = pack.getDevice(selectedFirmware);
        }
        catch (Exception e)
        {
            return 0;
        }

        // Mirrors update(): production counts the production jobs of board 0, an update counts the
        // firmware jobs.
        FirmwarePackageNode job = isProduction ? device.getProductionByBoardIndex(0) : device.getFirmwaresByBoardIndex(0);
        // index stays equal to i and is the position in updateSelection, matching the order in
        // which update consumes flags with remove(0).
        int index = -1;

        for(int i = 0; i < job.getNodeCount(); i++)
        {
            FirmwarePackageNode node = job.getNode(i);
            index++;

            // With no selection a job is counted when it is enabled. With a selection, a job counts
            // only when its flag is '1', whatever its "enabled" value. Jobs past the end of the
            // selection are not counted.
            if((updateSelection != null) ? (updateSelection.size() > index && updateSelection.get(index)) :
                    node.getAttributeDefault("enabled", "true").getValueAsBoolean())
            {
                // The break below ensures each operation node counts at most once, even if its
                // alias were to match more than one entry.
                for(int j = 0; j < node.getNodeCount(); j++)
                {
                    String alias = node.getNode(j).getAlias();
                    for(int k = 0; k < PROGRESS_COMPONENTS.length; k++)
                    {
                        if(alias.equalsIgnoreCase(PROGRESS_COMPONENTS[k]))
                        {
                            ret++;
                            break;
                        }
                    }
                }
            }
        }

        return ret;
    }

    private boolean checkVersion(DeviceTree deviceTree) throws FirmwarePackageException
    {
        // The "device" attribute names the bootloader type; only EXEC and SBC are accepted below.
        String device = deviceTree.getDevice().getAttribute("device").getValueAsString().toUpperCase();
        String lfp_version = FirmwarePackageVersion.getPackageVersion(pack);
        String sw_version = Version.convertVersionToString(appInfo.getVersion(), false);

        // A missing swversion defaults to "0", which no application version is below.
        int req_sw_version = pack.getGeneral().getAttributeDefault("swversion", "0").getValueAsIntVersion();

        ui.showAndLogTable("Version Check", new String[]
                {
                        "Required UPB Software Version", Version.convertVersionToString(req_sw_version, false),
                        "Used UPB Software Version", sw_version,
                        "Required LFP Version", FirmwarePackageVersion.convIntToLfpVersion(256),
                        "Package LFP Version", lfp_version
                });

        // An incompatible package LFP version is fatal, while a software version that is too old
        // only asks the user, and only answer 1 continues.
        if(device.equalsIgnoreCase("EXEC") || device.equalsIgnoreCase("SBC"))
        {
            if(!FirmwarePackageVersion.checkPackageVersion(pack))
            {
                ui.showAndLogMessage(-2, "The firmware package is incompatible with this version of the software.", null);
                return false;
            }
            else if(req_sw_version > appInfo.getVersion())
            {
                int opt = ui.getConfirmation(1, "The firmware package requires newer version of the UPB software.\n" +
                        "Do you want to continue anyway? (Not recommended)", 1);

                if(opt != 1)
                    return false;
            }
        }
        else
        {
            // Any other device type is rejected outright.
            ui.showAndLogMessage(-2, "Can not process package with this bootloader.", null);
            return false;
        }

        ui.showMessage(0, "Software Version checked.", null);
        ui.showMessage(0, "", null);

        return true;
    }

    private boolean checkPackage(String iVersion)
    {
        String pVersion = pack.getInformation().getVersion();

        ui.showAndLogTable("Package Check", new String[]
                {
                        "Package Version", pVersion,
                        "Installed Package Version", iVersion
                });

        // With the ignore option the comparison is skipped entirely and only a warning is shown.
        if(testOption(UPBOPTION_IGNORE_VERSION))
            ui.showMessage(-1, "Package version ignored!", null);
        else if(!checkPackageVersion(pVersion, iVersion))
        {
            // Also reached when either version string is empty or the package version cannot be
            // parsed, not only when the installed version is higher.
            ui.showAndLogMessage(-2, "A newer version of the package is already installed.", null);
            return false;
        }

        ui.showMessage(0, "Package Version checked.", null);
        ui.showMessage(0, "", null);

        return true;
    }

    private boolean checkPackageVersion(String pVersion, String iVersion)
    {
        // Empty strings fail before any parsing.
        if(pVersion.isEmpty() || iVersion.isEmpty())
            return false;

        long pV = convPackageVersionToLong(pVersion);
        long iV = convPackageVersionToLong(iVersion);

        // Equal versions pass, so the same package can be installed again; an unparsable installed
        // version (-1) passes against a package such as 1203.
        return pV != -1 && pV >= iV;
    }

    /**
     * Expects 'p' at index 0 and 'b' at index 7, with digits between and after them. Example:
     * "p000012b3" gives 12 * 100 + 3 = 1203. A shorter string or non-digit parts give -1.
     */
    private long convPackageVersionToLong(String version)
    {
        final int sIndex = 0;
        final int eIndex = 7;

        // Lowercasing lets a form such as "P000012B3" parse too.
        version = version.toLowerCase();
        try
        {
            if(version.charAt(sIndex) == 'p' && version.charAt(eIndex) == 'b')
            {
                // The six characters between 'p' and 'b' form the major part; everything after 'b'
                // forms the minor part.
                long major = Long.parseLong(version.substring(sIndex + 1, eIndex));
                int minor = Integer.parseInt(version.substring(eIndex + 1));

                return major * 100 + minor;
            }
            else
                return -1;
        }
        catch (IndexOutOfBoundsException | NumberFormatException e)
        {
            return -1;
        }
    }

    private DeviceTree getDevice() throws BootloaderException
    {
        DeviceTree device = null;

        // equalsIgnoreCase returns false for a null selectedFirmware, so a null name goes straight
        // to the prompt below.
        if(UPDATE_SBC.equalsIgnoreCase(selectedFirmware))
        {
            // Cleared first so that a package without any SBC device falls through to asking the
            // user.
            selectedFirmware = null;

            for(int i = 0; i < pack.getInformation().getDeviceCount(); i++)
                if(pack.getInformation().getDevice(i).getType().equalsIgnoreCase("SBC"))
                {
                    selectedFirmware = pack.getInformation().getDevice(i).getName();
                    break;
                }
        }

        if(selectedFirmware == null)
        {
            // The field keeps the resolved name, so later readers such as countProgressComponents
            // use the same device.
            selectedFirmware = ui.getFirmware();

            if(selectedFirmware == null)
            {
                ui.showAndLogMessage(-2, "No firmware selected.", null);
                // -22 means no firmware was chosen, either by argument or by the user.
                throw new BootloaderException(-22);
            }
        }

        try
        {
            device = pack.getDevice(selectedFirmware);
        }
        catch (Exception e)
        {
            ui.showAndLogMessage(-2, "Config file could not be processed.", null);
            // -54 covers any failure to look up the named device in the package.
            throw new BootloaderException(-54);
        }

        return device;
    }

    private int update() throws FirmwarePackageException, IOException, ExecuteIOException,
            quasalor.utilities.Process.ProcessErrorException
    {
        DeviceManager deviceManager = null;

        try
        {
            boolean isLocalhost = false;
            try
            {
                // InetAddress.getByName(null) returns a loopback address, so no host means a local
                // run; an unresolvable host leaves isLocalhost false and is tried over SSH.
                isLocalhost = InetAddress.getByName(hostAddress).isLoopbackAddress();
            }
            catch (UnknownHostException e)
            {}

            if(hostAddress != null && !isLocalhost)
                deviceManager = new SshDevice(hostAddress);
            else
                deviceManager = new LocalDevice();

            DeviceTree device;
            try
            {
                device = getDevice();
            }
            catch (BootloaderException e)
            {
                return e.getErrorCode();
            }

            // Reached if the package lookup returns null instead of throwing.
            if(device == null)
            {
                ui.showAndLogMessage(-2, "No device selected.", null);
                return -21;
            }

            // The installed package version is read from the device only for SBC targets, after
            // the software version check has passed.
            if (!checkVersion(device))
                return -20;
            else if(device.getDevice().getAttribute("device").getValueAsString().equalsIgnoreCase("SBC") &&
                    !checkPackage(deviceManager.getVersion()))
                return -20;

            // Production runs collect the device's variables from the UI before any job runs.
            if(testOption(UPBCOMMAND_PRODUCTION))
                ui.getVariables(device.getDevice());

            // Runs after getDevice, so selectedFirmware is already resolved when the components
            // are counted.
            setupProgress();

            // Copied because the loop consumes one flag per job with remove(0); the field stays
            // intact for countProgressComponents and for later runs.
            ArrayList<Boolean> updateSelection = (this.updateSelection == null) ? null : new ArrayList<>(this.updateSelection);
            FirmwarePackageNode work;

            if(testOption(UPBCOMMAND_PRODUCTION))
                work = device.getProductionByBoardIndex(0);
            else
                work = device.getFirmwaresByBoardIndex(0);

            boolean needRestart = false;

            // Go through the JOBs...
            for(int i = 0; i < work.getNodeCount(); i++)
            {
                // A job runs when the head flag is true; once the flags run out, every remaining
                // job is skipped.
                if((updateSelection != null) ?
                        (!updateSelection.isEmpty() && updateSelection.remove(0)) :
                        work.getNode(i).getAttributeDefault("enabled", "true").getValueAsBoolean())
                {
                    ui.showAndLogMessage(0, "Upgrading software: " + work.getNode(i).getAttribute("description").getValueAsString(), null);
                    ui.showMessage(0, "", null);

                    String fname = work.getNode(i).getAttribute("file").getValueAsString();
                    byte[] bin = null;

                    try
                    {
                        // An empty "file" attribute leaves bin null, so the job's operations start
                        // without input data.
                        if(!fname.isEmpty())
                            bin = pack.getFile(fname);
                    }
                    catch (FileNotFoundException | NoSuchFileException e)
                    {
                        ui.showAndLogMessage(-2, "File not found: " + fname, null);
                        // -12 means the job's file is missing from the package; operations of
                        // earlier jobs have already run.
                        return -12;
                    }

                    // A new factory is created for each job.
                    ComponentFactory compFactory = new ComponentFactory();

                    // Go through all operations in one JOB...
                    int j;
                    // j is declared outside the loop so the UPBSW check after it can tell whether
                    // the job had at least one operation.
                    for(j = 0; j < work.getNode(i).getNodeCount(); j++)
                    {
                        ExecuteComponent comp = compFactory.createComponent(deviceManager, work.getNode(i).getNode(j));

                        // A single unsupported operation aborts the whole run with -60, even part
                        // way through a job.
                        if(comp == null)
                        {
                            ui.showAndLogMessage(-2, "The required controller or programmer is not supported by this software.", null);
                            return -60;
                        }

                        // processInput sees the current bin and processOutput replaces it, so
                        // within a job each data-processing operation feeds the next; each job
                        // starts again from its own file.
                        if (comp instanceof DataProcessorComponent)
                            ((DataProcessorComponent) comp).processInput(work.getNode(i).getNode(j), this, fname, bin);

                        comp.execute(work.getNode(i).getNode(j), this, fname);

                        if (comp instanceof DataProcessorComponent)
                            bin = ((DataProcessorComponent) comp).processOutput(work.getNode(i).getNode(j), this, fname);
                    }

                    // If it was the UPBSW update, then need to restart the application.
                    if(work.getNode(i).getAlias().equalsIgnoreCase("UPBSW") && j > 0)
                        needRestart = true;
                }
            }

            // For SBC targets the package version is written to the device unless versions are
            // ignored; a write failure only warns and the run still succeeds.
            if(device.getDevice().getAttribute("device").getValueAsString().equalsIgnoreCase("SBC"))
            {
                if(!testOption(UPBOPTION_IGNORE_VERSION))
                {
                    try
                    {
                        deviceManager.setVersion(pack.getInformation().getVersion());
                    } catch (IOException e)
                    {
                        ui.showAndLogMessage(-1, "Could not update the package version!", null);
                    }
                }
            }

            ui.showAndLogMessage(1, "Components upgraded successfully.", null);

            // Production runs do not restart UPBSW, even after an UPBSW job.
            if(!testOption(UPBCOMMAND_PRODUCTION) && needRestart)
            {
                ui.showAndLogMessage(0, "Restarting UPBSW...", null);
                deviceManager.restartUPBSW();
            }
        }
        finally
        {
            // Runs on every return above, including the error returns, so the local or SSH device
            // is released.
            if(deviceManager != null)
                deviceManager.close();
        }

        return 0;
    }

    /**
     * Inner class carrying the negative code that update returns in place of throwing.
     */
    public class BootloaderException extends Exception
    {
        private int errorCode;

        public BootloaderException(int errorCode)
        {
            super("Bootloader returned error code " + errorCode);
            this.errorCode = errorCode;
        }

        public int getErrorCode()
        {
            return errorCode;
        }
    }

    /**
     * Set by the --factory_reset argument in ExecBootloader.
     */
    public boolean getIsFactoryResetNeeded() {
        return isFactoryResetNeeded;
    }

    public void setIsFactoryResetNeeded(boolean isFactoryResetNeeded) {
        this.isFactoryResetNeeded = isFactoryResetNeeded;
    }
}

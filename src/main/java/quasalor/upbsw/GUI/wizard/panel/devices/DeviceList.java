package quasalor.upbsw.GUI.wizard.panel.devices;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

import quasalor.protocol.client.lw3.exception.InvalidResponseException;
import quasalor.protocol.client.lw3.exception.UnexpectedResponseException;
import quasalor.upbsw.GUI.datamodel.deviceinfo.DeviceInformation;
import quasalor.upbsw.GUI.datamodel.deviceinfo.DeviceInformationFactory;
import quasalor.upbsw.GUI.datamodel.deviceinfo.exception.DeviceInformationException;
import quasalor.upbsw.GUI.datamodel.deviceinfo.exception.DeviceInformationExceptionReason;
import quasalor.upbsw.GUI.datamodel.devices.DeviceManager;
import quasalor.upbsw.GUI.datamodel.devices.DeviceStatus;
import quasalor.upbsw.GUI.datamodel.devices.library.BootloadInformation;
import quasalor.upbsw.GUI.datamodel.main.RemoteManager;
import quasalor.upbsw.GUI.wizard.panel.options.BootloadDevice;
import quasalor.upbsw.GUI.wizard.panel.options.BootloadDevice.Task;
import quasalor.upbsw.GUI.wizard.panel.options.BootloadDevice.Type;
import quasalor.upbsw.GUI.wizard.panel.options.BootloadInterface;
import quasalor.upbsw.GUI.wizard.panel.options.DiscoveryData;
import quasalor.upbsw.GUI.wizard.panel.options.Protocol;
import quasalor.upbsw.GUI.wizard.panel.options.TcpBootloadInterface;
import quasalor.upbsw.GUI.wizard.panel.options.UartBootloadInterface;
import quasalor.upbsw.tcpdaemon.common.remote.RemoteBoard;
import quasalor.utilities.logger.LwLogger;

/**
 * Keeps a list of boot-loadable devices and their information.
 * 
 */
public class DeviceList
{
    // ////////////////////////////////////////////////////////////
    // Fields
    // ////////////////////////////////////////////////////////////
    /** Synchronization object. */
    private Object sync = new Object();

    /** Label for discovery. */
    private String label;

    /** Factory for the device information. */
    private DeviceInformationFactory infoFactory;

    /** List of devices. */
    private ArrayList<BootloadDevice> devices;

    /** Device information by device. */
    private HashMap<BootloadDevice, DeviceInformation> infos;

    /** Device information errors by device. */
    private HashMap<BootloadDevice, DeviceInformationException> errors;

    /** Default task by device. */
    private HashMap<BootloadDevice, Task> tasks;

    // ////////////////////////////////////////////////////////////
    // Methods: Static
    // ////////////////////////////////////////////////////////////
    /**
     * Returns whether the information retrieval is enabled within the specified
     * device status.
     * 
     * @param status
     *            Status to be checked.
     * @return True if the status is valid, false otherwise.
     */
    public static boolean isStatusEnabled(DeviceStatus status)
    {
        // Only these six statuses enable retrieval; any other status gives false. A null status
        // throws NullPointerException at the switch.
        boolean isEnabled = false;
        switch (status)
        {
            case STARTED:
            {
                isEnabled = true;
                break;
            }
            case CONNECTING:
            {
                isEnabled = true;
                break;
            }
            case CONNECTED:
            {
                isEnabled = true;
                break;
            }
            case OPERATIONAL:
            {
                isEnabled = true;
                break;
            }
            case ETH_BL:
            {
                isEnabled = true;
                break;
            }
            case SERIAL_BL:
            {
                isEnabled = true;
                break;
            }
            default:
            {
                break;
            }
        }

        return (isEnabled);
    }

    /**
     * Returns whether the boot-loading is supported for the specified device
     * type.
     * 
     * @param type
     *            Device type to be checked.
     * @return True if the device type is supported, false otherwise.
     */
    public static boolean isSupported(Type type)
    {
        // Types not listed here, including any added later, are treated as unsupported. A null
        // type throws NullPointerException.
        switch (type)
        {
            case STM32:
            {
                return (true);
            }
            case AM18XX:
            {
                return (true);
            }
            case EXEC:
            {
                return (true);
            }
        }

        return (false);
    }

    /**
     * Returns whether the UPB mode is supported for the specified device type.
     * 
     * @param type
     *            Device type to be checked.
     * @return True if the device type is supported, false otherwise.
     */
    public static boolean isUpbModeSupported(Type type)
    {
        // Only STM32 supports UPB mode; every other type, listed or not, gives false.
        switch (type)
        {
            case STM32:
            {
                return (true);
            }
            case AM18XX:
            {
                return (false);
            }
            case EXEC:
            {
                return (false);
            }
        }

        return (false);
    }

    // ////////////////////////////////////////////////////////////
    // Constructors
    // ////////////////////////////////////////////////////////////
    /**
     * Creates a device list.
     * 
     * @param man
     *            Remote manager used for the information retrieval.
     * @param label
     *            Label used for discovery.
     */
    public DeviceList(RemoteManager man, String label)
    {
        this.label = label;
        this.infoFactory = DeviceInformationFactory.createRemote(man);

        devices = new ArrayList<BootloadDevice>();
        infos = new HashMap<BootloadDevice, DeviceInformation>();
        errors = new HashMap<BootloadDevice, DeviceInformationException>();
        tasks = new HashMap<BootloadDevice, BootloadDevice.Task>();
    }

    // ////////////////////////////////////////////////////////////
    // Methods
    // ////////////////////////////////////////////////////////////
    /**
     * Gets device count in this list.
     * 
     * @return Device count.
     */
    public int getDeviceCount()
    {
        synchronized (sync)
        {
            // Every accessor locks on sync because createList fills these collections while
            // readers may be querying them.
            return (devices.size());
        }
    }

    /**
     * Gets device by index.
     * 
     * @param index
     *            The zero-based index of the device.
     * @return Requested device.
     */
    public BootloadDevice getDevice(int index)
    {
        synchronized (sync)
        {
            // Throws IndexOutOfBoundsException for an index outside 0 to getDeviceCount() - 1.
            return (devices.get(index));
        }
    }

    /**
     * Gets device information for the specified device.
     * 
     * @param device
     *            Device to be queried.
     * @return Collected information.
     */
    public DeviceInformation getInformation(BootloadDevice device)
    {
        synchronized (sync)
        {
            return (infos.get(device));
        }
    }

    /**
     * Gets device information retrieval error for the specified device.
     * 
     * @param device
     *            Device to be queried.
     * @return Error reported during information collection, or null if the
     *         information collection was successful.
     */
    public DeviceInformationException getError(BootloadDevice device)
    {
        synchronized (sync)
        {
            return (errors.get(device));
        }
    }

    /**
     * Gets default task for the specified device.
     * 
     * @param device
     *            Device to be queried.
     * @return Default task for the device.
     */
    public Task getDefaultTask(BootloadDevice device)
    {
        synchronized (sync)
        {
            // Returns null when no upgrade is needed, when the status matched no case, or when the
            // device is not in this list.
            return (tasks.get(device));
        }
    }

    // ------------------------------------------------------------
    // Methods: Creating list
    // ------------------------------------------------------------
    /**
     * Creates the list of devices.
     * 
     * @param devMan
     *            Device manager containing the device instances.
     * @param progress
     *            Progress listener for the creation.
     * @throws InterruptedException
     *             If the device list creation is interrupted.
     */
    public void createList(DeviceManager devMan, ProgressListener progress)
            throws InterruptedException
    {
        // Calculate progress
        int total = 0, completed = 0;
        // The total counts every board, including those later skipped on error or left out as
        // unsupported.
        for (String type : devMan.getBoardTypes())
        {
            total += devMan.getBoardCount(type);
        }

        // Create list
        progress.progressStarted(total);
        synchronized (sync)
        {
            // The list is rebuilt from scratch, so devices from an earlier discovery do not
            // remain.
            devices.clear();
            infos.clear();
            errors.clear();
            tasks.clear();
        }

        for (String type : devMan.getBoardTypes())
        {
            int count = devMan.getBoardCount(type);
            // A type with a single board uses index 0. With several boards the indices run from 1
            // to count; for example, count 3 gives 1, 2, 3. A count of 0 runs no iterations.
            for (int i = (count == 1) ? 0 : 1; i <= ((count == 1) ? 0 : count); i++)
            {
                // Check progress
                if (progress.progressInterrupted())
                    throw (new InterruptedException());

                // Get device information
                RemoteBoard board = new RemoteBoard(type, i);

                BootloadInformation info;
                try
                {
                    info = devMan.getBootloadInformation(board);
                }
                catch (IOException | InterruptedException
                        | InvalidResponseException
                        | UnexpectedResponseException e)
                {
                    LwLogger.logException(e);
                    // A skipped board does not increment completed, so the last progress update
                    // can stay below total.
                    continue; // Skipping the board
                }

                // Unsupported boards are not added, but still counted
                BootloadDevice device = createDevice(board, info);
                if (device != null)
                {
                    // The status is read only for supported devices, after the board has passed
                    // createDevice.
                    DeviceStatus status = devMan.getBoardStatus(board);

                    // Add device to the list
                    synchronized (sync)
                    {
                        devices.add(device);
                        infos.put(device, createInfo(device, status));
                        // Without a live link, INSTALL is forced and the upgrade check is not run.
                        tasks.put(
                                device,
                                devMan.isLinkAlive() ? createTask(device, status)
                                        : Task.INSTALL);
                        // This must come after infos.put, because updateDiscoveryData reads the
                        // stored information.
                        updateDiscoveryData(device);
                    }
                }

                // Update progress
                completed++;
                progress.progressUpdate(completed);
            }
        }
        progress.progressEnded();
    }

    /**
     * Updates the list.
     * 
     * @param board
     *            The board which status changed.
     * @param status
     *            The new status.
     * @return The device if the update has succeeded, otherwise null.
     */
    public BootloadDevice updateList(RemoteBoard board, DeviceStatus status)
    {
        // Only devices with a TCP interface can match, since only that interface carries a
        // RemoteBoard. The first match wins.
        BootloadDevice device = null;
        synchronized (sync)
        {
            for (BootloadDevice item : devices)
            {
                BootloadInterface iFace = item.getInterface();
                if (iFace instanceof TcpBootloadInterface)
                {
                    if (board.equals(((TcpBootloadInterface) iFace).getBoard()))
                    {
                        device = item;
                        break;
                    }
                }
            }
        }

        if (device == null)
            return (null);

        // Order matters: the task is derived from the refreshed information, and the discovery
        // data reads it too.
        synchronized (sync)
        {
            updateInfo(device, status);
            updateTask(device, status);
            updateDiscoveryData(device);
        }

        return (device);
    }

    /**
     * Updates the list for the specified board using UPB mode information
     * retrieval and the strict upgrade check.
     * 
     * @param board
     *            The board to be updated.
     * @return The device if found, otherwise null.
     */
    public BootloadDevice manualUpdateList(RemoteBoard board)
    {
        BootloadDevice device = null;
        synchronized (sync)
        {
            for (BootloadDevice item : devices)
            {
                BootloadInterface iFace = item.getInterface();
                if (iFace instanceof TcpBootloadInterface)
                {
                    if (board.equals(((TcpBootloadInterface) iFace).getBoard()))
                    {
                        device = item;
                        break;
                    }
                }
            }
        }

        if (device == null)
            return (null);

        // Same order as updateList, but it uses the UPB-mode query and the strict check, whatever
        // the current status.
        synchronized (sync)
        {
            manualInfo(device);
            manualTask(device);
            updateDiscoveryData(device);
        }

        return (device);
    }

    // ------------------------------------------------------------
    // Methods: Creating data
    // ------------------------------------------------------------
    /**
     * Creates a boot-loadable device.
     * 
     * @param board
     *            Board instance.
     * @param info
     *            Information for the board.
     * @return Boot-loadable device instance or null for unsupported boards.
     */
    private BootloadDevice createDevice(RemoteBoard board,
            BootloadInformation info)
    {
        // Parse board type
        BootloadDevice device = new BootloadDevice();
        // An unrecognised type string yields null, so the board is not added to the list.
        Type type = Type.parseString(info.getType());
        if (type == null)
            return (null);
        device.setType(type);

        // Set parameters
        device.setSyncGroup(info.getSyncGroup());
        device.setDetectedName(info.getFirmwareName());
        // The TCP interface keeps the RemoteBoard. updateList matches on it, and doDeviceInfo
        // casts the connection back to this class.
        device.setInterface(new TcpBootloadInterface(info.getIpAddress(), 6107,
                board));
        // The protocol is always set to LW3; it is not read from the board.
        device.setProtocol(Protocol.LW3); // Assuming LW3

        String comPort = info.getComPort();
        if (comPort != null)
        {
            // The serial link is opened at a fixed 115200 baud.
            device.setUpbInterface(new UartBootloadInterface(info.getComPort(),
                    115200));
        }
        else
        {
            // If the COM port is null, the attached serial device cannot be
            // used in the UPB mode
            device.setUpbInterface(null);
        }

        return (device);
    }

    /**
     * Creates device information instance for the specified device.
     * 
     * @param device
     *            Device to be queried.
     * @param status
     *            Tells the status of the board.
     * @return Created instance.
     */
    private DeviceInformation createInfo(BootloadDevice device,
            DeviceStatus status)
    {
        DeviceInformation info = infoFactory.create(device.getInterface(),
                device.getProtocol());
        // Only OPERATIONAL boards are queried. The other five enabled statuses are marked as
        // CONNECTION errors, and any other status leaves the new information untouched with no
        // error recorded.
        switch (status)
        {
            case STARTED:
            {
                doErrorInfo(device, info);
                break;
            }
            case CONNECTING:
            {
                doErrorInfo(device, info);
                break;
            }
            case CONNECTED:
            {
                doErrorInfo(device, info);
                break;
            }
            case OPERATIONAL:
            {
                doDeviceInfo(device, info);
                break;
            }
            case ETH_BL:
            {
                doErrorInfo(device, info);
                break;
            }
            case SERIAL_BL:
            {
                doErrorInfo(device, info);
                break;
            }
            default:
            {
                break;
            }
        }

        return (info);
    }

    /**
     * Updates the specified device information with the specified status.
     * 
     * @param device
     *            Device to be queried.
     * @param status
     *            Tells the status of the board.
     */
    private void updateInfo(BootloadDevice device, DeviceStatus status)
    {
        // Retrieve current information
        errors.remove(device);
        // The old error is dropped first so that a successful OPERATIONAL query leaves none
        // behind. An unknown device still has its error removed before the return.
        DeviceInformation info = infos.get(device);
        if (info == null)
            return;

        // Update information
        switch (status)
        {
            case STARTED:
            {
                doErrorInfo(device, info);
                break;
            }
            case CONNECTING:
            {
                doErrorInfo(device, info);
                break;
            }
            case CONNECTED:
            {
                doErrorInfo(device, info);
                break;
            }
            case OPERATIONAL:
            {
                doDeviceInfo(device, info);
                break;
            }
            case ETH_BL:
            {
                doErrorInfo(device, info);
                break;
            }
            case SERIAL_BL:
            {
                doErrorInfo(device, info);
                break;
            }
            default:
            {
                break;
            }
        }
    }

    /**
     * Updates the specified device information in UPB mode.
     * 
     * @param device
     *            Device to be queried.
     */
    private void manualInfo(BootloadDevice device)
    {
        // Retrieve current information
        errors.remove(device);
        DeviceInformation info = infos.get(device);
        if (info == null)
            return;

        // Always passes true, so a successful UPB query clears the device's error.
        doUpbDeviceInfo(device, info, true);
    }

    /**
     * Sets error information to the specified information.
     * 
     * @param device
     *            Device to be queried.
     * @param info
     *            Information to be updated.
     */
    private void doErrorInfo(BootloadDevice device, DeviceInformation info)
    {
        // Both the information's error state and a CONNECTION error entry are set, so readers of
        // either see the failure.
        infoFactory.setErrorState(info);
        errors.put(device, new DeviceInformationException(
                DeviceInformationExceptionReason.CONNECTION));
    }

    /**
     * Updates specified information with the operational device data.
     * 
     * @param device
     *            Device to be queried.
     * @param info
     *            Information to be updated.
     */
    private void doDeviceInfo(BootloadDevice device, DeviceInformation info)
    {
        // The support check runs before the cast below, so unsupported types never reach the
        // remote query.
        if (!isSupported(device.getType()))
            return; // Information of unsupported boards cannot be collected

        // This relies on the information having been created from the device's
        // TcpBootloadInterface in createInfo.
        RemoteBoard board = ((TcpBootloadInterface) info.getConnection())
                .getBoard();

        // Locking the shared factory serialises remote queries from concurrent list updates.
        synchronized (infoFactory)
        {
            try
            {    // Retrieve remote information
                infoFactory.update(info, false, true);
            }
            catch (DeviceInformationException e)
            {
                // The information object stays in infos even after a failure; only the error entry
                // records the failure.
                errors.put(device, e);// Report and continue
                LwLogger.logWarning("Board " + board + " reported: "
                        + e.getMessage());
            }
        }
    }

    /**
     * Updates specified information in UPB mode.
     * 
     * @param device
     *            Device to be queried.
     * @param info
     *            Information to be updated.
     * @param removeErrors
     *            Whether to clear the device error after a successful update.
     */
    private void doUpbDeviceInfo(BootloadDevice device,
            DeviceInformation info,
            boolean removeErrors)
    {
        if (!isSupported(device.getType()))
            return; // Information of unsupported boards cannot be collected

        RemoteBoard board = ((TcpBootloadInterface) info.getConnection())
                .getBoard();
        synchronized (infoFactory)
        {
            try
            {
                // The flags are the reverse of those doDeviceInfo passes to update.
                infoFactory.update(info, true, false);
                
                if (removeErrors)
                {
                    try
                    {
                        // The 500 ms pause holds the factory lock, so other queries wait for it.
                        // An interruption only cuts the pause short, and the error is still
                        // cleared.
                        Thread.sleep(500);
                    }
                    catch (InterruptedException e)
                    {
                    }

                    errors.remove(device);
                }
            }
            catch (DeviceInformationException e)
            {
                // A failure keeps or replaces the error entry, even when removeErrors is true.
                errors.put(device, e);// Report and continue
                LwLogger.logWarning("Board " + board + " reported: "
                        + e.getMessage());
            }
        }
    }

    // ------------------------------------------------------------
    // Methods: Default tasks
    // ------------------------------------------------------------
    /**
     * Creates default task for the device.
     * 
     * @param device
     *            Device to be queried.
     * @param status
     *            Current status of the device.
     * @return Default task.
     */
    private Task createTask(BootloadDevice device, DeviceStatus status)
    {
        Task task = null;

        // Retrieve device information
        DeviceInformation info = infos.get(device);
        // This is not reached from createList, which stores the information before building the
        // task.
        if (info == null)
            return (task);

        // Get default task
        switch (status)
        {
            // Every enabled status runs the same check; any other status yields no default task.
            case STARTED:
            {
                task = doUpgradeCheck(info, device.getType());
                break;
            }
            case CONNECTING:
            {
                task = doUpgradeCheck(info, device.getType());
                break;
            }
            case CONNECTED:
            {
                task = doUpgradeCheck(info, device.getType());
                break;
            }
            case OPERATIONAL:
            {
                task = doUpgradeCheck(info, device.getType());
                break;
            }
            case ETH_BL:
            {
                task = doUpgradeCheck(info, device.getType());
                break;
            }
            case SERIAL_BL:
            {
                task = doUpgradeCheck(info, device.getType());
                break;
            }
            default:
            {
                break;
            }
        }

        return (task);
    }

    /**
     * Updates default task for the specified device.
     * 
     * @param device
     *            Device to be queried.
     * @param status
     *            Current status of the device.
     */
    private void updateTask(BootloadDevice device, DeviceStatus status)
    {
        Task task = null;

        // Retrieve device information
        DeviceInformation info = infos.get(device);
        // An unknown device leaves tasks unchanged. A known device with a non-matching status gets
        // a null task stored.
        if (info == null)
            return;

        // Get default task
        switch (status)
        {
            case STARTED:
            {
                task = doUpgradeCheck(info, device.getType());
                break;
            }
            case CONNECTING:
            {
                task = doUpgradeCheck(info, device.getType());
                break;
            }
            case CONNECTED:
            {
                task = doUpgradeCheck(info, device.getType());
                break;
            }
            case OPERATIONAL:
            {
                task = doUpgradeCheck(info, device.getType());
                break;
            }
            case ETH_BL:
            {
                task = doUpgradeCheck(info, device.getType());
                break;
            }
            case SERIAL_BL:
            {
                task = doUpgradeCheck(info, device.getType());
                break;
            }
            default:
            {
                break;
            }
        }

        // Update task
        tasks.put(device, task);
    }

    /**
     * Updates default task for the specified device using the strict check.
     * 
     * @param device
     *            Device to be queried.
     */
    private void manualTask(BootloadDevice device)
    {
        Task task = null;

        // Retrieve device information
        DeviceInformation info = infos.get(device);
        // An unknown device leaves tasks unchanged.
        if (info == null)
            return;

        // Get default task
        task = doStrictUpgradeCheck(info, device.getType());

        // Update task
        tasks.put(device, task);
    }

    /**
     * Returns the default task based on the information.
     * 
     * @param info
     *            Information to be checked.
     * @param deviceType
     *            Type of the device.
     * @return Default task or null if no upgrade needed.
     */
    private Task doUpgradeCheck(DeviceInformation info, Type deviceType)
    {
        // When the information could not be collected, no task is suggested.
        if (!info.isSuccessful())
            return (null);

        // Check for firmware update
        boolean updateBootloader = false;
        // A null array or null entries count as up to date.
        for (int j = 0; (info.getBootloaderFirmwares() != null)
                && (j < info.getBootloaderFirmwares().length); j++)
        {
            if ((info.getBootloaderFirmwares()[j] != null)
                    && !info.getBootloaderFirmwares()[j].isUpToDate())
            {
                updateBootloader = true;
                break;
            }
        }
        boolean updateFirmwares = false;
        for (int j = 0; (info.getFirmwares() != null)
                && (j < info.getFirmwares().length); j++)
        {
            if ((info.getFirmwares()[j] != null)
                    && !info.getFirmwares()[j].isUpToDate())
            {
                updateFirmwares = true;
                break;
            }
        }

        if (!updateBootloader && !updateFirmwares)
            return (null);

        // AM18XX can update the bootloader alone. If both the bootloader and the firmware are
        // outdated, INSTALL; bootloader only, UPDATE_BOOTLOADER; firmware only, UPDATE.
        if (Type.AM18XX.equals(deviceType))
        {
            if (updateBootloader && updateFirmwares)
                return (Task.INSTALL);
            else if (updateBootloader)
                return (Task.UPDATE_BOOTLOADER);
            else if (updateFirmwares)
                return (Task.UPDATE);
            else
                return (null);
        }
        else
        {
            // Other types have no bootloader-only task, so any outdated bootloader means INSTALL.
            if (updateBootloader)
                return (Task.INSTALL);
            else
                return (Task.UPDATE);
        }
    }

    /**
     * Returns the default task based on the information. The decision is stricter as
     * the {@link #doUpgradeCheck(DeviceInformation, Type)} which does before.
     * 
     * @param info
     *            Information to be checked.
     * @param deviceType
     *            Type of the device.
     * @return Default task.
     */
    private Task doStrictUpgradeCheck(DeviceInformation info, Type deviceType)
    {
        // Install is needed if device connection cannot be established
        if (!info.isSuccessful())
            return (Task.INSTALL);

        // This differs from doUpgradeCheck only for unsuccessful information, which gives INSTALL
        // here instead of null.
        return (doUpgradeCheck(info, deviceType));
    }

    // ------------------------------------------------------------
    // Methods: Update discovery data
    // ------------------------------------------------------------
    /**
     * Updates discovery data for the specified device.
     * 
     * @param device
     *            Device to be updated.
     */
    private void updateDiscoveryData(BootloadDevice device)
    {
        // A device without information falls back to its detected name and a null serial.
        DeviceInformation info = infos.get(device);

        // The name reported by the device wins only when the query succeeded and returned a name.
        String deviceName = ((info != null) && info.isSuccessful() && (info.getName() != null)) ? info
                .getName() : device.getDetectedName();
        // The serial is kept only from a successful query; otherwise it is null.
        String deviceSerial = ((info != null) && info.isSuccessful()) ? info
                .getSerial() : null;

        device.setDeviceInfo(false);
        // Writing the chosen name back makes it the fallback for later failed updates.
        device.setDetectedName(deviceName);
        device.setDiscoveryData(new DiscoveryData(label, deviceName,
                deviceSerial));
    }
}

/*
 * Implements Device for boards reached through a bootloader over USB or Ethernet. It prepares
 * three BootloadTasks whose options join a fixed command string with interface arguments, and
 * subclasses supply runTask to execute them. connect runs the bootload task, then the info task,
 * which carries the InformationAcquisitor. getName, getSerial, getFirmwares and getUPBFirmware
 * read that acquisitor, so they depend on a successful connect. Concurrent connects that share a
 * connection key are serialized through a static per-key lock map. Factory reset, backup, restore
 * and part number throw IMPLEMENT.
 */
package quasalor.upbsw.GUI.datamodel.deviceinfo.device;

import java.util.ArrayList;
import java.util.HashMap;

import quasalor.stm32upb.datastruct.FVS;
import quasalor.stm32upb.datastruct.uid.UID;
import quasalor.stm32upb.datastruct.uid.UIDVersion10;
import quasalor.stm32upb.datastruct.uid.UIDVersion11;
import quasalor.stm32upb.datastruct.uid.UIDVersion12;
import quasalor.stm32upb.datastruct.uid.UIDVersion13;
import quasalor.stm32upb.deviceinfo.InformationAcquisitor;
import quasalor.upbsw.GUI.datamodel.deviceinfo.exception.DeviceInformationException;
import quasalor.upbsw.GUI.datamodel.deviceinfo.exception.DeviceInformationExceptionReason;
import quasalor.upbsw.GUI.datamodel.task.BootloadTask;
import quasalor.upbsw.GUI.datamodel.task.BootloadTaskType;
import quasalor.upbsw.GUI.wizard.panel.options.BootloadInterface;
import quasalor.upbsw.GUI.wizard.panel.options.EthBootloadInterface;
import quasalor.upbsw.GUI.wizard.panel.options.UsbBootloadInterface;

public abstract class AbstractUpbDevice implements Device {
    
    /**
     * Fixed argument value of reset operation.
     */
    public static final String RESET = "STM32UPB; --reset; --quiet;";
    
    /**
     * Fixed argument value of entering bootload mode operation.
     */
    public static final String BOOTLOAD = "STM32UPB; --reset; --no_execute; --quiet;";
    
    /**
     * Fixed argument value of information acquisition.
     */
    public static final String INFO = "STM32UPB; --device_info; --no_execute; --quiet;";
    
    /**
     * Fixed argument value of the ethernet device interface.
     */
    public static final String ETH_DEVICE = "--address; %s";
    
    /**
     * Fixed argument value of the USB device interface.
     */
    public static final String USB_DEVICE = "--device; %s; --serial; %s";
    
    /**
     * Holds one lock object per connection key, shared by all instances; reads and writes happen
     * while synchronized on the map itself.
     */
    protected static HashMap<String, Object> semaphores = new HashMap<>();
    
    /**
     * Key into semaphores: the USB device name and serial joined with no separator, or the
     * Ethernet address.
     */
    protected String connection;
    
    protected BootloadTask resetTask;
    
    protected BootloadTask bootloadTask;
    
    protected BootloadTask infoTask;
    
    /**
     * Only infoTask is given this acquisitor; the device getters read their data from it.
     */
    protected InformationAcquisitor ia;
    
    protected BootloadInterface bootloadInterface;
    
    /**
     * Constructor with information acquisitor.
     * @param bootloadInterface the interface info
     */
    protected AbstractUpbDevice(UsbBootloadInterface bootloadInterface) {
        this.bootloadInterface = bootloadInterface;
        connection = bootloadInterface.getDeviceName() + bootloadInterface.getDeviceSerial();
        ia = new InformationAcquisitor();
        // For name "X" and serial "123" this gives "--device; X; --serial; 123". It is appended
        // directly after each command string's trailing ';'.
        String opts = String.format(USB_DEVICE, bootloadInterface.getDeviceName(), bootloadInterface.getDeviceSerial());
        setupResetTask(opts);
        setupBootloadTask(opts);
        setupInfoTask(opts);
    }
    
    /**
     * Constructor with information acquisitor.
     * @param bootloadInterface the interface info
     */
    protected AbstractUpbDevice(EthBootloadInterface bootloadInterface) {
        this.bootloadInterface = bootloadInterface;
        connection = bootloadInterface.getAddress();
        ia = new InformationAcquisitor();
        String opts = String.format(ETH_DEVICE, bootloadInterface.getAddress());
        setupResetTask(opts);
        setupBootloadTask(opts);
        setupInfoTask(opts);
    }
    
    /**
     * Setup info bootload task.
     * @param opts which interface used
     */
    protected void setupInfoTask(String opts) {
        infoTask = new BootloadTask();
        // All three tasks use type UPDATE; only their option strings differ.
        infoTask.setType(BootloadTaskType.UPDATE);
        infoTask.setOptions(INFO + opts);
        infoTask.setInformationAcquisitor(ia);
    }
    
    /**
     * Setup reset task.
     * @param opts which interface used
     */
    protected void setupResetTask(String opts) {
        resetTask = new BootloadTask();
        resetTask.setType(BootloadTaskType.UPDATE);
        resetTask.setOptions(RESET + opts);
    }
    
    /**
     * Setup bootloader functionality.
     * @param opts which interface used
     */
    protected void setupBootloadTask(String opts) {
        bootloadTask = new BootloadTask();
        bootloadTask.setType(BootloadTaskType.UPDATE);
        bootloadTask.setOptions(BOOTLOAD + opts);
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    public void connect() throws DeviceInformationException {
        Object semaphore;
        // Lookup-or-create happens under the map lock, so two threads with the same key always get
        // the same lock object.
        synchronized (semaphores) {
            semaphore = semaphores.get(connection);
            if (semaphore == null) {
                semaphore = new Object();
                semaphores.put(connection, semaphore);
            }
        }
        // A second connect to the same key waits here until the first finishes; different keys
        // proceed in parallel.
        synchronized (semaphore) {
            if (!runTask(bootloadTask)) {
                throw new DeviceInformationException(DeviceInformationExceptionReason.CONNECTION);
            }
            try {
                // Waits one second between the bootload task and the info task.
                Thread.sleep(1000);
            } catch (InterruptedException ie) {
                // Restores the interrupt flag before reporting the failure as CONNECTION.
                Thread.currentThread().interrupt();
                throw new DeviceInformationException(DeviceInformationExceptionReason.CONNECTION);
            }
            if (!runTask(infoTask)) {
                throw new DeviceInformationException(DeviceInformationExceptionReason.RESPONSE, "WrongResponse #1");
            }
        }
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    public void close() {
    }
    
    @Override
    public BootloadInterface getConnectionInfo() {
        return bootloadInterface;
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    public String getName() throws DeviceInformationException {
        // Returns whatever device information the acquisitor holds; it depends on a prior
        // successful connect.
        return ia.getDeviceInformation();
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    public String getSerial() throws DeviceInformationException {
        // Returns from the first non-null UID whose name matches getName() ignoring case; getName
        // is called again for each non-null entry.
        UID[] uids = ia.getBoardInformation();
        for (int i = 0; i < uids.length; i++) {
            UID uid = uids[i];
            if (uid != null) {
                if (uid.getName().equalsIgnoreCase(getName())) {
                    int uidVersion = uid.getVersion();
                    // UID versions 1.0 (0x10) to 1.3 (0x13)
                    switch (uidVersion) {
                        case UIDVersion10.UID_VERSION:
                            return ((UIDVersion10)uid).getSerialNumber();
                        case UIDVersion11.UID_VERSION:
                        case UIDVersion12.UID_VERSION:
                        case UIDVersion13.UID_VERSION:
                            return ((UIDVersion11)uid).getProductSerial();
                    }
                }
            }
        }
        // Reached when no UID matches the name or no matching UID has a handled version.
        throw new DeviceInformationException(DeviceInformationExceptionReason.RESPONSE, "Can't get UPB Device serial.");
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    public String getPartNumber() throws DeviceInformationException {
        throw new DeviceInformationException(DeviceInformationExceptionReason.IMPLEMENT);
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    public String[][] getFirmwares() throws DeviceInformationException {
        // Builds one array per non-null UID, in board order, with entries like "1.4 r7";
        // FirmwareProcessor.getSimpleVersion strips those back to "1.4".
        ArrayList<String[]> fws = new ArrayList<>();
        UID[] uids = ia.getBoardInformation();
        for (int i = 0; i < uids.length; i++) {
            UID uid = uids[i];
            if (uid != null) {
                FVS fvs = uid.getFirmwareVersionStorage();
                String[] fwArray = new String[fvs.getBlockCount()];
                for (int j = 0; j < fwArray.length; j++) {
                    fwArray[j] = fvs.getVersionAsString(j) + " r" + fvs.getRevision(j);
                }
                fws.add(fwArray);
            }
        }
        // Thrown only when no UID is non-null; a UID with zero blocks still adds an empty array.
        if (fws.isEmpty()) {
            throw new DeviceInformationException(DeviceInformationExceptionReason.RESPONSE, "Firmware Version Storage is empty.");
        }
        return fws.toArray(new String[0][]);
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    public String getUPBFirmware() throws DeviceInformationException {
        return ia.getBootloaderInformation().getBootloaderVersionAsString();
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    public void reset() throws DeviceInformationException {
        // A false result from runTask maps to SEND here, while connect maps the same bootload
        // failure to CONNECTION.
        if (!runTask(resetTask)) {
            throw new DeviceInformationException(DeviceInformationExceptionReason.SEND);
        }
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    public void enterBootloadMode() throws DeviceInformationException {
        if (!runTask(bootloadTask)) {
            throw new DeviceInformationException(DeviceInformationExceptionReason.SEND);
        }
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    public void restoreFactoryDefaults() throws DeviceInformationException {
        throw new DeviceInformationException(DeviceInformationExceptionReason.IMPLEMENT);
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    public String backup() throws DeviceInformationException {
        throw new DeviceInformationException(DeviceInformationExceptionReason.IMPLEMENT);
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    public void restore(String restoreData) throws DeviceInformationException {
        throw new DeviceInformationException(DeviceInformationExceptionReason.IMPLEMENT);
    }
    
    /**
     * Subclasses execute the given task and return whether it succeeded; connect, reset and
     * enterBootloadMode depend on it.
     */
    protected abstract boolean runTask(BootloadTask task) throws DeviceInformationException;
    
}

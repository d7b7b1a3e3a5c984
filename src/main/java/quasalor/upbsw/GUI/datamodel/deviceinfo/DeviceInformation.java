package quasalor.upbsw.GUI.datamodel.deviceinfo;

import quasalor.upbsw.GUI.datamodel.deviceinfo.firmware.FirmwareInformation;
import quasalor.upbsw.GUI.wizard.panel.options.BootloadInterface;
import quasalor.upbsw.GUI.wizard.panel.options.Protocol;

/**
 * This class stores the information collected about a device by the
 * {@link DeviceInformationFactory}.
 *
 */
public class DeviceInformation {

    /**
     * This is the interface given at creation, returned unchanged by getConnection().
     */
    private BootloadInterface connData;

    /**
     * The protocol which was used to communicate on the connection.
     */
    private Protocol protocol;

    /**
     * The name of the device.
     */
    private String name;

    /**
     * The serial of the device.
     */
    private String serial;

    /**
     * The firmware information of the device.
     */
    private FirmwareInformation[] firmwares;

    /**
     * The bootloader firmware information of the device.
     */
    private FirmwareInformation[] bootloaderFirmwares;

    /**
     * The information about the bootloadable situation of the device.
     */
    private boolean bootloadMode;

    /**
     * Stores whether factory defaults are forced on the device.
     */
    private boolean factoryForced;

    /**
     * Stores whether the device requires a critical change action.
     */
    private boolean criticalChange;

    /**
     * State of processed.
     */
    private volatile boolean isProcessed = false;

    /**
     * State of successful processed.<br>
     * This value is not matters when the {@link #isProcessed} is {@code false}.
     */
    private volatile boolean isSuccessful = false;

    /**
     * Class constructor.
     *
     * @param connData
     *            The interface of the device.
     * @param protocol
     *            The protocol used to communicate with the device.
     */
    DeviceInformation(BootloadInterface connData, Protocol protocol) {
        // The constructor is package-private, so instances come from DeviceInformationFactory.
        // Every field except connection and protocol stays null or false until update fills it.
        this.connData = connData;
        this.protocol = protocol;
    }

    /**
     * If the processing of the information is done, this field is {@code true},
     * otherwise it is {@code false}.
     *
     * @return {@code true} if the processing is done,
     *         {@code false} otherwise.
     */
    public boolean isProcessed() {
        // Read this before the other getters. The volatile write of true happens after update has
        // set the other fields, so a thread that sees true also sees those values.
        return isProcessed;
    }

    /**
     * Sets the {@code processed} value of the information.
     *
     * @param isProcessed
     *            The new value.
     */
    void setProcessed(boolean isProcessed) {
        this.isProcessed = isProcessed;
    }

    /**
     * If the state of the information is great, this field is {@code true},
     * otherwise it is {@code false}.
     *
     * @return {@code true} if the information was collected successfully,
     *         {@code false} otherwise.
     */
    public boolean isSuccessful() {
        return isSuccessful;
    }

    /**
     * Sets the {@code successful} value of the information.
     *
     * @param isSuccessful
     *            The new value.
     */
    public void setSuccessful(boolean isSuccessful) {
        // Unlike the other setters this one is public. The factory's update still overwrites it on
        // every run.
        this.isSuccessful = isSuccessful;
    }

    /**
     * Gives back the device's interface.
     *
     * @return The device's interface.
     */
    public BootloadInterface getConnection() {
        return connData;
    }

    /**
     * Gives back the protocol which was used to communicate on the
     * connection.
     *
     * @return The protocol which was used to communicate on the connection.
     */
    public Protocol getProtocol() {
        return protocol;
    }

    /**
     * Gives back the device's name.
     *
     * @return The device's name.
     *
     * @see #isSuccessful()
     */
    public String getName() {
        // This stays null until an update has read it from a connected device.
        return name;
    }

    void setName(String name) {
        this.name = name;
    }

    /**
     * Gives back the device's serial.
     *
     * @return The device's serial.
     *
     * @see #isSuccessful()
     */
    public String getSerial() {
        return serial;
    }

    void setSerial(String serial) {
        this.serial = serial;
    }

    /**
     * Gives back the device's firmwares.
     *
     * @return The firmwares list.
     *
     * @see #isSuccessful()
     */
    public FirmwareInformation[] getFirmwares() {
        // The stored array itself is returned, not a copy.
        return firmwares;
    }

    void setFirmwares(FirmwareInformation[] firmwares) {
        this.firmwares = firmwares;
    }

    /**
     * Gives back the device's bootloader firmwares.
     *
     * @return The bootloader firmwares list.
     *
     * @see #isSuccessful()
     */
    public FirmwareInformation[] getBootloaderFirmwares() {
        return bootloaderFirmwares;
    }

    void setBootloaderFirmwares(FirmwareInformation[] bootloaderFirmwares) {
        this.bootloaderFirmwares = bootloaderFirmwares;
    }

    /**
     * Gives back the device's bootloadable status.
     *
     * @return {@code true} if the device is in bootloadable mode,
     *         {@code false} otherwise.
     *
     * @see #isSuccessful()
     */
    public boolean isBootloadMode() {
        return bootloadMode;
    }

    void setBootloadMode(boolean bootloadMode) {
        this.bootloadMode = bootloadMode;
    }

    /**
     * Gives back whether factory defaults are forced on the device.
     *
     * @return {@code true} if factory defaults are forced,
     *         {@code false} otherwise.
     *
     * @see #isSuccessful()
     * @see #isBootloadMode()
     */
    public boolean isFactoryDefaultsForced() {
        return factoryForced;
    }

    void setFactoryForced(boolean factoryForced) {
        this.factoryForced = factoryForced;
    }

    /**
     * Gives back whether there was a critical change, which means the
     * programmer has to stop immediately, not only ask about it.
     *
     * @return {@code true} there is a critical situation,{@code false} otherwise
     */
    public boolean isCriticalChange() {
        return criticalChange;
    }

    void setCriticalChange(boolean criticalChange) {
        this.criticalChange = criticalChange;
    }
}

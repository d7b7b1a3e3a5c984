package quasalor.stm32upb.device.usb;

import java.net.SocketException;
import java.util.ArrayList;

import quasalor.stm32upb.component.bootctrl.BootCtrl;
import quasalor.stm32upb.device.AbstractDatagramSocket;
import quasalor.stm32upb.device.DeviceManager;
import quasalor.stm32upb.fileioctrl.FileIOCtrlException;
import quasalor.usbhidapi.wrapper.UsbHidDevice;
import quasalor.usbhidapi.wrapper.UsbHidDeviceManager;
import quasalor.usbhidapi.wrapper.exceptions.HidException;

/**
 * USB Device Manager manages USBFlashInterface
 *
 */
public class USBDeviceManager extends DeviceManager {

    private static final String STR_MANUFACTURER = "quasalor";
    private static final String STR_BOOTLOAD_MODE = "UPB_";

    /**
     * Search for specific USB Device
     * @param productString The Hid product string record
     * @param serialNumber The Hid serial number record
     * @return The Hid Device or null
     * @throws HidException
     */
    public static UsbHidDevice searchDevice(String productString, String serialNumber) throws HidException {
        if (productString!=null && productString.startsWith(STR_BOOTLOAD_MODE))
            productString = productString.substring(STR_BOOTLOAD_MODE.length());
        UsbHidDevice device = null;
        UsbHidDevice[] devices = UsbHidDeviceManager.getInstance().enumerate((short)0, (short)0);
        for (UsbHidDevice item : devices) {
            if (item.getManufacturerString().equalsIgnoreCase(STR_MANUFACTURER) &&
                    item.getProductString().startsWith(STR_BOOTLOAD_MODE) &&
                    ((item.getProductString().startsWith(STR_BOOTLOAD_MODE)) ? (productString==null || item.getProductString().substring(STR_BOOTLOAD_MODE.length()).equalsIgnoreCase(productString)) : (productString==null || item.getProductString().equalsIgnoreCase(productString))) &&
                    (serialNumber==null || isSerialNumberIdentical(serialNumber, item.getSerialNumber()))) {
                device = item;
                break;
            }
        }
        return device;
    }


    /**
     * Detect all quasalor USB devices
     * @param devman The list to add the devices to, or null to create a new one
     * @return The list with the detected devices added
     */
    public static ArrayList<UsbHidDevice> detectDevices(ArrayList<UsbHidDevice> devman) throws HidException {
        UsbHidDevice[] devices = UsbHidDeviceManager.getInstance().enumerate((short)0, (short)0);
        if (devman==null)
            devman = new ArrayList<>();
        // Add the currently available devices
        for (UsbHidDevice device : devices) {
            if (device.getManufacturerString().equalsIgnoreCase(STR_MANUFACTURER))
                devman.add(device);
        }
        return devman;
    }

    /**
     * Compare is a two string to compare are identical.
     * If the string length differs, which is longer then starts with the
     * shorter one?
     *
     * @param firstString First string to be compared
     * @param secondString Second string to be compared.
     * @return True if equal
     */
    private static boolean isSerialNumberIdentical(String firstString, String secondString) {
        if (firstString.length() > secondString.length()) {
            return firstString.startsWith(secondString);
        } else {
            return secondString.startsWith(firstString);
        }
    }

    // -------------------------------------------------------------------------

    /** The USB HID device handled by this manager */
    private UsbHidDevice usbHidDevice;

    /**
     * Construct for a USB Device
     * @param usbhiddevice The Hid device
     */
    public USBDeviceManager(UsbHidDevice usbhiddevice) {
        this.usbHidDevice = usbhiddevice;
        this.initDefaultComponents();
    }

    /**
     * Get the UsbHidDevice in this DeviceManager
     * @return the USB HID device
     */
    public UsbHidDevice getUsbHidDevice() { return this.usbHidDevice; }

    @Override
    public String toString() {
        return this.usbHidDevice.getProductString() + " [" + this.usbHidDevice.getManufacturerString()+"] S/N:"+this.usbHidDevice.getSerialNumber();
    }

    @Override
    public boolean equals(Object obj) {
        if (obj!=null && obj instanceof USBDeviceManager) {
            return this.usbHidDevice.equals(((USBDeviceManager)obj).usbHidDevice);
        }
        return false;
    }

    @Override
    public int hashCode() {
        return this.usbHidDevice.hashCode();
    }

    @Override
    public AbstractDatagramSocket getDatagramSocket(int port) throws SocketException {
        return new USBDatagramSocket(this, port);
    }

    @Override
    public AbstractDatagramSocket getDatagramSocket() throws SocketException {
        return new USBDatagramSocket(this);
    }

    @Override
    public String getInterfaceType() {
        return "USB";
    }

    @Override
    public boolean isBootloaderRunning() {
        return this.usbHidDevice.getProductString().length()>4 && this.usbHidDevice.getProductString().startsWith(STR_BOOTLOAD_MODE);
    }

    @Override
    public String getDeviceName() {
        return this.usbHidDevice.getProductString();
    }

    @Override
    public String getSerialNumber() {
        return this.usbHidDevice.getSerialNumber();
    }

    @Override
    public void enterBootloader() {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public void leaveBootloader() throws FileIOCtrlException {
        //  Get the boot control component and start the application
        BootCtrl ctrl = (BootCtrl)this.getComponentByAlias("BOOTCTRL");
        ctrl.runApplication();
    }


}

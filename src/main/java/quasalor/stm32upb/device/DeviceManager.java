package quasalor.stm32upb.device;

import java.net.SocketException;
import java.util.ArrayList;

import quasalor.stm32upb.component.bootctrl.BootCtrl;
import quasalor.stm32upb.component.i2ceeprom.I2CEEPROM;
import quasalor.stm32upb.component.intflash.INTFlash;
import quasalor.stm32upb.fileioctrl.FileIOCtrl;
import quasalor.stm32upb.fileioctrl.FileIOCtrlException;

/**
 * The general Flash interface can be used in both Ethernet / USB case.
 *
 */
public abstract class DeviceManager {

    /** List Eligible Flash Devices assigned to this device */
    private ArrayList<FileIOCtrl> components;

    /**
     * Get the number of defined components
     * @return The actual count
     */
    public int getComponentCount()
    {
        return this.components.size();
    }

    /**
     * Get a components by its index
     * @param index The components index
     * @return the found components or null
     */
    public FileIOCtrl getComponentByIndex(int index)
    {
        if(index < this.components.size())
        {
            return this.components.get(index);
        }
        return null;
    }

    /**
     * Get component by filename
     * @param fileName The filename to be found
     * @return The component or null
     */
    public FileIOCtrl getComponentByFileName(String fileName)
    {
        for(int c=0; c<this.components.size(); ++c)
        {
            if(this.components.get(c).getFileName().equalsIgnoreCase(fileName))
            {
                return this.components.get(c);
            }
        }
        return null;
    }

    /**
     * Get a component by its alias
     * @param alias The components alias / description
     * @return The found component or null
     */
    public FileIOCtrl getComponentByAlias(String alias)
    {
        for(int c=0; c<this.components.size(); ++c)
        {
            if(this.components.get(c).getAlias().equalsIgnoreCase(alias))
            {
                return this.components.get(c);
            }
        }
        return null;
    }

    public void initDefaultComponents() {
        this.components = new ArrayList<>();
        this.components.add(new BootCtrl(this));
        this.components.add(new INTFlash(this, 0, "UPB.BIN"));
        this.components.add(new INTFlash(this, 1, "UPB.INR"));
        this.components.add(new INTFlash(this, 2, "APP.BIN"));
        this.components.add(new INTFlash(this, 3, "APP.INR"));
        this.components.add(new I2CEEPROM(this, 0, "UID.INF"));
    }

    /**
     * utility to detect string name
     * @return Returns the device name
     */
    public abstract String getDeviceName();

    /**
     * Get the serial number of the device
     * @return Returns the serial number
     */
    public abstract String getSerialNumber();

    /**
     * get the interface type e.g. USB / ETH
     * @return the InterfaceType as String
     */
    public abstract String getInterfaceType();

    /**
     * Check if the target is booted into the bootloader
     * @return Ture if device is bootloader
     */
    public abstract boolean isBootloaderRunning();

    /**
     * Jumps the device into bootloader mode
     */
    public abstract void enterBootloader();

    /**
     * Leave the bootloader and start the application on the device.
     * @throws FileIOCtrlException
     */
    public abstract void leaveBootloader() throws FileIOCtrlException;

    /**
     * Get the AbstractDatagramSocket with specified port and assign to this
     * DeviceManager instance
     * @param port to be open for the device
     * @return The AbstractDatagramSocket of current DeviceManager
     * @throws SocketException
     */
    public abstract AbstractDatagramSocket getDatagramSocket(int port) throws SocketException;

    /**
     * Get the AbstractDatagramSocket with default port and assign to this
     * DeviceManager instance
     * @return The AbstractDatagramSocket of current DeviceManager
     * @throws SocketException
     */
    public abstract AbstractDatagramSocket getDatagramSocket() throws SocketException;

}

package quasalor.upbsw.GUI.datamodel.deviceinfo.device;

import quasalor.upbsw.GUI.datamodel.deviceinfo.exception.DeviceInformationException;
import quasalor.upbsw.GUI.wizard.panel.options.BootloadInterface;

/**
 * This interface is used to obtain information about the device.
 * 
 */
public interface Device {
    
    /**
     * Connects to the device.
     * @throws DeviceInformationException 
     */
    public void connect() throws DeviceInformationException;
    
    /**
     * Closes the connection to the device.
     */
    public void close();
    
    /**
     * Gets the connection info belonging to the device.
     * @return the connection info
     */
    public BootloadInterface getConnectionInfo();
    
    /**
     * Gets the name of the device.
     * @return the name of the device
     * @throws DeviceInformationException 
     */
    public String getName() throws DeviceInformationException;
    
    /**
     * Gets the serial of the device.
     * @return the serial of the device
     * @throws DeviceInformationException 
     */
    public String getSerial() throws DeviceInformationException;
    
    /**
     * Gets the part number of the device.
     * @return the part number of the device
     * @throws DeviceInformationException 
     */
    public String getPartNumber() throws DeviceInformationException;
    
    /**
     * Gets the installed firmwares of the device.
     * @return the installed firmwares of the device
     * @throws DeviceInformationException 
     */
    public String[][] getFirmwares() throws DeviceInformationException;

    /**
     * Gets the UPB version of the device.
     * @return the UPB version of the device
     * @throws DeviceInformationException 
     */
    public String getUPBFirmware() throws DeviceInformationException;

    /**
     * Executes a reset command on the device.
     * @throws DeviceInformationException 
     */
    public void reset() throws DeviceInformationException;
    
    /**
     * Enters bootloader mode of the device.
     * @throws DeviceInformationException 
     */
    public void enterBootloadMode() throws DeviceInformationException;
    
    /**
     * Reset system to factory mode.
     * @throws DeviceInformationException 
     */
    public void restoreFactoryDefaults() throws DeviceInformationException;
    
    /**
     * Backup system to string.
     * @return backup as string
     * @throws DeviceInformationException 
     */
    public String backup() throws DeviceInformationException;

    /**
     * Restore system configuration form backup string.
     * @param restoreData backup as string
     * @throws DeviceInformationException 
     */
    public void restore(String restoreData) throws DeviceInformationException;
    
}

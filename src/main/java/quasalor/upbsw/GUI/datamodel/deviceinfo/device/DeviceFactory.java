package quasalor.upbsw.GUI.datamodel.deviceinfo.device;

import quasalor.upbsw.GUI.datamodel.main.Manager;
import quasalor.upbsw.GUI.wizard.panel.options.BootloadInterface;
import quasalor.upbsw.GUI.wizard.panel.options.Protocol;

/**
 * This interface is used to create different device objects.
 * It is used for the proper communication to obtain information about the device.
 * 
 */
public interface DeviceFactory {
    
    /**
     * Checks if the given interface is supported by the factory.
     * @param iFace the interface to check
     * @throws IllegalArgumentException if the given interface is not supported by the factory
     */
    public void checkInterface(BootloadInterface iFace) throws IllegalArgumentException;
    
    /**
     * Checks if the given protocol is supported by the factory.
     * @param protocol the protocol to check
     * @throws IllegalArgumentException if the given protocol is not supported by the factory
     */
    public void checkProtocol(Protocol protocol) throws IllegalArgumentException;
    
    /**
     * Creates a new device.
     * @param man the firmware manager
     * @param iFace the interface of the device to create
     * @param protocol the protocol of the device to create
     * @return the newly created device
     * @throws IllegalArgumentException if the interface or the protocol is not supported by the factory
     */
    public Device createDevice(Manager man, BootloadInterface iFace, Protocol protocol) throws IllegalArgumentException;
    
    /**
     * Creates a new UPB device.
     * @param man the firmware manager
     * @param iFace the interface of the UPB device to create
     * @return the newly created UPB device
     * @throws IllegalArgumentException if the interface is not supported by the factory
     */
    public Device createUpbDevice(Manager man, BootloadInterface iFace) throws IllegalArgumentException;
    
    /**
     * Method to throw exception if the given interface is not supported by the factory.
     * @throws IllegalArgumentException with text: "Not supported interface: " followed by simple class name or "null"
     */
    public default Device throwException(BootloadInterface iFace) throws IllegalArgumentException {
        // Declared to return Device so that createDevice can end with "return
        // throwException(iFace);". It never returns, because it always throws. A null interface is
        // reported as the text "null" instead of causing a NullPointerException.
        throw new IllegalArgumentException("Not supported interface: " + (iFace==null ? "null" : iFace.getClass().getSimpleName()));
    }

    /**
     * Method to throw exception if the given protocol is not supported by the factory.
     * @throws IllegalArgumentException with text: "Not supported protocol: " followed by the given protocol or "null"
     */
    public default Device throwException(Protocol protocol) throws IllegalArgumentException {
        // Like the interface overload, it always throws and never returns. The Device return type
        // only lets factory methods use it in a return statement. The protocol is shown through
        // its string form, and null becomes "null".
        throw new IllegalArgumentException("Not supported protocol: " + (protocol==null ? "null" : protocol));
    }
    
}

package quasalor.stm32upb.deviceinfo;

import java.io.Serializable;
import java.util.ArrayList;

import quasalor.stm32upb.datastruct.bir.BIR;
import quasalor.stm32upb.datastruct.uid.UID;

/**
 * Device information data class.
 * <p>
 * Can be used to store all important information of a device:
 * <ul>
 * <li>Device name</li>
 * <li>Bootloader information</li>
 * <li>Board identification information</li>
 * </ul>
 * </p>
 * 
 * @see InformationAcquisitor 
 * @see BIR
 * @see UID
 */
public class InformationAcquisitor implements Serializable {
    
    /**
     * Fixed serial version ID; changing it makes previously serialized acquisitors unreadable.
     */
    private static final long serialVersionUID = 8840153150742037607L;
    private String deviceName;
    private BIR bir;
    /**
     * Kept in insertion order, duplicates included; getBoardInformation returns them in this
     * order.
     */
    private ArrayList<UID> uids;
    
    /**
     * Construct a new information acquisitor.
     * <p>
     * The information acquisitor can be at some point in the future used to store
     * information of the device.
     * </p>
     */
    public InformationAcquisitor() {
        // Starts empty, so getBoardInformation returns a zero-length array, not null, before any
        // board is added.
        uids = new ArrayList<UID>();
    }
    
    /**
     * Add device name to acquisitor.
     * <p>
     * Overwrites the previous value if called multiple times.
     * </p>
     * @param deviceName Name of the device
     */
    public void addDeviceInformation(String deviceName) {
        this.deviceName = deviceName;
    }
    
    /**
     * Add bootloader information to acquisitor.
     * <p>
     * Overwrites the previous value if called multiple times.
     * </p>
     * @param bir Bootloader information record
     * @see BIR
     */
    public void addBootloaderInforamtion(BIR bir) {
        this.bir = bir;
    }
    
    /**
     * Add UID (identification information) to acquisitor.
     * <p>
     * Each call appends the given board information to the stored list.
     * </p>
     * 
     * @param uid Unique identification information
     * @see UID
     */
    public void addBoardInformation(UID uid) {
        uids.add(uid);
    }
    
    /**
     * Get device name from acquisitor.
     * 
     * @return Device name stored by addDeviceInformation
     */
    public String getDeviceInformation() {
        return deviceName;
    }
    
    /**
     * Get bootloader information from acquisitor.
     * @return Bootloader information stored in addBootloaderInforamtion
     */
    public BIR getBootloaderInformation() {
        return  bir;
    }
    
    
    /**
     * Get board identification information from acquisitor.
     * 
     * @return Board identification information, in the order it was stored by addBoardInformation
     */
    public UID[] getBoardInformation() {
        // Returns a new array on every call, so changing it leaves the stored list untouched.
        return uids.toArray(new UID[0]);
    }
    
    /**
     * Copy the content of an information acquisitor to current information acquisitor.
     * <p>
     * After copying information, the source information acquisitor can be destroyed.
     * </p>
     * 
     * @param ia Information acquistor
     */
    public void copy(InformationAcquisitor ia) {
        deviceName = ia.deviceName;
        bir = ia.bir;
        // The list object is shared, not copied, so a later addBoardInformation on either
        // acquisitor shows up in both.
        uids = ia.uids;
    }
}

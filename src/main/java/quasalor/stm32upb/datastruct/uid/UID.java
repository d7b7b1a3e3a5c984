package quasalor.stm32upb.datastruct.uid;

import java.io.Serializable;

import quasalor.firmwarepackage.FirmwarePackageException;
import quasalor.firmwarepackage.node.FirmwarePackageNode;
import quasalor.stm32upb.datastruct.CommonDataStruct;
import quasalor.stm32upb.datastruct.FVS;
import quasalor.stm32upb.datastruct.IS;

/**
 * The abstract class of the Unique ID.
 */
public abstract class UID extends CommonDataStruct implements Serializable
{
    /**
     * Declares no constants. The attribute keys are string fields in the version classes.
     */
    public enum AttributeName 
    {
        ;
    }
    
    /**
     * Changing this breaks deserialization of UID objects serialized before the change.
     */
    private static final long serialVersionUID = -4614174062204027135L;
    
    /**
     * The size of the unique ID data in bytes.
     */
    public final static int UID_SIZE = 1024;

    /**
     * The Interface Settings is available.
     */
    public final static int SI_ARM_PRESENT = 0x8000;
    /**
     * The Interface Settings is UART bootable.
     */
    public final static int SI_ARM_UART_BOOTABLE = 0x4000;
    /**
     * The Interface Settings is ETH bootable.
     */
    public final static int SI_ARM_ETH_BOOTABLE = 0x2000;
    /**
     * The Interface Settings is USB bootable.
     */
    public final static int SI_ARM_USB_BOOTABLE = 0x1000;
    /**
     * The Interface Settings standby is enabled.
     */
    public final static int SI_ARM_STANDBY_ENABLED = 0x0800;

    /**
     * The device is tested.
     */
    public final static int CSF_TESTED = 0x8000;
    /**
     * The device is the attempt of testing failed.
     */
    public final static int CSF_FAILED_ON_TEST = 0x4000;
    /**
     * The device is an engineering sample (not meant to be sold).
     */
    public final static int CSF_ENGINEERING_SAMPLE = 0x2000;
    /**
     * The device is a sales demo sample (it is meant to be sold, but not at full price).
     */
    public final static int CSF_SALES_DEMO_SAMPLE = 0x1000;
    /**
     * The number of service counter.
     */
    public final static int CSF_SERVICE_COUNTER = 0x0F00;

    /**
     * Try to create the right version of unique ID and parse the data into it.
     * @param memfile The bytes of the unique ID.
     * @return The parsed unique ID or {@code null} if it is not possible to parse.
     */
    public static UID createFromMemoryFile(byte[] memfile)
    {
        // Do we even have any bytes?
        if (memfile == null || memfile.length < 4) {
            // Four bytes is the minimum: three magic letters plus the version byte. Only the
            // header is checked here. The length is not compared with UID_SIZE.
            return null;
        }

        // Are there enough magic header bytes?
        if (memfile[0] != 'U' || memfile[1] != 'I' || memfile[2] != 'D') {
            // Any array not starting with 'U','I','D' is rejected before the version byte is read.
            return null;
        }

        // Choose the appropriate version
        switch (memfile[3]) {
            // The version byte holds major.minor in its two nibbles, e.g. 0x12 is v1.2. An unknown
            // version gives null rather than a fallback layout.
            case UIDVersion10.UID_VERSION:
                return new UIDVersion10(memfile);
            case UIDVersion11.UID_VERSION:
                return new UIDVersion11(memfile);
            case UIDVersion12.UID_VERSION:
                return new UIDVersion12(memfile);
            // 0x13 selects UIDVersion13.
            case UIDVersion13.UID_VERSION:
                return new UIDVersion13(memfile);
            default:
                return null;
        }
    }
    
    /**
     * Create a blank unique ID packet based on the given node.
     * @param node The firmware package node ID creator.
     * @return A blank unique ID.
     */
    public static UID createBlank(FirmwarePackageNode node)
    {
        // A missing uid_version attribute defaults to "1.3". A null node throws
        // NullPointerException here.
        switch (node.getAttributeDefault("uid_version", "1.3").getValue()) {
            case "1.0": return new UIDVersion10();
            case "1.1": return new UIDVersion11();
            case "1.2": return new UIDVersion12();
            case "1.3": return new UIDVersion13();
            // Any unrecognised version string also falls back to the default layout.
            default: return createBlank();                
        }
    }
    
    /**
     * Create a blank unique ID packet.
     * @return A blank unique ID.
     */
    public static UID createBlank()
    {
        // The default blank layout is version 1.3.
        return new UIDVersion13();
    }
            
    /**
     * The class constructor.
     * @param data The contents of the unique ID.
     */
    protected UID(byte[] data)
    {
        // The byte array is handed on as given; the subclasses read every field from it by fixed
        // offset.
        super(data);
    }

    /**
     * Return the version of this unique ID packet. 
     * @return The version number as regular byte.
     */
    public abstract int getVersion();

    /**
     * Return the version of this unique ID packet. 
     * @return The formatted string e.g. {@code "v1.3"}.
     */
    public abstract String getVersionAsString();
    
    /**
     * Return the name of the unique ID packet.
     * @return The packet name.
     */
    public abstract String getName();
    
    /**
     * Important interface data accessibility.
     *
     * @return The interface settings.
     */
    public abstract IS getInterfaceSettings();
    
    /**
     * Update interface settings of this unique ID packet.
     * @param is The unique ID interface settings data.
     */
    public abstract void setInterfaceSettings(IS is);
    
    /**
     * Get the firmware and version storage part.
     * @return The version storage memory.
     */
    public abstract FVS getFirmwareVersionStorage();
    
    /**
     * Update the version storage part of this unique ID packet.
     * @param fvs The unique ID firmware version storage data.
     */
    public abstract void setFirmwareVersionStorage(FVS fvs);
    
    /**
     * Update this unique ID with the given firmware package node.
     * @param node The firmware package node with the UID Creator alias. The valid node will have attached IS branch.
     * @return {@code true} if the update was successful.
     * @throws FirmwarePackageException If the unique ID cannot be updated from the meta data.
     */
    public abstract boolean parseFromFirmwarePackageNode(FirmwarePackageNode node) throws FirmwarePackageException;
    
    /**
     * Get table form of this unique ID packet.
     * 
     * <p>The interface settings are <b>not</b> included.
     * @return The even sized key/value table where even indices are the keys and the odd indices are the values accordingly.
     */
    public abstract String[] getTable();
    
    /**
     * Get table form of this unique ID packet with the interface settings.
     * @return The even sized key/value table where even indices are the keys and the odd indices are the values accordingly.
     */
    public abstract String[] getTableWithIS();
    
    /**
     * Get value for a key.
     * @param valueName The key of the data value.
     * @return The value for the given key.
     */
    public abstract String getValue(String valueName);
}

package quasalor.stm32upb.datastruct.uid;

import quasalor.firmwarepackage.FirmwarePackageException;
import quasalor.firmwarepackage.node.FirmwarePackageNode;
import quasalor.stm32upb.datastruct.FVS;
import quasalor.stm32upb.datastruct.IS;

/**
 * The first version of the Unique ID.
 */
public class UIDVersion10 extends UID 
{
    /**
     * Changing this breaks deserialization of instances serialized before the change.
     */
    private static final long serialVersionUID = -3277181702689475944L;
    
    /**
     * The version number of this unique version 10 ID.
     */
    public final static byte UID_VERSION = 0x10;
    
    /**
     * Rebuilt from the data array in every constructor, including those of the subclasses after
     * super() returns.
     */
    protected IS is;
    protected FVS fvs;
    
    // Attribute keys of the UID creator node and of getValue.
    protected final String ATTRIBUTE_VERSION = "version";
    /**
     * These keys must stay final with literal initialisers. getValue uses them as switch case
     * labels, which need compile-time constants.
     */
    protected final String ATTRIBUTE_NAME = "name";
    protected final String ATTRIBUTE_SCH_VERSION = "sch_version";
    protected final String ATTRIBUTE_PCB_VERSION = "pcb_version";
    protected final String ATTRIBUTE_PRODUCT_CODE = "product_code";
    protected final String ATTRIBUTE_SYSTEM_INFO_FIELD = "system_information_field";
    protected final String ATTRIBUTE_SERIAL_NUMBER = "serial_number";
    protected final String ATTRIBUTE_LOCATION_OF_ASSEMBLY = "location_of_assembly";
    protected final String ATTRIBUTE_DATE_OF_ASSEMBLY = "date_of_assembly";
    protected final String ATTRIBUTE_LOCATION_OF_TEST = "location_of_test";
    protected final String ATTRIBUTE_DATE_OF_TEST = "date_of_test";
    
    /**
     * Create unique ID 1.0 data from nothing.
     */
    public UIDVersion10() 
    {
        // The fresh buffer is zero-filled. Only the header is written, so every text field starts
        // empty and the system information starts at 0.
        super(new byte[UID_SIZE]);
        // Header checked by createFromMemoryFile: 'U','I','D', then the version byte.
        data[0] = (byte)'U';
        data[1] = (byte)'I';
        data[2] = (byte)'D';
        data[3] = UID_VERSION;
        
        is = new IS(data);
        fvs = new FVS(data);        
    }

    /**
     * Create unique ID 1.0 data from existing data.
     * @param data The contents of the unique ID.
     */
    protected UIDVersion10(byte[] data)
    {
        // Writes no header and keeps the bytes as given. createFromMemoryFile checks the header
        // before calling here.
        super(data);
                
        is = new IS(data);
        fvs = new FVS(data);

    }

    @Override
    public int getVersion()
    {
        return UID_VERSION;
    }
    
    @Override
    public String getVersionAsString()
    {
        final int version = getVersion();
        // Major in the high nibble, minor in the low one: 0x10 gives "v1.0", 0x13 gives "v1.3".
        return String.format("v%d.%d", (version & 0xF0) >> 4, version & 0x0F);
    }
    
    @Override
    public String getName()
    {
        // Layout 1.0: name 4–203, SCH version 204–219, PCB version 220–235, product code 236–251,
        // system information 252–255, serial 256–319. Then come assembly date 320–335, assembly
        // location 336–351, test date 352–367 and test location 368–383. IS starts at 384 and FVS
        // at 512.
        return getStringValue(4, 200);        
    }

    /**
     * Update the name of the unique ID packet.
     * @param name The new name.
     */
    public void setName(final String name) 
    {
        setStringValue(4, 200, name);           
    }
    
    /**
     * Get the Schematic version.
     * @return The schematic version. Normally in the following format {@code v01.12}
     */
    public String getSCHVersion()
    {
        return getStringValue(204, 16);                
    }
    
    /**
     * Update the schematic version. 
     * @param version The new schematic version. Normally in the following format {@code v01.12}
     */
    public void setSCHVersion(String version)
    {
        setStringValue(204, 16, version);                    
    }
        
    /**
     * Get the PCB version.
     * @return The PCB version. Normally in the following format {@code v01.12}
     */
    public String getPCBVersion()
    {
        return getStringValue(220, 16);          
    }
    
    /**
     * Update the PCB version. 
     * @param version The new PCB version. Normally in the following format {@code v01.12}
     */
    public void setPCBVersion(String version)
    {
        setStringValue(220, 16, version);                    
    }
    
    /**
     * Get the device product code.
     * @return The product code.
     */
    public String getProductCode()
    {
        return getStringValue(236, 16);
    }
    
    /**
     * Update the device product code.
     * @param productcode The new product code.
     */
    public void setProductCode(String productcode)
    {
        setStringValue(236, 16, productcode);   
    }
    
    /**
     * Return the system information field.
     * @return The flag field. {@link #SI_ARM_PRESENT}, {@link #SI_ARM_UART_BOOTABLE}, {@link #SI_ARM_ETH_BOOTABLE}, {@link #SI_ARM_USB_BOOTABLE}, {@link #SI_ARM_STANDBY_ENABLED}, 
     * {@link #CSF_TESTED}, {@link #CSF_FAILED_ON_TEST}, {@link #CSF_ENGINEERING_SAMPLE}, {@link #CSF_SALES_DEMO_SAMPLE} and {@link #CSF_SERVICE_COUNTER}.
     */
    public int getSystemInformation()
    {
        // A four-byte int at 252–255. Both the SI_ and CSF_ flag sets are read from this one
        // value.
        return getIntValue(252);
    }

    /**
     * Update the system information field.
     * @param sysinfo The new system information. Use the flags like {@link #SI_ARM_PRESENT} the combine with bitwise OR.
     */
    public void setSystemInformation(int sysinfo)
    {
        setIntValue(252, sysinfo);                  
    }

    /**
     * Get the device serial number string.
     * @return The serial number.
     */
    public String getSerialNumber()
    {
        return getStringValue(256, 64);
    }
    
    /**
     * Update the device serial number.
     * @param serial The new serial number.
     */
    public void setSerialNumber(String serial)
    {
        setStringValue(256, 64, serial);   
    }
    
    /**
     * Returns the date of assembly.
     * @return The formatted date of the device assembly. Formatted exactly as {@code "yyyy-mm-dd"}.
     */

    public String getDateOfAssembly()
    {
        return getStringValue(320, 16);
    }

    /**
     * Set the assembly date to today.
     */
    public void setDateOfAssembly()
    {
        setStringValue(320, 16, getCurrentDate());   
    }
    
    /**
     * Set the assembly date.
     * @param date The date string. Use the following format {@code "yyyy-mm-dd"}.
     */
    public void setDateOfAssembly(String date)
    {
        setStringValue(320, 16, date);   
    }
    
    /**
     * Get the location of assembly.
     * @return The location of the device assembly.
     */
    public String getLocationOfAssembly()
    {
        return getStringValue(336, 16);
    }
       
    /**
     * Set the location of assembly.
     * @param location The location of the device assembly.
     */
    public void setLocationOfAssembly(String location)
    {
        setStringValue(336, 16, location);   
    }
    
    /**
     * Returns the date of device test.
     * @return The formatted date of the device test. Formatted exactly as {@code "yyyy-mm-dd"}.
     */
    public String getDateOfTest()
    {
        return getStringValue(352, 16);
    }
    
    /**
     * Set the device test date to today.
     */
    public void setDateOfTest()
    {
        setStringValue(352, 16, getCurrentDate());   
    }
    
    /**
     * Set the date of device test.
     * @param date The date string. Use the following format {@code "yyyy-mm-dd"}.
     */
    public void setDateOfTest(String date)
    {
        setStringValue(352, 16, date);   
    }
 
    /**
     * Get the location of test.
     * @return The location of the device test.
     */
    public String getLocationOfTest()
    {
        return getStringValue(368, 16);
    }
       
    /**
     * Set the location of test.
     * @param location The location of the device test.
     */
    public void setLocationOfTest(String location)
    {
        setStringValue(368, 16, location);   
    }
        
    @Override
    public IS getInterfaceSettings()
    {
        return is;
    }
    
    /**
     * Update interface settings of this unique ID packet.
     * @param is The unique ID interface settings data.
     */
    @Override
    public void setInterfaceSettings(IS is)
    {
        // Only the bytes at 384 are overwritten. The copy length is the shorter of the two IS
        // lengths, so a longer IS is cut off and a shorter one leaves the remaining old bytes. The
        // stored IS object is not replaced.
        System.arraycopy(is.getDataCopy(), 0, data, IS.OFFSET_IN_UID, Math.min(this.is.getLength(), is.getLength()));
    }
    
    @Override
    public FVS getFirmwareVersionStorage()
    {
        return fvs;
    }
    
    /**
     * Update the version storage part of this unique ID packet.
     * @param fvs The unique ID firmware version storage data.
     */
    @Override
    public void setFirmwareVersionStorage(FVS fvs)
    {
        // Same rule as setInterfaceSettings, for the FVS region starting at 512.
        System.arraycopy(fvs.getDataCopy(), 0, data, FVS.OFFSET_IN_UID, Math.min(this.fvs.getLength(), fvs.getLength()));
    }

    @Override
    public boolean parseFromFirmwarePackageNode(FirmwarePackageNode node) throws FirmwarePackageException 
    {
        // Initial check.
        if (node == null || !node.getAlias().equalsIgnoreCase("uidcreator")) {
            return false;
        }
        
        // Each setter writes straight into the data array. A failure part-way leaves the fields
        // set before it already changed.
        try {
            
            // Update the basic values.
            setName(node.getAttribute(ATTRIBUTE_NAME).getValueAsString());        
            setSCHVersion(node.getAttribute(ATTRIBUTE_SCH_VERSION).getValueAsString());
            setPCBVersion(node.getAttribute(ATTRIBUTE_PCB_VERSION).getValueAsString());
            setProductCode(node.getAttribute(ATTRIBUTE_PRODUCT_CODE).getValueAsString());
            // The cast keeps only the low 32 bits of the long, e.g. 0x1_0000_8000 becomes 0x8000.
            setSystemInformation((int)node.getAttribute(ATTRIBUTE_SYSTEM_INFO_FIELD).getValueAsLong());
            setSerialNumber(node.getAttribute(ATTRIBUTE_SERIAL_NUMBER).getValueAsString());
            setLocationOfAssembly(node.getAttribute(ATTRIBUTE_LOCATION_OF_ASSEMBLY).getValueAsString());
            // The assembly date is always stamped with today's date. Test date and location are
            // not taken from the node.
            setDateOfAssembly();
            
            // Interface settings.
            return is.parseFromFirmwarePackageNode(node.getNode("IS"));
            
        } catch (NumberFormatException nfx) {
            // Only NumberFormatException is wrapped here, with the node attached. Other exceptions
            // pass through unchanged.
            throw new FirmwarePackageException(node, nfx.getMessage());
        }
        
        
    }
    
    @Override
    public String[] getTable()
    {
        // Keys sit at even indices and values at odd ones. The system information is printed as
        // eight hex digits, e.g. 0x00008000.
        return new String[] {
            "Version", getVersionAsString(),
            "Name", getName(),
            "SCH Version", getSCHVersion(),
            "PCB Version", getPCBVersion(),
            "Product Code", getProductCode(),
            "System Information Field", String.format("0x%08X", getSystemInformation()),
            "Serial Number", getSerialNumber(),
            "Date of Assembly", getDateOfAssembly(),
            "Location of Assembly", getLocationOfAssembly(),
            "Date of Test", getDateOfTest(),
            "Location of Test", getLocationOfTest(),
        };
    }
    
    @Override
    public String[] getTableWithIS()
    {
        String[] uid_t = getTable();
        String[] is_t = is.getTable();
        
        // The UID pairs come first, then the IS pairs. Both tables are even sized, so the
        // key/value alignment holds.
        String[] table = new String[uid_t.length + is_t.length];
        for (int i = 0; i < uid_t.length; ++i) table[i] = uid_t[i];
        for (int i = 0; i < is_t.length; ++i) table[uid_t.length + i] = is_t[i];
        
        return table;
    }
    
    @Override
    public String getValue(String valueName)
    {
        // A null key throws NullPointerException. Unknown keys go to the interface settings.
        switch (valueName) {
            case ATTRIBUTE_VERSION:
                return getVersionAsString();
            case ATTRIBUTE_NAME:
                return getName();
            case ATTRIBUTE_SCH_VERSION:
                return getSCHVersion();
            case ATTRIBUTE_PCB_VERSION:
                return getPCBVersion();
            case ATTRIBUTE_PRODUCT_CODE:
                return getProductCode();
            case ATTRIBUTE_SYSTEM_INFO_FIELD:
                return String.format("0x%08X", getSystemInformation());
            case ATTRIBUTE_SERIAL_NUMBER:
                return this.getSerialNumber();
            case ATTRIBUTE_LOCATION_OF_ASSEMBLY:
                return this.getLocationOfAssembly();
            case ATTRIBUTE_DATE_OF_ASSEMBLY:
                return this.getDateOfAssembly();
            case ATTRIBUTE_LOCATION_OF_TEST:
                return this.getLocationOfTest();
            case ATTRIBUTE_DATE_OF_TEST:
                return this.getDateOfTest();
            default:
                return is.getValue(valueName);
        }
    }
    
}

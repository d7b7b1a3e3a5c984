package quasalor.stm32upb.datastruct.uid;

import java.util.ArrayList;

import quasalor.firmwarepackage.FirmwarePackageException;
import quasalor.firmwarepackage.node.FirmwarePackageNode;
import quasalor.stm32upb.datastruct.FVS;
import quasalor.stm32upb.datastruct.IS;

/**
 * The second version of the Unique ID.
 */
public class UIDVersion11 extends UIDVersion10 
{
    private static final long serialVersionUID = -8525141302133473123L;
    
    /**
     * The version number of this unique version 11 ID.
     */
    public final static byte UID_VERSION = 0x11;
    
    // Attribute keys of the UID creator node and of getValue.
    protected final String ATTRIBUTE_ACCESSORY_PART_NUMBER = "accessory_part_number";
    /**
     * Kept as final literals because getValue uses them as case labels.
     */
    protected final String ATTRIBUTE_ACCESSORY_SERIAL_NUMBER = "accessory_serial_number";
    protected final String ATTRIBUTE_PRODUCT_PART_NUMBER = "product_part_number";
    protected final String ATTRIBUTE_PRODUCT_SERIAL_NUMBER = "product_serial_number";
    protected final String ATTRIBUTE_HWVERSION = "hwversion";
    
    /**
     * Create unique ID 1.1 data from nothing.
     */
    public UIDVersion11()
    {
        // This calls the 1.0 data constructor, which writes no header, so the header is written
        // here.
        super(new byte[UID_SIZE]);
        data[0] = (byte)'U';
        data[1] = (byte)'I';
        data[2] = (byte)'D';
        // UID_VERSION here is this class's 0x11, which hides the 1.0 constant.
        data[3] = UID_VERSION;
        
        is = new IS(data);
        fvs = new FVS(data);
    }

    /**
     * Create unique ID 1.1 data from existing data.
     * @param data The contents of the unique ID.
     */
    protected UIDVersion11(byte[] data)
    {
        super(data);

        is = new IS(data);
        fvs = new FVS(data);
    }
    
    @Override
    public int getVersion()
    {
        // With this override the inherited getVersionAsString gives "v1.1".
        return UID_VERSION;
    }
    
    @Override
    public String getName()
    {
        // Layout 1.1: name 4–123, 24 hardware version blocks 140–235, accessory part number
        // 236–243, product part number 244–251. System information stays at 252–255, then product
        // serial 256–287 and accessory serial 288–319.
        return getStringValue(4, 120);
    }

    /**
     * Update the name of the unique ID packet.
     * @param name The new name.
     */
    @Override
    public void setName(String name)
    {
        setStringValue(4, 120, name);
    }

    /**
     * @see #getHWVersion 
     * @deprecated Not supported anymore.
     */
    @Deprecated @Override 
    public String getSCHVersion()
    {
        // getValue in UIDVersion10 calls this, so asking a 1.1 for "sch_version" or "pcb_version"
        // throws as well.
        throw new UnsupportedOperationException();
    }
    
    /**
     * @see #setHWVersion 
     * @deprecated Not supported anymore.
     */
    @Deprecated @Override 
    public void setSCHVersion(String version)
    {
        throw new UnsupportedOperationException();
    }
        
    /**
     * @see #getHWVersion
     * @deprecated Not supported anymore.
     */
    @Deprecated @Override 
    public String getPCBVersion()
    {
        throw new UnsupportedOperationException();
    }
    
    /**
     * @see #setHWVersion
     * @deprecated Not supported anymore.
     */
    @Deprecated @Override 
    public void setPCBVersion(String version)
    {
        throw new UnsupportedOperationException();
    }
    
    /**
     * Evaluate the HW version byte as an integer.
     * @param input The raw byte of the hardware version.
     * @return The lower 7 bits as an integer.
     */
    protected int getIntFromHWVersion(byte input)
    {
        // The top bit is ignored, e.g. 0x83 reads as 3.
        return input & 0x7F;
    }
    
    /**
     * Change the integer value to the HW version byte, keeping the lower 7 bits.
     * @param input The input decimal digit value.
     * @return The translated value.
     */
    protected byte getHWVersionFromInt(int input)
    {
        // Only values above 0xFF throw. Values 0x80–0xFF and negatives are masked to seven bits,
        // e.g. 0x85 gives 5. setHWVersion also passes the number after the underscore.
        if (input > 0xFF) {
            throw new NumberFormatException();
        }
        return (byte)(input & 0x7F);
    }
    
    /**
     * Get string from the byte.
     * @param input The input value.
     * @return Letters between {@code [a..z]}, empty for zero.
     */
    protected String getStringFromHWVersion(byte input)
    {
        // Reads the variant as a letter sequence: 0 gives "", 1 gives "a", 26 gives "z", 27 gives
        // "aa", 28 gives "ab", and the seven-bit maximum 127 gives "dw".
        input = (byte)(input & 0x7F);
        StringBuilder sb = new StringBuilder();
        if (input == 0) {
            return sb.toString();
        }
        
        // The value is shifted to zero-based first. The +1 on the first (rightmost) letter undoes
        // this for the lowest digit only.
        input = (byte)(input - 1);
        int i = 0;
        while (input >= 0) {
        
            char c = (char)(input % 26 + 'a' - 1);
            byte rem = (byte)(input / 26);
            if (rem != 0) {
                input = rem;
            } else {
                input = -1;
            }
            if (i == 0) {
                c = (char)(c + 1);
            }    
            sb.insert(0, c);
            
            ++i;
        }
        
        return sb.toString();
    }
    
    /**
     * Get the byte form of the string.
     * @param input The input string e.g. {@code "A"} or {@code ""}.
     * @return The byte from the string.
     */
    protected byte getHWVersionFromString(String input)
    {
        // An empty string means no variant letter and encodes as 0. A null string throws
        // NullPointerException.
        if (input.isEmpty()) {
            return 0;
        }
        
        // Case-insensitive: "A" and "a" both give 1.
        input = input.toLowerCase();
        int ret = 0;
        int index = 0;
        for (int i = input.length(); i > 0; --i) {
            final char c = input.charAt(i - 1);
            
            if (c < 'a' || c > 'z') {
                throw new NumberFormatException("Malformed hardware version variant provided. " + input);
            }
            
            // The rightmost letter has weight 1 and the next has weight 26. For example "ab" = 2×1
            // + 1×26 = 28, which matches getStringFromHWVersion.
            final int num = (index == 0) ? ++index : 26 * index++;

            ret += (c - 'a' + 1) * num;
            
            // We have too much, this was not expected.
            if (ret > 0x7F) {
                // Checked after every letter so the result never leaves the seven bits the reader
                // keeps. "dw" (127) is the largest accepted value.
                throw new NumberFormatException("Malformed hardware version variant provided. " + input);
            }
        }
        
        return (byte)ret;
    }

    /**
     * Get the HW version. For example {@code "12_2"}.
     * @param block The block number between 0..23.
     * @return The hardware version e.g. {@code "12_2"} or {@code "12_2a"}.
     * @throws IndexOutOfBoundsException If the block number is outside the valid number interval.
     */
    public String getHWVersion(int block) throws IndexOutOfBoundsException
    {
        // Each block is a four-byte int at 140 + 4×block. Block 0 is at 140 and block 23 at 232.
        if (block >= 24 || block < 0) throw new IndexOutOfBoundsException("HWVersion Block number must be in 0..23 interval.");       
        final int version = getIntValue(140 + (block << 2));
        // Bytes from high to low are first digit, second digit, number after the underscore, and
        // variant. For example 0x01020201 prints "12_2a". An all-zero block prints "00_0".
        return String.format("%d%d_%d%s", 
                getIntFromHWVersion((byte)((version & 0xFF000000) >> 24)),
                getIntFromHWVersion((byte)((version & 0x00FF0000) >> 16)),
                getIntFromHWVersion((byte)((version & 0x0000FF00) >> 8)),
                getStringFromHWVersion((byte)(version & 0x000000FF)));
    }

    /**
     * Update the hardware version. Use the following formats: {@code "12_2"} or {@code "12_2a"}. The {@code ""} empty string will erase the value.
     * @param block The block number between 0..23.
     * @param version The hardware version in {@code "12_2A"} form. Empty sttring will erase the value.
     * @throws IndexOutOfBoundsException Provided block number is out of bounds.
     * @throws NumberFormatException Provided hardware version has wrong format.
     */
    public void setHWVersion(int block, String version) throws IndexOutOfBoundsException, NumberFormatException
    {
        if (block >= 24 || block < 0) throw new IndexOutOfBoundsException("HWVersion Block number must be in 0..23 interval.");
        
        int val = 0;

        // An empty string erases the block to 0. A null version throws NullPointerException.
        if (version.isEmpty()) {
            val = 0;
        } else if (version.matches("\\d\\d_\\d+[a-zA-Z]?")) {

            // Characters 0 and 1 are the leading digits, the digits from character 3 are the
            // number after the underscore, and an optional letter may follow them.
            final int end = Character.isDigit(version.charAt(version.length() - 1)) ? version.length() : version.length() - 1;
            byte a = getHWVersionFromInt(Integer.parseInt(version.substring(0, 1)));
            byte b = getHWVersionFromInt(Integer.parseInt(version.substring(1, 2)));
            byte c = getHWVersionFromInt(Integer.parseInt(version.substring(3, end)));

            // The variant letter might be missing
            byte d = getHWVersionFromString(version.substring(end));

            // Packs in the order getHWVersion unpacks. "12_2a" becomes 0x01020201. Every part is
            // at most 0x7F, so none sign-extends.
            val = d + (c << 8) + (b << 16) + (a << 24);

        } else {
            throw new NumberFormatException("Malformed hardware version provided. " + version);
        }

        setIntValue(140 + (block << 2), val);
    }

    /**
     * @see #getAccessoryPartNumber
     * @deprecated Not supported anymore.
     */
    @Deprecated @Override 
    public String getProductCode()
    {
        throw new UnsupportedOperationException();
    }
    
    /**
     * @see #setAccessoryPartNumber 
     * @deprecated Not supported anymore.
     */
    @Deprecated @Override
    public void setProductCode(String productcode)
    {
        throw new UnsupportedOperationException();
    }

    /**
     * Get the accessory part number.
     * @return The accessory part number.
     */
    public String getAccessoryPartNumber()
    {
        // This occupies the first half of the 1.0 product code bytes.
        return getStringValue(236, 8);
    }
    
    /**
     * Update the accessory part number.
     * @param partNumber The part number.
     */
    public void setAccessoryPartNumber(String partNumber)
    {
        setStringValue(236, 8, partNumber);
    }
    
    /**
     * Get the product part number.
     * @return The product part number.
     */
    public String getProductPartNumber()
    {
        return getStringValue(244, 8);
    }
    
    /**
     * Update the product part number.
     * @param partNumber The part number.
     */
    public void setProductPartNumber(String partNumber)
    {
        setStringValue(244, 8, partNumber);
    }
    
    /**
     * @see #getAccessorySerial
     * @deprecated Not supported anymore.
     */
    @Deprecated @Override 
    public String getSerialNumber()
    {
        throw new UnsupportedOperationException();
    }

    /**
     * @see #setAccessorySerial
     * @deprecated Not supported anymore.
     */
    @Deprecated @Override 
    public void setSerialNumber(String serial)
    {
        throw new UnsupportedOperationException();
    }

    /**
     * Get the accessory serial number.
     * @return The accessory serial number.
     */
    public String getAccessorySerial()
    {
        // Product and accessory serials split the 1.0 serial field into two 32-byte halves.
        return getStringValue(288, 32);
    }
    
    /**
     * Update the accessory serial number.
     * @param serial The serial number.
     */
    public void setAccessorySerial(String serial)
    {
        setStringValue(288, 32, serial);
    }
    
    /**
     * Get the product serial number.
     * @return The product serial number.
     */
    public String getProductSerial()
    {
        return getStringValue(256, 32);
    }
    
    /**
     * Update the product serial number.
     * @param serial The serial number.
     */
    public void setProductSerial(String serial)
    {
        setStringValue(256, 32, serial);
    }
    
    @Override
    public boolean parseFromFirmwarePackageNode(FirmwarePackageNode node) throws FirmwarePackageException 
    {
        // Initial check.
        if (node == null || !node.getAlias().equalsIgnoreCase("uidcreator")) {
            return false;
        }
        
        try {
            
            // Update the basic values.
            setName(node.getAttribute(ATTRIBUTE_NAME).getValueAsString());        
            
            // Every block is optional. A missing hwversionN under "hwversions" is skipped and that
            // block keeps its bytes. A malformed value still throws NumberFormatException to the
            // outer catch.
            for (int i = 0; i < 24; ++i) {
                try {
                    setHWVersion(i, node.getNodeAttribute("hwversions", (ATTRIBUTE_HWVERSION + i)).getValueAsString());
                } catch (FirmwarePackageException ex) {                    
                }
            }
            
            // Only 1.1 accessors are used here. The deprecated 1.0 setters would throw
            // UnsupportedOperationException.
            setAccessoryPartNumber(node.getAttribute(ATTRIBUTE_ACCESSORY_PART_NUMBER).getValueAsString());
            setProductPartNumber(node.getAttribute(ATTRIBUTE_PRODUCT_PART_NUMBER).getValueAsString());
            setAccessorySerial(node.getAttribute(ATTRIBUTE_ACCESSORY_SERIAL_NUMBER).getValueAsString());
            setProductSerial(node.getAttribute(ATTRIBUTE_PRODUCT_SERIAL_NUMBER).getValueAsString());            
            setSystemInformation((int)node.getAttribute(ATTRIBUTE_SYSTEM_INFO_FIELD).getValueAsLong());
            setLocationOfAssembly(node.getAttribute(ATTRIBUTE_LOCATION_OF_ASSEMBLY).getValueAsString());
            // As in 1.0, the assembly date is today's date rather than a node value.
            setDateOfAssembly();
            
            // Interface settings.
            return is.parseFromFirmwarePackageNode(node.getNode("IS"));
            
        } catch (NumberFormatException nfx) {
            throw new FirmwarePackageException(node, nfx.getMessage());
        }
        
    }
    
    @Override
    public String[] getTable()
    {
        ArrayList<String> table = new ArrayList<>();
        
        table.add("Version"); table.add(getVersionAsString());
        table.add("Name"); table.add(getName());
        
        for (int i = 0; i < 24; ++i) {
            String version = getHWVersion(i);
            // Blocks whose text starts with "0" are left out, which includes erased blocks
            // ("00_0").
            if (!version.startsWith("0")) {
                table.add("Hardware Version #" + i);
                table.add(version);
            }
        }
        
        table.add("Product Part Number"); table.add(getProductPartNumber());
        table.add("Product Serial Number"); table.add(getProductSerial());
        
        table.add("Accessory Part Number"); table.add(getAccessoryPartNumber());
        table.add("Acessory Serial Number"); table.add(getAccessorySerial());
        
        table.add("System Information Field"); table.add(String.format("0x%08X", getSystemInformation()));

        table.add("Date of Assembly"); table.add(getDateOfAssembly());
        table.add("Location of Assembly"); table.add(getLocationOfAssembly());
        
        table.add("Date of Test"); table.add(getDateOfTest());
        table.add("Location of Test"); table.add(getLocationOfTest());
        
        return table.toArray(new String[] { });
    }
    
    @Override
    public String getValue(String valueName)
    {
        switch (valueName) {
            case ATTRIBUTE_ACCESSORY_PART_NUMBER:
                return this.getAccessoryPartNumber();
            case ATTRIBUTE_PRODUCT_PART_NUMBER:
                return this.getProductPartNumber();
            case ATTRIBUTE_ACCESSORY_SERIAL_NUMBER:
                return this.getAccessorySerial();
            case ATTRIBUTE_PRODUCT_SERIAL_NUMBER:
                return this.getProductSerial();
            default:
                
                // The block number is whatever follows the first 9 characters, e.g. "hwversion3"
                // gives block 3. A number outside 0–23 makes getHWVersion throw
                // IndexOutOfBoundsException.
                if (valueName.contains(ATTRIBUTE_HWVERSION)) {
                    int block = this.parseHWVersionBlock(valueName);
                    if (block != -1) {
                        return getHWVersion(block);
                    }
                }
                
                // Falls through to the 1.0 keys and then to IS. Keys such as "serial_number" reach
                // the deprecated getters and throw.
                return super.getValue(valueName);
        }
    }
    
    /**
     * Convert the {@code hwversionN} key to the hardware block number.
     * @param hwVersion The key, e.g. {@code "hwversion3"}.
     * @return The block number or {@code -1} if it cannot be parsed.
     */
    public int parseHWVersionBlock(String hwVersion)
    {
        try {
            // Any parse failure yields -1, such as a short key or trailing text. A leading sign is
            // accepted by Integer.valueOf.
            return Integer.valueOf(hwVersion.substring(ATTRIBUTE_HWVERSION.length()));
        } catch (Exception ex) { }
        return -1;
    }
    
}

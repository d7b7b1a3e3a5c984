package quasalor.stm32upb.datastruct.uid;

import java.util.ArrayList;

import quasalor.firmwarepackage.FirmwarePackageException;
import quasalor.firmwarepackage.node.FirmwarePackageNode;
import quasalor.stm32upb.datastruct.FVS;
import quasalor.stm32upb.datastruct.IS;

/**
 * The third version of the Unique ID.
 */
public class UIDVersion12 extends UIDVersion11 
{
    /**
     * Changing this breaks deserialization of instances serialized before the change.
     */
    private static final long serialVersionUID = 4178066719372102268L;
    
    /**
     * The version number of this unique version 12 ID.
     */
    public final static byte UID_VERSION = 0x12;
    
    /**
     * Kept as a final literal because getValue uses it as a case label.
     */
    protected final String ATTRIBUTE_LABEL = "label";
    
    /**
     * Create unique ID 1.2 data from nothing.
     */
    public UIDVersion12()
    {
        // The 1.1 data constructor writes no header, so the 0x12 header is written here.
        super(new byte[UID_SIZE]);
        data[0] = (byte)'U';
        data[1] = (byte)'I';
        data[2] = (byte)'D';
        data[3] = UID_VERSION;
        
        is = new IS(data);
        fvs = new FVS(data);
    }

    /**
     * Create unique ID 1.2 data from existing data.
     * @param data The contents of the unique ID.
     */
    protected UIDVersion12(byte[] data)
    {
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
    public String getName()
    {
        // Layout 1.2: the name shrinks to 4–42 and the label takes 44–83, both inside the 1.1 name
        // range. Everything from 140 onward keeps the 1.1 layout.
        return getStringValue(4, 39);
    }

    /**
     * Update the name of the unique ID packet.
     * @param name The new name.
     */
    @Override
    public void setName(String name)
    {
        setStringValue(4, 39, name);
    }

    /**
     * Return the label printed on the device.
     * @return The device label.
     */
    public String getLabel()
    {
        return getStringValue(44, 40);
    }
    
    /**
     * Update the device label.
     * @param label The printed device name or text on the device.
     */
    public void setLabel(String label)
    {
        setStringValue(44, 40, label);
    }
    
    @Override
    public boolean parseFromFirmwarePackageNode(FirmwarePackageNode node) throws FirmwarePackageException 
    {
        // A missing label attribute gives "", which clears the stored label. This runs ahead of
        // the inherited parse.
        setLabel(node.getAttributeDefault(ATTRIBUTE_LABEL, "").getValueAsString());
        return super.parseFromFirmwarePackageNode(node);
    }
    
    @Override
    public String[] getTable()
    {
        ArrayList<String> table = new ArrayList<>();
        
        table.add("Version"); table.add(getVersionAsString());
        table.add("Name"); table.add(getName());
        // Same order as in 1.1, with the label placed right after the name.
        table.add("Label"); table.add(getLabel());
        
        for (int i = 0; i < 24; ++i) {
            String version = getHWVersion(i);
            // As in 1.1, text starting with "0" is left out, except a variant 4 version of 1.3
            // such as "00_aaa1".
            if (!version.startsWith("0") || version.matches("\\d\\d_[a-z]{3}\\d?")) {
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
        // The label is checked first. All other keys follow the 1.1 lookup order.
        switch (valueName) {
            case ATTRIBUTE_LABEL:
                return this.getLabel();
            default:
                return super.getValue(valueName);
        }
    }

}

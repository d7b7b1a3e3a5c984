package quasalor.stm32upb.datastruct.uid;

import quasalor.stm32upb.datastruct.FVS;
import quasalor.stm32upb.datastruct.IS;

/**
 * This class represents the version 0x13 structure of the UID.
 *
 * A general standard in the group to uniquely identify the type of products.
 *
 * This class defines the binary format describing the hardware/software
 * properties which can be used for example to filter for firmware updates.
 *
 * This class also enables to read and write the raw data as byte array.
 *
 * This UID version adds an extra option to the HW version blocks, called
 * HW_VERSION_VARIANT_4 which enables more structured HW version.
 * If variant4 is not enabled (MSB is 0) then the legacy HW version format is used.
 * When HW_VERSION_VARIANT_4 is set (MSB is 1), then :
 * bit 26 - 23: first digit
 * bit 22 - 19: second digit
 * bit 18 - 14: first letter
 * bit 13 - 9:  second letter
 * bit  8 - 4:  third letter
 * bit  3 - 0:  optional trailing digit (0 means none)
 *
 * Letters are stored as their offset from 'a'.
 */
public class UIDVersion13 extends UIDVersion12 {
    private static final long serialVersionUID = 1232259030564349468L;
    public static final byte UID_VERSION = 19;

    /**
     * Variant4 bit (31) of a HW version block: if 0 legacy mode, if 1 enhanced HW variant.
     */
    protected static final int HW_VERSION_VARIANT_4 = 0x8000_0000;

    public UIDVersion13() {
        super(new byte[UID_SIZE]);
        // Set the 'UID' string id
        data[0] = 0x55;
        data[1] = 0x49;
        data[2] = 0x44;

        // Set the uid version
        data[3] = UID_VERSION;

        is = new IS(this.data);
        fvs = new FVS(this.data);
    }

    protected UIDVersion13(byte[] data) {
        super(data);
        is = new IS(this.data);
        fvs = new FVS(this.data);
    }

    @Override
    public int getVersion() {
        return UID_VERSION;
    }

    /**
     * If returns true the HW version block is enhanced
     * @param hwVersion The raw HW version block value
     * @return True if the variant 4 bit is set
     */
    protected boolean isVariant4(int hwVersion){
        return (hwVersion & HW_VERSION_VARIANT_4) == HW_VERSION_VARIANT_4;
    }

    /**
     * Get the 'length' bit long part at bit offset from int
     * @param value The value to parse
     * @param length Mask length
     * @param offset offset [0..31] from LSB
     * @return the 'lenght' bit long value
     */
    protected int getMaskedValue(int value, int length, int offset){
        int mask = 0;
        for(int i=0; i<length; i++){
            mask = mask << 1;
            mask++;
        }
        return (value & (mask << offset)) >>> offset;

    }

    /**
     * Convert a letter to its offset from 'a' (case insensitive)
     * @param c String whose first char is a letter, or empty
     * @return the offset from 'a', or 0 for an empty string
     */
    protected byte convertCharToHWVersion(String c){
        if (c.isEmpty())
            return 0;
        else
            return (byte) (c.toLowerCase().charAt(0) - 'a');
    }

    protected String convertHWVersionToChar(byte hwversion){
        return Character.toString((char) (hwversion + 'a'));

    }

    /**
     * Get the HW version of a block.
     * Block should be in 0...23 interval.
     * If HW Version variant4 is not enabled the legacy format is returned.
     *
     * @param block HW Version block [0...23]
     * @return String like "00_aaa1".
     * @throws IndexOutOfBoundsException if block is not in interval (0..23)
     */
    @Override
    public String getHWVersion(int block) throws IndexOutOfBoundsException {
        if ((block >= 24) || (block < 0)) {
            throw new IndexOutOfBoundsException("HWVersion Block number must be in 0..23 interval.");
        }else{
            int version = getIntValue((block<<2) + 0x8C );
            if (!isVariant4(version)){
                return super.getHWVersion(block);
            }else{
                return String.format("%d%d_%s%s%s%s",
                        getMaskedValue(version, 4, 23),
                        getMaskedValue(version, 4, 19),
                        convertHWVersionToChar((byte) getMaskedValue(version, 5, 14)),
                        convertHWVersionToChar((byte) getMaskedValue(version, 5, 9)),
                        convertHWVersionToChar((byte) getMaskedValue(version, 5, 4)),
                        getMaskedValue(version, 4, 0)==0?"":getMaskedValue(version, 4, 0));

            }
        }
    }

    /**
     * Set the HW Revision as string
     * Strings not matching the variant 4 format (like "00_aaa1") are stored
     * in the legacy format.
     * The final is written to UID
     *
     * @param block Block number [0..23]
     * @param version String like "00_aaa1"
     * @throws IndexOutOfBoundsException if block is not in interval 0..23
     * @throws NumberFormatException if the version can not be parsed
     */
    @Override
    public void setHWVersion(int block, String version) throws IndexOutOfBoundsException, NumberFormatException {
        if ((block >= 24) || (block < 0)) {
            throw new IndexOutOfBoundsException("HWVersion Block number must be in 0..23 interval.");
        }else{
            int value = 0;
            if (!version.matches("\\d\\d_[a-zA-Z][a-zA-Z][a-zA-Z]\\d?")){
                super.setHWVersion(block, version);
                return;
            }
            else
                value = HW_VERSION_VARIANT_4 +
                        (Integer.parseInt(version.substring(0, 1)) << 23) +
                        (Integer.parseInt(version.substring(1, 2)) << 19) +
                        (convertCharToHWVersion(version.substring(3, 4)) << 14) +
                        (convertCharToHWVersion(version.substring(4, 5)) << 9) +
                        (convertCharToHWVersion(version.substring(5, 6)) << 4) +
                        ((version.length()<7)?0:Integer.parseInt(version.substring(6, 7)));
            setIntValue((block<<2) + 0x8C, value);
        }
    }
}

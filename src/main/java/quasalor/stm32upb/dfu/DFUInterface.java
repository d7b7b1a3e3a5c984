/*
 * Declares the operations a firmware transfer back end offers for the bootloader image (write,
 * read back, verify and start it), along with the shared flash addresses, image length and product
 * IDs that subclasses choose between.
 */
package quasalor.stm32upb.dfu;

public abstract class DFUInterface {
    protected static final int UPB_PROGRAM_ADDRESS = 0x08000000;
    protected static final int UPB_PROGRAM_LENGTH = 32 * 1024;
    
    protected static final int UPB_ZEROBOOT_ADDRESS = 0x08007E00;
    protected static final int UPB_BLINFO_ADDRESS = 0x08007F00;
    protected static final int UPB_APPINFO_ADDRESS = 0x080FFF00;
    
    protected static final int PID_STM32F2XX = 0x0411;
    protected static final int PID_STM32F4XX = 0x0419;
    
    public abstract boolean writeBootLoaderImage(byte[] image);
    
    public abstract byte[] readBootloaderImage();
    
    public abstract boolean verifyBootloaderImage(byte[] image);
    
    public abstract boolean runBootloader(boolean zeroboot);
}

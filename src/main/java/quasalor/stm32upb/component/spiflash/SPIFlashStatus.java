package quasalor.stm32upb.component.spiflash;

import quasalor.stm32upb.fileioctrl.GeneralStatus;

/**
 * Class representing SPIFLASH UPB component status (information about programmed chip).
 */
public class SPIFlashStatus extends GeneralStatus {
	
	/**
	 * Bit masks for the flash status register byte at offset 23; isBusy tests only BUSY.
	 */
	private static final int FLASH_STATUSREG_BUSY = 0x01;	/** Busy flag (constant). */
	private static final int FLASH_STATUSREG_WEL  = 0x02;   /** Flash write enable flag (constant). */
	private static final int FLASH_STATUSREG_BP2  = 0x10;	/** Defines protected area in flash chip (constant). */
	private static final int FLASH_STATUSREG_BP1  = 0x08;	/** Defines protected area in flash chip (constant). */
	private static final int FLASH_STATUSREG_BP0  = 0x04;	/** Defines protected area in flash chip (constant). */
	private static final int FLASH_STATUSREG_TB   = 0x20;	/** Determines protected flash chip area beginning (high address or low address) (constant). */
	private static final int FLASH_STATUSREG_SRP  = 0x80;	/** Allows to accidentially lock flash chip for write-protection (constant). */
	
	
	public SPIFlashStatus(byte[] message) {
		super(message);
	}
	
	
	/**
	 * Returns size of the firmware file stored in the flash chip as 32-bit unsigned integer value.
	 * @return firmware file size in bytes
	 */
	public int getFileSize() {
		
		// Bytes 16-19 are little-endian; sizes of 0x80000000 and above come back as negative ints.
		return (status[16] & 0xFF) | ((status[17] & 0xFF) << 8) | ((status[18] & 0xFF) << 16) | ((status[19] & 0xFF) << 24);
	}
	
	
	/**
	 * Returns memory ID value of the programmed chip as 8-bit unsigned integer value.
	 * @return memory ID value
	 */
	public int getMemoryID() {
		
		return status[20] & 0xFF;
	}
	
	
	/**
	 * Returns memory type value of the programmed chip as 8-bit unsigned integer value.
	 * @return memory type value
	 */
	public int getMemoryType() {
		
		return status[21] & 0xFF;
	}
	
	
	/**
	 * Returns memory capacity value of the programmed chip as 8-bit unsigned integer value.
	 * @return memory capacity value
	 */
	public int getMemoryCapacity() {
		
		return status[22] & 0xFF;
	}
	
	
	/**
	 * Returns true if the component is still busy programming chip.
	 * @return true if currently programming the flash memory, otherwise false
	 */
	public boolean isBusy() {
		
		// SPI Flash component not ready.
		if ((status[0] & 0xFF) != 0xA3) {
			// Any reply whose first byte is not 0xA3 is treated as busy, whatever the register bit
			// says.
			return true;
		}
		
		return (status[23] & FLASH_STATUSREG_BUSY) == FLASH_STATUSREG_BUSY;
	}
	
	
	@Override
	public String toString() {
		
		String general = super.toString();
		if (general == "") {
			// Without the general part, the SPI flash fields are not appended either.
			return "";
		}
		
		// The bytes at offsets 20-23 are the same ones returned by the getters above.
		return general +
			String.format("  SPIFLASH: MEMID=%02X MEMTYPE=%02X MEMCAP=%02X STATUS=%02X",
				status[20] & 0xFF,
				status[21] & 0xFF,
				status[22] & 0xFF,
				status[23] &0xFF);
	}
}

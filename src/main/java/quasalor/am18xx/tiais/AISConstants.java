package quasalor.am18xx.tiais;

/**
 * Holds only int constants and checks nothing at run time, so callers must keep each value within
 * its own group. Groups reuse small numbers: SETTYPE_INT, HOSTTYPE_UART, CRCCHECK_SINGLE_CRC,
 * BOOTMODE_I2CMASTER and SECURETYPE_GENERIC are all 2, so a value means something only when its
 * group is known. MEMTYPE and MACHINETYPE start at 1 while the other small-number groups start at
 * 0, so zero is no valid memory or machine type. STATUS_ERROR is the only negative status.
 * OPCODE_SECTION_LOAD through OPCODE_SEQREADENABLE share the high bytes 0x585359 and differ only
 * in the low byte. That low byte has gaps (0x0D to 0x13, 0x15 to 0x20, 0x25 to 0x63), so the
 * opcodes are not one contiguous range. The two start words use other high bytes and are not
 * opcodes of that set. UBL_MAGIC_BINARY_BOOT_LEG, 0xA1ACED00, is above Integer.MAX_VALUE and is
 * stored as a negative int. To compare it with a word held as an unsigned long, mask it with
 * 0xFFFFFFFFL first.
 */
public class AISConstants {
	/** Return succeed */
	public static final int RET_SUCCESS = 0;
	/** Generic error code */
	public static final int RET_ERROR = 1;
	/** A call timed out */
	public static final int RET_TIMEOUT = 2;

	/** AIS magic number */
	public static final int MAGICNUMBER = 0x41504954;

	/** Section load opcode */
	public static final int OPCODE_SECTION_LOAD = 0x58535901;
	/** Request CRC opcode */
	public static final int OPCODE_REQUESTCRC = 0x58535902;
	/** Enable CRC opcode */
	public static final int OPCODE_ENABLECRC = 0x58535903;
	/** Disable CRC opcode */
	public static final int OPCODE_DISABLECRC = 0x58535904;
	/** Jump and run opcode */
	public static final int OPCODE_JUMP = 0x58535905;
	/** Jump and close opcode */
	public static final int OPCODE_JUMP_CLOSE = 0x58535906;
	/** Set opcode */
	public static final int OPCODE_SET = 0x58535907;
	/** Start over opcode */
	public static final int OPCODE_START_OVER = 0x58535908;
	/** Compressed section load opcode */
	public static final int OPCODE_CMPSECTION_LOAD = 0x58535909;
	/** Section fill opcode */
	public static final int OPCODE_SECTION_FILL = 0x5853590A;
	/** Ping opcode */
	public static final int OPCODE_PING = 0x5853590B;
	/** Get opcode */
	public static final int OPCODE_GET = 0x5853590C;
	/** Function exec opcode */
	public static final int OPCODE_FUNCTIONEXEC = 0x5853590D;
	/** Fast boot opcode */
	public static final int OPCODE_FASTBOOT = 0x58535913;
	/** Read wait opcode */
	public static final int OPCODE_READWAIT = 0x58535914;
	/** Final function register opcode */
	public static final int OPCODE_FINALFXNREG = 0x58535915;

	/** Secure key load opcode */
	public static final int OPCODE_SECUREKEYLOAD = 0x58535920;
	/** Encrypted section load */
	public static final int OPCODE_ENCSECTION_LOAD = 0x58535921;
	/** Secure section load */
	public static final int OPCODE_SECSECTION_LOAD = 0x58535922;
	/** Set secure exit mode */
	public static final int OPCODE_SETSECEXITMODE = 0x58535923;
	/** Set the delegate key */
	public static final int OPCODE_SETDELEGATEKEY = 0x58535924;
	/** Remove the delegate key */
	public static final int OPCODE_REMDELEGATEKEY = 0x58535925;
	/** Enable/disable Sequence read feature for write/read */
	public static final int OPCODE_SEQREADENABLE = 0x58535963;

	/** Start word sent by the host */
	public static final int OPCODE_XMTSTARTWORD = 0x58535441;
	/** Start word expected back from the target */
	public static final int OPCODE_RCVSTARTWORD = 0x52535454;

	/** Set variable type is byte */
	public static final int SETTYPE_BYTE = 0;
	/** Set variable type is short */
	public static final int SETTYPE_SHORT = 1;
	/** Set variable type is int (32bits) */
	public static final int SETTYPE_INT = 2;
	/** Set variable type is a field */
	public static final int SETTYPE_FIELD = 3;
	/** Set variable type is a bit */
	public static final int SETTYPE_BITS = 4;

	/** No device security */
	public static final int SECURETYPE_NONE = 0;
	/** Custom secure type */
	public static final int SECURETYPE_CUSTOM = 1;
	/** Generic secure type */
	public static final int SECURETYPE_GENERIC = 2;

	/** Communication host type is using i2c */
	public static final int HOSTTYPE_I2C = 0;
	/** Communication host type is using spi */
	public static final int HOSTTYPE_SPI = 1;
	/** Communication host type is using uart */
	public static final int HOSTTYPE_UART = 2;

	/** Step status, error */
	public static final int STATUS_ERROR = -1;
	/** Step status, in progress */
	public static final int STATUS_IN_PROGRESS = 0;
	/** Step status, complete */
	public static final int STATUS_COMPLETE = 1;

	/** 8-bit memory type */
	public static final int MEMTYPE_8BIT = 1;
	/** 16-bit memory type */
	public static final int MEMTYPE_16BIT = 2;
	/** 32-bit memory type */
	public static final int MEMTYPE_32BIT = 3;
	/** 64-bit memory type */
	public static final int MEMTYPE_64BIT = 4;

	/** Target machine with no core */
	public static final int MACHINETYPE_NONE = 1;
	/** Target machine with ARM core */
	public static final int MACHINETYPE_ARM = 2;
	/** Target machine with DSP core */
	public static final int MACHINETYPE_DSP = 3;

	/** Boot mode unknown */
	public static final int BOOTMODE_NONE = 0;
	/** Boot mode SPI master */
	public static final int BOOTMODE_SPIMASTER = 1;
	/** Boot mode I2C EEPROM master */
	public static final int BOOTMODE_I2CMASTER = 2;
	/** Boot mode Async EMIF (NOR) */
	public static final int BOOTMODE_EMIFA = 3;
	/** Boot mode NAND */
	public static final int BOOTMODE_NAND = 4;
	/** Boot mode ethernet (EMAC) */
	public static final int BOOTMODE_EMAC = 5;
	/** Boot mode UART */
	public static final int BOOTMODE_UART = 6;
	/** Boot mode PCI bus */
	public static final int BOOTMODE_PCI = 7;
	/** Boot mode HPI bus */
	public static final int BOOTMODE_HPI = 8;
	/** Boot mode USB */
	public static final int BOOTMODE_USB = 9;
	/** Boot mode mmc/sd card */
	public static final int BOOTMODE_MMC_SD = 10;
	/** Boot mode VLYNQ */
	public static final int BOOTMODE_VLYNQ = 11;
	/** Boot mode Raw */
	public static final int BOOTMODE_RAW = 12;
	/** Boot mode legacy boot */
	public static final int BOOTMODE_LEGACY = 13;

	/** CRC check method is none */
	public static final int CRCCHECK_NO_CRC = 0;
	/** CRC check method is check each section */
	public static final int CRCCHECK_SECTION_CRC = 1;
	/** CRC check method is check at the end of the file */
	public static final int CRCCHECK_SINGLE_CRC = 2;

	/** UBL magic number: flash chip with no UBL */
	public static final int UBL_MAGIC_FLASH_NO_UBL = 0x55424C00;
	/** UBL magic number: flash whole chip */
	public static final int UBL_MAGIC_FLASH = 0x55424C10;
	/** UBL magic number: erase whole chip */
	public static final int UBL_MAGIC_ERASE = 0x55424C20;
	/** UBL magic number: erase chip keeping MAC addresses */
	public static final int UBL_MAGIC_ERASE_KEEP_MAC = 0x55424C40;
	/** UBL magic number: flash DSP core */
	public static final int UBL_MAGIC_FLASH_DSP = 0x55424C30;
	/** UBL magic number: boot binary */
	public static final int UBL_MAGIC_BINARY_BOOT = 0x55424CBB;
	/** UBL magic number: boot binary (legacy) */
	public static final int UBL_MAGIC_BINARY_BOOT_LEG = 0xA1ACED00;
	/** UBL magic number: finished */
	public static final int UBL_MAGIC_FINISHED = 0x55424CFF;
}

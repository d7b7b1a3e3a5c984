/*
 * Common base for the BIR section types. It picks a concrete version class from a version number,
 * either decoded from the first two bytes of a memory file or passed in for a blank instance. It
 * declares the operations each version must supply: a text table, parsing from a firmware package
 * node, and work on a bootloader byte array. The public constants give bit values for GPIO flag
 * words, bootloader configuration, the PHY basic mode control register and an MCO clock
 * configuration word.
 */
package quasalor.stm32upb.datastruct.bir;

import java.io.Serializable;

import quasalor.firmwarepackage.FirmwarePackage;
import quasalor.firmwarepackage.FirmwarePackageException;
import quasalor.firmwarepackage.node.FirmwarePackageNode;
import quasalor.stm32upb.datastruct.CommonDataStruct;

/**
 * Abstract base class of all BIR section classes.
 *
 */
public abstract class BIR extends CommonDataStruct implements Serializable {
	private static final long serialVersionUID = 423123474519359603L;

	/**
	 * Default size and location of a BIR section; the factory methods below do not use them.
	 */
	public static final int DEFAULT_SIZE = 0x100;
	public static final int DEFAULT_OFFSET = 0x7F00;
	
	/**
	 * Flag bits in the top byte of a 32-bit GPIO word; INVERT is bit 31, so the constant is
	 * negative as a Java int.
	 */
	public static final int GPIOFLAG_INVERT           = 0x80000000;
	public static final int GPIOFLAG_PUSHPULL         = 0x40000000;
	public static final int GPIOFLAG_INTERNAL_PULLUP  = 0x20000000;
	public static final int GPIOFLAG_LED_SYS_BLINK    = 0x08000000;
	public static final int GPIOFLAG_LED_SYS_L_INIT   = 0x04000000;
	public static final int GPIOFLAG_LED_ACT_BLINK    = 0x02000000;
	public static final int GPIOFLAG_LED_ACT_L_INIT   = 0x01000000;

	/**
	 * Bootloader configuration bits 5, 6 and 7.
	 */
	public static final int BOOTLOADERCONF_OVERRIDE_PHY_ADDRESS = 0x00000020;
	public static final int BOOTLOADERCONF_OVERRIDE_PHY_BMCR    = 0x00000040;
	public static final int BOOTLOADERCONF_CHECK_LINK_STATE     = 0x00000080;

	/**
	 * Bit values of the 16-bit PHY basic mode control register, from bit 15 (reset) down to bit 7
	 * (collision test).
	 */
	public static final int PHY_BMCR_RESET            = 0x08000;
	public static final int PHY_BMCR_LOOPBACK         = 0x04000;
	public static final int PHY_BMCR_SPEED_100MB      = 0x02000;
	public static final int PHY_BMCR_AUTONEG_ENABLE   = 0x01000;
	public static final int PHY_BMCR_POWER_DOWN       = 0x00800;
	public static final int PHY_BMCR_ISOLATE          = 0x00400;
	public static final int PHY_BMCR_RESTART_AUTONEG  = 0x00200;
	public static final int PHY_BMCR_FULL_DUPLEX      = 0x00100;
	public static final int PHY_BMCR_COLLISION_TEST   = 0x00080;
	
	/**
	 * The MCO word packs non-overlapping fields: enables in bits 0 and 1, PLLI2S N in bits 2 to
	 * 10, PLLI2S R in bits 11 to 13, MCO1 source in bits 21 and 22, MCO1 prescaler in bits 24 to
	 * 26, MCO2 prescaler in bits 27 to 29, and MCO2 source in bits 30 and 31.
	 */
	public static final int MCO_CONFIG_MCO1_OUTPUT_ENABLE = 0x00000001;
	public static final int MCO_CONFIG_MCO2_OUTPUT_ENABLE = 0x00000002;

	/**
	 * Mask a field, then compare it with its named values. For example, MCO1 source HSE with
	 * prescaler DIV2 is 0x00400000 | 0x04000000 = 0x04400000.
	 */
	public static final int MCO_CONFIG_PLLI2S_N_MASK  = 0x000007FC;
	public static final int MCO_CONFIG_PLLI2S_R_MASK  = 0x00003800;
	
	public static final int MCO_CONFIG_MCO1_SOURCE_MASK       = 0x00600000;
	public static final int MCO_CONFIG_MCO1_SOURCE_HSI        = 0x00000000;
	public static final int MCO_CONFIG_MCO1_SOURCE_LSI        = 0x00200000;
	public static final int MCO_CONFIG_MCO1_SOURCE_HSE        = 0x00400000;
	public static final int MCO_CONFIG_MCO1_SOURCE_PLL        = 0x00600000;

	/**
	 * DIV1 is all zero, while DIV2 to DIV5 set the field's top bit plus the divisor minus two,
	 * giving field values 4 to 7.
	 */
	public static final int MCO_CONFIG_MCO1_PRESCALER_MASK    = 0x07000000;
	public static final int MCO_CONFIG_MCO1_PRESCALER_DIV1    = 0x00000000;
	public static final int MCO_CONFIG_MCO1_PRESCALER_DIV2    = 0x04000000;
	public static final int MCO_CONFIG_MCO1_PRESCALER_DIV3    = 0x05000000;
	public static final int MCO_CONFIG_MCO1_PRESCALER_DIV4    = 0x06000000;
	public static final int MCO_CONFIG_MCO1_PRESCALER_DIV5    = 0x07000000;
 
	/**
	 * MCO2 source values use bits 30 and 31, so the HSE and PLL constants are negative ints.
	 */
	public static final int MCO_CONFIG_MCO2_SOURCE_MASK       = 0xC0000000;
	public static final int MCO_CONFIG_MCO2_SOURCE_SYSCLK     = 0x00000000;
	public static final int MCO_CONFIG_MCO2_SOURCE_PLLI2S     = 0x40000000;
	public static final int MCO_CONFIG_MCO2_SOURCE_HSE        = 0x80000000;
	public static final int MCO_CONFIG_MCO2_SOURCE_PLL        = 0xC0000000;

	public static final int MCO_CONFIG_MCO2_PRESCALER_MASK    = 0x38000000;
	public static final int MCO_CONFIG_MCO2_PRESCALER_DIV1    = 0x00000000;
	public static final int MCO_CONFIG_MCO2_PRESCALER_DIV2    = 0x20000000;
	public static final int MCO_CONFIG_MCO2_PRESCALER_DIV3    = 0x28000000;
	public static final int MCO_CONFIG_MCO2_PRESCALER_DIV4    = 0x30000000;
	public static final int MCO_CONFIG_MCO2_PRESCALER_DIV5    = 0x38000000;

	/**
	 * Returns null for a missing file, one shorter than two bytes, or a version at or above
	 * BIRVersion20's that matches no case.
	 */
	public static BIR createFromMemoryFile(byte memoryFile[]) {
		if (memoryFile == null || memoryFile.length < 2)
			return null;
		// Spreads the four nibbles of bytes 0 and 1 into four byte lanes, so bytes 0x10 and 0x02
		// give 0x00020100. Masking first stops sign extension of the signed bytes.
		int version = ((memoryFile[1]&0xf0) << 20) + ((memoryFile[1]&0x0f) << 16) + ((memoryFile[0]&0xf0) << 4) + (memoryFile[0]&0x0f);
		// Any version below BIRVersion20's goes to BIRVersion10; only an exact match selects
		// BIRVersion20.
		if (version < BIRVersion20.BIR_VERSION)
			return new BIRVersion10(memoryFile);
		switch (version) {
			case BIRVersion20.BIR_VERSION: return new BIRVersion20(memoryFile);
		}
		return null;
	}
    
	/**
	 * Same version selection as createFromMemoryFile, but builds an instance without input bytes.
	 */
	public static BIR createBlank(int version) {
		if (version < BIRVersion20.BIR_VERSION)
			return new BIRVersion10();
		switch (version) {
			case BIRVersion20.BIR_VERSION: return new BIRVersion20();
		}
		return null;
	}
	
	/**
	 * Subclasses pass their backing bytes; unlike IS, no base offset is given here.
	 */
	protected BIR(byte[] data) {
		super(data);
	}
	
	public abstract int getVersion();

	public abstract String getVersionaAsString();
	
	public abstract int getBootloaderVersion();
	
	public abstract String getBootloaderVersionAsString();
	
	/**
	 * Each version supplies its own text table, parses itself from a node with the whole firmware
	 * package at hand, and acts on a bootloader byte array passed to customizeBootloader.
	 */
	public abstract String[] getTable();

	public abstract boolean parseFromFirmwarePackageNode(FirmwarePackageNode node, FirmwarePackage firmwarePackage) throws FirmwarePackageException;
	
	public abstract void customizeBootloader(byte bootloader[]);
}

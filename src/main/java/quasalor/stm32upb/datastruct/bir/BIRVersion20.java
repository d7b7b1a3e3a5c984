/*
 * Maps a bootloader configuration record onto fixed offsets in a byte buffer inherited from BIR,
 * with a getter and setter for each field that work through the base class's byte, short, int and
 * bit helpers. parseFromFirmwarePackageNode fills the fields from a firmware package node tree,
 * getTable renders them as alternating label and value strings, and customizeBootloader stamps a
 * checksum at 0x00FC and copies the buffer into a bootloader image. Each GPIO field has the same
 * 8-byte shape: a port word, then a word holding the pin in its low 16 bits and flags in its top
 * bits. Any setter called after setChecksum leaves the stored checksum stale until setChecksum
 * runs again, which customizeBootloader does before copying.
 */
package quasalor.stm32upb.datastruct.bir;

import quasalor.firmwarepackage.FirmwarePackage;
import quasalor.firmwarepackage.FirmwarePackageException;
import quasalor.firmwarepackage.node.FirmwarePackageNode;
import quasalor.stm32upb.component.gpio.GPIOConfig;
import quasalor.utilities.Version;

/**
 * This class represents a Bootloader Information Record Version 2.0.
 */
public class BIRVersion20 extends BIR
{
	private static final long serialVersionUID = -2773081190739395418L;
	/**
	 * The record version sits in the upper 16 bits, so the constant is 0x0200_0000; getVersion
	 * returns it unchanged instead of reading it from the buffer.
	 */
	public static final int BIR_VERSION = 0x0200 << 16;
	
	/**
	 * Starts from a zero-filled buffer of DEFAULT_SIZE bytes and writes only the version marker,
	 * so every other field reads as zero or false until it is set or parsed.
	 */
	public BIRVersion20() {
		super(new byte[DEFAULT_SIZE]);
		// Pack the low nibble of each version byte into a 16-bit value
		int tmp = ((getVersion() & 0x0F00_0000) >> 12) + 
				  ((getVersion() & 0x000F_0000) >> 8) +
				  ((getVersion() & 0x0000_0F00) >> 4) + 
				  (getVersion() & 0x0000_000F);
		// With 0x0200_0000 the only nonzero nibble is the 2 in bits 24 to 27; shifting it right by
		// 12 gives tmp = 0x2000, which becomes the 16-bit value at offset 0x0000.
		setShortValue(0x0000, tmp);
	}
	
	/**
	 * Wraps an existing buffer and writes nothing, so whatever version marker and checksum the
	 * caller's bytes hold are kept as they are.
	 */
	protected BIRVersion20(byte[] data) {
		super(data);
	}
	
	@Override
	public int getVersion()
	{
		return BIR_VERSION;
	}
	
	@Override
	public String getVersionaAsString()
	{
		return Version.convertVersionToString(getVersion(), false);
	}
	
	@Override
	public int getBootloaderVersion()
	{
		// The bootloader version is the whole int at 0x0004 to 0x0007 and is formatted with the
		// same Version helper as the record version.
		return getIntValue(0x0004);
	}
	
	@Override
	public String getBootloaderVersionAsString()
	{
		return Version.convertVersionToString(getBootloaderVersion(), false);
	}
	
	public void setBootloaderVersion(int value)
	{
		setIntValue(0x0004, value);
	}
	
	public int getBootloaderRevision()
	{
		// The revision is stored as three bytes, least significant first, at 0x0008 to 0x000A, and
		// is reassembled here by shifting each byte into place.
		int rev = 0;
		rev |= getByteValue(0x0008);
		rev |= getByteValue(0x0009) << 8;
		rev |= getByteValue(0x000A) << 16;
		return rev;
	}

	public void setBootloaderRevision(int revision)
	{
		// Only the low 24 bits are kept: revision 0x12_3456 stores 0x56 at 0x0008, 0x34 at 0x0009
		// and 0x12 at 0x000A, and any higher byte is discarded.
		setByteValue(0x0008, revision & 0x0000_00FF);
		setByteValue(0x0009, (revision & 0x0000_FF00) >> 8);
		setByteValue(0x000A, (revision & 0x00FF_0000) >> 16);
	}
	
	public boolean getBootloaderExtensionEnabled()
	{
		// Byte 0x000C is a flag byte: bit 0 holds the bootloader extension switch and bit 1 the
		// backup register switch, and each setter changes only its own bit.
		return getBitValue(0x000C, 0) == 1;
	}

	public void setBootloaderExtensionEnabled(boolean enabled)
	{
		setBitValue(0x000C, 0, enabled ? 1 : 0);
	}
	
	public boolean getUseBackupRegister()
	{
		return getBitValue(0x000C, 1) == 1;
	}
	
	public void setUseBackupRegister(boolean enabled)
	{
		setBitValue(0x000C, 1, enabled ? 1 : 0);
	}
	
	public int getUIDEEPROMAddress()
	{
		return getByteValue(0x000E);
	}
	
	public void setUIDEEPROMAddress(int address)
	{
		// The mask clears bit 0 and everything above bit 7, so an input of 0xA1 is stored as 0xA0.
		setByteValue(0x000E, address & 0x0000_00FE);
	}
	
	public int getUIDEEPROMPageLength()
	{
		return getByteValue(0x000F);
	}
	
	public void setUIDEEPROMPageLength(int length)
	{
		setByteValue(0x000F, length);
	}

	public int getUIDEEPROMSCKGPIOPort()
	{
		// The UID EEPROM clock line is a GPIO slot at 0x0010, with the port word there and the pin
		// word at 0x0014.
		return getIntValue(0x0010);
	}
	
	public int getUIDEEPROMSCKGPIOPin()
	{
		// Only the low 16 bits of the second word are the pin, and the mask strips any flag bits
		// stored above them.
		return getIntValue(0x0014) & 0x0000_FFFF;
	}
	
	public void setUIDEEPROMSCKGPIOPortAndPin(int port, int pin)
	{
		setIntValue(0x0010, port);
		// This slot has no flags argument, so the pin word's upper bits are always cleared by this
		// setter.
		setIntValue(0x0014, pin & 0x0000_FFFF);
	}
	
	public void setUIDEEPROMSCKGPIO(GPIOConfig gpio)
	{
		// Passing 0 as flags means the stored pin word carries only the drive bits that setGPIO
		// derives from the GPIOConfig.
		setGPIO(0x0010, gpio, 0);
	}
	
	public int getUIDEEPROMSDAGPIOPort()
	{
		return getIntValue(0x0018);
	}
	
	public int getUIDEEPROMSDAGPIOPin()
	{
		return getIntValue(0x001C) & 0x0000_FFFF;
	}
	
	public void setUIDEEPROMSDAGPIOPortAndPin(int port, int pin)
	{
		setIntValue(0x0018, port);
		setIntValue(0x001C, pin & 0x0000_FFFF);
	}
	
	public void setUIDEEPROMSDAGPIO(GPIOConfig gpio)
	{
		setGPIO(0x0018, gpio, 0);
	}
	
	public int getBoardResetGPIOPort()
	{
		return getIntValue(0x0020);
	}
	
	public int getBoardResetGPIOPin()
	{
		return getIntValue(0x0024) & 0x0000_FFFF;
	}
	
	public int getBoardResetGPIOFlags()
	{
		// Flags live in the top nibble (0xF000_0000) of the pin word, so they share storage with
		// the pin but never overlap its low 16 bits.
		return getIntValue(0x0024) & 0xF000_0000;
	}
	
	public void setBoardResetGPIOPortAndPin(int port, int pin, int flags)
	{
		setIntValue(0x0020, port);
		// Pin and flags are merged into one word: pin 5 with flags 0x8000_0000 is stored as
		// 0x8000_0005, and bits 16 to 27 of either input are dropped.
		setIntValue(0x0024, (pin & 0x0000_FFFF) | (flags & 0xF000_0000));
	}
	
	public void setBoardResetGPIO(GPIOConfig gpio, int flags)
	{
		// Unlike the PortAndPin setter, this path passes flags to setGPIO without masking them to
		// the top nibble.
		setGPIO(0x0020, gpio, flags);
	}
	
	public int getPowerLedGPIOPort()
	{
		return getIntValue(0x0028);
	}
	
	public int getPowerLedGPIOPin()
	{
		return getIntValue(0x002C) & 0x0000_FFFF;
	}
	
	public int getPowerLedGPIOFlags()
	{
		return getIntValue(0x002C) & 0xF000_0000;
	}
	
	public void setPowerLedGPIOPortAndPin(int port, int pin, int flags)
	{
		setIntValue(0x0028, port);
		setIntValue(0x002C, (pin & 0x0000_FFFF) | (flags & 0xF000_0000));
	}
	
	public void setPowerLedGPIO(GPIOConfig gpio, int flags)
	{
		setGPIO(0x0028, gpio, flags);
	}
	
	public int getAlternativeLedGPIOPort()
	{
		return getIntValue(0x0030);
	}
	
	public int getAlternativeLedGPIOPin()
	{
		return getIntValue(0x0034) & 0x0000_FFFF;
	}
	
	public int getAlternativerLedGPIOFlags()
	{
		return getIntValue(0x0034) & 0xF000_0000;
	}
	
	public void setAlternativeLedGPIOPortAndPin(int port, int pin, int flags)
	{
		setIntValue(0x0030, port);
		setIntValue(0x0034, (pin & 0x0000_FFFF) | (flags & 0xF000_0000));
	}
	
	public void setAlternativeLedGPIO(GPIOConfig gpio, int flags)
	{
		setGPIO(0x0030, gpio, flags);
	}
	
	public int getBootModeSelectGPIOPort()
	{
		return getIntValue(0x0038);
	}
	
	public int getBootModeSelectGPIOPin()
	{
		return getIntValue(0x003C) & 0x0000_FFFF;
	}
	
	public int getBootModeSelectGPIOFlags()
	{
		return getIntValue(0x003C) & 0xF000_0000;
	}
	
	public void setBootModeSelectGPIOPortAndPin(int port, int pin, int flags)
	{
		setIntValue(0x0038, port);
		setIntValue(0x003C, (pin & 0x0000_FFFF) | (flags & 0xF000_0000));
	}
	
	public void setBootModeSelectGPIO(GPIOConfig gpio, int flags)
	{
		setGPIO(0x0038, gpio, flags);
	}
	
	public int getMCOConfig()
	{
		// The MCO word at 0x0040 packs several clock fields (output enables, I2S PLL N and R, MCO
		// source and prescaler); getTable and parseFromFirmwarePackageNode show where each field
		// sits.
		return getIntValue(0x0040);
	}
	
	public void setMCOConfig(int mask, int value)
	{
		// Read-modify-write: only the bits in mask change, so several calls with different masks
		// build up the word field by field.
		int temp = getIntValue(0x0040);
		// XOR with all ones inverts the mask, clearing just the target bits; for a word of
		// 0x0000_00FF, mask 0x0000_000F and value 0x0000_0005, the result is 0x0000_00F0 |
		// 0x0000_0005 = 0x0000_00F5.
		temp &= (0xFFFF_FFFF ^ mask);
		temp |= (value & mask);
		setIntValue(0x0040, temp);
	}
	
	public int getPhyResetGPIOPort()
	{
		return getIntValue(0x0044);
	}
	
	public int getPhyResetGPIOPin()
	{
		return getIntValue(0x0048) & 0x0000_FFFF;
	}
	
	public int getPhyResetGPIOFlags()
	{
		return getIntValue(0x0048) & 0xF000_0000;
	}
	
	public void setPhyResetGPIOPortAndPin(int port, int pin, int flags)
	{
		setIntValue(0x0044, port);
		setIntValue(0x0048, (pin & 0x0000_FFFF) | (flags & 0xF000_0000));
	}
	
	public void setPhyResetGPIO(GPIOConfig gpio, int flags)
	{
		setGPIO(0x0044, gpio, flags);
	}
	
	public int getEthernetGPIOAPins()
	{
		// Each Ethernet pin field is a 16-bit mask for one port, A through I, stored in
		// consecutive shorts from 0x004C to 0x005C.
		return getShortValue(0x004C);
	}
	
	public void setEthernetGPIOAPins(int pins)
	{
		setShortValue(0x004C, pins);
	}
	
	public int getEthernetGPIOBPins()
	{
		return getShortValue(0x004E);
	}
	
	public void setEthernetGPIOBPins(int pins)
	{
		setShortValue(0x004E, pins);
	}
	
	public int getEthernetGPIOCPins()
	{
		return getShortValue(0x0050);
	}
	
	public void setEthernetGPIOCPins(int pins)
	{
		setShortValue(0x0050, pins);
	}
	
	public int getEthernetGPIODPins()
	{
		return getShortValue(0x0052);
	}
	
	public void setEthernetGPIODPins(int pins)
	{
		setShortValue(0x0052, pins);
	}
	
	public int getEthernetGPIOEPins()
	{
		return getShortValue(0x0054);
	}
	
	public void setEthernetGPIOEPins(int pins)
	{
		setShortValue(0x0054, pins);
	}
	
	public int getEthernetGPIOFPins()
	{
		return getShortValue(0x0056);
	}
	
	public void setEthernetGPIOFPins(int pins)
	{
		setShortValue(0x0056, pins);
	}
	
	public int getEthernetGPIOGPins()
	{
		return getShortValue(0x0058);
	}
	
	public void setEthernetGPIOGPins(int pins)
	{
		setShortValue(0x0058, pins);
	}
	
	public int getEthernetGPIOHPins()
	{
		return getShortValue(0x005A);
	}
	
	public void setEthernetGPIOHPins(int pins)
	{
		setShortValue(0x005A, pins);
	}
	
	public int getEthernetGPIOIPins()
	{
		return getShortValue(0x005C);
	}
	
	public void setEthernetGPIOIPins(int pins)
	{
		setShortValue(0x005C, pins);
	}
	
	public boolean getUseRMII()
	{
		// Byte 0x005E holds four independent switches: bit 0 RMII, bit 1 VLAN, bit 2 MAC
		// generation and bit 3 Bonjour.
		return getBitValue(0x005E, 0) == 1;
	}
	
	public void setUseRMII(boolean enabled)
	{
		setBitValue(0x005E, 0, enabled ? 1 : 0);
	}
	
	public boolean getEnableVLAN()
	{
		return getBitValue(0x005E, 1) == 1;
	}
	
	public void setEnableVLAN(boolean enabled)
	{
		setBitValue(0x005E, 1, enabled ? 1 : 0);
	}
	
	public boolean getGenerateMACAddress()
	{
		return getBitValue(0x005E, 2) == 1;
	}
	
	public void setGenerateMACAddress(boolean enabled)
	{
		setBitValue(0x005E, 2, enabled ? 1 : 0);
	}
	
	public boolean getEnableBonjour()
	{
		return getBitValue(0x005E, 3) == 1;
	}
	
	public void setEnableBonjour(boolean enabled)
	{
		setBitValue(0x005E, 3, enabled ? 1 : 0);
	}
	
	public int getMACAddressLSB()
	{
		// The MAC address byte shares nothing with the flag byte at 0x005E; it is its own byte at
		// 0x005F.
		return getByteValue(0x005F);
	}
	
	public void setMACAddressLSB(int value)
	{
		setByteValue(0x005F, value);
	}
	
	public int getVLANID()
	{
		// The VLAN ID is a short at 0x0060 and is read separately from the VLAN enable bit at
		// 0x005E bit 1.
		return getShortValue(0x0060);
	}
	
	public void setVLANID(int value)
	{
		setShortValue(0x0060, value);
	}
	
	public int getPhyAddress()
	{
		return getByteValue(0x0062);
	}
	
	public void setPhyAddress(int value)
	{
		setByteValue(0x0062, value);
	}
	
	public int getEthernetSMIOptions(int id)
	{
		// SMI control entries are 6 bytes each from 0x0064: options byte, register address byte,
		// mask short, data short. For id 3 the base is 0x0064 + 18 = 0x0076, so the fields are at
		// 0x0076, 0x0077, 0x0078 and 0x007A; ids 0 to 7 fill 0x0064 to 0x0093.
		return getByteValue(0x0064 + (id * 6));
	}
	
	public void setEthernetSMIOptions(int id, int options)
	{
		setByteValue(0x0064 + (id * 6), options);
	}
	
	public int getEthernetSMIRegAddress(int id)
	{
		return getByteValue(0x0065 + (id * 6));
	}
	
	public void setEthernetSMIRegAddress(int id, int regAddress)
	{
		setByteValue(0x0065 + (id * 6), regAddress);
	}
	
	public int getEthernetSMIMask(int id)
	{
		return getShortValue(0x0066 + (id * 6));
	}
	
	public void setEthernetSMIMask(int id, int mask)
	{
		setShortValue(0x0066 + (id * 6), mask);
	}
	
	public int getEthernetSMIData(int id)
	{
		return getShortValue(0x0068 + (id * 6));
	}
	
	public void setEthernetSMIData(int id, int data)
	{
		setShortValue(0x0068 + (id * 6), data);
	}
	
	public byte[] getIPv4Address()
	{
		// The four address bytes at 0x0094 to 0x0097, directly after the last SMI entry, are
		// returned in storage order.
		return new byte[]{(byte) getByteValue(0x0094), (byte) getByteValue(0x0095), (byte) getByteValue(0x0096), (byte) getByteValue(0x0097)};
	}
	
	public String getIPv4AddressAsString()
	{
		// The string form formats the int byte values directly, without the byte cast used in
		// getIPv4Address.
		return String.format("%d.%d.%d.%d", getByteValue(0x0094), getByteValue(0x0095), getByteValue(0x0096), getByteValue(0x0097));
	}
	
	public void setIPv4Address(byte[] address)
	{
		// The array must hold at least four elements; a shorter one throws
		// ArrayIndexOutOfBoundsException after some bytes are already written.
		setByteValue(0x0094, address[0]);
		setByteValue(0x0095, address[1]);
		setByteValue(0x0096, address[2]);
		setByteValue(0x0097, address[3]);
	}
	
	public int getUSBVendorID()
	{
		// The USB vendor and product IDs are consecutive shorts at 0x0098 and 0x009A.
		return getShortValue(0x0098);
	}
	
	public void setUSBVendorID(int vid)
	{
		setShortValue(0x0098, vid);
	}
	
	public int getUSBProductID()
	{
		return getShortValue(0x009A);
	}
	
	public void setUSBProductID(int pid)
	{
		setShortValue(0x009A, pid);
	}
	
	public int getPCASCKGPIOPort()
	{
		// The PCA block starts at 0x009C with two GPIO slots for its clock and data lines,
		// followed by an address byte and three pin-number bytes.
		return getIntValue(0x009C);
	}
	
	public int getPCASCKGPIOPin()
	{
		return getIntValue(0x00A0) & 0x0000_FFFF;
	}
	
	public void setPCASCKGPIOPortAndPin(int port, int pin)
	{
		setIntValue(0x009C, port);
		setIntValue(0x00A0, pin & 0x0000_FFFF);
	}
	
	public void setPCASCKGPIO(GPIOConfig gpio)
	{
		setGPIO(0x009C, gpio, 0);
	}
	
	public int getPCASDAGPIOPort()
	{
		return getIntValue(0x00A4);
	}
	
	public int getPCASDAGPIOPin()
	{
		return getIntValue(0x00A8) & 0x0000_FFFF;
	}
	
	public void setPCASDAGPIOPortAndPin(int port, int pin)
	{
		setIntValue(0x00A4, port);
		setIntValue(0x00A8, pin & 0x0000_FFFF);
	}
	
	public void setPCASDAGPIO(GPIOConfig gpio)
	{
		setGPIO(0x00A4, gpio, 0);
	}
	
	public int getPCAAddress()
	{
		// The address, power LED, alternative LED and boot mode select pins are single bytes at
		// 0x00AC to 0x00AF.
		return getByteValue(0x00AC);
	}
	
	public void setPCAAddress(int address)
	{
		setByteValue(0x00AC, address);
	}
	
	public int getPCAPowerLedPin()
	{
		return getByteValue(0x00AD);
	}
	
	public void setPCAPowerLedPin(int pin)
	{
		setByteValue(0x00AD, pin);
	}
	
	public int getPCAAltLedPin()
	{
		return getByteValue(0x00AE);
	}
	
	public void setPCAAltLedPin(int pin)
	{
		setByteValue(0x00AE, pin);
	}
	
	public int getPCABootmodeSelectPin()
	{
		return getByteValue(0x00AF);
	}
	
	public void setPCABootmodeSelectPin(int pin)
	{
		setByteValue(0x00AF, pin);
	}
	
	public int getPCAResetGPIOPort()
	{
		// The PCA reset line is the last GPIO slot, at 0x00B0 and 0x00B4.
		return getIntValue(0x00B0);
	}
	
	public int getPCAResetGPIOPin()
	{
		return getIntValue(0x00B4) & 0x0000_FFFF;
	}
	
	public void setPCAResetGPIOPortAndPin(int port, int pin)
	{
		setIntValue(0x00B0, port);
		setIntValue(0x00B4, pin & 0x0000_FFFF);
	}
	
	public void setPCAResetGPIO(GPIOConfig gpio)
	{
		setGPIO(0x00B0, gpio, 0);
	}
	
	public int getChecksum()
	{
		// The checksum is the int at 0x00FC; this returns the stored value, not a recomputed one.
		return getIntValue(0x00FC);
	}
	
	public boolean isChecksumValid()
	{
		// Valid only if nothing changed since the last setChecksum: the stored word is compared
		// with a fresh calculateChecksum over 0x0000 to 0x00FC.
		return getIntValue(0x00FC) == calculateChecksum(0x0000, 0x00FC);
	}
	
	public void setChecksum()
	{
		// The checksum range ends where the checksum word begins, so writing it does not change
		// the value it covers.
		setIntValue(0x00FC, calculateChecksum(0x0000, 0x00FC));
	}
	
	/**
	 * Writes a complete GPIO slot from a GPIOConfig: the port word at offset and the pin word at
	 * offset + 4, with drive flags added to the caller's flags.
	 */
	private void setGPIO(int offset, GPIOConfig gpio, int flags)
	{
		setIntValue(offset, gpio.getPort());
		// Only output pins gain drive bits; for an input pin the stored flags are exactly what the
		// caller passed.
		if (gpio.isConfig(GPIOConfig.GPIOCONFIG_MODE_OUTPUT))
		{
			if (!gpio.isConfig(GPIOConfig.GPIOCONFIG_OUTPUTMODE_OPENDRAIN))
			{
				// Push-pull is set whenever the output is not open-drain, so a plain output
				// configuration still gets this flag.
				flags |= GPIOFLAG_PUSHPULL;
			}
			if (gpio.isConfig(GPIOConfig.GPIOCONFIG_PULLMODE_PULLUP))
			{
				flags |= GPIOFLAG_INTERNAL_PULLUP;
			}
		}
		// The caller's flags are ORed in unmasked, so any bits they carry below the top nibble
		// land in the stored pin word alongside the pin.
		setIntValue(offset + 4, (gpio.getPin() & 0x0000_FFFF) | flags);
	}
	
	@Override
	public String[] getTable()
	{
		// Entries alternate label and value, so the array length is twice the row count. The MCO
		// rows take the enable bits from bits 0 to 1 and shift each masked field down to bit 0: N
		// by 2, R by 11, MCO1 source by 21, MCO1 prescaler by 24, MCO2 prescaler by 27 and MCO2
		// source by 30. The MCO2 source uses an unsigned shift so the result stays non-negative
		// when bit 31 is set.
		return new String[]
		{
			"Bootloader Information Record Version", this.getVersionaAsString(),
			"UPB Firmware Version", this.getBootloaderVersionAsString(),
			"Enable Bootloader Extension", String.valueOf(this.getBootloaderExtensionEnabled()),
			"Use Backup Register", String.valueOf(this.getUseBackupRegister()),
			"UID EEPROM Address", String.format("0x%02X", this.getUIDEEPROMAddress()),
			"UID EEPROM Page Length", String.format("%d", this.getUIDEEPROMPageLength()),
			"UID SCK", GPIOConfig.portAndPinToString(this.getUIDEEPROMSCKGPIOPort(), this.getUIDEEPROMSCKGPIOPin()),
			"UID SDA", GPIOConfig.portAndPinToString(this.getUIDEEPROMSDAGPIOPort(), this.getUIDEEPROMSDAGPIOPin()),
			"Board Reset", GPIOConfig.portAndPinToString(this.getBoardResetGPIOPort(), this.getBoardResetGPIOPin()),
			"Power LED", GPIOConfig.portAndPinToString(this.getPowerLedGPIOPort(), this.getPowerLedGPIOPin()),
			"Alternative LED", GPIOConfig.portAndPinToString(this.getAlternativeLedGPIOPort(), this.getAlternativeLedGPIOPin()),
			"Boot Mode Select", GPIOConfig.portAndPinToString(this.getBootModeSelectGPIOPort(), this.getBootModeSelectGPIOPin()),
			"MCO Enabled", String.format("0x%02X", this.getMCOConfig() & 0x0000_0003),
			"I2S PLL N", String.format("%d", (this.getMCOConfig() & MCO_CONFIG_PLLI2S_N_MASK) >> 2),
			"I2S PLL R", String.format("%d", (this.getMCOConfig() & MCO_CONFIG_PLLI2S_R_MASK) >> 11),
			"MCO1 Source", String.format("0x%02X", (this.getMCOConfig() & MCO_CONFIG_MCO1_SOURCE_MASK) >> 21),
			"MCO1 Prescaler", String.format("0x%02X", (this.getMCOConfig() & MCO_CONFIG_MCO1_PRESCALER_MASK) >> 24),
			"MCO2 Source", String.format("0x%02X", (this.getMCOConfig() & MCO_CONFIG_MCO2_SOURCE_MASK) >>> 30),
			"MCO2 Prescaler", String.format("0x%02X", (this.getMCOConfig() & MCO_CONFIG_MCO2_PRESCALER_MASK) >> 27),
			"Phy Reset", GPIOConfig.portAndPinToString(this.getPhyResetGPIOPort(), this.getPhyResetGPIOPin()),
			"Ethernet GPIOA Pins", String.format("0x%04X", this.getEthernetGPIOAPins()),
			"Ethernet GPIOB Pins", String.format("0x%04X", this.getEthernetGPIOBPins()),
			"Ethernet GPIOC Pins", String.format("0x%04X", this.getEthernetGPIOCPins()),
			"Ethernet GPIOD Pins", String.format("0x%04X", this.getEthernetGPIODPins()),
			"Ethernet GPIOE Pins", String.format("0x%04X", this.getEthernetGPIOEPins()),
			"Ethernet GPIOF Pins", String.format("0x%04X", this.getEthernetGPIOFPins()),
			"Ethernet GPIOG Pins", String.format("0x%04X", this.getEthernetGPIOGPins()),
			"Ethernet GPIOH Pins", String.format("0x%04X", this.getEthernetGPIOHPins()),
			"Ethernet GPIOI Pins", String.format("0x%04X", this.getEthernetGPIOIPins()),
			"Use RMII", String.valueOf(this.getUseRMII()),
			"Enable VLAN", String.valueOf(this.getEnableVLAN()),
			"Generate MAC Address", String.valueOf(this.getGenerateMACAddress()),
			"Enable Bonjour", String.valueOf(this.getEnableBonjour()),
			"MAC Address LSB", String.format("0x%02X", this.getMACAddressLSB()),
			"VLAN ID", String.format("0x%04X", this.getVLANID()),
			"Ethernet PHY Address", String.format("0x%02X", this.getPhyAddress()),
			"Ethernet SMI Control #0 Options", String.format("0x%02X", this.getEthernetSMIOptions(0)),
			"Ethernet SMI Control #0 Register address", String.format("0x%02X", this.getEthernetSMIRegAddress(0)),
			"Ethernet SMI Control #0 Mask", String.format("0x%04X", this.getEthernetSMIMask(0)),
			"Ethernet SMI Control #0 Data", String.format("0x%04X", this.getEthernetSMIData(0)),
			"Ethernet SMI Control #1 Options", String.format("0x%02X", this.getEthernetSMIOptions(1)),
			"Ethernet SMI Control #1 Register address", String.format("0x%02X", this.getEthernetSMIRegAddress(1)),
			"Ethernet SMI Control #1 Mask", String.format("0x%04X", this.getEthernetSMIMask(1)),
			"Ethernet SMI Control #1 Data", String.format("0x%04X", this.getEthernetSMIData(1)),
			"Ethernet SMI Control #2 Options", String.format("0x%02X", this.getEthernetSMIOptions(2)),
			"Ethernet SMI Control #2 Register address", String.format("0x%02X", this.getEthernetSMIRegAddress(2)),
			"Ethernet SMI Control #2 Mask", String.format("0x%04X", this.getEthernetSMIMask(2)),
			"Ethernet SMI Control #2 Data", String.format("0x%04X", this.getEthernetSMIData(2)),
			"Ethernet SMI Control #3 Options", String.format("0x%02X", this.getEthernetSMIOptions(3)),
			"Ethernet SMI Control #3 Register address", String.format("0x%02X", this.getEthernetSMIRegAddress(3)),
			"Ethernet SMI Control #3 Mask", String.format("0x%04X", this.getEthernetSMIMask(3)),
			"Ethernet SMI Control #3 Data", String.format("0x%04X", this.getEthernetSMIData(3)),
			"Ethernet SMI Control #4 Options", String.format("0x%02X", this.getEthernetSMIOptions(4)),
			"Ethernet SMI Control #4 Register address", String.format("0x%02X", this.getEthernetSMIRegAddress(4)),
			"Ethernet SMI Control #4 Mask", String.format("0x%04X", this.getEthernetSMIMask(4)),
			"Ethernet SMI Control #4 Data", String.format("0x%04X", this.getEthernetSMIData(4)),
			"Ethernet SMI Control #5 Options", String.format("0x%02X", this.getEthernetSMIOptions(5)),
			"Ethernet SMI Control #5 Register address", String.format("0x%02X", this.getEthernetSMIRegAddress(5)),
			"Ethernet SMI Control #5 Mask", String.format("0x%04X", this.getEthernetSMIMask(5)),
			"Ethernet SMI Control #5 Data", String.format("0x%04X", this.getEthernetSMIData(5)),
			"Ethernet SMI Control #6 Options", String.format("0x%02X", this.getEthernetSMIOptions(6)),
			"Ethernet SMI Control #6 Register address", String.format("0x%02X", this.getEthernetSMIRegAddress(6)),
			"Ethernet SMI Control #6 Mask", String.format("0x%04X", this.getEthernetSMIMask(6)),
			"Ethernet SMI Control #6 Data", String.format("0x%04X", this.getEthernetSMIData(6)),
			"Ethernet SMI Control #7 Options", String.format("0x%02X", this.getEthernetSMIOptions(7)),
			"Ethernet SMI Control #7 Register address", String.format("0x%02X", this.getEthernetSMIRegAddress(7)),
			"Ethernet SMI Control #7 Mask", String.format("0x%04X", this.getEthernetSMIMask(7)),
			"Ethernet SMI Control #7 Data", String.format("0x%04X", this.getEthernetSMIData(7)),
			"IPv4 Address", this.getIPv4AddressAsString(),
			"USB Vendor ID", String.format("0x%04X", this.getUSBVendorID()),
			"USB Product ID", String.format("0x%04X", this.getUSBProductID()),
			"PCA SCK", GPIOConfig.portAndPinToString(this.getPCASCKGPIOPort(), this.getPCASCKGPIOPin()),
			"PCA SDA", GPIOConfig.portAndPinToString(this.getPCASDAGPIOPort(), this.getPCASDAGPIOPin()),
			"PCA Address", String.format("0x%02X", this.getPCAAddress()),
			"PCA Power LED Pin", String.format("0x%02X", this.getPCAPowerLedPin()),
			"PCA Alternative LED Pin", String.format("0x%02X", this.getPCAAltLedPin()),
			"PCA Bootmode Select Pin", String.format("0x%02X", this.getPCABootmodeSelectPin()),
			"PCA Reset", GPIOConfig.portAndPinToString(this.getPCAResetGPIOPort(), this.getPCAResetGPIOPin()),
		};
	}
	
	@Override
	public boolean parseFromFirmwarePackageNode(FirmwarePackageNode node, FirmwarePackage pack) throws FirmwarePackageException
	{
		// A null node or one whose alias is not "UPB", compared without case, is declined with
		// false and leaves the record unchanged.
		if (node == null || !node.getAlias().equalsIgnoreCase("UPB"))
			return false;
		
		try
		{
			// The "file" attribute names an entry in the package information, and that entry
			// supplies both the bootloader version and the revision.
			String upb = node.getAttribute("file").getValueAsString();
			this.setBootloaderVersion(Version.convertStringToVersion(pack.getInformation().getFile(upb).getVersion(), true));
			// The revision string is parsed as a decimal int; a non-numeric value raises
			// NumberFormatException, which the outer catch turns into a FirmwarePackageException.
			this.setBootloaderRevision(Integer.parseInt(pack.getInformation().getFile(upb).getRevision()));
			try 
			{
				// An integer attribute value is tried first; if reading it fails for any reason,
				// the catch rereads it as a boolean with "false" as the default.
				this.setBootloaderExtensionEnabled(node.getAttribute("bootloader_extension").getValueAsInt() != 0);
			} 
			catch (Exception e) {
				this.setBootloaderExtensionEnabled(node.getAttributeDefault("bootloader_extension", "false").getValueAsBoolean());
			}
			this.setUseBackupRegister(node.getAttribute("use_backup_register").getValueAsBoolean());

			// The UID EEPROM settings come from a sibling "uid" node under this node's parent, not
			// from the UPB node itself.
			FirmwarePackageNode eeprom = node.getParent().getNode("uid").getNode("i2ceeprom");
			this.setUIDEEPROMAddress(eeprom.getAttribute("address").getValueAsInt());
			this.setUIDEEPROMPageLength(eeprom.getAttribute("pagelength").getValueAsInt());
			this.setUIDEEPROMSCKGPIO(GPIOConfig.parseFromFirmwarePackageNode(eeprom.getNode("sck")));
			this.setUIDEEPROMSDAGPIO(GPIOConfig.parseFromFirmwarePackageNode(eeprom.getNode("sda")));
	
			int flags;
			
			// The board reset pin is also read from the parent's "gpios" node; invert="true"
			// contributes GPIOFLAG_INVERT and nothing else.
			flags = node.getParent().getNode("gpios").getNode("boardreset").getAttribute("invert").getValueAsBoolean() ? GPIOFLAG_INVERT : 0;
			this.setBoardResetGPIO(GPIOConfig.parseFromFirmwarePackageNode(node.getParent().getNode("gpios").getNode("boardreset")), flags);
			
			flags = 0;
			// The four LED attributes each add one flag bit, so any combination of steady and
			// blinking states for the system and activity indications can be stored.
			flags |= node.getNode("powerled").getAttribute("syson").getValueAsBoolean() ? GPIOFLAG_LED_SYS_L_INIT : 0;
			flags |= node.getNode("powerled").getAttribute("sysblink").getValueAsBoolean() ? GPIOFLAG_LED_SYS_BLINK : 0;
			flags |= node.getNode("powerled").getAttribute("acton").getValueAsBoolean() ? GPIOFLAG_LED_ACT_L_INIT : 0;
			flags |= node.getNode("powerled").getAttribute("actblink").getValueAsBoolean() ? GPIOFLAG_LED_ACT_BLINK : 0;
			this.setPowerLedGPIO(GPIOConfig.parseFromFirmwarePackageNode(node.getNode("powerled")), flags);
			
			flags = 0;
			flags |= node.getNode("alternativeled").getAttribute("syson").getValueAsBoolean() ? GPIOFLAG_LED_SYS_L_INIT : 0;
			flags |= node.getNode("alternativeled").getAttribute("sysblink").getValueAsBoolean() ? GPIOFLAG_LED_SYS_BLINK : 0;
			flags |= node.getNode("alternativeled").getAttribute("acton").getValueAsBoolean() ? GPIOFLAG_LED_ACT_L_INIT : 0;
			flags |= node.getNode("alternativeled").getAttribute("actblink").getValueAsBoolean() ? GPIOFLAG_LED_ACT_BLINK : 0;
			this.setAlternativeLedGPIO(GPIOConfig.parseFromFirmwarePackageNode(node.getNode("alternativeled")), flags);
			
			flags = node.getNode("bootselect").getAttribute("invert").getValueAsBoolean() ? GPIOFLAG_INVERT : 0;
			this.setBootModeSelectGPIO(GPIOConfig.parseFromFirmwarePackageNode(node.getNode("bootselect")), flags);

			// When MCO1 is enabled, the enable bit is set before the source and prescaler are
			// decoded, so an invalid value throws with that bit and all earlier fields already
			// written.
			if (node.getNode("MCO1").getAttribute("output_enabled").getValueAsBoolean())
			{
				this.setMCOConfig(MCO_CONFIG_MCO1_OUTPUT_ENABLE, MCO_CONFIG_MCO1_OUTPUT_ENABLE);
				FirmwarePackageNode mco = node.getNode("MCO1");
				String src = mco.getAttribute("source").getValueAsString();
				// The source names are matched without case; anything outside the four listed
				// names is rejected with an exception naming the offending attribute.
				if (src.equalsIgnoreCase("hsi"))
					this.setMCOConfig(MCO_CONFIG_MCO1_SOURCE_MASK, MCO_CONFIG_MCO1_SOURCE_HSI);
				else if (src.equalsIgnoreCase("lsi"))
					this.setMCOConfig(MCO_CONFIG_MCO1_SOURCE_MASK, MCO_CONFIG_MCO1_SOURCE_LSI);
				else if (src.equalsIgnoreCase("hse"))
					this.setMCOConfig(MCO_CONFIG_MCO1_SOURCE_MASK, MCO_CONFIG_MCO1_SOURCE_HSE);
				else if (src.equalsIgnoreCase("pll"))
					this.setMCOConfig(MCO_CONFIG_MCO1_SOURCE_MASK, MCO_CONFIG_MCO1_SOURCE_PLL);
				else
					throw new FirmwarePackageException(mco, mco.getAttribute("source"), "MCO source is invalid.");
				
				String prescaler = mco.getAttribute("prescaler").getValueAsString();
				if (prescaler.equalsIgnoreCase("div1"))
					this.setMCOConfig(MCO_CONFIG_MCO1_PRESCALER_MASK, MCO_CONFIG_MCO1_PRESCALER_DIV1);
				else if (prescaler.equalsIgnoreCase("div2"))
					this.setMCOConfig(MCO_CONFIG_MCO1_PRESCALER_MASK, MCO_CONFIG_MCO1_PRESCALER_DIV2);
				else if (prescaler.equalsIgnoreCase("div3"))
					this.setMCOConfig(MCO_CONFIG_MCO1_PRESCALER_MASK, MCO_CONFIG_MCO1_PRESCALER_DIV3);
				else if (prescaler.equalsIgnoreCase("div4"))
					this.setMCOConfig(MCO_CONFIG_MCO1_PRESCALER_MASK, MCO_CONFIG_MCO1_PRESCALER_DIV4);
				else if (prescaler.equalsIgnoreCase("div5"))
					this.setMCOConfig(MCO_CONFIG_MCO1_PRESCALER_MASK, MCO_CONFIG_MCO1_PRESCALER_DIV5);
				else
					throw new FirmwarePackageException(mco, mco.getAttribute("prescaler"), "MCO prescaler is invalid.");
			}
			else
			{
				// A disabled MCO clears only its enable bit; its source and prescaler bits keep
				// whatever the word held before.
				this.setMCOConfig(MCO_CONFIG_MCO1_OUTPUT_ENABLE, 0 << 0);
			}
			// MCO2 follows the same steps as MCO1 but accepts a different set of source names.
			if (node.getNode("MCO2").getAttribute("output_enabled").getValueAsBoolean())
			{
				this.setMCOConfig(MCO_CONFIG_MCO2_OUTPUT_ENABLE, MCO_CONFIG_MCO2_OUTPUT_ENABLE);
				FirmwarePackageNode mco = node.getNode("MCO2");
				String src = mco.getAttribute("source").getValueAsString();
				if (src.equalsIgnoreCase("sysclk"))
					this.setMCOConfig(MCO_CONFIG_MCO2_SOURCE_MASK, MCO_CONFIG_MCO2_SOURCE_SYSCLK);
				else if (src.equalsIgnoreCase("plli2s"))
					this.setMCOConfig(MCO_CONFIG_MCO2_SOURCE_MASK, MCO_CONFIG_MCO2_SOURCE_PLLI2S);
				else if (src.equalsIgnoreCase("hse"))
					this.setMCOConfig(MCO_CONFIG_MCO2_SOURCE_MASK, MCO_CONFIG_MCO2_SOURCE_HSE);
				else if (src.equalsIgnoreCase("pll"))
					this.setMCOConfig(MCO_CONFIG_MCO2_SOURCE_MASK, MCO_CONFIG_MCO2_SOURCE_PLL);
				else
					throw new FirmwarePackageException(mco, mco.getAttribute("source"), "MCO source is invalid.");

				String prescaler = mco.getAttribute("prescaler").getValueAsString();
				if (prescaler.equalsIgnoreCase("div1"))
					this.setMCOConfig(MCO_CONFIG_MCO2_PRESCALER_MASK, MCO_CONFIG_MCO2_PRESCALER_DIV1);
				else if (prescaler.equalsIgnoreCase("div2"))
					this.setMCOConfig(MCO_CONFIG_MCO2_PRESCALER_MASK, MCO_CONFIG_MCO2_PRESCALER_DIV2);
				else if (prescaler.equalsIgnoreCase("div3"))
					this.setMCOConfig(MCO_CONFIG_MCO2_PRESCALER_MASK, MCO_CONFIG_MCO2_PRESCALER_DIV3);
				else if (prescaler.equalsIgnoreCase("div4"))
					this.setMCOConfig(MCO_CONFIG_MCO2_PRESCALER_MASK, MCO_CONFIG_MCO2_PRESCALER_DIV4);
				else if (prescaler.equalsIgnoreCase("div5"))
					this.setMCOConfig(MCO_CONFIG_MCO2_PRESCALER_MASK, MCO_CONFIG_MCO2_PRESCALER_DIV5);
				else
					throw new FirmwarePackageException(mco, mco.getAttribute("prescaler"), "MCO prescaler is invalid.");
			}
			else
			{
				// Same as the MCO1 branch: only the MCO2 enable bit is cleared.
				this.setMCOConfig(MCO_CONFIG_MCO2_OUTPUT_ENABLE, 0 << 1);
			}
			
			// Out-of-range values are clamped rather than rejected: N into 192 to 432 and R into 2
			// to 7.
			int i2spll_n = node.getNode("I2SPLL").getAttribute("n").getValueAsInt();
			int i2spll_r = node.getNode("I2SPLL").getAttribute("r").getValueAsInt();
			if (i2spll_n < 192)
				i2spll_n = 192;
			else if (i2spll_n > 432)
				i2spll_n = 432;
			if (i2spll_r < 2)
				i2spll_r = 2;
			else if (i2spll_r > 7)
				i2spll_r = 7;
			// After clamping, n = 500 becomes 432, stored as 432 << 2 = 0x6C0 under the N mask,
			// and r = 1 becomes 2, stored as 2 << 11 = 0x1000 under the R mask.
			this.setMCOConfig(MCO_CONFIG_PLLI2S_N_MASK, i2spll_n << 2);
			this.setMCOConfig(MCO_CONFIG_PLLI2S_R_MASK, i2spll_r << 11);
			
			flags = node.getNode("phyreset").getAttribute("invert").getValueAsBoolean() ? GPIOFLAG_INVERT : 0;
			this.setPhyResetGPIO(GPIOConfig.parseFromFirmwarePackageNode(node.getNode("phyreset")), flags);

			// Each port's pin mask is stored as a short, so any attribute bits above 15 are not
			// expected to survive.
			this.setEthernetGPIOAPins(node.getAttribute("ethernet_gpioa_pins").getValueAsInt());
			this.setEthernetGPIOBPins(node.getAttribute("ethernet_gpiob_pins").getValueAsInt());
			this.setEthernetGPIOCPins(node.getAttribute("ethernet_gpioc_pins").getValueAsInt());
			this.setEthernetGPIODPins(node.getAttribute("ethernet_gpiod_pins").getValueAsInt());
			this.setEthernetGPIOEPins(node.getAttribute("ethernet_gpioe_pins").getValueAsInt());
			this.setEthernetGPIOFPins(node.getAttribute("ethernet_gpiof_pins").getValueAsInt());
			this.setEthernetGPIOGPins(node.getAttribute("ethernet_gpiog_pins").getValueAsInt());
			this.setEthernetGPIOHPins(node.getAttribute("ethernet_gpioh_pins").getValueAsInt());
			this.setEthernetGPIOIPins(node.getAttribute("ethernet_gpioi_pins").getValueAsInt());
			// use_rmii accepts either a number or a boolean, using the same fallback as
			// bootloader_extension.
			try
			{
				this.setUseRMII(node.getAttribute("use_rmii").getValueAsInt() != 0);
			}
			catch (Exception e) {
				this.setUseRMII(node.getAttributeDefault("use_rmii", "false").getValueAsBoolean());
			}

			// A single vlan_config value does two jobs: any nonzero value enables VLAN and the
			// same number is stored as the VLAN ID; a missing attribute gives 0, which leaves VLAN
			// off with ID 0.
			this.setEnableVLAN(node.getAttributeDefault("vlan_config", "0").getValueAsInt() != 0);
			this.setVLANID(node.getAttributeDefault("vlan_config", "0").getValueAsInt());
			try
			{
				// In the integer form one number both turns on MAC generation, when nonzero, and
				// supplies the MAC address byte, so 0x2A stores enabled with LSB 0x2A.
				this.setGenerateMACAddress(node.getAttribute("generate_mac_address").getValueAsInt() != 0);
				this.setMACAddressLSB(node.getAttribute("generate_mac_address").getValueAsInt());
			}
			catch (Exception e) {
				// In the boolean form the MAC address byte comes from a separate mac_address_lsb
				// attribute, defaulting to 0.
				this.setGenerateMACAddress(node.getAttributeDefault("generate_mac_address", "false").getValueAsBoolean());
				this.setMACAddressLSB(node.getAttributeDefault("mac_address_lsb", "0").getValueAsInt());
			}
			
			try
			{
				this.setEnableBonjour(node.getAttribute("enable_bonjour").getValueAsInt() != 0);
			}
			catch (Exception e) {
				this.setEnableBonjour(node.getAttributeDefault("enable_bonjour", "false").getValueAsBoolean());
			}
			// Unlike the fallback attributes above, the PHY address has no default, so a missing
			// attribute throws whatever getAttribute raises.
			this.setPhyAddress(node.getAttribute("ethernet_phy_address").getValueAsInt());
			// Exactly eight child nodes, "ethsmi0" to "ethsmi7", are required, one for each SMI
			// entry slot.
			for (int i = 0; i < 8; ++i)
			{
				FirmwarePackageNode smi = node.getNode("ethsmi" + i);
				this.setEthernetSMIOptions(i, smi.getAttribute("options").getValueAsInt());
				this.setEthernetSMIRegAddress(i, smi.getAttribute("regaddress").getValueAsInt());
				this.setEthernetSMIMask(i, smi.getAttribute("mask").getValueAsInt());
				this.setEthernetSMIData(i, smi.getAttribute("data").getValueAsInt());
			}
			
			// The zeroboot address attribute must yield at least four bytes for setIPv4Address.
			this.setIPv4Address(node.getAttribute("zeroboot_ipv4_address").getValueAsIPv4Address());
			this.setUSBVendorID(node.getAttribute("usb_vid").getValueAsInt());
			this.setUSBProductID(node.getAttribute("usb_pid").getValueAsInt());
			
			// All PCA settings are read from a single child node named "pca".
			FirmwarePackageNode pca = node.getNode("pca");
			this.setPCASCKGPIO(GPIOConfig.parseFromFirmwarePackageNode(pca.getNode("sck")));
			this.setPCASDAGPIO(GPIOConfig.parseFromFirmwarePackageNode(pca.getNode("sda")));
			this.setPCAAddress(pca.getAttribute("address").getValueAsInt());
			this.setPCAPowerLedPin(pca.getAttribute("powerled").getValueAsInt());
			this.setPCAAltLedPin(pca.getAttribute("altled").getValueAsInt());
			this.setPCABootmodeSelectPin(pca.getAttribute("bootmodeselect").getValueAsInt());
			this.setPCAResetGPIO(GPIOConfig.parseFromFirmwarePackageNode(pca.getNode("reset")));
			
			// Returning true means every field was written; failures throw, and only a node
			// mismatch gives false.
			return true;
		}
		catch (NumberFormatException nfx) {
			// Only NumberFormatException is converted here; other runtime exceptions from missing
			// nodes or attributes propagate unchanged.
			throw new FirmwarePackageException(node, nfx.getMessage());
		}
	}
	
	@Override
	public void customizeBootloader(byte[] bootloader)
	{
		// The checksum is refreshed first so the copied bytes always carry a checksum matching the
		// current field values.
		this.setChecksum();
		// The whole buffer goes into the image at DEFAULT_OFFSET; the image must have at least
		// DEFAULT_OFFSET + data.length bytes, or System.arraycopy throws
		// IndexOutOfBoundsException.
		System.arraycopy(data, 0x0000, bootloader, DEFAULT_OFFSET, data.length);
	}
}

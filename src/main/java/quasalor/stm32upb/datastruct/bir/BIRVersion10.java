/*
 * Maps a fixed byte layout of a bootloader information record onto typed getters and setters, each
 * reading or writing a byte, 16-bit, 32-bit or string field at a fixed offset through the
 * inherited BIR helpers or direct data[offset + n] access. parseFromFirmwarePackageNode fills the
 * record from a firmware package node tree. getTable renders it as label/value pairs for display.
 * customizeBootloader stamps the programming date and checksum, then copies the record into a
 * bootloader image. GPIO fields are stored as a port word followed by a word holding the pin in
 * its low 16 bits and flag bits above it, and setGPIO builds that second word from a GPIOConfig.
 */
package quasalor.stm32upb.datastruct.bir;

import quasalor.firmwarepackage.FirmwarePackage;
import quasalor.firmwarepackage.FirmwarePackageException;
import quasalor.firmwarepackage.node.FirmwarePackageNode;
import quasalor.stm32upb.component.gpio.GPIOConfig;
import quasalor.stm32upb.component.i2ceeprom.I2CEEPROM;
import quasalor.utilities.Version;

/**
 * Offsets used below are relative to the inherited offset. The highest field, the checksum word at
 * 252, ends at byte 255, and the fields packed between 0 and 251 sit back to back, so moving one
 * offset means checking its neighbours.
 */
public class BIRVersion10 extends BIR
{
  private static final long serialVersionUID = -5336049792912517076L;

  public final static int BIR_VERSION = 0x01000000;

  /**
   * Starts from a zero-filled buffer of DEFAULT_SIZE bytes, so every numeric field reads 0 and the
   * tool-version strings read "-" until the record is parsed or set.
   */
  public BIRVersion10()
  {
    super(new byte[DEFAULT_SIZE]);
  }

  /**
   * Wraps the given bytes as the record image instead of allocating a fresh buffer.
   */
  protected BIRVersion10(byte[] data)
  {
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
    return Version.convertVersionToString(this.getVersion(), false);
  }

  /**
   * Widens the 16-bit field at offset 0 by moving each 4-bit nibble into its own byte of the
   * result. For example, 0x1203 becomes 0x01000000 + 0x020000 + 0x0 + 0x3 = 0x01020003, so each
   * version part is limited to 0 through 15.
   */
  @Override
  public int getBootloaderVersion()
  {
    int version = getShortValue(0);
    return ((version & 0xf000) << 12) + ((version & 0x0f00) << 8) + ((version & 0x00f0) << 4) + (version & 0x000f);
  }

  @Override
  public String getBootloaderVersionAsString()
  {
    // Uses the same nibble split as getBootloaderVersion, but prints the parts directly, so 0x1203
    // reads "v1.2.0b3".
    int version = getShortValue(0);
    return String.format("v%d.%d.%db%d", (version & 0xf000) >> 12, (version & 0x0f00) >> 8, (version & 0x00f0) >> 4,
        version & 0x000f);
  }

  /**
   * Is the inverse of getBootloaderVersion: it keeps only the low nibble of each byte and packs
   * them into 16 bits. For example, 0x01020003 gives 0x1000 + 0x200 + 0x0 + 0x3 = 0x1203; higher
   * bits of each byte, such as 0x10 in the top byte, are dropped.
   */
  public void setBootloaderVersion(int value)
  {
    int version = ((value & 0x0f000000) >> 12) + ((value & 0x000f0000) >> 8) + ((value & 0x00000f00) >> 4) +
        (value & 0x0000000f);
    setShortValue(0, version);
  }

  public int getPhyBasicModeControlRegister()
  {
    return getShortValue(2);
  }

  public void setPhyBasicModeControlRegister(int register)
  {
    setShortValue(2, register);
  }

  /**
   * Byte 4 is shared: its top three bits (mask 0xe0) hold the configuration bits and its low five
   * bits (mask 0x1f) hold the PHY address. A byte of 0xA5 therefore reads as configuration 0xA0
   * and address 0x05.
   */
  public int getConfigurationBits()
  {
    return getByteValue(4) & 0xe0;
  }

  public void setConfigurationBits(int bits)
  {
    // Reads byte 4 first so the PHY address bits survive; only bits inside 0xe0 of the argument
    // are stored, and the rest of the argument is ignored.
    setByteValue(4, (getByteValue(4) & 0x1f) | (bits & 0xe0));
  }

  public int getPhyAddress()
  {
    return getByteValue(4) & 0x1f;
  }

  /**
   * Mirrors setConfigurationBits: keeps the top three bits and replaces the low five, so an
   * address above 31 wraps, with 33 stored as 1.
   */
  public void setPhyAddress(int address)
  {
    setByteValue(4, (getByteValue(4) & 0xe0) | (address & 0x1f));
  }

  public int getConfigurationBitsAndPhyAddress()
  {
    return getByteValue(4) & 0xff;
  }

  /**
   * Writes byte 4 whole. The parser uses this with the single ethernet_phy_address attribute, so
   * that attribute supplies the configuration bits as well as the address.
   */
  public void setConfigurationBitsAndPhyAddress(int data)
  {
    setByteValue(4, data);
  }

  public int getUIDEEPROMAddress()
  {
    return getByteValue(5);
  }

  /**
   * Always clears bit 0 before storing, so 0xA1 is stored as 0xA0, while the getter returns the
   * byte unchanged.
   */
  public void setUIDEEPROMAddress(int address)
  {
    setByteValue(5, address & 0xfe);
  }

  public int getUIDEEPROMPageLength()
  {
    return getByteValue(6);
  }

  public void setUIDEEPROMPageLength(int length)
  {
    setByteValue(6, length);
  }

  public int getUIDEEPROMMemSize()
  {
    return getByteValue(7);
  }

  public void setUIDEEPROMMemSize(int size)
  {
    setByteValue(7, size);
  }

  /**
   * The MCU type string takes 9 bytes from offset 8 and the interface type 3 bytes from offset 17;
   * together they fill offsets 8 to 19, just before the USB vendor ID at 20.
   */
  public String getMCUType()
  {
    return getStringValue(8, 9);
  }

  public String getInterfaceType()
  {
    return getStringValue(17, 3);
  }

  public int getUSBVendorID()
  {
    return getShortValue(20);
  }

  public void setUSBVendorID(int vid)
  {
    setShortValue(20, vid);
  }

  public int getUSBProductID()
  {
    return getShortValue(22);
  }

  public void setUSBProductID(int pid)
  {
    setShortValue(22, pid);
  }

  /**
   * Any nonzero byte at 88 reads as "yes". The setter stores the raw int, and the parser only ever
   * passes 1 or 0.
   */
  public String getUseBackupRegister()
  {
    if (getByteValue(88) != 0)
      return "yes";
    return "no";
  }

  public void setUseBackupRegister(int value)
  {
    setByteValue(88, value);
  }

  public int getGenerateMACAddress()
  {
    return getByteValue(89);
  }

  public void setGenerateMACAddress(int value)
  {
    setByteValue(89, value);
  }

  /**
   * Bypasses the helpers and reads bytes 24 to 27 straight from the backing array into a new
   * 4-element array, so changing the result does not change the record.
   */
  public byte[] getZEROBootloadIPv4Address()
  {
    return new byte[]{data[offset + 24], data[offset + 25], data[offset + 26], data[offset + 27]};
  }

  /**
   * Masks each byte with 0xff because Java bytes are signed: a stored byte of -64 prints as 192
   * rather than -64.
   */
  public String getZEROBootloadIPv4AddressAsString()
  {
    return String.format("%d.%d.%d.%d", data[offset + 24] & 0xff, data[offset + 25] & 0xff, data[offset + 26] & 0xff,
        data[offset + 27] & 0xff);
  }

  /**
   * Needs an array of at least four elements or an ArrayIndexOutOfBoundsException is thrown
   * partway through; only the first four elements are copied, in order, to offsets 24 to 27.
   */
  public void setZEROBootloadIPv4Address(byte[] address)
  {
    data[offset + 24] = address[0];
    data[offset + 25] = address[1];
    data[offset + 26] = address[2];
    data[offset + 27] = address[3];
  }

  /**
   * Writes a GPIO pair at the given offset: the port word first, then a word with the pin in its
   * low 16 bits ORed with the flags. The caller's flags are ORed in as given, without the
   * 0xf0000000 mask the PortAndPin setters apply.
   */
  private void setGPIO(int offset, GPIOConfig gpio, int flags)
  {
    setIntValue(offset, gpio.getPort());
    // Push-pull and pull-up flags are added only for output-mode configurations. An input
    // configuration keeps just the caller's flags, and an output without open drain always gains
    // GPIOFLAG_PUSHPULL.
    if (gpio.isConfig(GPIOConfig.GPIOCONFIG_MODE_OUTPUT))
    {
      if (!gpio.isConfig(GPIOConfig.GPIOCONFIG_OUTPUTMODE_OPENDRAIN))
        flags |= GPIOFLAG_PUSHPULL;
      if (gpio.isConfig(GPIOConfig.GPIOCONFIG_PULLMODE_PULLUP))
        flags |= GPIOFLAG_INTERNAL_PULLUP;
    }
    setIntValue(offset + 4, (gpio.getPin() & 0x0000ffff) | (flags));
  }


  /**
   * GPIO pairs use consecutive 8-byte slots: board reset at 28/32, power LED 36/40, alternative
   * LED 44/48, boot mode select 52/56, PHY reset 60/64, EEPROM SCK 68/72 and SDA 76/80. The second
   * word of each holds the pin in bits 0 to 15 and flags in bits 28 to 31.
   */
  public int getBoardResetGPIOPort()
  {
    return getIntValue(28);
  }

  public int getBoardResetGPIOPin()
  {
    return getIntValue(32) & 0x0000FFFF;
  }

  /**
   * Returns only the top four bits, still in place, so results compare directly against GPIOFLAG
   * constants and are never shifted down.
   */
  public int getBoardResetGPIOFlags()
  {
    return getIntValue(32) & 0xf0000000;
  }

  /**
   * Masks the pin to 16 bits and the flags to the top nibble, so bits 16 to 27 of the second word
   * are always written as zero by this setter.
   */
  public void setBoardResetGPIOPortAndPin(int port, int pin, int flags)
  {
    setIntValue(28, port);
    setIntValue(32, (pin & 0x0000FFFF) | (flags & 0xf0000000));
  }

  public void setBoardResetGPIO(GPIOConfig gpio, int flags)
  {
    setGPIO(28, gpio, flags);
  }

  public int getPowerLedGPIOPort()
  {
    return getIntValue(36);
  }

  public int getPowerLedGPIOPin()
  {
    return getIntValue(40) & 0x0000FFFF;
  }

  public int getPowerLedGPIOFlags()
  {
    return getIntValue(40) & 0xf0000000;
  }

  public void setPowerLedGPIOPortAndPin(int port, int pin, int flags)
  {
    setIntValue(36, port);
    setIntValue(40, (pin & 0x0000FFFF) | (flags & 0xf0000000));
  }

  public void setPowerLedGPIO(GPIOConfig gpio, int flags)
  {
    setGPIO(36, gpio, flags);
  }

  public int getAlternativeLedGPIOPort()
  {
    return getIntValue(44);
  }

  public int getAlternativeLedGPIOPin()
  {
    return getIntValue(48) & 0x0000FFFF;
  }

  public int getAlternativerLedGPIOFlags()
  {
    return getIntValue(48) & 0xf0000000;
  }

  public void setAlternativeLedGPIOPortAndPin(int port, int pin, int flags)
  {
    setIntValue(44, port);
    setIntValue(48, (pin & 0x0000FFFF) | (flags & 0xf0000000));
  }

  public void setAlternativeLedGPIO(GPIOConfig gpio, int flags)
  {
    setGPIO(44, gpio, flags);
  }

  public int getBootModeSelectGPIOPort()
  {
    return getIntValue(52);
  }

  public int getBootModeSelectGPIOPin()
  {
    return getIntValue(56) & 0x0000FFFF;
  }

  public int getBootModeSelectGPIOFlags()
  {
    return getIntValue(56) & 0xf0000000;
  }

  public void setBootModeSelectGPIOPortAndPin(int port, int pin, int flags)
  {
    setIntValue(52, port);
    setIntValue(56, (pin & 0x0000FFFF) | (flags & 0xf0000000));
  }

  public void setBootModeSelectGPIO(GPIOConfig gpio, int flags)
  {
    setGPIO(52, gpio, flags);
  }

  public int getPhyResetGPIOPort()
  {
    return getIntValue(60);
  }

  public int getPhyResetGPIOPin()
  {
    return getIntValue(64) & 0x0000FFFF;
  }

  public int getPhyResetGPIOFlags()
  {
    return getIntValue(64) & 0xf0000000;
  }

  public void setPhyResetGPIOPortAndPin(int port, int pin, int flags)
  {
    setIntValue(60, port);
    setIntValue(64, (pin & 0x0000FFFF) | (flags & 0xf0000000));
  }

  public void setPhyResetGPIO(GPIOConfig gpio, int flags)
  {
    setGPIO(60, gpio, flags);
  }

  public int getUIDEEPROMSCKGPIOPort()
  {
    return getIntValue(68);
  }

  public int getUIDEEPROMSCKGPIOPin()
  {
    return getIntValue(72) & 0x0000FFFF;
  }

  /**
   * Has no flags parameter, so the second word holds only the pin. The GPIOConfig variant passes 0
   * to setGPIO, but an output configuration there can still gain push-pull or pull-up bits.
   */
  public void setUIDEEPROMSCKGPIOPortAndPin(int port, int pin)
  {
    setIntValue(68, port);
    setIntValue(72, pin & 0x0000FFFF);
  }

  public void setUIDEEPROMSCKGPIO(GPIOConfig gpio)
  {
    setGPIO(68, gpio, 0);
  }

  public int getUIDEEPROMSDAGPIOPort()
  {
    return getIntValue(76);
  }

  public int getUIDEEPROMSDAGPIOPin()
  {
    return getIntValue(80) & 0x0000FFFF;
  }

  public void setUIDEEPROMSDAGPIOPortAndPin(int port, int pin)
  {
    setIntValue(76, port);
    setIntValue(80, pin & 0x0000FFFF);
  }

  public void setUIDEEPROMSDAGPIO(GPIOConfig gpio)
  {
    setGPIO(76, gpio, 0);
  }

  public int getMCOConfig()
  {
    return getIntValue(84);
  }

  /**
   * Read-modify-write of the 32-bit word at 84: bits in mask are cleared and replaced by value's
   * bits inside mask, and all other bits are kept. For example, a current value of 0xFF with mask
   * 0x3 and value 0x1 gives (0xFF & ~0x3) | 0x1 = 0xFD.
   */
  public void setMCOConfig(int mask, int value)
  {
    int temp = getIntValue(84);
    // XOR with all ones is the bitwise complement of mask, so this clears exactly the masked bits.
    temp &= 0xffffffff ^ mask;
    temp |= value & mask;
    setIntValue(84, temp);
  }

  public String getDateOfRelease()
  {
    return getStringValue(100, 16);
  }

  public String getTimeOfRelease()
  {
    return getStringValue(116, 12);
  }

  public int getARMCCVersion()
  {
    return getIntValue(128);
  }

  /**
   * Splits a decimal-encoded number, so 410713 gives 4, then 10713 / 10000 = 1, then 713, which
   * prints as "v4.1 Build 713". A zero word means no value was recorded and prints "-".
   */
  public String getARMCCVersionAsString()
  {
    int version = getIntValue(128);
    if (version == 0)
      return "-";
    return String.format("v%d.%d Build %d", version / 100000, (version % 100000) / 10000, version % 10000);
  }

  public int getGNUCVersion()
  {
    return getIntValue(132);
  }

  public String getGNUCVersionAsString()
  {
    int version = getIntValue(132);
    if (version == 0)
      return "-";
    return String.format("%d", version);
  }

  public int getRLARMVersion()
  {
    return getIntValue(136);
  }

  /**
   * Treats the value as major*100 + minor, so 420 prints "v4.20"; zero prints "-".
   */
  public String getRLARMVersionAsString()
  {
    int version = getIntValue(136);
    if (version == 0)
      return "-";
    return String.format("v%d.%d", version / 100, version % 100);
  }

  public int getSTM32StdLibraryVersion()
  {
    return getIntValue(140);
  }

  /**
   * Reads bytes 2, 1 and 0 of the word as major, minor and patch, so 0x00030500 prints "v3.5.0";
   * the top byte is ignored and zero prints "-".
   */
  public String getSTM32StdLibraryVersionAsString()
  {
    int version = getIntValue(140);
    if (version == 0)
      return "-";
    return String.format("v%d.%d.%d", (version & 0x00ff0000) >> 16, (version & 0x0000ff00) >> 8, version & 0x000000ff);
  }

  /**
   * Optimise level is byte 144 and optimise space byte 145. Only the level appears in getTable.
   */
  public int getOptimiseLevel()
  {
    return getByteValue(144);
  }

  public int getOptimiseSpace()
  {
    return getByteValue(145);
  }

  public int getEthernetGPIOAPins()
  {
    return getShortValue(146);
  }

  public void setEthernetGPIOAPins(int pins)
  {
    setShortValue(146, pins);
  }

  public int getEthernetGPIOBPins()
  {
    return getShortValue(148);
  }

  public void setEthernetGPIOBPins(int pins)
  {
    setShortValue(148, pins);
  }

  public int getEthernetGPIOCPins()
  {
    return getShortValue(150);
  }

  public void setEthernetGPIOCPins(int pins)
  {
    setShortValue(150, pins);
  }

  public int getEthernetGPIODPins()
  {
    return getShortValue(152);
  }

  public void setEthernetGPIODPins(int pins)
  {
    setShortValue(152, pins);
  }

  public int getEthernetGPIOEPins()
  {
    return getShortValue(154);
  }

  public void setEthernetGPIOEPins(int pins)
  {
    setShortValue(154, pins);
  }

  public int getEthernetGPIOFPins()
  {
    return getShortValue(156);
  }

  public void setEthernetGPIOFPins(int pins)
  {
    setShortValue(156, pins);
  }

  public int getEthernetGPIOGPins()
  {
    return getShortValue(158);
  }

  public void setEthernetGPIOGPins(int pins)
  {
    setShortValue(158, pins);
  }

  public int getEthernetGPIOHPins()
  {
    return getShortValue(160);
  }

  public void setEthernetGPIOHPins(int pins)
  {
    setShortValue(160, pins);
  }

  public int getEthernetGPIOIPins()
  {
    return getShortValue(162);
  }

  public void setEthernetGPIOIPins(int pins)
  {
    setShortValue(162, pins);
  }

  /**
   * Each SMI entry is 6 bytes starting at 192 + id * 6: an options byte, a register-address byte,
   * a 16-bit mask at +2 and 16-bit data at +4. For example, id 3 uses offsets 210, 211, 212 and
   * 214. id is not range-checked; ids 0 to 6 fill 192 to 233.
   */
  public int getEthernetSMIOptions(int id)
  {
    return getByteValue(192 + id * 6);
  }

  public void setEthernetSMIOptions(int id, int options)
  {
    setByteValue(192 + id * 6, options);
  }

  public int getEthernetSMIRegAddress(int id)
  {
    return getByteValue(192 + id * 6 + 1);
  }

  public void setEthernetSMIRegAddress(int id, int regAddress)
  {
    setByteValue(192 + id * 6 + 1, regAddress);
  }

  public int getEthernetSMIMask(int id)
  {
    return getShortValue(192 + id * 6 + 2);
  }

  public void setEthernetSMIMask(int id, int mask)
  {
    setShortValue(192 + id * 6 + 2, mask);
  }

  public int getEthernetSMIData(int id)
  {
    return getShortValue(192 + id * 6 + 4);
  }

  public void setEthernetSMIData(int id, int data)
  {
    setShortValue(192 + id * 6 + 4, data);
  }


  /**
   * Sits at 234, right after the last SMI entry (id 6 ends at 233) and before the programming date
   * at 236.
   */
  public int getVLANConfig()
  {
    return getShortValue(234);
  }

  public void setVLANConfig(int data)
  {
    setShortValue(234, data);
  }

  /**
   * Like the backup-register flag, any nonzero byte at 90 reads "yes".
   */
  public String getEnableBonjour()
  {
    if (getByteValue(90) != 0)
      return "yes";
    return "no";
  }

  public void setEnableBonjour(int options)
  {
    setByteValue(90, options);
  }

  /**
   * The PCA block uses GPIO pairs at 164/168 (SCK), 172/176 (SDA) and 184/188 (reset), with four
   * single bytes for the address and pins at 180 to 183 between them.
   */
  public int getPCASCKGPIOPort()
  {
    return getIntValue(164);
  }

  public int getPCASCKGPIOPin()
  {
    return getIntValue(168) & 0x0000FFFF;
  }

  public void setPCASCKGPIOPortAndPin(int port, int pin)
  {
    setIntValue(164, port);
    setIntValue(168, pin & 0x0000FFFF);
  }

  public void setPCASCKGPIO(GPIOConfig gpio)
  {
    setGPIO(164, gpio, 0);
  }

  public int getPCASDAGPIOPort()
  {
    return getIntValue(172);
  }

  public int getPCASDAGPIOPin()
  {
    return getIntValue(176) & 0x0000FFFF;
  }

  public void setPCASDAGPIOPortAndPin(int port, int pin)
  {
    setIntValue(172, port);
    setIntValue(176, pin & 0x0000FFFF);
  }

  public void setPCASDAGPIO(GPIOConfig gpio)
  {
    setGPIO(172, gpio, 0);
  }

  public int getPCAResetGPIOPort()
  {
    return getIntValue(184);
  }

  public int getPCAResetGPIOPin()
  {
    return getIntValue(188) & 0x0000FFFF;
  }

  public void setPCAResetGPIOPortAndPin(int port, int pin)
  {
    setIntValue(184, port);
    setIntValue(188, pin & 0x0000FFFF);
  }

  public void setPCAResetGPIO(GPIOConfig gpio)
  {
    setGPIO(184, gpio, 0);
  }

  public int getPCAAddress()
  {
    return getByteValue(180);
  }

  public void setPCAAddress(int address)
  {
    setByteValue(180, address);
  }

  public int getPCAPowerLedPin()
  {
    return getByteValue(181);
  }

  public void setPCAPowerLedPin(int pin)
  {
    setByteValue(181, pin);
  }

  public int getPCAAltLedPin()
  {
    return getByteValue(182);
  }

  public void setPCAAltLedPin(int pin)
  {
    setByteValue(182, pin);
  }

  public int getPCABootmodeSelectPin()
  {
    return getByteValue(183);
  }

  public void setPCABootmodeSelectPin(int pin)
  {
    setByteValue(183, pin);
  }

  public String getReleaseNote()
  {
    return getStringValue(164, 72);
  }

  public String getDateOfProgramming()
  {
    return getStringValue(236, 16);
  }

  /**
   * Writes the string from the inherited getCurrentDate into the 16 bytes at 236, so each call
   * stamps the time of the call.
   */
  public void setDateOfProgramming()
  {
    setStringValue(236, 16, getCurrentDate());
  }

  public int getChecksum()
  {
    return getIntValue(252);
  }

  /**
   * Recomputes with the same calculateChecksum(0, 252) call that setChecksum uses and compares it
   * to the stored word at 252. A record written by setChecksum and left unchanged since therefore
   * passes.
   */
  public boolean isChecksumValid()
  {
    return getIntValue(252) == calculateChecksum(0, 252);
  }

  /**
   * Stamps the programming date before computing the checksum so the date is included in it; as a
   * result, each call produces a new date and usually a new checksum.
   */
  public void setChecksum()
  {
    setDateOfProgramming();
    setIntValue(252, calculateChecksum(0, 252));
  }

  /**
   * Bootloader extension is byte 91 and the RMII option byte 92, next to the flags at 88 to 90.
   */
  public int getBootloaderExtension()
  {
    return getByteValue(91);
  }

  public void setBootloaderExtension(int options)
  {
    setByteValue(91, options);
  }

  public int getUseRMII()
  {
    return getByteValue(92);
  }

  public void setUseRMII(int options)
  {
    setByteValue(92, options);
  }

  @Override
  public String[] getTable()
  {
    // Returns a flat array of alternating label and value, with labels at even indexes. The MCO
    // word is decoded here by masking and shifting: bits 0 and 1 as the enable field, N shifted
    // down by 2 and R by 11 to match parseFromFirmwarePackageNode. MCO2 source uses >>> because a
    // masked value with bit 31 set would turn negative under >>, while >>> keeps it at 0 to 3.
    return new String[]{"Bootloader Information Record Version", getVersionaAsString(),
        "UPB Firmware Version", getBootloaderVersionAsString(),
        "Microcontroller Type", getMCUType(),
        "Interface Type", getInterfaceType(),
        "Bootloader Extension", String.format("0x%02X", getBootloaderExtension()),
        "Use RMII", String.format("0x%02X", getUseRMII()),
        "Ethernet Options", String.format("0x%02X", getConfigurationBits()),
        "Ethernet PHY BMCR", String.format("0x%04X", getPhyBasicModeControlRegister()),
        "Ethernet PHY Address", String.format("0x%02X", getPhyAddress()),
        "Ethernet GPIOA Pins", String.format("0x%04X", getEthernetGPIOAPins()),
        "Ethernet GPIOB Pins", String.format("0x%04X", getEthernetGPIOBPins()),
        "Ethernet GPIOC Pins", String.format("0x%04X", getEthernetGPIOCPins()),
        "Ethernet GPIOD Pins", String.format("0x%04X", getEthernetGPIODPins()),
        "Ethernet GPIOE Pins", String.format("0x%04X", getEthernetGPIOEPins()),
        "Ethernet GPIOF Pins", String.format("0x%04X", getEthernetGPIOFPins()),
        "Ethernet GPIOG Pins", String.format("0x%04X", getEthernetGPIOGPins()),
        "Ethernet GPIOH Pins", String.format("0x%04X", getEthernetGPIOHPins()),
        "Ethernet GPIOI Pins", String.format("0x%04X", getEthernetGPIOIPins()),
        "Ethernet SMI Control #0 Options", String.format("0x%02X", getEthernetSMIOptions(0)),
        "Ethernet SMI Control #0 Register address", String.format("0x%02X", getEthernetSMIRegAddress(0)),
        "Ethernet SMI Control #0 Mask", String.format("0x%04X", getEthernetSMIMask(0)),
        "Ethernet SMI Control #0 Data", String.format("0x%04X", getEthernetSMIData(0)),
        "Ethernet SMI Control #1 Options", String.format("0x%02X", getEthernetSMIOptions(1)),
        "Ethernet SMI Control #1 Register address", String.format("0x%02X", getEthernetSMIRegAddress(1)),
        "Ethernet SMI Control #1 Mask", String.format("0x%04X", getEthernetSMIMask(1)),
        "Ethernet SMI Control #1 Data", String.format("0x%04X", getEthernetSMIData(1)),
        "Ethernet SMI Control #2 Options", String.format("0x%02X", getEthernetSMIOptions(2)),
        "Ethernet SMI Control #2 Register address", String.format("0x%02X", getEthernetSMIRegAddress(2)),
        "Ethernet SMI Control #2 Mask", String.format("0x%04X", getEthernetSMIMask(2)),
        "Ethernet SMI Control #2 Data", String.format("0x%04X", getEthernetSMIData(2)),
        "Ethernet SMI Control #3 Options", String.format("0x%02X", getEthernetSMIOptions(3)),
        "Ethernet SMI Control #3 Register address", String.format("0x%02X", getEthernetSMIRegAddress(3)),
        "Ethernet SMI Control #3 Mask", String.format("0x%04X", getEthernetSMIMask(3)),
        "Ethernet SMI Control #3 Data", String.format("0x%04X", getEthernetSMIData(3)),
        "Ethernet SMI Control #4 Options", String.format("0x%02X", getEthernetSMIOptions(4)),
        "Ethernet SMI Control #4 Register address", String.format("0x%02X", getEthernetSMIRegAddress(4)),
        "Ethernet SMI Control #4 Mask", String.format("0x%04X", getEthernetSMIMask(4)),
        "Ethernet SMI Control #4 Data", String.format("0x%04X", getEthernetSMIData(4)),
        "Ethernet SMI Control #5 Options", String.format("0x%02X", getEthernetSMIOptions(5)),
        "Ethernet SMI Control #5 Register address", String.format("0x%02X", getEthernetSMIRegAddress(5)),
        "Ethernet SMI Control #5 Mask", String.format("0x%04X", getEthernetSMIMask(5)),
        "Ethernet SMI Control #5 Data", String.format("0x%04X", getEthernetSMIData(5)),
        "Ethernet SMI Control #6 Options", String.format("0x%02X", getEthernetSMIOptions(6)),
        "Ethernet SMI Control #6 Register address", String.format("0x%02X", getEthernetSMIRegAddress(6)),
        "Ethernet SMI Control #6 Mask", String.format("0x%04X", getEthernetSMIMask(6)),
        "Ethernet SMI Control #6 Data", String.format("0x%04X", getEthernetSMIData(6)),
        "ZeroBoot IPv4 Address", getZEROBootloadIPv4AddressAsString(),
        "VLAN Configuration", String.format("0x%04X", getVLANConfig()),
        "Generate MAC Address", String.format("0x%02X", getGenerateMACAddress()),
        "Enable Bonjour", getEnableBonjour(),
        "USB Vendor ID", String.format("0x%04X", getUSBVendorID()),
        "USB Product ID", String.format("0x%04X", getUSBProductID()),
        "Use Backup Register", getUseBackupRegister(),
        "UID EEPROM Address", String.format("0x%02X", this.getUIDEEPROMAddress()),
        "UID EEPROM Page Length", String.format("%d", this.getUIDEEPROMPageLength()),
        "UID EEPROM Size", I2CEEPROM.sizeToString(getUIDEEPROMMemSize()),
        "UID SCK", GPIOConfig.portAndPinToString(this.getUIDEEPROMSCKGPIOPort(), this.getUIDEEPROMSCKGPIOPin()),
        "UID SDA", GPIOConfig.portAndPinToString(this.getUIDEEPROMSDAGPIOPort(), this.getUIDEEPROMSDAGPIOPin()),
        "PCA Address", String.format("0x%02X", this.getPCAAddress()),
        "PCA SCK", GPIOConfig.portAndPinToString(this.getPCASCKGPIOPort(), this.getPCASCKGPIOPin()),
        "PCA SDA", GPIOConfig.portAndPinToString(this.getPCASDAGPIOPort(), this.getPCASDAGPIOPin()),
        "PCA Reset", GPIOConfig.portAndPinToString(this.getPCAResetGPIOPort(), this.getPCAResetGPIOPin()),
        "PCA Power LED Pin", String.format("0x%02X", this.getPCAPowerLedPin()),
        "PCA Alternative LED Pin", String.format("0x%02X", this.getPCAAltLedPin()),
        "PCA Bootmode Select Pin", String.format("0x%02X", this.getPCABootmodeSelectPin()),
        "Board Reset", GPIOConfig.portAndPinToString(this.getBoardResetGPIOPort(), this.getBoardResetGPIOPin()),
        "Phy Reset", GPIOConfig.portAndPinToString(this.getPhyResetGPIOPort(), this.getPhyResetGPIOPin()),
        "Boot Mode Select", GPIOConfig.portAndPinToString(this.getBootModeSelectGPIOPort(), this.getBootModeSelectGPIOPin()),
        "Power LED", GPIOConfig.portAndPinToString(this.getPowerLedGPIOPort(), this.getPowerLedGPIOPin()),
        "Alternative LED", GPIOConfig.portAndPinToString(this.getAlternativeLedGPIOPort(), this.getAlternativeLedGPIOPin()),
        "MCO Enabled", String.format("0x%02X", this.getMCOConfig() & 0x3),
        "I2S PLL N", String.format("%d", (this.getMCOConfig() & MCO_CONFIG_PLLI2S_N_MASK) >> 2),
        "I2S PLL R", String.format("%d", (this.getMCOConfig() & MCO_CONFIG_PLLI2S_R_MASK) >> 11),
        "MCO1 Source", String.format("0x%02X", (this.getMCOConfig() & MCO_CONFIG_MCO1_SOURCE_MASK) >> 21),
        "MCO1 Prescaler", String.format("0x%02X", (this.getMCOConfig() & MCO_CONFIG_MCO1_PRESCALER_MASK) >> 24),
        "MCO2 Source", String.format("0x%02X", (this.getMCOConfig() & MCO_CONFIG_MCO2_SOURCE_MASK) >>> 30),
        "MCO2 Prescaler", String.format("0x%02X", (this.getMCOConfig() & MCO_CONFIG_MCO2_PRESCALER_MASK) >> 27),
        "Time and Date of Release", this.getTimeOfRelease() + ", " + this.getDateOfRelease(),
        "ARM CC Version", this.getARMCCVersionAsString(),
        "GNU C Version", this.getGNUCVersionAsString(),
        "RL-ARM Version", this.getRLARMVersionAsString(),
        "STM32 Standard Library Version", this.getSTM32StdLibraryVersionAsString(),
        "Optimise", String.format("Level %d", this.getOptimiseLevel()),
        "Date of Programming", this.getDateOfProgramming()};
  }

  /**
   * Returns false without touching the record unless node is non-null and its alias is UPB,
   * compared case-insensitively; otherwise it fills fields and returns true or throws.
   */
  @Override
  public boolean parseFromFirmwarePackageNode(FirmwarePackageNode node, FirmwarePackage pack)
      throws FirmwarePackageException
  {
    if ((node != null) && (node.getAlias().equalsIgnoreCase("UPB")))
    {
      try
      {
        // The bootloader version is not an attribute of the node: the file attribute names a file
        // in the package information, and that file's version string is converted and then packed
        // into 16 bits by setBootloaderVersion.
        String upb = node.getAttribute("file").getValueAsString();
        setBootloaderVersion(Version.convertStringToVersion(pack.getInformation().getFile(upb).getVersion(), true));

        if (node.getAttribute("use_backup_register").getValueAsBoolean())
          setUseBackupRegister(1);
        else
          setUseBackupRegister(0);

        // Attributes read through getAttributeDefault fall back to "0", so older packages without
        // them still parse. The other attributes are read with getAttribute.
        setBootloaderExtension(node.getAttributeDefault("bootloader_extension", "0").getValueAsInt());
        setUseRMII(node.getAttributeDefault("use_rmii", "0").getValueAsInt());
        setGenerateMACAddress(node.getAttribute("generate_mac_address").getValueAsInt());

        setPhyBasicModeControlRegister(node.getAttribute("ethernet_phy_bmcr").getValueAsInt());
        setConfigurationBitsAndPhyAddress(node.getAttribute("ethernet_phy_address").getValueAsInt());

        setZEROBootloadIPv4Address(node.getAttribute("zeroboot_ipv4_address").getValueAsIPv4Address());

        setEthernetGPIOAPins(node.getAttribute("ethernet_gpioa_pins").getValueAsInt());
        setEthernetGPIOBPins(node.getAttribute("ethernet_gpiob_pins").getValueAsInt());
        setEthernetGPIOCPins(node.getAttribute("ethernet_gpioc_pins").getValueAsInt());
        setEthernetGPIODPins(node.getAttribute("ethernet_gpiod_pins").getValueAsInt());
        setEthernetGPIOEPins(node.getAttribute("ethernet_gpioe_pins").getValueAsInt());
        setEthernetGPIOFPins(node.getAttribute("ethernet_gpiof_pins").getValueAsInt());
        setEthernetGPIOGPins(node.getAttribute("ethernet_gpiog_pins").getValueAsInt());
        setEthernetGPIOHPins(node.getAttribute("ethernet_gpioh_pins").getValueAsInt());
        setEthernetGPIOIPins(node.getAttribute("ethernet_gpioi_pins").getValueAsInt());

        FirmwarePackageNode smi;
        // Reads child nodes ethsmi0 to ethsmi6, matching the seven entries getTable shows and the
        // 192 to 233 range.
        for (int i = 0; i < 7; i++)
        {
          smi = node.getNode("ethsmi" + i);
          setEthernetSMIOptions(i, smi.getAttribute("options").getValueAsInt());
          setEthernetSMIRegAddress(i, smi.getAttribute("regaddress").getValueAsInt());
          setEthernetSMIMask(i, smi.getAttribute("mask").getValueAsInt());
          setEthernetSMIData(i, smi.getAttribute("data").getValueAsInt());
        }

        setVLANConfig(node.getAttributeDefault("vlan_config", "0").getValueAsInt());
        setEnableBonjour(node.getAttributeDefault("enable_bonjour", "0").getValueAsInt());

        setUSBVendorID(node.getAttribute("usb_vid").getValueAsInt());
        setUSBProductID(node.getAttribute("usb_pid").getValueAsInt());

        int flags;

        // Board reset is read from the gpios node under the parent of the UPB node, not from the
        // UPB node itself. Only the invert attribute chooses the flags passed in.
        if (node.getParent().getNode("gpios").getNode("boardreset").getAttribute("invert").getValueAsBoolean())
          flags = GPIOFLAG_INVERT;
        else
          flags = 0;
        setBoardResetGPIO(GPIOConfig.parseFromFirmwarePackageNode(node.getParent().getNode("gpios").getNode(
            "boardreset")), flags);

        // flags is reassigned on both branches, so no value carries over from the board-reset
        // step.
        if (node.getNode("phyreset").getAttribute("invert").getValueAsBoolean())
          flags = GPIOFLAG_INVERT;
        else
          flags = 0;

        setPhyResetGPIO(GPIOConfig.parseFromFirmwarePackageNode(node.getNode("phyreset")), flags);

        if (node.getNode("bootselect").getAttribute("invert").getValueAsBoolean())
          flags = GPIOFLAG_INVERT;
        else
          flags = 0;
        setBootModeSelectGPIO(GPIOConfig.parseFromFirmwarePackageNode(node.getNode("bootselect")), flags);

        // Reset to zero before each LED so flags from the PHY reset or boot select step do not
        // leak in; each boolean attribute then ORs in one LED flag.
        flags = 0;
        if (node.getNode("powerled").getAttribute("syson").getValueAsBoolean())
          flags |= GPIOFLAG_LED_SYS_L_INIT;
        if (node.getNode("powerled").getAttribute("sysblink").getValueAsBoolean())
          flags |= GPIOFLAG_LED_SYS_BLINK;
        if (node.getNode("powerled").getAttribute("acton").getValueAsBoolean())
          flags |= GPIOFLAG_LED_ACT_L_INIT;
        if (node.getNode("powerled").getAttribute("actblink").getValueAsBoolean())
          flags |= GPIOFLAG_LED_ACT_BLINK;
        setPowerLedGPIO(GPIOConfig.parseFromFirmwarePackageNode(node.getNode("powerled")), flags);

        flags = 0;
        if (node.getNode("alternativeled").getAttribute("syson").getValueAsBoolean())
          flags |= GPIOFLAG_LED_SYS_L_INIT;
        if (node.getNode("alternativeled").getAttribute("sysblink").getValueAsBoolean())
          flags |= GPIOFLAG_LED_SYS_BLINK;
        if (node.getNode("alternativeled").getAttribute("acton").getValueAsBoolean())
          flags |= GPIOFLAG_LED_ACT_L_INIT;
        if (node.getNode("alternativeled").getAttribute("actblink").getValueAsBoolean())
          flags |= GPIOFLAG_LED_ACT_BLINK;
        setAlternativeLedGPIO(GPIOConfig.parseFromFirmwarePackageNode(node.getNode("alternativeled")), flags);

        // The EEPROM settings also come from the parent, under uid/i2ceeprom. The SCK and SDA
        // GPIOs are stored with no extra flags.
        FirmwarePackageNode eeprom = node.getParent().getNode("uid").getNode("i2ceeprom");

        setUIDEEPROMAddress(eeprom.getAttribute("address").getValueAsInt());
        setUIDEEPROMPageLength(eeprom.getAttribute("pagelength").getValueAsInt());
        setUIDEEPROMMemSize(eeprom.getAttribute("memsize").getValueAsInt());

        setUIDEEPROMSCKGPIO(GPIOConfig.parseFromFirmwarePackageNode(eeprom.getNode("sck")));
        setUIDEEPROMSDAGPIO(GPIOConfig.parseFromFirmwarePackageNode(eeprom.getNode("sda")));

        FirmwarePackageNode pca = node.getNode("pca");

        setPCAAddress(pca.getAttribute("address").getValueAsInt());
        setPCAAltLedPin(pca.getAttribute("altled").getValueAsInt());
        setPCABootmodeSelectPin(pca.getAttribute("bootmodeselect").getValueAsInt());
        setPCAPowerLedPin(pca.getAttribute("powerled").getValueAsInt());

        setPCASCKGPIO(GPIOConfig.parseFromFirmwarePackageNode(pca.getNode("sck")));
        setPCASDAGPIO(GPIOConfig.parseFromFirmwarePackageNode(pca.getNode("sda")));
        setPCAResetGPIO(GPIOConfig.parseFromFirmwarePackageNode(pca.getNode("reset")));

        // When MCO1 is enabled, the enable bit, source and prescaler are each written through
        // setMCOConfig so other fields of the word at 84 are kept. The source accepts hsi, lsi,
        // hse or pll, and the prescaler div1 to div5, all matched case-insensitively.
        if (node.getNode("MCO1").getAttribute("output_enabled").getValueAsBoolean())
        {
          setMCOConfig(MCO_CONFIG_MCO1_OUTPUT_ENABLE, MCO_CONFIG_MCO1_OUTPUT_ENABLE);
          FirmwarePackageNode mco = node.getNode("MCO1");
          // Source
          String src = mco.getAttribute("source").getValueAsString();
          if (src.equalsIgnoreCase("hsi"))
          {
            setMCOConfig(MCO_CONFIG_MCO1_SOURCE_MASK, MCO_CONFIG_MCO1_SOURCE_HSI);
          }
          else if (src.equalsIgnoreCase("lsi"))
          {
            setMCOConfig(MCO_CONFIG_MCO1_SOURCE_MASK, MCO_CONFIG_MCO1_SOURCE_LSI);
          }
          else if (src.equalsIgnoreCase("hse"))
          {
            setMCOConfig(MCO_CONFIG_MCO1_SOURCE_MASK, MCO_CONFIG_MCO1_SOURCE_HSE);
          }
          else if (src.equalsIgnoreCase("pll"))
          {
            setMCOConfig(MCO_CONFIG_MCO1_SOURCE_MASK, MCO_CONFIG_MCO1_SOURCE_PLL);
          }
          else
          {
            // An unknown value throws here, but every field written earlier in this method,
            // including the MCO1 enable bit, stays in the record.
            throw new FirmwarePackageException(mco, mco.getAttribute("source"), "MCO source is invalid.");
          }
          // Prescaler
          String prescaler = mco.getAttribute("prescaler").getValueAsString();
          if (prescaler.equalsIgnoreCase("div1"))
          {
            setMCOConfig(MCO_CONFIG_MCO1_PRESCALER_MASK, MCO_CONFIG_MCO1_PRESCALER_DIV1);
          }
          else if (prescaler.equalsIgnoreCase("div2"))
          {
            setMCOConfig(MCO_CONFIG_MCO1_PRESCALER_MASK, MCO_CONFIG_MCO1_PRESCALER_DIV2);
          }
          else if (prescaler.equalsIgnoreCase("div3"))
          {
            setMCOConfig(MCO_CONFIG_MCO1_PRESCALER_MASK, MCO_CONFIG_MCO1_PRESCALER_DIV3);
          }
          else if (prescaler.equalsIgnoreCase("div4"))
          {
            setMCOConfig(MCO_CONFIG_MCO1_PRESCALER_MASK, MCO_CONFIG_MCO1_PRESCALER_DIV4);
          }
          else if (prescaler.equalsIgnoreCase("div5"))
          {
            setMCOConfig(MCO_CONFIG_MCO1_PRESCALER_MASK, MCO_CONFIG_MCO1_PRESCALER_DIV5);
          }
          else
          {
            throw new FirmwarePackageException(mco, mco.getAttribute("prescaler"), "MCO prescaler is invalid.");
          }
        }
        else
        {
          // Disabling clears only the enable bit; the source and prescaler bits keep whatever the
          // word held before.
          setMCOConfig(MCO_CONFIG_MCO1_OUTPUT_ENABLE, 0x0);
        }

        // Same pattern as MCO1, but the source choices are sysclk, plli2s, hse or pll, each mapped
        // to the MCO2 constants.
        if (node.getNode("MCO2").getAttribute("output_enabled").getValueAsBoolean())
        {
          setMCOConfig(MCO_CONFIG_MCO2_OUTPUT_ENABLE, MCO_CONFIG_MCO2_OUTPUT_ENABLE);
          FirmwarePackageNode mco = node.getNode("MCO2");
          // Source
          String src = mco.getAttribute("source").getValueAsString();
          if (src.equalsIgnoreCase("sysclk"))
          {
            setMCOConfig(MCO_CONFIG_MCO2_SOURCE_MASK, MCO_CONFIG_MCO2_SOURCE_SYSCLK);
          }
          else if (src.equalsIgnoreCase("plli2s"))
          {
            setMCOConfig(MCO_CONFIG_MCO2_SOURCE_MASK, MCO_CONFIG_MCO2_SOURCE_PLLI2S);
          }
          else if (src.equalsIgnoreCase("hse"))
          {
            setMCOConfig(MCO_CONFIG_MCO2_SOURCE_MASK, MCO_CONFIG_MCO2_SOURCE_HSE);
          }
          else if (src.equalsIgnoreCase("pll"))
          {
            setMCOConfig(MCO_CONFIG_MCO2_SOURCE_MASK, MCO_CONFIG_MCO2_SOURCE_PLL);
          }
          else
          {
            throw new FirmwarePackageException(mco, mco.getAttribute("source"), "MCO source is invalid.");
          }
          // Prescaler
          String prescaler = mco.getAttribute("prescaler").getValueAsString();
          if (prescaler.equalsIgnoreCase("div1"))
          {
            setMCOConfig(MCO_CONFIG_MCO2_PRESCALER_MASK, MCO_CONFIG_MCO2_PRESCALER_DIV1);
          }
          else if (prescaler.equalsIgnoreCase("div2"))
          {
            setMCOConfig(MCO_CONFIG_MCO2_PRESCALER_MASK, MCO_CONFIG_MCO2_PRESCALER_DIV2);
          }
          else if (prescaler.equalsIgnoreCase("div3"))
          {
            setMCOConfig(MCO_CONFIG_MCO2_PRESCALER_MASK, MCO_CONFIG_MCO2_PRESCALER_DIV3);
          }
          else if (prescaler.equalsIgnoreCase("div4"))
          {
            setMCOConfig(MCO_CONFIG_MCO2_PRESCALER_MASK, MCO_CONFIG_MCO2_PRESCALER_DIV4);
          }
          else if (prescaler.equalsIgnoreCase("div5"))
          {
            setMCOConfig(MCO_CONFIG_MCO2_PRESCALER_MASK, MCO_CONFIG_MCO2_PRESCALER_DIV5);
          }
          else
          {
            throw new FirmwarePackageException(mco, mco.getAttribute("prescaler"), "MCO prescaler is invalid.");
          }
        }
        else
        {
          // As with MCO1, only the enable bit is cleared and the MCO2 source and prescaler bits
          // are left as they were.
          setMCOConfig(MCO_CONFIG_MCO2_OUTPUT_ENABLE, 0x0);
        }

        // The I2S PLL values are clamped rather than rejected: N to 192 to 432 and R to 2 to 7.
        // For example, n = 500 is stored as 432 and r = 1 as 2.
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
        // Shifts line up with getTable's decoding: N goes to bits 2 upward, so 432 << 2 = 1728,
        // and R to bits 11 upward. setMCOConfig drops any bits outside each mask.
        setMCOConfig(MCO_CONFIG_PLLI2S_N_MASK, i2spll_n << 2);
        setMCOConfig(MCO_CONFIG_PLLI2S_R_MASK, i2spll_r << 11);
      }
      catch (NumberFormatException nfx)
      {
        // Number parsing failures from any attribute are rethrown as FirmwarePackageException tied
        // to the UPB node, keeping the parse error's message. Fields already written stay set.
        throw new FirmwarePackageException(node, nfx.getMessage());
      }
      return true;
    }
    return false;
  }

  @Override
  public void customizeBootloader(byte[] bootloader)
  {
    // setChecksum calls setDateOfProgramming again, so the checksum is computed last and covers
    // the final date.
    setDateOfProgramming();
    setChecksum();
    // Copies the whole backing array from index 0 into the bootloader at DEFAULT_OFFSET. The
    // bootloader must hold at least DEFAULT_OFFSET + data.length bytes or System.arraycopy throws
    // IndexOutOfBoundsException.
    System.arraycopy(this.data, 0, bootloader, DEFAULT_OFFSET, this.data.length);
  }
}

/*
 * Controls an EEPROM programmer channel on the board: configuration sends a 24-byte block on the
 * control port, then programAndVerify uploads an image over TFTP and can read it back. Each config
 * call stores every setting in fields, so reconfig can resend the same block and the getters can
 * report it. programAndVerify reads the stored address and size code for its messages and verify
 * length, so config must come first. Statistics combine the channel's general statistics with the
 * ones kept from the most recent TFTP transfer.
 */
package quasalor.stm32upb.component.i2ceeprom;

import quasalor.firmwarepackage.FirmwarePackageException;
import quasalor.firmwarepackage.node.FirmwarePackageNode;
import quasalor.stm32upb.component.ProgrammableComponent;
import quasalor.stm32upb.component.gpio.GPIOConfig;
import quasalor.stm32upb.device.DeviceManager;
import quasalor.stm32upb.fileioctrl.FileIOCtrl;
import quasalor.stm32upb.fileioctrl.FileIOCtrlException;
import quasalor.stm32upb.tftp.TFTPClient;
import quasalor.upbuserinterface.UserInterface;

public class I2CEEPROM extends FileIOCtrl implements ProgrammableComponent
{
	public final static int I2CEEPROM_DEFAULTSPEED = 0x08;

	/**
	 * The high bit of a size code selects two-byte memory addressing, while the low nibble is the
	 * size index used for the verify length.
	 */
	public final static int I2CEEPROM_TWOBYTE_ADDRESS = 0x80;

	public final static int I2CEEPROM_1K = 0;
	public final static int I2CEEPROM_2K = 1;
	public final static int I2CEEPROM_4K = 2;
	public final static int I2CEEPROM_8K = 3;
	public final static int I2CEEPROM_16K = 4;

	/**
	 * Codes from 32K up carry the two-byte flag, e.g. I2CEEPROM_32K is 0x85.
	 */
	public final static int I2CEEPROM_32K = 5|I2CEEPROM_TWOBYTE_ADDRESS;
	public final static int I2CEEPROM_64K = 6|I2CEEPROM_TWOBYTE_ADDRESS;
	public final static int I2CEEPROM_128K = 7|I2CEEPROM_TWOBYTE_ADDRESS;
	public final static int I2CEEPROM_256K = 8|I2CEEPROM_TWOBYTE_ADDRESS;
	public final static int I2CEEPROM_512K = 9|I2CEEPROM_TWOBYTE_ADDRESS;

	private final static int CC_I2CEEPROMPROGRAMMER_SETCONFIG = 3;
	private final static int CC_I2CEEPROMPROGRAMMER_GETCONFIG = 4;

	/**
	 * Expects the full code including the two-byte flag; a bare 5 without 0x80 gives Not define.
	 */
	public static String sizeToString(int size)
	{
		switch (size)
		{
		case I2CEEPROM_1K:
			return "1 KBit";
		case I2CEEPROM_2K:
			return "2 KBit";
		case I2CEEPROM_4K:
			return "4 KBit";
		case I2CEEPROM_8K:
			return "8 KBit";
		case I2CEEPROM_16K:
			return "16 KBit";
		case I2CEEPROM_32K:
			return "32 KBit";
		case I2CEEPROM_64K:
			return "64 KBit";
		case I2CEEPROM_128K:
			return "128 KBit";
		case I2CEEPROM_256K:
			return "256 KBit";
		case I2CEEPROM_512K:
			return "512 KBit";
		default:
			return "Not define.";
		}
	}

	/**
	 * Hold the values from the last config call; they stay zero and null until config runs, and
	 * reconfig and programAndVerify read them.
	 */
	private int address;
	private int pagelength;
	private int memsize;
	private int speed;
	private int baseaddress;

	private GPIOConfig sck;
	private GPIOConfig sda;

	/**
	 * Placeholder row until a programming run replaces it.
	 */
	private String[] tftpStatistics = new String[]{"TFTP Statistics", "Not available"};
	
	
	
	public I2CEEPROM(DeviceManager devicemanager, int number)
	{
		super(devicemanager, "I2CEEPROM"+number);
	}

	public I2CEEPROM(DeviceManager devicemanager, int number, String alias)
	{
		super(devicemanager, "I2CEEPROM"+number, alias);
	}

	/**
	 * This configuration function configures the I2C EEPROM.
	 * @param address I2C address of the I2C EEPROM chip.
	 * @param speed The speed of the I2C communication, e.g. I2CEEPROM_DEFAULTSPEED.
	 * @param pagelength The max pagelength of the I2C EEPROM chip.
	 * @param memsize The size code of the I2C EEPROM. You can use the I2CEEPROM Defines (I2CEEPROM_1K, I2CEEPROM_2K etc.). The I2CEEPROM_TWOBYTE_ADDRESS bit selects the two byte address mode.
	 * @param baseaddress Base address sent with the configuration.
	 * @param SCK GPIO Pin of the SCK signal of the I2C bus.
	 * @param SDA GPIO Pin of the SDA signal of the I2C bus.
	 * @throws FileIOCtrlException Standard FileIO exception
	 */
	public void config(int address,
			int speed,
			int pagelength,
			int memsize,
			int baseaddress,
			GPIOConfig SCK,
			GPIOConfig SDA)
			throws FileIOCtrlException
	{
		this.address = address;
		this.pagelength = pagelength;
		this.memsize = memsize;
		this.speed = speed;
		this.sck = SCK;
		this.sda = SDA;
		this.baseaddress = baseaddress;
		// Layout: address, speed, page length and size code as one byte each (truncated to 8
		// bits), the SCK and SDA 8-byte GPIOConfig images at offsets 4 and 12, then the base
		// address little-endian in bytes 20 to 23.
		byte[] config = new byte[24];
		config[0] = (byte) address;
		config[1] = (byte) speed;
		config[2] = (byte) pagelength;
		config[3] = (byte) memsize;
		System.arraycopy(SCK.toByteArray(), 0, config, 4, 8);
		System.arraycopy(SDA.toByteArray(), 0, config, 12, 8);
		config[20] = (byte) (baseaddress&0xFF);
		config[21] = (byte) ((baseaddress&0xFF00)>>8);
		config[22] = (byte) ((baseaddress&0xFF0000)>>16);
		config[23] = (byte) ((baseaddress&0xFF000000)>>24);

		transfer(UDPPORT_CTRL, CC_I2CEEPROMPROGRAMMER_SETCONFIG, config, FILEIOCTRL_ANS_ACK);
	}

	/**
	 * Resends the block built from the stored fields; it needs an earlier config call, since the
	 * stored SCK and SDA are dereferenced.
	 */
	public void reconfig() throws FileIOCtrlException
	{
		byte[] config = new byte[24];
		config[0] = (byte) address;
		config[1] = (byte) speed;
		config[2] = (byte) pagelength;
		config[3] = (byte) memsize;
		System.arraycopy(sck.toByteArray(), 0, config, 4, 8);
		System.arraycopy(sda.toByteArray(), 0, config, 12, 8);
		config[20] = (byte) (baseaddress&0xFF);
		config[21] = (byte) ((baseaddress&0xFF00)>>8);
		config[22] = (byte) ((baseaddress&0xFF0000)>>16);
		config[23] = (byte) ((baseaddress&0xFF000000)>>24);

		transfer(UDPPORT_CTRL, CC_I2CEEPROMPROGRAMMER_SETCONFIG, config, FILEIOCTRL_ANS_ACK);
	}
	
	@Override
	public void config(FirmwarePackageNode node)
			throws FirmwarePackageException, NumberFormatException,
			FileIOCtrlException
	{
		// Only nodes whose alias is I2CEEPROM, in any letter case, are accepted.
		if (!node.getAlias().equalsIgnoreCase("I2CEEPROM"))
		{
			throw new FileIOCtrlException(this, FILEIOCTRL_WRONG_ARGUMENT);
		}
		// address, pagelength and memsize are read as integers, base defaults to 0, speed is
		// always the default, and SCK and SDA are parsed from the sck and sda child nodes.
		config(node.getAttribute("address").getValueAsInt(),
				I2CEEPROM_DEFAULTSPEED,
				node.getAttribute("pagelength").getValueAsInt(),
				node.getAttribute("memsize").getValueAsInt(),
				node.getAttributeDefault("base","0").getValueAsInt(),
				GPIOConfig.parseFromFirmwarePackageNode(node.getNode("sck")),
				GPIOConfig.parseFromFirmwarePackageNode(node.getNode("sda")));
	}
	
	public int getConfiguredAddress()
	{
		return address;
	}
	
	public int getConfiguredPageLength()
	{
		return pagelength;
	}
	
	public int getConfiguredMemSize()
	{
		return memsize;
	}
	
	public int getConfiguredBaseAddress()
	{
		return baseaddress;
	}
	
	public GPIOConfig getConfiguredSCK()
	{
		return sck;
	}
	
	public GPIOConfig getConfiguredSDA()
	{
		return sda;
	}

	@Override
	public boolean programAndVerify(byte[] bin, FirmwarePackageNode node,
			UserInterface ui, boolean verify) throws FirmwarePackageException
	{
		TFTPClient tftp = createTFTPClient(ui);
		ui.showAndLogMessage(0,
				String.format("I2C EEPROM Programmer I2C Address=0x%02X, Size=%s",
						address, sizeToString(memsize)),
						null);

		ui.showAndLogMessage(0,
				"Programming...", null);

		try
		{
			// A failed upload returns false without any verify step.
			if (!tftp.putFile(bin))
			{
				return false;
			}else
			{
				if (!verify)
				{
					return true;
				}
				ui.showAndLogMessage(0, 
						"Verifying...", 
						null);
				// The verify length is 128 shifted by the size index, which is the chip size in
				// bytes: I2CEEPROM_1K gives 128, I2CEEPROM_32K (0x85) gives 128 << 5 = 4096, and
				// I2CEEPROM_512K gives 65536.
				return tftp.verifyFile(bin, 128<<(memsize&0x0F));
			}
			
		}finally
		{
			// Runs on every exit, including early returns and exceptions, so the stored statistics
			// always describe the latest transfer.
			tftpStatistics = tftp.getStatistics();
		}
	}

	@Override
	public String[][] getStatistics() throws FileIOCtrlException
	{
		String[] genStats = null;
		try
		{
			genStats = getGeneralStatistics();
		}catch (FileIOCtrlException e)
		{
			/* General statistics are optional; only the TFTP statistics are reported then. */
		}

		
		// Gives two rows, general then TFTP, when the general query succeeded, and only the TFTP
		// row otherwise.
		return genStats==null ? 
				new String[][] {tftpStatistics} : 
				new String[][] {genStats, tftpStatistics};
	}
	
	
}

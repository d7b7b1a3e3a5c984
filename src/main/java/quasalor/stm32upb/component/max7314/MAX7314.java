/*
 * Drives a 16-pin I/O expander through FileIOCtrl transfers. config sends a 28-byte setup block
 * holding a bus address, a speed and three GPIOConfig pin descriptions, and write and read move a
 * 16-bit pin word. control turns the pin0 to pin15 attributes of a firmware package node into that
 * word and writes it. The node-based config checks the node alias, then delegates to the explicit
 * config, so both overloads end in the same SETCONFIG transfer.
 */
package quasalor.stm32upb.component.max7314;

import quasalor.firmwarepackage.FirmwarePackageException;
import quasalor.firmwarepackage.node.FirmwarePackageNode;
import quasalor.stm32upb.STM32UPBBootSequencer;
import quasalor.stm32upb.component.ControlComponent;
import quasalor.stm32upb.component.gpio.GPIOConfig;
import quasalor.stm32upb.device.DeviceManager;
import quasalor.stm32upb.fileioctrl.FileIOCtrl;
import quasalor.stm32upb.fileioctrl.FileIOCtrlException;

public class MAX7314 extends FileIOCtrl implements ControlComponent
{
	//======================================================================
	//
	// Constants:
	//
	//======================================================================
	private static final int MAX7314_DEFAULTSPEED = 0;

	// Control Commands:
	private static final int CC_MAX7314_SETCONFIG	= 3;
	private static final int CC_MAX7314_READ			= 16;
	private static final int CC_MAX7314_WRITE			= 17;

	// PIN statuses:
	private static final int PIN_STATUS_HI	= 1;
	/**
	 * HI is bit value 1 here, so a "hi" attribute sets its bit in the written word to 1.
	 */
	private static final int PIN_STATUS_LO	= 0;


	//======================================================================
	//
	// Constructor:
	//
	//======================================================================
	public MAX7314(DeviceManager devicemanager, int number)
	{
		// The device name is the prefix plus the number, so number 2 gives "MAX73142".
		super(devicemanager, "MAX7314" + number);
	}

	public MAX7314(DeviceManager devicemanager, int number, String alias)
	{
		super(devicemanager, "MAX7314" + number, alias);
	}


	//======================================================================
	//
	// Methods:
	//
	//======================================================================
	public void config(int address, int speed,
							 GPIOConfig SCK,
							 GPIOConfig SDA,
							 GPIOConfig RESET) throws FileIOCtrlException
	{
		// Seven 4-byte words: word 0 holds address, speed and two zero pad bytes, and the 8-byte
		// SCK, SDA and RESET blocks sit at offsets 4, 12 and 20.
		final int configLength = 7 * 4;

		// Fill up byte array with values:
		byte[] config = new byte[configLength];
		// The byte casts keep only the low 8 bits of address and speed.
		config[0] = (byte)address;
		config[1] = (byte)speed;
		config[2] = (byte)0;
		config[3] = (byte)0;

		// Each GPIOConfig array must hold at least 8 bytes, or arraycopy throws
		// IndexOutOfBoundsException; any extra bytes are ignored.
		System.arraycopy(SCK.toByteArray(), 0, config, 4, 8);
		System.arraycopy(SDA.toByteArray(), 0, config, 12, 8);
		System.arraycopy(RESET.toByteArray(), 0, config, 20, 8);

		// Send control command:
		transfer(UDPPORT_CTRL, CC_MAX7314_SETCONFIG, config, FILEIOCTRL_ANS_ACK);
	}


	public void write(int data) throws FileIOCtrlException
	{
		byte[] param = new byte[4]; // pins are on 2 bytes. Last 2 bytes will not be used

		// Low byte first: data 0x1234 is sent as {0x34, 0x12, 0, 0}, and bits above 15 are
		// dropped.
		param[0] = (byte)(data & 0xff);
		param[1] = (byte)((data & 0xff00) >> 8);
		param[2] = (byte)0;
		param[3] = (byte)0;

		transfer(UDPPORT_IO, CC_MAX7314_WRITE, param, FILEIOCTRL_ANS_WRACK);
	}


	public int read() throws FileIOCtrlException
	{
		byte[] ans;
		ans = transfer(UDPPORT_IO, CC_MAX7314_READ, null, FILEIOCTRL_ANS_RDACK);
		// Rebuilds the word little-endian from the first two answer bytes, masking each to stop
		// sign extension, so {0x34, 0x12} gives 0x1234.
		return (ans[0]&0xff | (ans[1]&0xff)<<8);
	}


	private int getPINStatus(String status)
		throws FileIOCtrlException
	{
		// An empty value counts as low. Matching ignores case, and any other text throws
		// WRONG_ARGUMENT.
		if(status.isEmpty())
			return PIN_STATUS_LO;

		if(status.equalsIgnoreCase("hi") ||
			status.equalsIgnoreCase("high") ||
			status.equalsIgnoreCase("true"))
			return PIN_STATUS_HI;

		else if(status.equalsIgnoreCase("lo") ||
				status.equalsIgnoreCase("low") ||
				status.equalsIgnoreCase("false"))
			return PIN_STATUS_LO;

		else
			throw new FileIOCtrlException(this, FILEIOCTRL_WRONG_ARGUMENT);
	}


	@Override
	public boolean control(FirmwarePackageNode node, STM32UPBBootSequencer sequencer)
		throws FileIOCtrlException, FirmwarePackageException
	{
		int ls = 0;
		int value = 0;
		// Pin i goes to bit i, so pin0 "hi", pin3 "high" and all others empty give 0x0009. A bad
		// value throws before write, so nothing is sent.
		for (int i=0; i<16; i++)
		{
			value = getPINStatus(node.getAttribute("pin" + i).getValueAsString());
			ls |= (value << i);
		}

		write(ls);

		// Always reports success; failures surface only as exceptions.
		return true;
	}


	@Override
	public void config(FirmwarePackageNode node)
		throws FileIOCtrlException, FirmwarePackageException
	{
		// The alias check runs before any attribute is read, so a node of another kind sends
		// nothing.
		if (!node.getAlias().equalsIgnoreCase("max7314"))
			throw new FileIOCtrlException(this, FILEIOCTRL_WRONG_ARGUMENT);

		// Speed is fixed at the default 0 rather than read from the node.
		config(node.getAttribute("address").getValueAsInt(),
				MAX7314_DEFAULTSPEED,
				GPIOConfig.parseFromFirmwarePackageNode(node.getNode("sck")),
				GPIOConfig.parseFromFirmwarePackageNode(node.getNode("sda")),
				GPIOConfig.parseFromFirmwarePackageNode(node.getNode("reset")));
	}


	@Override
	public String[][] getStatistics() throws FileIOCtrlException
	{
		String[][] stats;

		stats = new String[1][];
		// A single row holding the general statistics from the superclass.
		stats[0] = getGeneralStatistics();

		return stats;
	}
}

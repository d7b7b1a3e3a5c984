/*
 * Drives a 16-pin expander whose pins each take a 2-bit state, through FileIOCtrl transfers on
 * control and I/O ports. config sends the same 28-byte address, speed and GPIO block as the other
 * expanders. setPWM0 and setPWM1 each send a two-byte pwm and prescaler pair for the two blink
 * sources, and write and read move a 32-bit state word. control ties these together: it reads the
 * PWM settings from a firmware package node and sends both pairs, then packs pin0 to pin15 into
 * the word and writes it.
 */
package quasalor.stm32upb.component.pca9552;

import quasalor.firmwarepackage.FirmwarePackageException;
import quasalor.firmwarepackage.node.FirmwarePackageNode;
import quasalor.stm32upb.STM32UPBBootSequencer;
import quasalor.stm32upb.component.ControlComponent;
import quasalor.stm32upb.component.gpio.GPIOConfig;
import quasalor.stm32upb.device.DeviceManager;
import quasalor.stm32upb.fileioctrl.FileIOCtrl;
import quasalor.stm32upb.fileioctrl.FileIOCtrlException;

public class PCA9552 extends FileIOCtrl implements ControlComponent
{
	//======================================================================
	//
	// Constants:
	//
	//======================================================================
	private static final int PCA9552_DEFAULTSPEED = 0;
	/**
	 * These defaults are substituted in control when a pwm or psc attribute reads as 0, so 0
	 * itself can only be sent by calling setPWM0 or setPWM1 directly.
	 */
	private static final int PWM_DEFAULTVALUE = 0x80;
	private static final int PSC_DEFAULTVALUE = 0x2b;

	// Control Commands:
	private static final int CC_PCA9552_SETCONFIG	= 3;
	private static final int CC_PCA9552_GETCONFIG	= 4;
	private static final int CC_PCA9552_SET_PWM0	= 5;
	private static final int CC_PCA9552_SET_PWM1	= 6;
	private static final int CC_PCA9552_READ		= 16;
	private static final int CC_PCA9552_WRITE		= 17;
	private static final int CC_PCA9552_HWRESET		= 48;

	// PIN statuses:
	private static final int PIN_STATUS_HI		= 0;
	/**
	 * These are 2-bit codes: HI is 0 and LO is 1, and PWM0 and PWM1 select the sources chosen by
	 * "blink0" and "blink1".
	 */
	private static final int PIN_STATUS_LO		= 1;
	private static final int PIN_STATUS_PWM0	= 2;
	private static final int PIN_STATUS_PWM1	= 3;


	//======================================================================
	//
	// Constructor:
	//
	//======================================================================
	public PCA9552(DeviceManager devicemanager, int number)
	{
		super(devicemanager, "PCA9552" + number);
	}


	/**
	 * Takes the device file name as given, unlike the numbered constructor, which builds "PCA9552"
	 * plus the number.
	 */
	public PCA9552(DeviceManager devicemanager, String filename, String alias)
	{
		super(devicemanager, filename, alias);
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
		// Same layout as the other expanders: address, speed and two zero bytes, then 8-byte SCK,
		// SDA and RESET blocks at offsets 4, 12 and 20. Each block must have at least 8 bytes, or
		// arraycopy throws.
		final int configLength = 7 * 4;

		// Fill up byte array with values:
		byte[] config = new byte[configLength];
		config[0] = (byte)address;
		config[1] = (byte)speed;
		config[2] = (byte)0;
		config[3] = (byte)0;

		System.arraycopy(SCK.toByteArray(), 0, config, 4, 8);
		System.arraycopy(SDA.toByteArray(), 0, config, 12, 8);
		System.arraycopy(RESET.toByteArray(), 0, config, 20, 8);

		// Send control command:
		transfer(UDPPORT_CTRL, CC_PCA9552_SETCONFIG, config, FILEIOCTRL_ANS_ACK);
	}


	public void doHWReset() throws FileIOCtrlException
	{
		transfer(UDPPORT_CTRL, CC_PCA9552_HWRESET, null, FILEIOCTRL_ANS_ACK);
	}


	public void setPWM0(byte pwm0, byte psc0) throws FileIOCtrlException
	{
		byte[] data = new byte[2];
		// Sent as {pwm, prescaler} in that order; the byte parameters already limit each value to
		// 8 bits.
		data[0] = pwm0;
		data[1] = psc0;
		transfer(UDPPORT_CTRL, CC_PCA9552_SET_PWM0, data, FILEIOCTRL_ANS_ACK);
	}


	public void setPWM1(byte pwm1, byte psc1) throws FileIOCtrlException
	{
		byte[] data = new byte[2];
		data[0] = pwm1;
		data[1] = psc1;
		transfer(UDPPORT_CTRL, CC_PCA9552_SET_PWM1, data, FILEIOCTRL_ANS_ACK);
	}


	public void write(int data) throws FileIOCtrlException
	{
		byte[] param = new byte[4]; //16 pins with 2 bits each fill all 4 bytes

		// Little-endian over all four bytes, so 0x55555556 goes out as {0x56, 0x55, 0x55, 0x55}.
		// The byte cast keeps the correct low 8 bits even when shifting a negative word
		// sign-extends.
		param[0] = (byte)(data & 0xff);
		param[1] = (byte)((data & 0xff00) >> 8);
		param[2] = (byte)((data & 0xff0000) >> 16);
		param[3] = (byte)((data & 0xff000000) >> 24);

		transfer(UDPPORT_IO, CC_PCA9552_WRITE, param, FILEIOCTRL_ANS_WRACK);
	}


	public int read() throws FileIOCtrlException
	{
		byte[] ans;
		ans = transfer(UDPPORT_IO, CC_PCA9552_READ, null, FILEIOCTRL_ANS_RDACK);
		// Inverse of write. If bit 7 of the last answer byte is set, the result is negative but
		// still carries pin 15's two bits unchanged.
		return (ans[0]&0xff | (ans[1]&0xff)<<8 | ((ans[2]&0xff) << 16) | ((ans[3]&0xff) << 24) );
	}


	@Override
	public void config(FirmwarePackageNode node)
		throws FileIOCtrlException, FirmwarePackageException
	{
		// The alias is compared ignoring case, so "pca9552" also passes; a mismatch throws before
		// any transfer.
		if (!node.getAlias().equalsIgnoreCase("PCA9552"))
			throw new FileIOCtrlException(this, FILEIOCTRL_WRONG_ARGUMENT);

		config(node.getAttribute("address").getValueAsInt(),
				PCA9552_DEFAULTSPEED,
				GPIOConfig.parseFromFirmwarePackageNode(node.getNode("sck")),
				GPIOConfig.parseFromFirmwarePackageNode(node.getNode("sda")),
				GPIOConfig.parseFromFirmwarePackageNode(node.getNode("reset")));
	}


	private int getPINStatus(String status)
			throws FileIOCtrlException
	{
		// An empty value means LO (code 1), "blink0" and "blink1" pick codes 2 and 3, and anything
		// else throws WRONG_ARGUMENT. Matching ignores case.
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

		else if(status.equalsIgnoreCase("blink0"))
			return PIN_STATUS_PWM0;

		else if(status.equalsIgnoreCase("blink1"))
			return PIN_STATUS_PWM1;

		else
			throw new FileIOCtrlException(this, FILEIOCTRL_WRONG_ARGUMENT);
	}


	@Override
	public boolean control(FirmwarePackageNode node, STM32UPBBootSequencer sequencer)
		throws FileIOCtrlException, FirmwarePackageException
	{
		int pwm0 = node.getAttribute("pwm0").getValueAsInt();
		int psc0 = node.getAttribute("psc0").getValueAsInt();
		int pwm1 = node.getAttribute("pwm1").getValueAsInt();
		int psc1 = node.getAttribute("psc1").getValueAsInt();

		// Each zero is replaced on its own, so pwm0=0 with psc0=10 sends {0x80, 10}. The byte
		// casts below keep only the low 8 bits, so 256 would go out as 0.
		if (pwm0 == 0) pwm0 = PWM_DEFAULTVALUE;
		if (psc0 == 0) psc0 = PSC_DEFAULTVALUE;
		if (pwm1 == 0) pwm1 = PWM_DEFAULTVALUE;
		if (psc1 == 0) psc1 = PSC_DEFAULTVALUE;

		// Both PWM pairs are sent before the pin word; if either transfer throws, no pin word is
		// written.
		setPWM0((byte)pwm0, (byte)psc0);
		setPWM1((byte)pwm1, (byte)psc1);

		int ls = 0;
		int value = 0;

		// Pin i takes bits 2i and 2i+1, so pin0 "blink0" with all others empty gives 0x55555556.
		// Pin 15 reaches bits 30-31, so ls can be negative. A bad pin value throws after the PWM
		// pairs have already been sent.
		for (int i=0; i<16; i++)
		{
			value = getPINStatus(node.getAttribute("pin" + i).getValueAsString());
			ls |= (value << (2*i));
		}

		write(ls);

		// Always true; errors surface only as exceptions.
		return true;
	}


	@Override
	public String[][] getStatistics() throws FileIOCtrlException
	{
		String[][] stats;

		stats = new String[1][];
		// One row: the superclass's general statistics.
		stats[0] = getGeneralStatistics();

		return stats;
	}
}

/*
 * Drives one numbered GPIO channel on the board through the FileIOCtrl transfer calls.
 * Configuration goes out on the control port as the 8-byte GPIOConfig image, while reads and
 * writes use the IO port with 16-bit little-endian values. As a ControlComponent it is first
 * configured from a firmware-package node and then driven by control nodes whose value attribute
 * selects HIGH or LOW.
 */
package quasalor.stm32upb.component.gpio;

import quasalor.firmwarepackage.FirmwarePackageException;
import quasalor.firmwarepackage.node.FirmwarePackageNode;
import quasalor.stm32upb.STM32UPBBootSequencer;
import quasalor.stm32upb.component.ControlComponent;
import quasalor.stm32upb.device.DeviceManager;
import quasalor.stm32upb.fileioctrl.FileIOCtrl;
import quasalor.stm32upb.fileioctrl.FileIOCtrlException;

public class GPIO extends FileIOCtrl implements ControlComponent
{
	private final static int CC_GPIO_SETCONFIG = 3;
	private final static int CC_GPIO_GETCONFIG = 4;
	private final static int CC_GPIO_READ = 16;
	private final static int CC_GPIO_WRITE = 17;
	
	public final static int LOW = 0;
	public final static int HIGH = 1;


	public GPIO(DeviceManager devicemanager, int number)
	{
		super(devicemanager, "GPIO"+number);
	}

	public GPIO(DeviceManager devicemanager, int number, String alias)
	{
		super(devicemanager, "GPIO"+number, alias);
	}
	
	public void config(GPIOConfig gpio) throws FileIOCtrlException
	{
		transfer(UDPPORT_CTRL, CC_GPIO_SETCONFIG, gpio.toByteArray(), FILEIOCTRL_ANS_ACK);
	}
	
	public void write(int data) throws FileIOCtrlException
	{
		// The level goes out as four little-endian bytes carrying only the low 16 bits of data,
		// with the top two bytes zero; e.g. 0x1234 is sent as 34 12 00 00.
		byte[] param = new byte[4];
		param[0] = (byte)(data&0x00FF);
		param[1] = (byte)((data&0xFF00)>>8);
		param[2] = 0;
		param[3] = 0;
		transfer(UDPPORT_IO, CC_GPIO_WRITE, param, FILEIOCTRL_ANS_WRACK);
	}
	
	public int read(int data) throws FileIOCtrlException
	{
		byte[] ans = transfer(UDPPORT_IO, CC_GPIO_READ, null, FILEIOCTRL_ANS_RDACK);
		// Rebuilds the 16-bit level from the first two answer bytes, low byte first; the 0xff
		// masks stop sign extension, so bytes FF 00 give 255 rather than -1.
		return (ans[0]&0xff)|((ans[1]&0xff)<<8);
	}

	
	@Override
	public void config(FirmwarePackageNode node)
			throws FileIOCtrlException, FirmwarePackageException
	{
		config(GPIOConfig.parseFromFirmwarePackageNode(node));		
	}

	@Override
	public boolean control(FirmwarePackageNode node,
			STM32UPBBootSequencer sequencer) throws FileIOCtrlException,
			FirmwarePackageException
	{
		String value = node.getAttribute("value").getValueAsString();
		// Only hi, high or true, in any letter case, select HIGH; every other value, including an
		// empty one, writes LOW.
		if (value.equalsIgnoreCase("hi")
				|| value.equalsIgnoreCase("high")
				|| value.equalsIgnoreCase("true"))
		{
			write(HIGH);
		}else
		{
			write(LOW);
		}
		return true;
	}

	@Override
	public String[][] getStatistics() throws FileIOCtrlException
	{
		return new String[][] { getGeneralStatistics() };
	}
	
}

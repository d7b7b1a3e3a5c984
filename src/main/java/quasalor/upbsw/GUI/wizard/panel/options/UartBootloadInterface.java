/*
 * Describes a serial connection by port name and baud rate.
 */
package quasalor.upbsw.GUI.wizard.panel.options;

public class UartBootloadInterface implements BootloadInterface
{
	private String port;
	private int baudRate;

	public UartBootloadInterface(String port, int baudRate)
	{
		// Rejecting null here lets equals call port.equalsIgnoreCase without a check.
		if (port == null)
			throw new NullPointerException();

		this.port = port;
		this.baudRate = baudRate;
	}
	
	public String getPort()
	{
		return port;
	}
	
	public int getBaudRate()
	{
		return baudRate;
	}
	
	@Override
	public boolean equals(Object obj)
	{
		if (obj == null || !(obj instanceof UartBootloadInterface))
			return false;
		
		UartBootloadInterface o = (UartBootloadInterface)obj;
		// com3 equals COM3 at the same baud rate; the same port at 9600 and at 115200 counts as
		// two interfaces.
		return (port.equalsIgnoreCase(o.port) && baudRate == o.baudRate);
	}
	
	@Override
	public String toString()
	{
		return "UART: " + port + " @ " + baudRate;
	}
}

/*
 * Describes a USB connection by device name and serial. Both must be non-null, so equals and
 * toString can use them directly.
 */
package quasalor.upbsw.GUI.wizard.panel.options;

public class UsbBootloadInterface implements BootloadInterface
{
	private String deviceName;
	private String deviceSerial;
	
	public UsbBootloadInterface(String deviceName, String deviceSerial)
	{
		if (deviceName == null || deviceSerial == null)
			throw new NullPointerException();
		
		this.deviceName = deviceName;
		this.deviceSerial = deviceSerial;
	}
	
	public String getDeviceName()
	{
		return deviceName;
	}
	
	public String getDeviceSerial()
	{
		return deviceSerial;
	}
	
	@Override
	public boolean equals(Object obj)
	{
		if (obj == null || !(obj instanceof UsbBootloadInterface))
			return false;
		
		UsbBootloadInterface o = (UsbBootloadInterface)obj;
		// Both fields ignore letter case, so name and serial must each match apart from case;
		// equal names with different serials are different devices.
		return (deviceName.equalsIgnoreCase(o.deviceName) && deviceSerial.equalsIgnoreCase(o.deviceSerial));
	}
	
	@Override
	public String toString()
	{
		return "USB: " + deviceName + " #" + deviceSerial;
	}
}

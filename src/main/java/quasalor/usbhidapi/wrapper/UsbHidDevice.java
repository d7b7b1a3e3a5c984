package quasalor.usbhidapi.wrapper;

/**
 * This class holds the basic information about the discovered HID devices.
 * Names and criteria is based on the "struct hid_device_info" in http://www.signal11.us/oss/hidapi/html/hid_al_hidapi_8h.html
 *
 * Instances are only created from native code (JNI).
 */
public final class UsbHidDevice
{
	private int deviceId;
	private short vendorId;
	private short productId;
	private String path;
	private String serialNumber;
	private String manufacturerString;
	private String productString;

	// Constructor is called from native code
	private UsbHidDevice(int deviceId, short vendorId, short productId, String path, String serialNumber, String manufacturerString, String productString)
	{
		this.deviceId = deviceId;
		this.vendorId = vendorId;
		this.productId = productId;
		this.path = path;
		this.serialNumber = serialNumber;
		this.manufacturerString = manufacturerString;
		this.productString = productString;
	}

	public int getDeviceId() { return deviceId; }
	public short getVendorId() { return vendorId; }
	public short getProductId() { return productId; }
	public String getPath() { return path; }
	public String getSerialNumber() { return serialNumber; }
	public String getManufacturerString() { return manufacturerString; }
	public String getProductString() { return productString; }

	/**
	 * A negative deviceId marks a closed device. setClosed is package-private, so code outside
	 * this package cannot mark a device closed.
	 */
	public boolean isOpen() { return deviceId >= 0; }
	void setClosed() { deviceId = -1; }

	@Override
	public boolean equals(Object obj)
	{
		if (obj == null || !(obj instanceof UsbHidDevice)) return false;
		UsbHidDevice o = (UsbHidDevice)obj;
		// Two devices with the same non-negative id are equal. Otherwise they are compared by
		// serial, product and manufacturer strings, ignoring case, and a null string on this
		// device throws NullPointerException.
		if (deviceId >= 0 && deviceId == o.deviceId) return true;
		return serialNumber.equalsIgnoreCase(o.serialNumber)
				&& productString.equalsIgnoreCase(o.productString)
				&& manufacturerString.equalsIgnoreCase(o.manufacturerString);
	}

	@Override
	public int hashCode()
	{
		// Devices can be equal by id alone or by strings alone, so no field can be hashed consistently.
		return 0;
	}
}

package quasalor.usbhidapi.wrapper;

import quasalor.usbhidapi.wrapper.exceptions.HidDeviceException;
import quasalor.usbhidapi.wrapper.exceptions.HidException;
import quasalor.usbhidapi.wrapper.exceptions.HidReadException;
import quasalor.usbhidapi.wrapper.exceptions.HidWriteException;

/**
 * This class is an interface to the C HidWrapper native library and is used by the UsbHidApi library.
 * This class enumerates the HID devices plugged to the computer and provides methods for performing actions on these devices.
 * Only one instance of this class may exist at a time (singleton).
 * Only the HID interface on the devices are identified by this class.
 * Names and criteria is based on:
 * https://github.com/signal11/hidapi
 * http://www.signal11.us/oss/hidapi/html/hid_al_hidapi_8h.html
 *
 * This class asks for a native library! The name of the library should be "hid_wrapper".
 * The concrete name of the library depends on the operating system:
 * Windows: hid_wrapper.dll
 * Linux: libhid_wrapper.so
 * OSX: libhid_wrapper.jnilib
 *
 */
public class UsbHidDeviceManager
{
	private static final int ERROR_NO_DEVICE = -1;
	private static final int ERROR_ARGS = -2;
	private static final int ERROR_WRITE = -3;
	private static final int ERROR_READ = -4;
	private static final int ERROR_HIDAPI = -5;
	/**
	 * One report ID byte followed by 64 data bytes, matching the buffer built by write(device,
	 * data, reportNumber).
	 */
	private static final int PAYLOAD_LENGTH = 65;
	private static UsbHidDeviceManager instance = null;

	/**
	 * Runs when the class loads. A missing library throws UnsatisfiedLinkError at that point.
	 */
	static
	{
		// Load the native library
		System.loadLibrary("hid_wrapper");
	}
	
	private UsbHidDeviceManager()
	{
		// Private constructor makes this class a singleton
		int ret = nativeInitialize();
		// The exception leaves instance null, so the next getInstance call tries to initialize
		// again.
		if (ret < 0) throw new IllegalStateException("Failed to initialize the HidWrapper!");
	}

	@Override
	protected void finalize() throws Throwable
	{
		super.finalize();
		nativeDeinitialize();
	}

	public static UsbHidDeviceManager getInstance() throws IllegalStateException
	{
		// Created on the first call only. Later calls return the same object.
		if (instance == null) instance = new UsbHidDeviceManager();
		return instance;
	}

	public UsbHidDevice[] enumerate(short vendorId, short productId) throws HidException
	{
		UsbHidDevice[] devices = nativeEnumerate(vendorId, productId);
		// Null signals a native failure. An empty array is returned as it is.
		if (devices == null) throw new HidDeviceException("Failed to enumerate!");
		return devices;
	}

	/**
	 * Open the device by the PID, VID and serial number.
	 *
	 * @param vendorId the Vendor ID.
	 * @param productId the product ID.
	 * @param serialNumber the serial number of the HID device.
	 * @return the opened device.
	 */
	public UsbHidDevice open(short vendorId, short productId, String serialNumber) throws HidException
	{
		// Pass NULL to the native side if the serial number contains non-printable characters
		if (serialNumber != null) for (int i = 0; i < serialNumber.length(); i++) if (serialNumber.charAt(i) < 32 || serialNumber.charAt(i) > '~')
		{
			// One character outside 32..126 discards the whole serial, not just that character.
			serialNumber = null;
			break;
		}
		UsbHidDevice device = nativeOpenDevice(vendorId, productId, serialNumber);
		// If the serial was discarded above, the message shows it as null.
		if (device == null) throw new HidDeviceException("Cannot open device! VID: " + vendorId + ", PID: " + productId + ", serial: " + serialNumber);
		return device;
	}

	/**
	 * Open the device using the platform specific device path.
	 *
	 * @param path the device path.
	 * @return the opened device.
	 */
	public UsbHidDevice open(String path) throws HidException
	{
		UsbHidDevice device = nativeOpenDevice(path);
		if (device == null)  throw new HidDeviceException("Cannot open device! Path: " + path);
		return device;
	}

	public UsbHidDevice open(UsbHidDevice device) throws HidException
	{
		// Opens again by path and returns a new object. The device passed in keeps its own id and
		// open state.
		UsbHidDevice newDevice = nativeOpenDevice(device.getPath());
		if (newDevice == null) throw new HidDeviceException("Cannot open device!");
		return newDevice;
	}

	public void close(UsbHidDevice device)
	{
		// The id is passed to native code before it is cleared. After this, isOpen returns false
		// and later calls pass -1.
		nativeCloseDevice(device.getDeviceId());
		device.setClosed();
	}

	public int write(UsbHidDevice device, byte[] data) throws HidWriteException, HidDeviceException, IllegalArgumentException
	{
		byte[] temp = new byte[PAYLOAD_LENGTH];
		// Longer data is cut to 65 bytes and shorter data is zero-padded, so all 65 bytes are
		// always sent. For example, 10 bytes of data are followed by 55 zeros.
		System.arraycopy(data, 0, temp, 0, data.length > temp.length ? temp.length : data.length);
		int ret = nativeWriteData(device.getDeviceId(), temp, temp.length);
		if (ret >= 0) return ret;
		switch (ret)
		{
		case ERROR_ARGS:
			throw new IllegalArgumentException("Invalid data!");
		case ERROR_NO_DEVICE:
			throw new HidDeviceException("Device is not open!");
		default:
			// Any other negative code, including ERROR_WRITE and ERROR_HIDAPI, takes its message
			// from the native error text for this device.
			throw new HidWriteException(nativeGetError(device.getDeviceId()));
		}
	}

	public int write(UsbHidDevice device, String data) throws HidWriteException, HidDeviceException, IllegalArgumentException
	{
		// Uses the platform default charset and report ID 0.
		return write(device, data.getBytes(), (byte)0);
	}

	public int write(UsbHidDevice device, byte[] data, byte reportNumber) throws HidWriteException, HidDeviceException, IllegalArgumentException
	{
		// Prepare the data buffer for writing with report ID
		byte[] temp = new byte[data.length + 1];
		temp[0] = reportNumber;
		System.arraycopy(data, 0, temp, 1, data.length);
		return write(device, temp);
	}

	public byte[] read(UsbHidDevice device) throws HidReadException, HidDeviceException
	{
		byte[] temp = new byte[PAYLOAD_LENGTH];
		int ret = nativeReadData(device.getDeviceId(), temp, temp.length);
		if (ret >= 0)
		{
			// Trims the buffer to the ret bytes actually read. A result of 0 gives an empty array.
			byte[] data = new byte[ret];
			System.arraycopy(temp, 0, data, 0, data.length);
			return data;
		}
		switch (ret)
		{
		case ERROR_NO_DEVICE:
			throw new HidDeviceException("Device is not open!");
		default:
			throw new HidReadException(nativeGetError((device.getDeviceId())));
		}
	}

	public byte[] readBlockingTimeout(UsbHidDevice device, int timeout) throws HidReadException, HidDeviceException
	{
		byte[] temp = new byte[PAYLOAD_LENGTH];
		int ret = nativeReadDataTimeout(device.getDeviceId(), temp, temp.length, timeout);
		if (ret >= 0)
		{
			byte[] data = new byte[ret];
			System.arraycopy(temp, 0, data, 0, data.length);
			return data;
		}
		switch (ret)
		{
		case ERROR_NO_DEVICE:
			throw new HidDeviceException("Device is not open!");
		default:
			throw new HidReadException(nativeGetError(device.getDeviceId()));
		}
	}

	public static final int NON_BLOCKING_DISABLE = 0;
	public static final int NON_BLOCKING_ENABLE = 1;

	/**
	 * Set the device non-blocking.
	 *
	 * @param device the device.
	 * @param isNonBlocking 0/OFF for blocking mode or non-zero/ON for non-blocking mode.
	 */
	public void setNonBlocking(UsbHidDevice device, int isNonBlocking) throws HidDeviceException, HidException, IllegalArgumentException
	{
		int ret = nativeSetNonBlocking(device.getDeviceId(), isNonBlocking);
		// Only exactly 0 counts as success. A positive result falls to the default case and throws
		// HidException.
		if (ret == 0) return;
		switch (ret)
		{
		case ERROR_ARGS:
			throw new IllegalArgumentException("Invalid non-blocking argument!");
		case ERROR_NO_DEVICE:
			throw new HidDeviceException("Device is not open!");
		default:
			throw new HidException(nativeGetError(device.getDeviceId()));
		}
	}

	public String getIndexedString(UsbHidDevice device, int stringIndex) throws HidException
	{
		String ret = nativeGetIndexedString(device.getDeviceId(), stringIndex);
		// A null from native code is the only failure signal.
		if (ret != null) return ret;
		throw new HidException("Failed to read the string with index: " + stringIndex);
	}

	private native int nativeInitialize();
	private native void nativeDeinitialize();

	private native UsbHidDevice[] nativeEnumerate(short vendorId, short productId);

	private native UsbHidDevice nativeOpenDevice(short vendorId, short productId, String serialNumber);
	private native UsbHidDevice nativeOpenDevice(String path);
	private native void nativeCloseDevice(int deviceId);

	private native int nativeWriteData(int deviceId, byte[] data, int length);
	private native int nativeReadData(int deviceId, byte[] data, int length);
	private native int nativeReadDataTimeout(int deviceId, byte[] data, int length, int timeout);

	private native int nativeSetNonBlocking(int deviceId, int isNonBlocking);

	private native int nativeSendFeatureReport(int deviceId, byte[] data, int length);
	private native int nativeGetFeatureReport(int deviceId, byte[] data, int length);

	private native String nativeGetIndexedString(int deviceId, int stringIndex);

	private native String nativeGetError(int deviceId);
}

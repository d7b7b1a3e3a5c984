package quasalor.protocol.comm.usb;

import quasalor.protocol.comm.GenericCommAdaptor;
import quasalor.protocol.comm.exception.DataReceivedException;
import quasalor.protocol.comm.listener.ConnectionTerminatedListener;
import quasalor.protocol.comm.listener.DataReceivedListener;
import quasalor.protocol.comm.listener.DataSentListener;
import quasalor.usbhidapi.wrapper.UsbHidDevice;
import quasalor.usbhidapi.wrapper.UsbHidDeviceManager;
import quasalor.usbhidapi.wrapper.exceptions.HidException;
import quasalor.utilities.logger.DebugDetails;
import quasalor.utilities.logger.LwLogger;

/*******************************************************************************
 * This class simply implements an usb hid communication with Quasalor's devices.
*******************************************************************************/
public class HidCommAdaptor extends GenericCommAdaptor {

	private static final String STR_MANUFACTURER 			= "quasalor";

	private String name;
	private String serial;
	private UsbHidDevice usbHidDevice;
	private volatile boolean running;

	public HidCommAdaptor(String name, String serial) {
		super();
		this.name = name;
		this.serial = serial;
		this.running = false;
	}

	public String getName()
	{
		// Once open, name and serial come from the device, not from the constructor values.
		return isOpen() ? usbHidDevice.getProductString() : name;
	}

	public String getSerial()
	{
		return isOpen() ? usbHidDevice.getSerialNumber() : serial;
	}

	/**
	 * If the USB HID connection was active, then any terminating logic code runs here
	 */
    private void terminate()
    {
        ConnectionTerminatedListener.TerminationReason reason;
        // The reason is taken before closeConnection, because closing the device changes isOpen().
        if (isOpen())
        {
            reason = ConnectionTerminatedListener.TerminationReason.LOST;
        }
        else
        {
            reason = ConnectionTerminatedListener.TerminationReason.CLOSED;
        }

        closeConnection();

        for (ConnectionTerminatedListener ctl : connectionTerminatedListenerList)
        {
            ctl.onConnectionLost(reason);
        }
    }

	@Override
	public boolean isOpen() {
		return (usbHidDevice != null && usbHidDevice.isOpen());
	}

	/*
	 * Start the USB HID connection
	 * @return True, if connection open is succeeded, otherwise false.
	 */
	@Override
	public boolean start() {
		if (isOpen())
		{
			return true;
		}
		else
		{
			try
			{
				UsbHidDevice matchingDevice = null;
				// enumerate the devices
				UsbHidDevice[] usbHidDeviceList = UsbHidDeviceManager.getInstance().enumerate((short)0, (short)0);
				// The first device matching manufacturer, name and serial wins. A null name or
				// serial matches any device.
				for (UsbHidDevice device : usbHidDeviceList)
				{
					// check if device is connected and used
					if (	device.getManufacturerString().equalsIgnoreCase(STR_MANUFACTURER) &&
							(null == name || device.getProductString().equalsIgnoreCase(name)) &&
							(null == serial || isSerialNumberIdentical(device.getSerialNumber(), serial))	)
					{
						matchingDevice = device;
						break;
					}
				}

				if (matchingDevice != null)
				{
					// connect to USB HID device
					usbHidDevice = UsbHidDeviceManager.getInstance().open(matchingDevice);

					// receiver thread-start
					running = true;
					// One receiver per successful start. Calling start() on an open adaptor
					// returns true without starting a second thread.
					Thread receiver = new Thread(new HidReceiver());
					receiver.setName("HidCommAdaptorThread");
					receiver.setDaemon(true);
					receiver.start();

					// connection open is succeeded
					return true;
				}
			}
			catch (HidException e)
			{
				LwLogger.logException(e);
			}
			// connection open is not succeeded
			return false;
		}
	}

	/**
	 * Disconnect the USB HID connection anyway.
	 */
	@Override
	public void closeConnection() {
		running = false;

		if (usbHidDevice != null)
		{
			UsbHidDeviceManager.getInstance().close(usbHidDevice);
		}
		// wait for stopping the thread
		try{Thread.sleep(500L);} catch (InterruptedException e) {}
	}

	/**
	 * Sends a command string to the USB HID device.
	 */
	@Override
	public void sendData(String data) {

		// connection is not opened
		if (!isOpen()){
			// Sending on a closed adaptor fires terminate with reason CLOSED.
			terminate();
		}
		else{
		// sends data to the device
			try{
				LwLogger.logSwDebug("HidCommAdaptor - sent: " + data, DebugDetails.HIGH);
				// CRLF is added before chunking, so it counts toward the chunks and reaches the
				// sent listeners. Example: 70 characters plus CRLF is 72, sent as 64 then 8.
				data += "\r\n";
				int sent = 0;
				// send in chunks of at most 64 characters
				while (sent < data.length())
				{
					byte[] buffer;
					if ((data.length()-sent) > 64)
					{
						buffer = (data.substring(sent, sent+64)).getBytes();
					}
					else
					{
						buffer = (data.substring(sent)).getBytes();
					}

					// Advancing by bytes against character indexes assumes each character encodes
					// to one byte.
					sent += buffer.length;
					// USB HID send data
					int writeReturn = UsbHidDeviceManager.getInstance().write(usbHidDevice, buffer, (byte)0x00);
					if (writeReturn < 0)
					{
						// USB HID error
						throw new HidException();
					}
				}

				// inform all listeners that sent was successful
				for (DataSentListener dsl : dataSentListenerList){
					dsl.onDataSent(data);
				}
			}
			catch (HidException e)
			{
				terminate();
			}
		}
	}

	/**
	 * Declaration and implementation of a runnable class
	 * (responsible for receiving data from USB HID)
	 */
	private class HidReceiver implements Runnable{

		/**
		 * Inner usb-hid-receiver thread-run.
		 */
		@Override
		public void run() {

			// reader vars
			StringBuilder dataBuilder = new StringBuilder();
			boolean lineBreak = false;

			//
			// Running section. It runs until running is true.
			//
			while(running)
			{
				// check if connection is open
				if (isOpen())
				{
					try
					{
						// Waits up to 1000 ms. Null is an error, and an empty result is skipped so
						// the loop checks running again.
						byte[] data = UsbHidDeviceManager.getInstance().readBlockingTimeout(usbHidDevice, 1000);
						if (null == data)
						{
							throw new HidException();
						}
						else if (data.length > 0)
						{
							// reading loop
							for (byte receivedByte: data)
							{
								// CR, LF or CRLF each end one line, and CRLF delivers it once. A
								// partial line stays in dataBuilder across reads.
								switch(receivedByte){
									case '\r':
										lineBreak = true;
										LwLogger.logSwDebug("HidCommAdaptor - received: " + dataBuilder, DebugDetails.HIGH);
										for (DataReceivedListener drl : dataReceivedListenerList)
										{
											drl.onDataReceived(dataBuilder.toString());
										}
										dataBuilder.setLength(0);
										break;
									case '\n':
										// LF right after CR closes the same line
										if (lineBreak)
										{
											lineBreak = false;
											break;
										}
										LwLogger.logSwDebug("HidCommAdaptor - received: " + dataBuilder, DebugDetails.HIGH);
										for (DataReceivedListener drl : dataReceivedListenerList)
										{
											drl.onDataReceived(dataBuilder.toString());
										}
										dataBuilder.setLength(0);
										break;
									default:
										// Any other byte clears a pending CR, so a later LF ends a
										// new line.
										if (lineBreak){
											lineBreak = false;
										}
										// Bytes outside printable ASCII are dropped.
										if (receivedByte > 31 && receivedByte < 127) {
											dataBuilder.append((char)receivedByte);
										}
										break;
								}
							}
						}
					}
					catch (DataReceivedException | HidException e)
					{
						// error handler
						terminate();
					}
				}
				else
				{
					// error handler
					terminate();
					// The receiver ends once the device is no longer open.
					break;
				}
			}
		}
	}//end-of-nested class

	/**
	 * Comparing two serial number, even if their lengths are
	 * different: the shorter one must be a prefix of the longer one.
	 *
	 * @return true, if two string are identical
	 */
	private static boolean isSerialNumberIdentical(String first, String second) {
		// Example: "ABC" and "ABC12" match, but "ABD" and "ABC12" do not.
		if (first.length() > second.length())
		{
			return first.startsWith(second);
		}
		else
		{
			return second.startsWith(first);
		}
	}
}

package quasalor.upbsw.GUI.datamodel.discovery.usb;

import java.util.ArrayList;

import quasalor.stm32upb.device.usb.USBDeviceManager;
import quasalor.upbsw.GUI.datamodel.discovery.Device;
import quasalor.usbhidapi.wrapper.UsbHidDevice;
import quasalor.usbhidapi.wrapper.exceptions.HidException;
import quasalor.utilities.logger.LwLogger;

/**
 * Worker that detects the available USB devices on a regular basis.
 *
 */
class USBDiscoveryThread implements Runnable {

	/** USB discovery table model reference. */
	private USBDiscoveryTableModel	model;

	/**
	 * Creates the worker thread with the given discovered devices table model.
	 *
	 * @param model	USB discovery table model.
	 */
	public USBDiscoveryThread(USBDiscoveryTableModel model) {
		this.model = model;
	}

	@Override
	public void run() {
	    // The flag is checked before each scan and again before sleeping, so stop() ends the loop
	    // after the current scan at most. A restart during the sleep hands over to a new worker.
	    while (model.isRunning() && model.worker == Thread.currentThread()) {
	        ArrayList<UsbHidDevice> newDevices = null;
	        try {
	            newDevices = USBDeviceManager.detectDevices(null);
	        } catch (HidException e) {
	            LwLogger.logException(e);
	        }
	        
	        if (newDevices != null) {
	            ArrayList<Device> convertedDevices = new ArrayList<>();
	            for (UsbHidDevice d : newDevices) {
	                convertedDevices.add(convert(d));
	            }
	            model.updateDevices(convertedDevices);
	        }
	        
	        // Waiting 10 sec between scans.
	        try {
	            // When the model was stopped during the scan, the sleep is skipped so the thread
	            // ends without a 10 s wait.
	            if (model.isRunning()) {
	                Thread.sleep(10000);
	            }
	        } catch (InterruptedException e) {}
	    }
	}
	
	private USBDevice convert(UsbHidDevice device) {
        return new USBDevice(device.getProductString(), device.getSerialNumber());
	}
}

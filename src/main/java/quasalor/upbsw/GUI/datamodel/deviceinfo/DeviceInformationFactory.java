package quasalor.upbsw.GUI.datamodel.deviceinfo;

import java.io.IOException;

import quasalor.firmwarepackage.FirmwarePackageException;
import quasalor.firmwarepackage.attribute.FirmwarePackageAttribute;
import quasalor.upbsw.GUI.datamodel.deviceinfo.device.Device;
import quasalor.upbsw.GUI.datamodel.deviceinfo.device.DeviceFactory;
import quasalor.upbsw.GUI.datamodel.deviceinfo.device.local.LocalDeviceFactory;
import quasalor.upbsw.GUI.datamodel.deviceinfo.device.remote.RemoteDeviceFactory;
import quasalor.upbsw.GUI.datamodel.deviceinfo.exception.DeviceInformationException;
import quasalor.upbsw.GUI.datamodel.deviceinfo.exception.DeviceInformationExceptionReason;
import quasalor.upbsw.GUI.datamodel.main.Manager;
import quasalor.upbsw.GUI.datamodel.main.RemoteManager;
import quasalor.upbsw.GUI.wizard.panel.options.BootloadInterface;
import quasalor.upbsw.GUI.wizard.panel.options.Protocol;
import quasalor.utilities.logger.LwLogger;

import org.xml.sax.SAXException;

/**
 * The factory class of the {@link DeviceInformation} objects.
 *
 */
public class DeviceInformationFactory {

	/**
	 * Reference of the program manager.
	 */
	private Manager man;

    /**
     * Reference of the device factory.
     */
    private DeviceFactory devFactory;

	/**
	 * Creates a factory which uses local devices to get the information.<br>
	 * If passed {@code man} is {@code null}, throws a {@link NullPointerException}.
	 *
	 * @param man
	 * 			  The manager used to get the info
	 *
	 * @throws NullPointerException
	 * 			The param {@code man} is {@code null}.
	 */
	public static DeviceInformationFactory createLocal(Manager man) {
        // createLocal and createRemote differ only in the device factory they use. A null manager
        // throws in the constructor before devFactory is set.
        DeviceInformationFactory factory = new DeviceInformationFactory(man);
        factory.devFactory = new LocalDeviceFactory();

		return factory;
	}

	/**
	 * Creates a factory which uses remote devices to get the information.<br>
	 * If passed {@code man} is {@code null}, throws a {@link NullPointerException}.
	 *
	 * @param man
	 * 			  The manager used to get the info
	 *
	 * @throws NullPointerException
	 * 			The param {@code man} is {@code null}.
	 */
	public static DeviceInformationFactory createRemote(RemoteManager man) {
        DeviceInformationFactory factory = new DeviceInformationFactory(man);
        factory.devFactory = new RemoteDeviceFactory();

		return factory;
	}

	/**
	 * Class constructor of {@link DeviceInformationFactory} with an instance
	 * of {@link Manager}.
	 *
	 * @param man
	 *            Client to get the Firmware information
	 */
	private DeviceInformationFactory(Manager man) {

		if (man == null) {
			throw new NullPointerException();
		}

		this.man = man;
	}

	/**
	 * Creates a {@link DeviceInformation} object.
	 *
	 * @param iFace
	 * 			The interface of the device.
	 * @param protocol
	 * 			The protocol to connect to the device
	 *
	 * @throws IllegalArgumentException If the {@code iFace}
	 * 			is not a valid interface.
	 */
	public DeviceInformation create(BootloadInterface iFace, Protocol protocol) throws IllegalArgumentException {
		// An invalid interface is rejected here, before any DeviceInformation is created.
		this.devFactory.checkInterface(iFace);
		return new DeviceInformation(iFace, protocol);
	}

	/**
	 * Sets the state of {@link DeviceInformation} to an error state.
	 * 
	 * @param info
	 * 		The instance of {@link DeviceInformation} to be updated
	 */
	public void setErrorState(DeviceInformation info) {
		info.setProcessed(true);
		info.setSuccessful(false);
	}
	
	/**
	 * Fills the information data with data of device.<br>
	 * This function is blocking.
	 *
	 * @param info
	 *            The {@link DeviceInformation} structure.
	 * @param goBootloadMode
	 *            {@code true} if the device has to be put into bootload mode.
	 * @param skipBootloadMode
	 *            {@code true} if connecting in bootload mode must not be
	 *            attempted after a connection failure.
	 *
	 * @throws DeviceInformationException
	 *             If the device information cannot be collected.
	 */
	public void update(DeviceInformation info, boolean goBootloadMode, boolean skipBootloadMode) throws DeviceInformationException {
		// Both flags are reset first, so a caller polling isProcessed sees the update as still
		// running.
		info.setProcessed(false);
		info.setSuccessful(false);

		boolean connected = false;
        Device device = null;
		
		try {
		try {
            info.setBootloadMode(false);

            device = devFactory.createDevice(man, info.getConnection(), info.getProtocol());
            device.connect();

            // After the device is told to enter bootload mode it is closed after a short pause.
            // connected stays false, so the bootloader connection below is used.
            if (goBootloadMode) {
                device.enterBootloadMode();
                
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
                
                device.close();
            } else {
                connected = true;
            }

		} catch (DeviceInformationException e) {

            // The failed device is closed before the exception is rethrown or the fallback is
            // tried.
            if (device != null) {
                device.close();
            }

		    // Only a CONNECTION failure falls back to the bootloader connection; any other reason,
		    // or skipBootloadMode, rethrows. The finally block still marks the info as processed.
		    if (skipBootloadMode || !e.checkReason(DeviceInformationExceptionReason.CONNECTION)) {
		        throw e;
		    }
		}
		
        // Fall back to the bootloader connection.
        if (!connected) {
            // This flag is set before connecting. If connect throws, connected is still false and
            // the finally block clears the flag again.
            info.setBootloadMode(true);

            device = devFactory.createUpbDevice(man, info.getConnection());
            device.connect();

            connected = true;
        }
        
        info.setName(device.getName());
        info.setSerial(device.getSerial());

        try {
            FirmwarePackageAttribute bootloadType = null;

            // When the package marks the device type as "EXEC", no UPB firmware is passed for
            // processing.
            if (man.getPackage().getDevice(device.getName()) != null){
                bootloadType = man.getPackage().getDevice(device.getName()).getDevice().getAttribute("device");
            }
            
            if (bootloadType != null && bootloadType.getValue().equals("EXEC")) {
                FirmwareProcessor.processFirmwares(man.getPackage(), info, device.getFirmwares(), null);
            } else {
                FirmwareProcessor.processFirmwares(man.getPackage(), info, device.getFirmwares(), device.getUPBFirmware());
            }
        } catch (FirmwarePackageException e) {
            // Package errors fail the update. SAX and IO errors are only logged, and the info is
            // still marked successful.
            throw new DeviceInformationException(DeviceInformationExceptionReason.PACKAGE, e.getMessage());

        } catch (SAXException e) {
            LwLogger.logException(e);

        } catch (IOException e) {
            LwLogger.logError("Package file cannot be opened");
        }

        info.setSuccessful(true);

		} finally {
		    // The active device is closed on every exit path, whether the update succeeded or
		    // failed.
		    if (device != null)
		        device.close();

		    // If no connection was made, the bootload flag is cleared so failed information does
		    // not report bootload mode.
		    if (!connected)
		        info.setBootloadMode(false);

		    // processed becomes true on every exit, including exceptions. isSuccessful remains
		    // false unless the earlier setSuccessful(true) was reached.
		    info.setProcessed(true);
		}
	}

	/**
	 * Returns with the manager of the {@code DeviceInformationFactory}
	 *
	 * @return The manager of the {@code DeviceInformationFactory}
	 */
	public Manager getManager() {
		return man;
	}
}

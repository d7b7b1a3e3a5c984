/*
 * Reads identity and firmware details from a device that sits behind another device's port. It
 * also sends reset, bootload and factory-default calls, all over one LW3 protocol client opened in
 * the constructor. connect() only checks that this client exists and is working. getName() walks
 * the nodes under the remote path, finds the one whose port Id matches the interface and stores
 * that node's path in portPath. getFirmwares() and the description readers use portPath, so
 * getName() must succeed before getFirmwares(). getFirmwares() switches the port's TPS mode
 * setting for the read and writes the saved setting back afterwards.
 */
package quasalor.upbsw.GUI.datamodel.deviceinfo.device.local;

import java.io.IOException;

import quasalor.protocol.client.lw3.QuasalorProtocolClient;
import quasalor.protocol.client.lw3.Path;
import quasalor.protocol.client.lw3.command.Command;
import quasalor.protocol.client.lw3.exception.InvalidResponseException;
import quasalor.protocol.client.lw3.exception.UnexpectedResponseException;
import quasalor.protocol.client.lw3.response.Property;
import quasalor.protocol.client.lw3.response.Response;
import quasalor.protocol.client.lw3.response.TreeResponse;
import quasalor.protocol.common.lw3.QuasalorSocket;
import quasalor.upbsw.GUI.datamodel.deviceinfo.device.Device;
import quasalor.upbsw.GUI.datamodel.deviceinfo.exception.DeviceInformationException;
import quasalor.upbsw.GUI.datamodel.deviceinfo.exception.DeviceInformationExceptionReason;
import quasalor.upbsw.GUI.wizard.panel.options.RemoteEthBootloadInterface;
import quasalor.utilities.Version;

/**
 * Implementation of {@code Device} bootloading using an LW3 Tunnel of a
 * connected bootloader-compatible device.
 */
public class RemoteLw3Device implements Device {
	/**
	 * Node on which reset(), enterBootloadMode() and restoreFactoryDefaults() call their methods.
	 */
	private static final String NODE_SYSTEM = "/SYS";
	
	private static final String METH_RESET = "reset";
	private static final String METH_BOOTLOAD = "bootload";
	private static final String METH_FACTORY = "factoryDefaults";
	private static final String PROP_CONNECTED_DEVICE = "ConnectedDevice";
	private static final String PROP_PORTID = "RemotePortId";
	private static final String PROP_DESCRIPTION = "DeviceDescription";
	private static final String PROP_TYPE = "RemoteType";
	private static final String TYPE_TPS = "TPS";
	
	/**
	 * TPS_MODE is the mode the port reports and TPS_MODE_SETTING is the one written to request a
	 * mode; readTPSDescription() writes the setting and then polls the reported mode until it
	 * equals TPS_REQ_MODE_VALUE.
	 */
	private static final String TPS_MODE = "tpsMode";
	private static final String TPS_MODE_SETTING = "tpsModeSetting";
	private static final String TPS_REQ_MODE_VALUE = "L";
	
	/**
	 * Null when the socket could not be opened in the constructor; connect() turns that into a
	 * CONNECTION failure.
	 */
	private QuasalorProtocolClient client;
	/**
	 * Path of the matching port's RemotePortId property, set only by getName() and null until
	 * then.
	 */
	private String portPath;
	private RemoteEthBootloadInterface bootloadInterface;
	
	/**
	 * Tries to instantiate a protocol client object. If this fails, the
	 * client stays null and {@link #connect()} reports the failure.
	 * 
	 * @param bootloadInterface address, port and remote port Id of the device
	 */
	public RemoteLw3Device(RemoteEthBootloadInterface bootloadInterface) {
		
		// On an IOException from opening or starting the socket, client keeps its null default,
		// and the interface is still stored below.
		try {
			QuasalorSocket s = new QuasalorSocket(bootloadInterface.getAddress(), bootloadInterface.getPort(), false, 5000);
			s.start();
			client = QuasalorProtocolClient.create(s);
		} 
		catch(IOException e) {
			//client stays null, connect() will report it
		}
		
		this.bootloadInterface = bootloadInterface;
	}
	
	@Override
	public void connect() throws DeviceInformationException {
		// Does not reconnect; it only reports whether the constructor's client exists and says it
		// is working.
		if (client == null || !client.isWorking())
			throw new DeviceInformationException(DeviceInformationExceptionReason.CONNECTION);
	}


	@Override
	public void close() {
		if (client != null)
			client.destroy();
		
	}

	
	/**
	 * The {@link RemoteEthBootloadInterface} supplied with the remote device port Id,
	 * reached through the "parent" device's IP.
	 */
	@Override
	public RemoteEthBootloadInterface getConnectionInfo() {
		return bootloadInterface;
	}

	
	
	/**
	 * Using the {@link #bootloadInterface} port Id,
	 * will try to read the connected device on that port.
	 */
	@Override
	public String getName() throws DeviceInformationException {
		Response rsp;
			
		try {
			// Lists the child nodes of the remote path; each child is then queried in turn for its
			// properties and methods.
			rsp = client.sendAndReceive(Command.getNodes(new Path(bootloadInterface.getRemotePath())));
			
			if (!(rsp instanceof TreeResponse)) {
				throw new DeviceInformationException(DeviceInformationExceptionReason.RESPONSE, "Expected TreeResponse, but received " + rsp.getClass() + " instead.");
			}
		
			TreeResponse root = (TreeResponse)rsp;
			
			for (int i = 0; i < root.getNodeCount(); ++i) {
				// Children that answer with anything other than a TreeResponse are skipped without
				// error.
				rsp = client.sendAndReceive(Command.getPropertiesAndMethods(new Path(root.getNode(i).toString())));
				
				if (rsp instanceof TreeResponse) {
					Property prop = ((TreeResponse) rsp).getProperty(PROP_PORTID);
					
					if (prop == null) {
						//maybe not the right node!
						continue;
					}
					
					int readPortId = 0;
					
					try {
						// The port Id is hex text parsed through long and cast to int, so "1A"
						// gives 26 and "FFFFFFFF" gives -1, which matches an int port Id with all
						// bits set.
						readPortId = (int) Long.parseLong(prop.getValue(), 16);
					}
					catch (NumberFormatException e) {
						throw new DeviceInformationException(DeviceInformationExceptionReason.RESPONSE, "NumberFormatException in PortId. Error msg: " + e.getMessage());
					}
					
					if (bootloadInterface.getPortId() != readPortId) {
						//not the right port!
						continue;
					}
					
					// Set before ConnectedDevice is checked, so portPath keeps this path even if
					// the throw below happens.
					portPath = prop.getPath().toString();
					
					prop = ((TreeResponse) rsp).getProperty(PROP_CONNECTED_DEVICE);
					
					if (prop == null) {
						throw new DeviceInformationException(DeviceInformationExceptionReason.RESPONSE, "ConnectedDevice property is null.");
					}

					return prop.getValue();
				}
			}
				
			// Reached when no child carried a RemotePortId equal to the interface's port Id,
			// including when the remote path has no children.
			throw new DeviceInformationException(DeviceInformationExceptionReason.RESPONSE, "WrongResponse #3");
		}
		catch (DeviceInformationException e) {
			throw e;
		}
		catch (InvalidResponseException e) {
			throw new DeviceInformationException(DeviceInformationExceptionReason.RESPONSE, e.getMessage());
		}
		catch (Exception e) {
			throw new DeviceInformationException(DeviceInformationExceptionReason.SEND);
		}
	}

	@Override
	public String getSerial() throws DeviceInformationException {
		return "";
	}

	@Override
	public String getPartNumber() throws DeviceInformationException {
		return "";
	}
	
	
	/**
	 * Reads the firmware description of the remote device. The TPS mode
	 * setting of the port is restored afterwards.
	 */
	@Override
	public String[][] getFirmwares() throws DeviceInformationException {
		
		Response rsp;
		
		// Stays null unless the current setting was read, and only then does the finally block
		// write it back.
		Property savedTPSMode = null;
		
		
		try {
			Path path = new Path(this.portPath);
			Command getTPSModeCommand = Command.getProperty(path, TPS_MODE_SETTING);
			// A reply that is not a TreeResponse fails this cast and ends up as a SEND failure
			// through the last catch.
			TreeResponse tpsModeResponse = (TreeResponse)client.sendAndReceive(getTPSModeCommand);
			savedTPSMode = tpsModeResponse.getProperty(TPS_MODE_SETTING);

			//switch the port to the required TPS mode
			client.send(Command.setProperty(path, TPS_MODE_SETTING, TPS_REQ_MODE_VALUE));

			String type;
			rsp = client.sendAndReceive(Command.getProperty(path, PROP_TYPE));
			if (!(rsp instanceof TreeResponse)) {
				throw new DeviceInformationException(DeviceInformationExceptionReason.RESPONSE, "Expected TreeResponse, but received " + rsp.getClass() + " instead.");
			}

			type = ((TreeResponse) rsp).getProperty(PROP_TYPE).getValue();



	        String description = null;

	        // Compared case-insensitively, so "tps" or "Tps" also take the TPS path.
	        if (TYPE_TPS.equalsIgnoreCase(type)) {
	            description = readTPSDescription();
	        } else {
	            description = readlDescription();
	        }

			// Parses the description as a version and formats it back, so the caller gets the
			// version text in Version's format rather than the raw description.
			description = Version.convertVersionToString(Version.convertStringToVersion(description, true), false);
			// One row with one column that holds only this description.
			return new String[][] { { description } };
		} 
		catch (DeviceInformationException e) {
			throw e;
		}
		catch (UnexpectedResponseException | InvalidResponseException e) {
			throw new DeviceInformationException(DeviceInformationExceptionReason.RESPONSE, e.getClass() + ": " + e.getMessage());
		}
		catch (Exception e) {
			throw new DeviceInformationException(DeviceInformationExceptionReason.SEND);
		}
		finally {
			// Runs on success and on failure; if writing back fails, the SEND exception thrown
			// here replaces the return value or any exception from the try block.
			try {
				//restore the original state of the TPS mode
				if (savedTPSMode != null)
					client.send(Command.setProperty(new Path(portPath), TPS_MODE_SETTING, savedTPSMode.getValue()));
			} 
			catch (Exception e) {
				throw new DeviceInformationException(DeviceInformationExceptionReason.SEND);
			} 
		}
	}
	
	@Override
	public String getUPBFirmware () throws DeviceInformationException{
		
		return null;
		
	}
	

	@Override
	public void reset() throws DeviceInformationException {
		try {
			// Uses send rather than sendAndReceive, so no reply is read or checked and only a
			// failure to send is reported; the next two methods follow the same pattern.
			client.send(Command.callMethod(new Path(NODE_SYSTEM), METH_RESET));
		}
		catch (Exception e) {
			throw new DeviceInformationException(DeviceInformationExceptionReason.SEND);
		}
	}

	@Override
	public void enterBootloadMode() throws DeviceInformationException {		
		try {
			client.send(Command.callMethod(new Path(NODE_SYSTEM), METH_BOOTLOAD));
		}
		catch (Exception e) {
			throw new DeviceInformationException(DeviceInformationExceptionReason.SEND);
		}
	}

	@Override
	public void restoreFactoryDefaults() throws DeviceInformationException {
		try {
			client.send(Command.callMethod(new Path(NODE_SYSTEM), METH_FACTORY));
		}
		catch (Exception e) {
			throw new DeviceInformationException(DeviceInformationExceptionReason.SEND);
		}
	}

	@Override
	public String backup() throws DeviceInformationException {
		// Always fails with reason IMPLEMENT, and restore() below does the same.
		throw new DeviceInformationException(DeviceInformationExceptionReason.IMPLEMENT);
	}

	@Override
	public void restore(String restoreData) throws DeviceInformationException {
		throw new DeviceInformationException(DeviceInformationExceptionReason.IMPLEMENT);
	}
	
	  /**
     * Reads the device description for a non-TPS connected device.
     * @return the device description
     * @throws InterruptedException 
     * @throws IOException 
     * @throws UnexpectedResponseException 
     * @throws InvalidResponseException 
     * @throws IllegalArgumentException 
     */
    private String readlDescription() throws IllegalArgumentException, IOException, InterruptedException, InvalidResponseException, UnexpectedResponseException {
        String ret = null;
        
	    // Non-TPS devices need no mode switch; the description is read directly from the port path
	    // found by getName().
	    Response rsp = client.sendAndReceive(Command.getProperty(new Path(portPath), PROP_DESCRIPTION));

	    if (!(rsp instanceof TreeResponse)) {
	      throw new UnexpectedResponseException(rsp);
	    }

	    ret = ((TreeResponse) rsp).getProperty(PROP_DESCRIPTION).getValue();
        
        return ret;

   }
    /**
     * Reads the device description for a TPS connected device.
     * @return the device description
     * @throws InterruptedException 
     * @throws IOException 
     * @throws UnexpectedResponseException 
     * @throws InvalidResponseException 
     * @throws IllegalArgumentException 
     */
    private String readTPSDescription() throws IllegalArgumentException, IOException, InterruptedException, InvalidResponseException, UnexpectedResponseException {  
    	String ret;
    	
        Path path = new Path(this.portPath);
         
    	// The currently reported mode, kept so it can be written back as the setting once the
    	// description is read.
    	Response rsp = client.sendAndReceive(Command.getProperty(path, TPS_MODE));
 
    	if (!(rsp instanceof TreeResponse)) {
    		throw new UnexpectedResponseException(rsp);
    	}
    	
    	String tpsMode = ((TreeResponse) rsp).getProperty(TPS_MODE).getValue();
    	
    	//switch to the required TPS mode
    	client.send(Command.setProperty(path, TPS_MODE_SETTING, TPS_REQ_MODE_VALUE));
    	
    	// Allows up to five reads of the reported mode, sleeping one second after each mismatch;
    	// five mismatches take retries from 5 down to 0 after about five seconds.
    	int retries = 5;
    	
    	do {
	    	rsp = client.sendAndReceive(Command.getProperty(path, TPS_MODE));
	    	
	    	if (!(rsp instanceof TreeResponse)) {
	    		throw new UnexpectedResponseException(rsp);
	    	}
	    	
	    	if (TPS_REQ_MODE_VALUE.equalsIgnoreCase(((TreeResponse) rsp).getProperty(TPS_MODE).getValue())) {
	    		break;
	    	}
	    	
	    	--retries;
	    	
    		Thread.sleep(1000);
    	} while (retries > 0);
    	
    	// True only when all five reads missed, because a match breaks out of the loop with
    	// retries still above 0.
    	if (retries <= 0) {
    		throw new UnexpectedResponseException(rsp, "Could not reach required TPS mode");
    	}
    	
    	
    	rsp = client.sendAndReceive(Command.getProperty(new Path(portPath), PROP_DESCRIPTION));

	    if (!(rsp instanceof TreeResponse)) {
	      throw new UnexpectedResponseException(rsp);
	    }

	    // The mode is written back only on this path; an exception above leaves the restore to
	    // getFirmwares()' finally block.
	    ret = ((TreeResponse) rsp).getProperty(PROP_DESCRIPTION).getValue();

	    //restore original TPS mode for the device
    	client.send(Command.setProperty(path, TPS_MODE_SETTING, tpsMode));
    	
        return ret;
    }

}

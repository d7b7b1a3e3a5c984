package quasalor.exec.component.protocol;

import java.net.InetAddress;
import java.net.UnknownHostException;

import quasalor.exec.ExecBootSequencer;
import quasalor.exec.component.ExecuteComponent;
import quasalor.exec.component.ExecuteIOException;
import quasalor.exec.device.DeviceManager;
import quasalor.firmwarepackage.FirmwarePackageException;
import quasalor.firmwarepackage.node.FirmwarePackageNode;
import quasalor.upbscript.protocol.client.QuasalorProtocol;
import quasalor.upbscript.protocol.client.device.QuasalorEthDevice;
import quasalor.upbscript.protocol.client.lw2.QuasalorProtocol2;
import quasalor.upbscript.protocol.client.lw3.QuasalorProtocol3;
import quasalor.utilities.Process.ProcessErrorException;

/**
 * Protocol execute.
 */
public class Protocol extends ExecuteComponent{

	/** Port for LW3 protocol. */
	private static final int PORT_LW3 = 6107;
	/** Port for LW2 protocol. */
	private static final int PORT_LW2 = 10001;
	
	/**
	 * Constructor.
	 */
	public Protocol(DeviceManager deviceManager) {
		super(deviceManager);
	}
	
	@Override
	public void execute(FirmwarePackageNode node, ExecBootSequencer sequencer, String file) throws ExecuteIOException, ProcessErrorException, FirmwarePackageException {
		//Cmpare keyword.
		if (!node.getAlias().equalsIgnoreCase("PROTOCOL"))
			throw new ExecuteIOException(this, EXECUTE_WRONG_ARGUMENT);
		
		//Create address of the device.
		InetAddress address;
		String hostName = sequencer.getHostAddress();
		try {
			// A null or empty host address falls back to localhost. If the name cannot be
			// resolved, this is reported as a wrong argument with the resolver's message.
			address = InetAddress.getByName(hostName!=null && !hostName.isEmpty() ? hostName : "localhost");
		} catch (UnknownHostException e) {
			throw new ExecuteIOException(this, EXECUTE_WRONG_ARGUMENT, e.getMessage());
		}
		
		//Extract used protocol.
		QuasalorProtocol protocol;		
		// The protocol attribute is read from the fourth ancestor of this node and defaults to LW3
		// when absent. It is compared ignoring case, and any value other than LW3 or LW2 is
		// rejected.
		String protocolName = node.getParent().getParent().getParent().getParent().getAttributeDefault("protocol", "LW3").getValueAsString();		
		if ("LW3".equalsIgnoreCase(protocolName)){
			// LW3 always connects on port 6107 and LW2 on 10001, whatever the package says.
			protocol = new QuasalorProtocol3(new QuasalorEthDevice(address, PORT_LW3, null));
		}else if ("LW2".equalsIgnoreCase(protocolName)){
			protocol = new QuasalorProtocol2(new QuasalorEthDevice(address, PORT_LW2, null));
		}else
			throw new ExecuteIOException(this, EXECUTE_WRONG_ARGUMENT, "Protocol not supported: " + protocolName);
		
		//Extract arguments to execute. Arguments can be of two sets:
		//normal and reset in case user manual defaults are needed. Take one based on current reset setting.
		String line = node.getAttribute("line").getValueAsString();
		String reset_line = line;
		try {
			// Any exception while reading reset_line, not only a missing attribute, keeps the
			// normal line.
			reset_line = node.getAttribute("reset_line").getValueAsString();
		}catch(Exception e){
			//no reset_line defined, stay with line.
		}
		
		try {						
			//Get command to execute - the decision on reset, or normal settings.
			String command;
			// Only during a factory reset does reset_line take the place of line.
			if (sequencer.getIsFactoryResetNeeded()){
				//Reset to standard settings.
				command = resolveVariables(reset_line, file);
			}else{
				//Normal settings used.
				command = resolveVariables(line, file);
			}
			sequencer.getUI().showAndLogMessage(0, "Executing protocol: " + command, null);
			// Open is inside the try, so close in the finally block runs even when open, send or
			// receive fails.
			protocol.open();
			if (!protocol.send(command.getBytes())){
				throw new ExecuteIOException(this, EXECUTE_ERROR, "Failed to send: " + command);
			}
			byte[] read = protocol.receive();
			// A null reply is logged as the text "null" and does not count as an error.
			String result = read == null ? "null" : new String(read);
			sequencer.getUI().showAndLogMessage(0, "Protocol output: \n" + result + (result.isEmpty() ? "" : "\n"), null);
		}finally {
			protocol.close();
		}
	}	
	
}

package quasalor.exec.component.script;

import java.io.IOException;

import quasalor.exec.ExecBootSequencer;
import quasalor.exec.component.ExecuteComponent;
import quasalor.exec.component.ExecuteIOException;
import quasalor.exec.device.DeviceManager;
import quasalor.firmwarepackage.FirmwarePackageException;
import quasalor.firmwarepackage.node.FirmwarePackageNode;
import quasalor.utilities.Process.ProcessErrorException;

/**
 * Script execute. Sends attached script file to the device and runs it on its shell.
 */
public class Script extends ExecuteComponent{
	
	/**
	 * Constructor.
	 * 
	 * @param deviceManager Instance of current device manager.
	 */
	public Script(DeviceManager deviceManager) {
		super(deviceManager);
	}
	
	@Override
	public void execute(FirmwarePackageNode node, ExecBootSequencer sequencer, String fileName) throws ExecuteIOException, ProcessErrorException, FirmwarePackageException {
		if (!node.getAlias().equalsIgnoreCase("SCRIPT"))
			throw new ExecuteIOException(this, EXECUTE_WRONG_ARGUMENT);
				
		//Open script to execute.
		String fname = node.getAttribute("file").getValueAsString();
		try {
			// The script named by the node's "file" attribute is read from the package. Variables
			// in its content are resolved against the file currently being processed before
			// upload.
			byte[] data = sequencer.getPackage().getFile(fname);
			// The string returned by sendData, not fname, is what gets passed to sh on the device.
			String script = deviceManager.sendData(resolveVariables(data, fileName), fname, null);
			
			//Execute sent script by calling it on shell and showing its out.			
			sequencer.getUI().showAndLogMessage(0, "Executing script: " + fname, null);
			// Output is logged as returned, with no trailing newline handling unlike Command.
			sequencer.getUI().showAndLogMessage(0, "Script output: \n" + deviceManager.sendCommand(String.format(SCRIPT_EXECUTE, script)), null);
			
		} catch (IOException e) {
			throw new ExecuteIOException(this, EXECUTE_ERROR, e.getMessage());
		}
	}

	@Override
	public String toString() {		
		return "SCRIPT";
	}

	/** Script execute tool. */
	private static final String SCRIPT_EXECUTE = "sh %s";
	
}

/*
 * Runs a COMMAND node's "line" attribute as one shell command on the device: it replaces the file
 * and directory variables with the current file name, sends the command through the device
 * manager, and logs both the command and its output to the sequencer UI.
 */
package quasalor.exec.component.command;

import java.io.IOException;

import quasalor.exec.ExecBootSequencer;
import quasalor.exec.component.ExecuteComponent;
import quasalor.exec.component.ExecuteIOException;
import quasalor.exec.device.DeviceManager;
import quasalor.firmwarepackage.FirmwarePackageException;
import quasalor.firmwarepackage.node.FirmwarePackageNode;
import quasalor.utilities.Process.ProcessErrorException;

/**
 * Command execute. Take command line arguments and send them to shell console.
 */
public class Command extends ExecuteComponent{
	
	/**
	 * Constructor.
	 */
	public Command(DeviceManager deviceManager) {
		super(deviceManager);		
	}
	
	@Override
	public void execute(FirmwarePackageNode node, ExecBootSequencer sequencer, String fileName) throws ExecuteIOException, ProcessErrorException, FirmwarePackageException {
		//Cmpare keyword.
		if (!node.getAlias().equalsIgnoreCase("COMMAND"))
			throw new ExecuteIOException(this, EXECUTE_WRONG_ARGUMENT);
				
		//Get arguments to execute.
		String line = node.getAttribute("line").getValueAsString();
		
		try {						
			// For fileName "fw/app.bin", the directory variable becomes "fw"; with no slash it
			// becomes ".".
			String command = resolveVariables(line, fileName);
			sequencer.getUI().showAndLogMessage(0, "Executing command: " + command, null);
			String result = deviceManager.sendCommand(command);
			// A trailing newline is added only when the output is non-empty.
			sequencer.getUI().showAndLogMessage(0, "Command output: \n" + result + (result.isEmpty() ? "" : "\n"), null);
		} catch (IOException e) {
			// The IO failure is reported as EXECUTE_ERROR, and its message is kept as the
			// exception details.
			throw new ExecuteIOException(this, EXECUTE_ERROR, e.getMessage());
		}
	}

	@Override
	public String toString() {
		// This name appears in the messages of ExecuteIOException.
		return "COMMAND";
	}

}

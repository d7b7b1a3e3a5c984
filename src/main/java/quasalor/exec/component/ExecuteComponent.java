package quasalor.exec.component;

import quasalor.exec.ExecBootSequencer;
import quasalor.exec.device.DeviceManager;
import quasalor.firmwarepackage.FirmwarePackageException;
import quasalor.firmwarepackage.node.FirmwarePackageNode;
import quasalor.utilities.Process.ProcessErrorException;

/**
 * Execute component. Component executor responsible for task given to for specific component type.
 */
public abstract class ExecuteComponent {

	/*Component execution error replies.*/
	public static final int EXECUTE_ERROR = 0x00;
	/**
	 * These codes are turned into text by ExecuteIOException.codeToString. A new code with no case
	 * there shows as "Unknown error" with its hex value.
	 */
	public static final int EXECUTE_INTERRUPTED = 0x01;	
	public static final int EXECUTE_WRONG_ARGUMENT = 0xFF;
	
	//Variables, which if used in command arguments, will be replaced with real values.
	private static final String VAR_FILE = "$$FILE$$";					//Filename currently being processed during execution.
	/**
	 * This is replaced after VAR_FILE, so if the substituted file name itself contains "$$DIR$$",
	 * that text is replaced too.
	 */
	private static final String VAR_DIR = "$$DIR$$";					//Directory name currently being processed during execution.
	
	/** Instance of device manager used to communicate with device. */
	protected DeviceManager deviceManager;
	
	/**
	 * Constructor.
	 */
	public ExecuteComponent(DeviceManager deviceManager){
		// Subclasses use this manager for all device I/O. It is stored as given, with no null
		// check.
		this.deviceManager = deviceManager;
	}
	
	/**
	 * Resolve variables used in command arguments. If they contain any variable, they will
	 * be converted to real names.
	 * 
	 * @param input Input data (e.g. command with arguments.
	 * @param file Real name of the file currently processed. Used for substituting in command.
	 * @return Resolved input (command line with substituted variables).
	 */
	protected byte[] resolveVariables(byte[] input, String file){
		// Both conversions use the platform default charset, so bytes that are not valid in that
		// charset may not come back unchanged.
		return resolveVariables(new String(input), file).getBytes();
	}
	
	/**
	 * Resolve variables used in command arguments. If they contain any variable, they will
	 * be converted to real names.
	 * 
	 * @param input Input data (e.g. command with arguments.
	 * @param file Real name of the file currently processed. Used for substituting in command.
	 * @return Resolved input (command line with substituted variables).
	 */
	protected String resolveVariables(String input, String file){		
		// The directory is everything before the last '/'. For example, "fw/app.bin" gives "fw"
		// and "app.bin" gives ".". The file must not be null; an empty string gives ".".
		int index = file.lastIndexOf('/');		
		String dir = (index < 0 ? "." : file.substring(0, index));
				
		// String.replace swaps every literal occurrence with no regex, so the '$' characters need
		// no escaping.
		String out = input.replace(VAR_FILE, file);
		out = out.replace(VAR_DIR, dir);
		return out;
	}

	/**
	 * Execute component with passed set of information how.
	 * 
	 * @param node Instance of node describing component to execute.
	 * @param sequencer Instance of currently running ExecBootSequencer, which manages whole process of firmware package upgrading.
	 * @param file Actually processed file, if any is currently associated with this component (e.g. file, which needs to be transferred).
	 * 	 	       Can be empty string, if component does not work with any file.
	 * @throws ExecuteIOException Issue during communication with device.
	 * @throws ProcessErrorException Process error.
	 * @throws FirmwarePackageException Issue with underlying firmware package.
	 */
	public abstract void execute(FirmwarePackageNode node, ExecBootSequencer sequencer, String file) throws ExecuteIOException, ProcessErrorException, FirmwarePackageException;
	
}

package quasalor.exec.component;

import quasalor.exec.ExecBootSequencer;
import quasalor.firmwarepackage.node.FirmwarePackageNode;

/**
 * Interface. Used for any component, which deals with data, like e.g. reading or writing internal
 * firmware file into device, or vice versa.
 */
public interface DataProcessorComponent {

	/**
	 * Data passed as input to this component - can be e.g. firmware binary from TRANSFER component,
	 * which is then written somewhere else.
	 * 
	 * @param node Node describing currently processed component.
	 * @param sequencer Instance of current boot sequencer.
	 * @param file Currently processed file inside firmware package. If no file is associated with current
	 * 		  execution, this parameter is an empty string.
	 * @param data Binary data to be processed by component.
	 */
	public void processInput(FirmwarePackageNode node, ExecBootSequencer sequencer, String file, byte[] data);
	
	/**
	 * Output from this component, which is passed to other component.
	 * 
	 * @param node Node describing currently processed component.
	 * @param sequencer Instance of current boot sequencer.
	 * @param file Currently processed file inside firmware package. If no file is associated with current
	 * 		  execution, this parameter is an empty string.
	 * @return Binary data.
	 */
	public byte[] processOutput(FirmwarePackageNode node, ExecBootSequencer sequencer, String file);
	
}

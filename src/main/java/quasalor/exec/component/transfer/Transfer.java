package quasalor.exec.component.transfer;

import java.io.IOException;

import quasalor.exec.ExecBootSequencer;
import quasalor.exec.component.DataProcessorComponent;
import quasalor.exec.component.ExecuteComponent;
import quasalor.exec.component.ExecuteIOException;
import quasalor.exec.device.DeviceManager;
import quasalor.firmwarepackage.FirmwarePackageException;
import quasalor.firmwarepackage.information.FileInformation;
import quasalor.firmwarepackage.node.FirmwarePackageNode;
import quasalor.utilities.Process.ProcessErrorException;

/**
 * Transfer. Able to get or put data from/to attached device.
 */
public class Transfer extends ExecuteComponent implements DataProcessorComponent {

	/**
	 * Transfer type, to specify the way how to treat data.
	 */
	private static enum TransferType {
		/**
		 * Names are matched by parseString ignoring case, so "get" and "Get" both parse.
		 */
		GET,			//Get data from device to local memory.
		PUT;			//Put data from local memory into device.
		
		/**
		 * Parse enum from input string.
		 * @param input Input string.
		 * @return Proper enum or null if not valid and proper type is found.
		 */
		public static TransferType parseString(String input){
			try{
				// A null input or an unknown name both end in the catch and give null.
				return TransferType.valueOf(input.toUpperCase());
			}catch(Exception e){
				return null;
			}
		}
	}
	
	/** This component provides output data - used in following components. */
	private byte[] data;
	
	/**
	 * Constructor.
	 */
	public Transfer(DeviceManager deviceManager) {
		super(deviceManager);
	}
	
	@Override
	public void execute(FirmwarePackageNode node, ExecBootSequencer sequencer, String fileName)throws ExecuteIOException, ProcessErrorException, FirmwarePackageException {
		//Compare keyword.
		if (!node.getAlias().equalsIgnoreCase("TRANSFER"))
			throw new ExecuteIOException(this, EXECUTE_WRONG_ARGUMENT);
		
		//Target file name of the transfer, with variables resolved against the associated file name.
		String target = resolveVariables(node.getAttribute("file").getValueAsString(), fileName);		
		TransferType type = TransferType.parseString(node.getAttribute("type").getValueAsString());
		try {
			//Unknown transfer type, nothing to do.
			if (type == null)
				return;
			
			//Show description of the processed file on UI.
			FileInformation file = sequencer.getPackage().getInformation().getFile(fileName);					
			// This table is built before the transfer. For PUT, Size is the data given by
			// processInput; for GET it is whatever this instance held before; "?" means no data
			// yet.
			sequencer.getUI().showAndLogTable("Firmware Information", new String[]{
					"Firmware", node.getParent().getAttribute("description").getValueAsString(),
					"Upgrade Version", (file == null ? "-" : file.getVersion()),
					"Upgrade Revision", (file == null ? "-" : file.getRevision()),
					"File", (fileName.isEmpty() ? "<generated>" : fileName),
					"Size", String.format("%s byte(s)", data == null ? "?" : data.length)
			});
			sequencer.getUI().showMessage(0, "", null);
			
			switch (type){
				case GET:
					//Get data.
					sequencer.getUI().showAndLogMessage(0, "Getting data from: " + target, null);
					// GET replaces the stored data, so processOutput hands what was read to the
					// next component.
					data = deviceManager.readData(target, sequencer.getUI());					
					break;
					
				case PUT:
					//Put data.					
					sequencer.getUI().showAndLogMessage(0, "Putting data to: " + target, null);
					// PUT sends the data last set by processInput or by an earlier GET on this
					// instance.
					deviceManager.sendData(data, target, sequencer.getUI());
					break;
			}		
		} catch (IOException e) {
			throw new ExecuteIOException(this, EXECUTE_ERROR, e.getMessage());
		}
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public void processInput(FirmwarePackageNode node, ExecBootSequencer sequencer, String file, byte[] data) {
		// The array itself is kept, not a copy, so later changes by the caller are seen here.
		this.data = data;
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public byte[] processOutput(FirmwarePackageNode node, ExecBootSequencer sequencer, String file) {
		return data;
	}

	@Override
	public String toString() {
		return "TRANSFER";
	}

}

package quasalor.stm32upb.component.tftp;

import quasalor.firmwarepackage.FirmwarePackageException;
import quasalor.firmwarepackage.node.FirmwarePackageNode;
import quasalor.stm32upb.component.ProgrammableComponent;
import quasalor.stm32upb.device.DeviceManager;
import quasalor.stm32upb.fileioctrl.FileIOCtrl;
import quasalor.stm32upb.fileioctrl.FileIOCtrlException;
import quasalor.stm32upb.tftp.TFTPClient;
import quasalor.upbuserinterface.UserInterface;

/**
 * Class that represents TFTP programmer UPB component.
 */
public class TFTPComponent extends FileIOCtrl implements ProgrammableComponent {
	
	// Configuration registers - file access modes
	public static final int FILEACCESS_TFTP_READ       = 0x11; 	/** The TFTP programmer is read-only (constant). */
	/**
	 * Access-mode codes; config always sends READWRITE.
	 */
	public static final int FILEACCESS_TFTP_WRITE      = 0x21; 	/** The TFTP programmer is write-only (constant). */
	public static final int FILEACCESS_TFTP_READWRITE  = 0x31;	/** The TFTP programmer support both read and write (constant). */
		
	
	// TFTP Programmer class-specific Read-Write Control Codes
	private static final int CC_TFTPPROGRAMMER_SETCONFIG = 3;
	private static final int CC_TFTPPROGRAMMER_GETCONFIG = 4;
	
	private int baseaddress;
	private int length;
	private String[] tftpStatistics = new String[]{"TFTP Statistics", "Not available"};
	

	public TFTPComponent(DeviceManager devicemanager) {
		super(devicemanager, "TFTP");
	}
	
	
	public TFTPComponent(DeviceManager devicemanager, String alias) {
		super(devicemanager, "TFTP", alias);
	}
	
	
	/**
	 * Configures TFTP programmer UPB component using the input node of firmware package.
	 * @param node Firmware package node specifying the configuration of TFTP programmer
	 * @throws FirmwarePackageException if the firmware package reader failed reading the provided node
	 * @throws FileIOCtrlException if I/O error occurs
	 */
	@Override
	public void config(FirmwarePackageNode node) throws FirmwarePackageException, FileIOCtrlException {
		
		if (! node.getAlias().equalsIgnoreCase("TFTP")) {
			throw new FileIOCtrlException(this, FILEIOCTRL_WRONG_ARGUMENT);
		}

		// filename is a field inherited from FileIOCtrl and is set before any bytes are sent.
		filename = node.getAttribute("name").getValueAsString();
		baseaddress = node.getAttribute("base").getValueAsInt();
		length = node.getAttribute("size").getValueAsInt();
		
		// componentId and data are optional and default to empty. With both empty, the buffer is
		// exactly 12 bytes.
		String componentId = node.getAttributeDefault("componentId", "").getValueAsString();

		byte[] data = node.getAttributeDefault("data", "").getValueAsByteArray();
		
		// Size is the id area, plus 12 fixed bytes (base, length, mode, reserved), plus the data
		// area. For example, a 6-character id with 3 data bytes gives 8 + 12 + 6 = 26 bytes.
		byte[] config = new byte[
		    (componentId.length() + componentId.length() % 4) + 12 + data.length + (data.length % 4)
		];

		
		// Component identifier, padded with zero bytes
		int i;
		// The id area is length + length % 4 bytes, id characters first and then zeros. Only the
		// low byte of each char is kept.
		for (i=0; i<componentId.length() + componentId.length() % 4; i++) {
			if (i < componentId.length()) {
				config[i] = (byte)(componentId.charAt(i) & 0xFF);
			} else {
				config[i] = 0;
			}
		}
		
		// File pointer base
		config[i++] = (byte)((baseaddress & 0x0000FF)        );
		config[i++] = (byte)((baseaddress & 0x00FF00) >>  8  );
		config[i++] = (byte)((baseaddress & 0xFF0000) >> 16  );
		config[i++] = (byte)((baseaddress & 0x000000FF000000L) >> 24  );
		
		// File pointer length
		config[i++] = (byte)((length & 0x0000FF)        );
		config[i++] = (byte)((length & 0x00FF00) >>  8  );
		config[i++] = (byte)((length & 0xFF0000) >> 16  );
		config[i++] = (byte)((length & 0x000000FF000000L) >> 24  );
		
		config[i++] = (byte)(FILEACCESS_TFTP_READWRITE);	// File access mode
		config[i++] = 0;									// Reserved byte, must be zero
		config[i++] = 0;									// Reserved byte, must be zero
		config[i++] = 0;									// Reserved byte, must be zero
		
		for (int j=0; j+i < config.length; j++) {
			if (j < data.length) {
				config[i+j] = data[j];
			} else {
				config[i+j] = 0;
			}
		}

		// Send command CC_TFTPPROGRAMMER_SETCONFIG
		transfer(UDPPORT_CTRL, CC_TFTPPROGRAMMER_SETCONFIG, config, FILEIOCTRL_ANS_ACK);
	}

	
	/**
	 * Returns address of the first byte updated on the device by this TFTP programmer.
	 * @return programmed region base address
	 */
	public int getConfiguredBaseAddress() {
		return this.baseaddress;
	}
	
	
	/**
	 * Returns the size of the programmed region of configured TFTP programmer.
	 * @return programmed region size
	 */
	public int getConfiguredLength() {
		return this.length;
	}
	
	
	@Override
	public boolean programAndVerify(byte[] bin, FirmwarePackageNode node, UserInterface ui, boolean verify) throws FirmwarePackageException {
		
	    TFTPClient tftp = createTFTPClient(ui);
	    
	    ui.showAndLogMessage(0, String.format("TFTP Programmer Base=0x%08X, Size=0x%08X", baseaddress, length), null);
	    
	    // TFTP 'write' operation.
	    ui.showAndLogMessage(0, "Programming...", null);
	    
	    // As in SPIFlash, statistics are stored in finally, whatever the outcome.
	    try {
		    if (! tftp.putFile(bin))
		    	return false;
		    
		    // TFTP 'read' operation and file verification.
		    if (verify) {
			    ui.showAndLogMessage(0, "Verifying...", null);
			    // Verification reads back the configured length, not bin.length.
			    if (! tftp.verifyFile(bin, length))
			    	return false;
		    }
		    
		    return true;

	    } finally {
	    	this.tftpStatistics = tftp.getStatistics();
	    }
	}

	
	/**
	 * Returns array of statistics of the last phase of programming.
	 * If these statistics are not available, returns (of course) "Not available".
	 * @return array of statistics (two-dimensional String array)
	 */
	@Override
	public String[][] getStatistics() throws FileIOCtrlException {
		
		String[] genStats = null;
		try {
			// Errors are swallowed so the TFTP statistics are still returned.
			genStats = getGeneralStatistics();
		} catch (FileIOCtrlException e) {}
		
		return genStats == null ? new String[][]{tftpStatistics}: new String[][]{genStats, tftpStatistics};
	}
}

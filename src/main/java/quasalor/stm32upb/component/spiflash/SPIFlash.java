package quasalor.stm32upb.component.spiflash;

import quasalor.firmwarepackage.FirmwarePackageException;
import quasalor.firmwarepackage.node.FirmwarePackageNode;
import quasalor.stm32upb.component.ProgrammableComponent;
import quasalor.stm32upb.component.gpio.GPIOConfig;
import quasalor.stm32upb.device.DeviceManager;
import quasalor.stm32upb.fileioctrl.FileIOCtrl;
import quasalor.stm32upb.fileioctrl.FileIOCtrlException;
import quasalor.stm32upb.tftp.TFTPClient;
import quasalor.upbuserinterface.UserInterface;

/**
 * Class representing UPB component that implements API of programmable SPI flash memory chip.
 */

public class SPIFlash extends FileIOCtrl implements ProgrammableComponent {
	
	/**
	 * Used by the firmware-package overload of config, which carries no speed attribute of its
	 * own.
	 */
	private static final int SPIFLASH_DEFAULTSPEED = 0x01;	/** Default speed value that should be chosen for programming the flash chip (constant). */
	
	// SPIFLASH class-specific Read-Write Control Codes
	private static final int CC_SPIFLASHPROGRAMMER_SETCONFIG = 3;
	private static final int CC_SPIFLASHPROGRAMMER_GETCONFIG = 4;
	private static final int CC_SPIFLASHPROGRAMMER_WRITE_STATUS = 48;
	private static final int CC_SPIFLASHPROGRAMMER_CHIPERASE = 49;
	
	private int baseaddress;
	private int length;
	private String[] tftpStatistics = new String[]{"TFTP Statistics", "Not available"};
	
	public SPIFlash(DeviceManager devicemanager, int number) {
		super(devicemanager, "SPIFLASH" + Integer.toString(number));
	}
	
	
	public SPIFlash(DeviceManager devicemanager, int number, String alias) {
		super(devicemanager, "SPIFLASH" + Integer.toString(number), alias);
	}
	
	
	/**
	 * Configures the corresponding UPB component.
	 * @param speed speed code, determining maximum SCLK frequency
	 * @param filepointer flash memory base address (bits 8-23 are used)
	 * @param filelength size of the programmed region
	 * @param sectorsize erase sector size of the flash memory
	 * @param SEL GPIO configuration for SEL signal
	 * @param CLK GPIO configuration for SCLK signal
	 * @param DI GPIO configuration for MOSI signal
	 * @param DO GPIO configuration for MISO signal
	 * @throws FileIOCtrlException if I/O error occurs
	 */
	public void config(int speed, int filepointer, int filelength, int sectorsize, GPIOConfig SEL, GPIOConfig CLK, GPIOConfig DI, GPIOConfig DO) throws FileIOCtrlException {
		// Bits 0-7 are dropped, so the stored base is 256-byte aligned. For example, 0x012345 is
		// stored as 0x012300.
		baseaddress = (filepointer & 0xFFFF00);
		length = filelength;
		
		// Layout: bytes 0-7 hold speed, sector size, base and length. Bytes 8-39 hold four 8-byte
		// GPIO blocks in the order SEL, CLK, DI, DO.
		byte[] config = new byte[40];
		config[0] = (byte)(speed);
		config[1] = (byte)(sectorsize);
		// Only base bits 8-23 are sent. For 0x012345 this gives config[2]=0x23 and config[3]=0x01,
		// matching the value kept in baseaddress.
		config[2] = (byte)((filepointer & 0x00FF00) >> 8);
		config[3] = (byte)((filepointer & 0xFF0000) >> 16);
		// Length is sent as 4 bytes, little-endian. For example, 0x00012000 gives the bytes 00 20
		// 01 00.
		config[4] = (byte)(filelength & 0x0000FF);
		config[5] = (byte)((filelength & 0x00FF00) >> 8);
		config[6] = (byte)((filelength & 0xFF0000) >> 16);
		// The long mask keeps the shifted value within 0..255 before the byte cast.
		config[7] = (byte)((filelength & 0x000000FF000000L) >> 24);
		// Exactly 8 bytes are copied from each GPIOConfig; a shorter array makes arraycopy throw.
		System.arraycopy(SEL.toByteArray(), 0, config, 8, 8);
		System.arraycopy(CLK.toByteArray(), 0, config, 16, 8);
		System.arraycopy(DI.toByteArray(), 0, config, 24, 8);
		System.arraycopy(DO.toByteArray(), 0, config, 32, 8);
		
		// Send command CC_SPIFLASHPROGRAMMER_SETCONFIG
		this.transfer(UDPPORT_CTRL, CC_SPIFLASHPROGRAMMER_SETCONFIG, config, FILEIOCTRL_ANS_ACK);
	}
	
	
	/**
	 * Configures the corresponding UPB component adapting to given firmware package node.
	 * @param node firmware package node configuring a SPIFLASH UPB component
	 * @throws FileIOCtrlException if I/O error occurs
	 */
	@Override
	public void config(FirmwarePackageNode node) throws FirmwarePackageException, NumberFormatException, FileIOCtrlException {
		
		// A node of any other kind is rejected with code 255 before anything is sent to the
		// device.
		if (! node.getAlias().equalsIgnoreCase("SPIFLASH")) {
			throw new FileIOCtrlException(this, FILEIOCTRL_WRONG_ARGUMENT);
		}
		
		this.config(
			SPIFLASH_DEFAULTSPEED,
			node.getAttribute("base").getValueAsInt(),
			node.getAttribute("size").getValueAsInt(),
			node.getAttribute("erase").getValueAsInt(),
			GPIOConfig.parseFromFirmwarePackageNode(node.getNode("sel")),
			GPIOConfig.parseFromFirmwarePackageNode(node.getNode("clk")),
			GPIOConfig.parseFromFirmwarePackageNode(node.getNode("di")),
			GPIOConfig.parseFromFirmwarePackageNode(node.getNode("do")));
	}
	
	
	/**
	 * Returns address of the first byte of the programmed region of configured flash chip.
	 * @return programmed region base address
	 */
	public int getConfiguredBaseAddress() {
		return this.baseaddress;
	}
	
	
	/**
	 * Returns the size of the programmed region of configured flash chip.
	 * @return programmed region size
	 */
	public int getConfiguredLength() {
		return this.length;
	}
	
	
	/**
	 * Erases the flash chip described by the configuration.
	 * @throws FileIOCtrlException if I/O error occurs
	 */
	public void eraseChip() throws FileIOCtrlException {
		// Send command CC_SPIFLASHPROGRAMMER_CHIPERASE
		this.transfer(UDPPORT_CTRL, CC_SPIFLASHPROGRAMMER_CHIPERASE, null, FILEIOCTRL_ANS_ACK);
	}
	
	
	@Override
	public SPIFlashStatus status() throws FileIOCtrlException {
		return new SPIFlashStatus(rawstatus());
	}
	
	
	@Override
	public boolean programAndVerify(byte[] bin, FirmwarePackageNode node, UserInterface ui, boolean verify) throws FirmwarePackageException {
	
	    // The client is created before the try, so the finally block below always has a client to
	    // read statistics from.
	    TFTPClient tftp = createTFTPClient(ui);

	    // These are the values stored by the last config call; both are 0 if config has not run.
	    ui.showAndLogMessage(0, String.format("SPI Flash Programmer Base=0x%08X, Size=0x%08X", baseaddress, length), null);
	    
	    // TFTP 'write' operation.
	    ui.showAndLogMessage(0, "Programming...", null);
	    try {
		    if (! tftp.putFile(bin)) {
		    	return false;
		    }
		    
		    // TFTP 'read' operation and file verification.
		    if (verify) {
			    ui.showAndLogMessage(0, "Verifying...", null);
			    // Verification reads back the configured length, not bin.length.
			    if (! tftp.verifyFile(bin, length)) {
			    	return false;
				}
		    }
		    
		    return true;

	    } finally {
	    	// Statistics are captured on success, on failure and when an exception propagates, so
	    	// getStatistics reports the attempt that just ran.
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
		// A failed general-statistics query is not fatal; the result then holds only the TFTP row.
		try {
			genStats = getGeneralStatistics();
		} catch (FileIOCtrlException e) {}
		
		// tftpStatistics still holds the "Not available" pair until programAndVerify has run once.
		return genStats == null ? new String[][]{tftpStatistics}: new String[][]{genStats, tftpStatistics};
	}
}

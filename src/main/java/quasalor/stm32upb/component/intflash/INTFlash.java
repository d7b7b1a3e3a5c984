package quasalor.stm32upb.component.intflash;

import quasalor.firmwarepackage.FirmwarePackageException;
import quasalor.firmwarepackage.node.FirmwarePackageNode;
import quasalor.stm32upb.component.ProgrammableComponent;
import quasalor.stm32upb.device.DeviceManager;
import quasalor.stm32upb.fileioctrl.FileIOCtrl;
import quasalor.stm32upb.fileioctrl.FileIOCtrlException;
import quasalor.stm32upb.tftp.TFTPClient;
import quasalor.upbuserinterface.UserInterface;

/**
 * Internal flash component
 *
 */
public class INTFlash extends FileIOCtrl implements ProgrammableComponent {

    public static final int FILEACCESS_TFTP_READ = 0x11;
    public static final int FILEACCESS_TFTP_WRITE = 0x21;
    public static final int FILEACCESS_TFTP_READWRITE = 0x31;

    private static final int CC_INTFLASHPROGRAMMER_SETCONFIG = 0x03;
    private static final int CC_INTFLASHPROGRAMMER_GETCONFIG = 0x04;

    private int baseaddress;
    private int length;

    /**
     * Title-value pair shown until the first programAndVerify call replaces it.
     */
    private String[] tftpStatistics = new String[]{"TFTP Statistics", "Not available"};

    /**
     * Constructor
     *
     * @param devicemanager Provide a valid instance of DeviceManager
     * @param number Flash number
     */
    public INTFlash(DeviceManager devicemanager, int number) {
        super(devicemanager, "INTFLASH" + number);
    }

    public INTFlash(DeviceManager devicemanager, int number, String alias) {
        super(devicemanager, "INTFLASH" + number, alias);
    }

    /**
     * Configure the component with values identical as in the firmware package
     * header
     *
     * @param baseaddress Base Address of the flash
     * @param length Maximum flash length
     * @param accessmode Access mode
     * @throws FileIOCtrlException if communication fails
     */
    private void config(int baseaddress, int length, int accessmode)
            throws FileIOCtrlException {

        this.baseaddress = baseaddress;
        this.length = length;
        // Fields are stored before the transfer, so the getters report the new values even if
        // sending fails.
        byte[] config = new byte[0x0C];

        config[0] = (byte) (baseaddress & 0xFF);
        config[1] = (byte) ((baseaddress & 0xFF00) >> 8);
        config[2] = (byte) ((baseaddress & 0xFF0000) >> 16);
        // The arithmetic shift copies the sign bit into the high bits, but the byte cast keeps
        // only the low 8 bits, so the result is still correct.
        config[3] = (byte) ((baseaddress & 0xFF000000) >> 24);
        config[4] = (byte) (length & 0xFF);
        config[5] = (byte) ((length & 0xFF00) >> 8);
        config[6] = (byte) ((length & 0xFF0000) >> 16);
        config[7] = (byte) ((length & 0xFF000000) >> 24);
        config[8] = (byte) (accessmode & 0xFF);
        // Reserved
        config[9] = 0;
        config[10] = 0;
        config[11] = 0;

        transfer(UDPPORT_CTRL, CC_INTFLASHPROGRAMMER_SETCONFIG, config, FILEIOCTRL_ANS_ACK);
    }

    /**
     * Configure using a data from firmware package.
     *
     * @param node Firmware package node
     * @throws FileIOCtrlException if communication fails
     */
    @Override
    public void config(FirmwarePackageNode node) throws FirmwarePackageException, FileIOCtrlException {
        // Alias is compared ignoring case; any other node is rejected with code 255.
        if (node.getAlias().equalsIgnoreCase("INTFLASH") == false) {
            throw new FileIOCtrlException(this, FILEIOCTRL_WRONG_ARGUMENT);
        }
        // Nodes from a firmware package always get read-write access.
        config(node.getAttribute("base").getValueAsInt(),
                node.getAttribute("size").getValueAsInt(),
                FILEACCESS_TFTP_READWRITE);
    }

    public int getConfiguredBaseAddress() {
        return baseaddress;
    }

    public int getConfiguredLength() {
        return length;
    }

    /**
     * Program&Verify function
     *
     * @param bin Binary data to be uploaded
     * @param node Firmware package node as parsed by INTFlash
     * @param ui User interface to report status
     * @param verify True is required to execute verify operation, otherwise
     * false
     * @return True if success, otherwise false
     * @throws FirmwarePackageException if a problem with firmware package parse
     * occurs
     */
    @Override
    public boolean programAndVerify(byte[] bin, FirmwarePackageNode node, UserInterface ui, boolean verify)
            throws FirmwarePackageException {
        // Create TFTP Client
        TFTPClient tftp = createTFTPClient(ui);

        // The binary is sent to the target with TFTP_PUT command

        ui.showAndLogMessage(0, String.format("Internal Flash Programmer Base=0x%08X, Size=0x%08X", baseaddress, length), null);

        // Program the flash
        ui.showAndLogMessage(0, "Programming...", null);
        // The finally block keeps statistics from the last attempt on every exit path: put
        // failure, success, verify result or exception.
        try {
            if (tftp.putFile(bin) == false) {
                // Flashing failed
                return false;
            }

            if (verify == false) {
                // Flashing succeeded and verify is not required - we're done
                return true;
            }

            // Verify is required
            ui.showAndLogMessage(0, "Verifying...", null);

            // Verification uses the configured length, not bin.length, so config must run first.
            // Before that, base and length are both 0.
            return tftp.verifyFile(bin, length);
        } finally {
            // Collect TFTP statistics
            tftpStatistics = tftp.getStatistics();
        }

    }

    /**
     * Retrieve internal flash component statistics
     *
     * @return Array containing pairs of title-value for every set of
     * statistics. Third level array should always have element count modulo 2.
     * @throws FileIOCtrlException if communication fails
     */
    @Override
    public String[][] getStatistics() throws FileIOCtrlException {

        String[] genStats = null;

        try {
            // Obtain common file IO control statistics
            genStats = this.getGeneralStatistics();
        } catch (FileIOCtrlException e) {
            // General statistics are unavailable, ignore the error
        }

        // General statistics are optional; TFTP statistics are always the last entry.
        if (genStats == null) {
            return new String[][]{tftpStatistics};
        } else {
            return new String[][]{genStats, tftpStatistics};
        }
    }

}

package quasalor.exec.device;

import java.io.IOException;

import quasalor.upbuserinterface.eventlistener.TransferEventListener;

/**
 * Interface to control different type of devices.
 *
 */
public interface DeviceManager {
    /**
     * Shared constants used by the device implementations.
     */
    public static final String TEMP_DIR = "/tmp/_upbsw_";

    /**
     * Version file read by getVersion and written by setVersion. When the file does not exist, the
     * implementations fall back to DEFAULT_VERSION.
     */
    public static final String VERSION_PATH = "/usr/share/lwr-upb/version.info";
    public static final String DEFAULT_VERSION = "p000000b0";

    /**
     * Milliseconds, as passed to Thread.sleep. The restart runs about 2 seconds after restartUPBSW
     * returns.
     */
    public static final int DELAY_RESTART = 2000;
    /**
     * Run as a single command line on the target device.
     */
    public static final String CMD_RESTART = "systemctl restart upb";

    /**
     * Restart UPB. This function spawns a thread that restart UPBSW then it
     * returns immediately.
     *
     * @throws IOException Thrown in any device error.
     */
    public void restartUPBSW() throws IOException;

    /**
     * Get UPB version.
     *
     * @throws IOException Thrown in any device error.
     */
    public String getVersion() throws IOException;

    /**
     * Set the UPB version
     *
     * @param version The version string to store.
     * @throws IOException Thrown in any device error.
     */
    public void setVersion(String version) throws IOException;

    /**
     * Execute command on the device.
     *
     * @param command The command to execute
     * @throws IOException             Thrown in any device error.
     * @throws quasalor.utilities.Process.ProcessErrorException Thrown if the
     *                               process returned error.
     */
    public String sendCommand(String command) throws IOException,
            quasalor.utilities.Process.ProcessErrorException;

    /**
     * Sends data to the device.
     *
     * @param data        The byte array of data to upload.
     * @param destination The full path name of location to store the file put on UPB.
     * @return The path to residing location of file on UPB.
     * @throws IOException             Thrown in any device error.
     */
    public String sendData(byte[] data, String destination, TransferEventListener listener)
            throws IOException;

    /**
     * Reads data from the device.
     *
     * @param source The full path and name of file to download from UPB.
     * @return The byte array of data read.
     * @throws IOException Thrown in any device error.
     */
    public byte[] readData(String source, TransferEventListener listener)
            throws IOException;

    /**
     * Close the device. Clear needed resources and cleanup
     */
    public void close();
}

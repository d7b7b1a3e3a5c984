package quasalor.exec.device.ssh;

import com.jcraft.jsch.JSchException;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

import quasalor.exec.device.DeviceManager;
import quasalor.ssh.TransferProgressListener;
import quasalor.ssh.execute.SshExecute;
import quasalor.ssh.execute.SshExecuteFactory;
import quasalor.ssh.execute.SshExecuteResult;
import quasalor.ssh.scp.SCPClient;
import quasalor.ssh.scp.SCPClientFactory;
import quasalor.upbuserinterface.eventlistener.TransferEventListener;
import quasalor.utilities.logger.LwLogger;

/**
 * Device manager that controls a remote device over SSH.
 *
 */
public class SshDevice implements DeviceManager {
    /**
     * The host is kept so that each transfer can open its own SFTP client. Commands go through the
     * single execute session opened in the constructor.
     */
    private String hostName;
    private SshExecute execute;

    public SshDevice(String hostName) throws IOException {
        try {
            // The command session is opened eagerly. A JSchException becomes an IOException that
            // keeps the cause.
            execute = SshExecuteFactory.createSshExecuteFactory(hostName)
                    .make();
            execute.open();
        } catch (JSchException e) {
            throw new IOException(e.getMessage(), e);
        }
        this.hostName = hostName;
    }

    /**
     * Restart UPB. This function spawns a thread that restart UPBSW then it
     * returns immediately.
     *
     * @throws IOException Thrown in any device error.
     */
    @Override
    public void restartUPBSW() throws IOException {
        // A fresh thread is made on each call, so restart can be requested more than once per
        // instance. The command runs through sendCommand on the shared session.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // The delay lets the caller return and finish before the restart begins.
                    Thread.sleep(DELAY_RESTART);
                } catch (InterruptedException e) {
                }

                try {
                    sendCommand(CMD_RESTART);
                } catch (Exception e) {
                    LwLogger.logException(e);
                    // Any failure of the restart command, including a nonzero exit code, is logged
                    // and ends the JVM with status -1000.
                    System.exit(-1000);
                }
            }
        }, "UPBSW restart thread").start();
    }

    /**
     * Get UPB version, or the default version if the version file is missing.
     *
     * @throws IOException Thrown in any device error.
     */
    @Override
    public String getVersion() throws IOException {
        try {
            // Only a missing file falls back to DEFAULT_VERSION. Other download errors propagate.
            return new String(readData(VERSION_PATH, null));
        } catch (FileNotFoundException e) {
        }
        return DEFAULT_VERSION;
    }

    /**
     * Set the UPB version
     *
     * @param version The version string to store.
     * @throws IOException Thrown in any device error.
     */
    @Override
    public void setVersion(String version) throws IOException {
        sendData(version.getBytes(), VERSION_PATH, null);
    }

    /**
     * Execute command through SSH.
     *
     * @param command The command to execute
     * @throws IOException             Thrown in any device error.
     * @throws quasalor.utilities.Process.ProcessErrorException Thrown if the
     *                               process returned error.
     */
    @Override
    public String sendCommand(String command) throws IOException,
            quasalor.utilities.Process.ProcessErrorException {
        try {
            SshExecuteResult result = execute.sendCommand(command);
            // Only exit code 0 returns the output. Any other code becomes ProcessErrorException,
            // which carries the command output.
            if (result.getExitCode() != 0)
                throw new quasalor.utilities.Process.ProcessErrorException("Command \"" + command
                        + "\" resulted in error and returned: "
                        + result.getExitCode(), result.getOutput());

            return result.getOutput();
        } catch (JSchException e) {
            throw new IOException(e.getMessage(), e);
        }
    }

    /**
     * Sends data to the UPB via SFTP.
     *
     * @param data        The byte array of data to upload.
     * @param destination The full path name of location to store the file put on UPB.
     * @return The path to residing location of file on UPB.
     * @throws IOException             Thrown in any device error.
     */
    @Override
    public String sendData(byte[] data, String destination, TransferEventListener listener)
            throws IOException {
        SCPClient scp = null;
        ByteArrayInputStream bis = null;

        try {
            // Each transfer opens and closes its own SFTP client, independent of the command
            // session.
            scp = SCPClientFactory.createSCPClientFactory(hostName).make();
            scp.open();
            bis = new ByteArrayInputStream(data);
            // data.length is passed so the total size is known for progress from the start.
            scp.upload(bis, destination, data.length, new ProgressListener(
                    listener));
            bis.close();
            scp.close();

            return destination;
        } catch (JSchException e) {
            throw new IOException("Failed to upload data.", e);
        } finally {
            if (scp != null)
                scp.close();
            if (bis != null)
                bis.close();
        }
    }

    /**
     * Reads data from UPB via SFTP.
     *
     * @param source The full path and name of file to download from UPB.
     * @return The byte array of downloaded data.
     * @throws IOException Thrown in any device error.
     */
    @Override
    public byte[] readData(String source, TransferEventListener listener)
            throws IOException {
        SCPClient scp = null;
        try {
            scp = SCPClientFactory.createSCPClientFactory(hostName).make();
            scp.open();
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            // The whole remote file is collected in memory before it is returned.
            scp.download(source, bos, new ProgressListener(listener));
            bos.close();

            return bos.toByteArray();
        } catch (JSchException e) {
            throw new IOException("Failed to download data.", e);
        } finally {
            if (scp != null)
                scp.close();
        }
    }

    /**
     * Close the device. Clear needed resources and cleanup
     */
    @Override
    public void close() {
        // Closes only the command session. Transfers create their own clients per call.
        execute.close();
    }

    @Override
    protected void finalize() throws Throwable {
        close();
        super.finalize();
    }

    /**
     * Adapts the SSH library's progress callbacks to TransferEventListener. With a null listener,
     * every callback does nothing.
     */
    private class ProgressListener implements TransferProgressListener {
        private TransferEventListener listener;
        private long lastCompleted;

        public ProgressListener(TransferEventListener listener) {
            this.listener = listener;
            lastCompleted = 0;
        }

        @Override
        public void transferStarted(TransferType type, String src, String dst,
                                    long total) {
            if (listener == null)
                return;

            listener.transferStarted("Data transfer started.");
        }

        @Override
        public void transferUpdated(long updated, long completed, long total) {
            if (listener == null)
                return;

            listener.transferEvent((int) completed, (int) total, "byte");

            // The last completed count is kept because transferEnded receives only the success
            // flag.
            this.lastCompleted = completed;
        }

        @Override
        public void transferEnded(boolean success) {
            if (listener == null)
                return;

            if (!success)
                listener.transferFailed("Data transfer failed.", null);
            else
                listener.transferCompleted((int) lastCompleted, "byte");
        }

        @Override
        public boolean isTransferCancelled() {
            // Transfers started through this adapter are never cancelled from this side.
            return false;
        }

    }
}

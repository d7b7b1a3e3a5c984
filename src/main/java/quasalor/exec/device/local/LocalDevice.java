package quasalor.exec.device.local;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

import quasalor.exec.device.DeviceManager;
import quasalor.upbuserinterface.eventlistener.TransferEventListener;

/**
 * Device manager that operates on the local machine.
 *
 */
public class LocalDevice implements DeviceManager {
    /**
     * Copy chunk size. Progress fires once per chunk, so a 25000 byte transfer reports 10240,
     * 20480 and 25000.
     */
    private static final int BUFFER_SIZE = 10240;
    /**
     * The restart task shared by every LocalDevice. Each restartUPBSW call runs it on a thread of
     * its own, since a Thread can be started only once.
     */
    private static final Runnable RESTART_TASK =
            new Runnable() {
                private String cmd = new String(CMD_RESTART);
                private int delay = DELAY_RESTART;

                @Override
                public void run() {
                    try {
                        // The wait lets restartUPBSW return and the caller finish first. An
                        // interrupt only shortens the wait.
                        Thread.sleep(delay);
                    } catch (InterruptedException e) {
                    }

                    try {
                        // The process is launched but not waited on. Runtime.exec splits the
                        // string on whitespace into the program and its arguments.
                        Runtime.getRuntime().exec(cmd);
                    } catch (Exception e) {
                        e.printStackTrace();
                        // If the restart cannot be launched, the whole JVM exits with status -1.
                        System.exit(-1);
                    }
                }
            };

    /**
     * Restart UPB. This function spawns a thread that restart UPBSW then it
     * returns immediately.
     *
     * @throws IOException Thrown in any device error.
     */
    @Override
    public void restartUPBSW() throws IOException {
        new Thread(RESTART_TASK, "UPBSW restart thread").start();
    }

    /**
     * Get UPB version, or the default version if the version file is missing.
     *
     * @throws IOException Thrown in any device error.
     */
    @Override
    public String getVersion() throws IOException {
        try {
            // The file content is decoded with the platform charset and returned as is, including
            // any trailing newline. Only a missing file falls back to the default; other
            // IOExceptions propagate.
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
        // Encoded with the platform charset, the same one getVersion uses to decode.
        sendData(version.getBytes(), VERSION_PATH, null);
    }

    /**
     * Execute command as a local process.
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
            // An interrupted wait on the process surfaces as an IOException below.
            return quasalor.utilities.Process.runCommand(command);
        } catch (InterruptedException e) {
        }
        throw new IOException("Interrupted.");
    }

    /**
     * Writes data to a local file.
     *
     * @param data        The byte array of data to write.
     * @param destination The full path name of the file to write.
     * @return The path of the written file.
     * @throws IOException             Thrown in any device error.
     */
    @Override
    public String sendData(byte[] data, String destination, TransferEventListener listener)
            throws IOException {
        // Missing parent directories are created, so a new path can be written. A name without a
        // folder is resolved against the working directory first.
        new File(destination).getAbsoluteFile().getParentFile().mkdirs();
        ByteArrayInputStream bis = new ByteArrayInputStream(data);
        FileOutputStream fos = new FileOutputStream(destination);
        if (listener != null)
            listener.transferStarted("Data transfer started.");

        int total = 0;
        try {
            byte[] buffer = new byte[BUFFER_SIZE];
            int len;
            // read returns -1 at the end of the stream. For an empty array the loop body never
            // runs, and the finally block reports completion with 0 bytes.
            while ((len = bis.read(buffer)) >= 0) {
                fos.write(buffer, 0, len);
                total += len;

                if (listener != null)
                    listener.transferEvent(total, data.length, "byte");
            }
        } finally {
            if (listener != null) {
                // If an exception ends the loop early, total stays short of the length and failure
                // is reported. The exception still propagates.
                if (total < data.length)
                    listener.transferFailed("Data transfer failed.", null);
                else
                    listener.transferCompleted(total, "byte");
            }
        }

        fos.close();
        bis.close();

        return destination;
    }

    /**
     * Reads data from a local file.
     *
     * @param source The full path and name of the file to read.
     * @return The byte array of data read.
     * @throws IOException Thrown in any device error.
     */
    @Override
    public byte[] readData(String source, TransferEventListener listener)
            throws IOException {
        FileInputStream fis = new FileInputStream(source);
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        if (listener != null)
            listener.transferStarted("Data transfer started.");

        // The expected length is used for progress totals and for deciding failure or completion
        // in the finally block.
        long size = new File(source).length();
        int total = 0;
        try {
            byte[] buffer = new byte[BUFFER_SIZE];
            int len;
            while ((len = fis.read(buffer)) >= 0) {
                bos.write(buffer, 0, len);
                total += len;

                if (listener != null)
                    listener.transferEvent(total, (int) size, "byte");
            }
        } finally {
            if (listener != null) {
                // Only a short read counts as failure. A file that grew during the read is still
                // reported as completed.
                if (total < size)
                    listener.transferFailed("Data transfer failed.", null);
                else
                    listener.transferCompleted(total, "byte");
            }
        }

        bos.close();
        fis.close();

        // toByteArray still works after close, because closing a ByteArrayOutputStream has no
        // effect.
        return bos.toByteArray();
    }

    /**
     * Close the device. Clear needed resources and cleanup
     */
    @Override
    public void close() {
    }
}

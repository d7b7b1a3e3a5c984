package quasalor.stm32upb.dfu.usb;

/**
 * Communicates with a device running a DFU bootloader through
 * the native usbdfu library.
 */
public class USBDFUWrapper {

    static{
        // Runs once when the class is first used. If the native library cannot be loaded, class
        // initialisation fails and no USBDFUWrapper can be created.
        System.loadLibrary("usbdfu");
    }

    //native interface functions
    private native int initDFU();
    /**
     * Every native call returns one of the RETURN_* codes below. Any other value is reported with
     * the unknown-error message.
     */
    private native int downloadFile(int address, byte[] data, int length);
    private native int uploadFile(int address, byte[] data, int length);
    private native int gotoApplication(int address);
    private native int runCommand(String command);

    //function return values
    public static final int RETURN_OK            = 0;
    /**
     * Success is 0 and failures are negative. Each code has a matching message, and
     * DFUException.getMSG pairs them.
     */
    public static final int RETURN_NO_DEVICE_FOUND = -1;
    private static final String MSG_NO_DEVICE_FOUND = "No device found!";
    public static final int RETURN_TOO_MANY_DEVICE = -2;
    private static final String MSG_TOO_MANY_DEVICE = "Too many DFU device detected, disconnect all but one!";
    public static final int RETURN_CONNECTION_FAILED = -3;
    private static final String MSG_CONNECTION_FAILD = "Failed to connect to device!";
    public static final int RETURN_LIBUSB_ERROR = -4;
    private static final String MSG_LIBUSB_ERROR = "LibUSB error occurred!";
    public static final int RETURN_WRONG_PARAMETER = -5;
    private static final String MSG_WRONG_PARAMTER = "Unkown or incorrect argument passed to DFU-Util!";
    public static final int RETURN_DFU_ERROR = -6;
    private static final String MSG_DFU_ERROR = "DFU error ocurred while communicating!";
    public static final int RETURN_FILE_ERROR = -7;
    private static final String MSG_FILE_ERROR = "File I/O error occurred or incompatible file found!";
    public static final int RETURN_TRANSFER_ERROR = -8;
    private static final String MSG_TRANSFER_ERROR = "Transfer error ocurred while communicating!";
    public static final int RETURN_UNKNOWN = -99;
    private static final String MSG_UNKNOWN = "Unknown error ocurred!";

    private USBDFUProgressListener mListener;

    /**
     * This listener receives the native progress callbacks through setProgress, so it must not be
     * null before a transfer starts.
     */
    public USBDFUWrapper(USBDFUProgressListener aListener){
        mListener = aListener;
    }

    /**
     * Inits the DFU interface.
     * @throws DFUException Contains failure details.
     */
    private void init() throws DFUException{
        // Every public operation calls this first, so each transfer sets up the DFU connection
        // again.
        int ret = initDFU();
        if(ret != RETURN_OK){
            throw new DFUException(ret);
        }
    }

    /**
     * Downloads data to the device.
     * @param address Address offset to download the file.
     * @param data Data itself.
     * @param length Length of data to download.
     * @throws DFUException Contains failure details.
     */
    public void dnloadFile(int address, byte[] data, int length) throws DFUException{
        init();
        int ret = downloadFile(address, data, length);
        if(ret != RETURN_OK){
            throw new DFUException(ret);
        }
    }

    /**
     * Uploads data from the device.
     * @param address Address offset to upload the file.
     * @param length Length of data to upload.
     * @return Data as byte array.
     * @throws DFUException Contains failure details.
     */
    public byte[] uloadFile(int address, int length) throws DFUException{
        init();
        // The buffer is sized here and filled by native code. A negative length throws before any
        // native call, and on failure the buffer is discarded.
        byte[] data = new byte[length];
        int ret = uploadFile(address,data,length);
        if(ret != RETURN_OK){
            throw new DFUException(ret);
        }
        return data;
    }

    /**
     * Starts the DFU interface and runs code.
     * @param address Address offset to start code on DFU.
     * @throws DFUException Contains failure details.
     */
    public void gotoApp(int address) throws DFUException{
        init();
        int ret = gotoApplication(address);
        if(ret != RETURN_OK){
            throw new DFUException(ret);
        }
    }

    /**
     * Passes cmd to native code unchanged after init. Only the return code is checked.
     */
    public void runCMD(String cmd) throws DFUException{
        init();
        int ret = runCommand(cmd);
        if(ret != RETURN_OK){
            throw new DFUException(ret);
        }
    }

    /**
     * Called from native code to display
     * upload/download progress.
     * @param progress Progress in percent.
     */
    public void setProgress(int progress){
        // Native code calls this method, so renaming it or changing its parameter breaks progress
        // reporting.
        mListener.progressChanged(progress);
    }

    /**
     * This exception contains failure details of this class.
     */
    public static class DFUException extends Exception {

        public DFUException(int errorcode){
            // Only the message text is kept. The numeric code is not stored, so callers can tell
            // failures apart only by text.
            super(getMSG(errorcode));
        }

        private static String getMSG(int errorcode){
            switch(errorcode){
                case RETURN_NO_DEVICE_FOUND:
                    return MSG_NO_DEVICE_FOUND;
                case RETURN_TOO_MANY_DEVICE:
                    return MSG_TOO_MANY_DEVICE;
                case RETURN_CONNECTION_FAILED:
                    return MSG_CONNECTION_FAILD;
                case RETURN_TRANSFER_ERROR:
                    return MSG_TRANSFER_ERROR;
                case RETURN_LIBUSB_ERROR:
                    return MSG_LIBUSB_ERROR;
                case RETURN_WRONG_PARAMETER:
                    return MSG_WRONG_PARAMTER;
                case RETURN_FILE_ERROR:
                    return MSG_FILE_ERROR;
                case RETURN_DFU_ERROR:
                    return MSG_DFU_ERROR;
                // RETURN_UNKNOWN, positive values and any unlisted code all get this message.
                default:
                    return MSG_UNKNOWN;
            }
        }
    }

}

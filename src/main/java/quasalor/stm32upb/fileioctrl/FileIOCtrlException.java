/*
 * An exception that carries the FileIOCtrl which raised it and a numeric code. The code is either
 * a local failure (0–3, such as socket error or timeout) or the answer byte the device sent
 * instead of the expected one (0xA0–0xAF or 0xFF). The two ranges do not overlap, so a single
 * switch turns either kind into the text of the message.
 */
package quasalor.stm32upb.fileioctrl;

public class FileIOCtrlException extends Exception {

    /**
     * @param code Answer code of the component.
     * @return Answer code as String.
     */
    private static final String codeToString(int code){
        switch(code){
            case FileIOCtrl.FILEIOCTRL_SOCKET_ERROR:
                return "Socket Error";
            // It appears as an error when plain ACK arrives where another answer, such as RDACK,
            // was expected.
            case FileIOCtrl.FILEIOCTRL_ANS_ACK:
                return "Acknowledged";
            case FileIOCtrl.FILEIOCTRL_ANS_NACK:
                return "Not acknowledged";
            case FileIOCtrl.FILEIOCTRL_ANS_FILEACCESSDENIED:
                return "Access denied";
            case FileIOCtrl.FILEIOCTRL_ANS_RDACK:
                return "Read acknowledged";
            case FileIOCtrl.FILEIOCTRL_ANS_RDNACK:
                return "Read not acknowledged";
            case FileIOCtrl.FILEIOCTRL_ANS_WRACK:
                return "Write acknowledged";
            case FileIOCtrl.FILEIOCTRL_ANS_WRNACK:
                return "Write not acknowledged";
            case FileIOCtrl.FILEIOCTRL_ANS_FILENOTFOUND:
                return "File not found";
            case FileIOCtrl.FILEIOCTRL_ANS_NOTSUPPORTED:
                return "Operation or access mode not supported";
            case FileIOCtrl.FILEIOCTRL_WRONG_ARGUMENT:
                return "Wrong argument";
            case FileIOCtrl.FILEIOCTRL_NO_ANSWER:
                return "Time out, no answer received";
            case FileIOCtrl.FILEIOCTRL_BAD_ANSWER:
                return "Wrong answer";
            case FileIOCtrl.FILEIOCTRL_NO_MORE_RETRIES:
                return "No more retries";
            default:
                // Any unlisted answer byte lands here, for example 0x05 gives "Unknown error
                // (CODE: 0x05)".
                return String.format("Unknown error (CODE: 0x%02X)",code);
        }
    }

    /**
     * Specifies the FileIOCtrl component causing this Exception.
     */
    private FileIOCtrl component;

    /**
     * Specifies the answer code of the FileIOCtrl component.
     */
    private int code;

    /**
     * Creates a new FileIOCtrlException.
     * @param component FileIOCtrl causing the Exception.
     * @param code Answer code of the FileIOCtrl component.
     */
    public FileIOCtrlException(FileIOCtrl component, int code){
        // component.toString() returns its path, so the message includes the alias when one is
        // set, for example "UPB Component <device>//EXT1 reported 'No more retries'." A null
        // component fails here with a NullPointerException.
        super("UPB Component " + component.toString() +" reported '" + codeToString(code) + "'.");
        this.component = component;
        this.code = code;
    }

    public FileIOCtrl getComponent(){
        return component;
    }

    public int getCode(){
        return code;
    }

}

package quasalor.upbsw.factory;

/**
 * Exception is thrown when the bootloader is already running
 * and the next bootloader will not be created.
 */
public class BootloaderClaimException extends Exception
{

    /**
     * Constructs an {@code BootloaderClaimException} with {@code null}
     * as its error detail message.
     */
    public BootloaderClaimException() {
        super();
    }

    /**
     * Constructs an {@code BootloaderClaimException} with the specified detail
     * message.
     *
     * @param   msg   the detail message (which is saved for later retrieval
     *                by the {@link #getMessage()} method)
     */
    public BootloaderClaimException(String msg) {
        // Thrown by BootloaderFactory.runAllTask with a message when another scheduler session
        // still holds the factory's claim.
        super(msg);
    }

    /**
     * Constructs an {@code BootloaderClaimException} with the specified cause.
     * 
     * @param   cause   the cause 
     */
    public BootloaderClaimException(Throwable cause) {
        super(cause);
    }
    
}

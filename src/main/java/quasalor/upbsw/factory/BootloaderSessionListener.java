package quasalor.upbsw.factory;

/**
 * Listens on the running state of the {@code BootloaderSession}.
 */
public interface BootloaderSessionListener 
{
    
    /**
     * Called when the session starts running.
     */
    void sessionStarted();
    
    /**
     * Called when the session finishes running.
     * Status parameter shows information about the whole operation, if one of the bootloaders running on the session fails, 
     * the whole operation fails.
     * 
     * @param isSuccess true if every bootloader on the session finishes with success, false otherwise
     */
    void sessionFinished(boolean isSuccess);
    
}

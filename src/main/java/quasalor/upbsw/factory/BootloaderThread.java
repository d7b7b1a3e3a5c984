package quasalor.upbsw.factory;

import java.io.FileNotFoundException;

import quasalor.bootloaders.AbortedException;
import quasalor.bootloaders.Bootloader;
import quasalor.upbuserinterface.UserInterface;
import quasalor.utilities.logger.LwLogger;

/**
 * Runnable context for bootloading a task or a bootloader on its own thread.
 * This handler manages the user interface state for the bootloader also.
 * After the bootloader finished the state of the user interface is changed to finished state that should be checked:
 * 
 * <pre>{@code
 * if (ui.isFinished() && !ui.isFailure()) {
 *    // The operation is finished in success mode
 * }}</pre>
 */
final class BootloaderThread implements Runnable {

    private Bootloader bootloader;
    private BootloaderSession session;
    private UserInterface ui;
    /**
     * The arguments joined with spaces for the log message.
     */
    private String args;
    private boolean skipStart;
    private boolean skipFinish;
    
    /**
     * Constructor for multiple arguments stored in an array.
     * @param bootloader bootloader to be executed 
     * @param session session of the bootloader
     * @param ui user interface to be used during bootloading
     * @param args arguments to be given to the bootloader
     * @throws IllegalArgumentException when the bootloader initialization fails
     * @throws FileNotFoundException  when package is not found on the local file system
     */
    public BootloaderThread(Bootloader bootloader, BootloaderSession session, UserInterface ui, String[] args) throws IllegalArgumentException, FileNotFoundException {
        this.bootloader = bootloader;
        this.session = session;
        this.ui = ui;
        this.initialize(args);
    } 
    
    /**
     * Initializes the bootloader context and checks all the arguments.
     * 
     * @param args arguments to be given to the bootloader
     * @throws IllegalArgumentException when the bootloader initialization fails
     * @throws FileNotFoundException when package is not found on the local file system
     */
    private void initialize(String[] args) throws IllegalArgumentException, FileNotFoundException {
        // processArguments may throw. The exception reaches the caller of the constructor.
        this.bootloader.processArguments(args);
        this.skipStart = this.defineNOP(args, true);
        this.skipFinish = this.defineNOP(args, false);
        
        StringBuilder sb = new StringBuilder();
        for (int i=0; i<args.length; i++) {
            sb.append(args[i]);
            if (i < args.length - 1) sb.append(" ");
        }
        this.args = sb.toString();
    }
    
    /**
     * Checks if start and finish should be skipped for the bootloading.
     * 
     * @param args arguments to be given to the bootloader
     * @param start true to check the start, false to check the finish
     * @return true if the bootloader should skip, false otherwise
     */
    private boolean defineNOP(String[] args, boolean start) {
        // 0 means no task, 1 means install, 2 means production. Matching ignores case, and the
        // last of --install or --production wins.
        int task = 0; // Nontask is default, in case of no task is provided the start and finish won't skip something
        boolean zeroboot = false;
        
        // Processing arguments
        for (String item : args) {
            if (item.equalsIgnoreCase("--install")) {
                task = 1;
            } else if(item.equalsIgnoreCase("--production")) {
                task = 2;
            } else if (item.equalsIgnoreCase("--zeroboot")) {
                zeroboot = true;
            }
        }
        
        // Decide the start and stop skipping logic
        switch (task) {
            // A zeroboot install skips finish and a zeroboot production skips start. For example,
            // "--install --zeroboot" gives skipStart false and skipFinish true.
            case 1:
                if (zeroboot && !start) {
                    return true;
                }
                break;
            case 2:
                if (zeroboot && start) {
                    return true;
                }
                break;
            default:
                break;
        }
        
        return false;
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    public void run() {
        // One second delay before the UI joins a new session, which leaves the caller time to add
        // its listeners; the scheduler's running session was joined before this thread started.
        // An interruption only shortens the delay.
        try { Thread.sleep(1000); } catch (InterruptedException e) { }
        
        // Run bootloader in the context
        if (!this.session.isRunning()) this.session.add(this.ui);
        // The value stays -1 on abort, and -1000 marks an unexpected exception. Only a return of 0
        // counts as success.
        int ret = -1;
        try {
            this.ui.start(this.skipStart);
            this.ui.showAndLogMessage(0, "Arguments: " + this.args, null);
            ret = this.bootloader.start(false);
        } catch (AbortedException e) {
            ui.showAndLogMessage(-2, e.getMessage(), null);
        } catch (Exception e) {
            LwLogger.logException(e);
            this.ui.showMessage(0, LwLogger.getStackTrace(e), null);
            ret = -1000;
        }
        // The UI is finished before it is removed, so the session reads its final failure state.
        this.ui.finish(this.skipFinish, ret == 0);
        this.session.remove(this.ui);
    }
    
}

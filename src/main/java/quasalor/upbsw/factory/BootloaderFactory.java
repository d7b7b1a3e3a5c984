package quasalor.upbsw.factory;

import java.io.FileNotFoundException;

import quasalor.am18xx.AM18xxBootloader;
import quasalor.bootloaders.Bootloader;
import quasalor.exec.ExecBootloader;
import quasalor.firmwarepackage.FirmwarePackage;
import quasalor.remote.RemoteBootloader;
import quasalor.stm32upb.STM32UPBBootloader;
import quasalor.stm32upb.deviceinfo.InformationAcquisitor;
import quasalor.upbsw.BootloaderType;
import quasalor.upbsw.GUI.datamodel.task.BootloadTask;
import quasalor.upbsw.GUI.datamodel.ui.TaskHandlerUserInterface;
import quasalor.upbsw.UPBSWMain;
import quasalor.upbuserinterface.UserInterface;
import quasalor.utilities.logger.LwLogger;

/**
 * Factory for creating bootloader instances.
 * The factory is a singleton and allows only one scheduled session at a time.<br>
 * 
 * A {@link BootloadTask} array can be run with a scheduler:
 * 
 * <pre> {@code
 * BootloaderFactory fac = BootloaderFactory.getInstance();
 * BootloaderSession session = null; 
 *     
 * try {
 *     session = fac.runAllTask(pack, ui, tasks);
 *     session.waitForFinish(timeout);  
 * } catch (BootloaderClaimException e) {
 *    // The scheduler is already running
 * } catch (InterruptedException e) {
 *     // The thread was interrupted
 * }}</pre>
 * 
 * The running scheduler can be aborted, for example when the program exits:
 * 
 * <pre>{@code
 *    fac.abortScheduler();
 * }</pre>
 */
public final class BootloaderFactory 
{
    /**
     * Single shared factory, created on the first call to getInstance.
     */
    private static BootloaderFactory instance;
    
    /**
     * The semaphore guards lock. The lock holds the session that has claimed the factory, or null
     * while the factory is free.
     */
    private Object semaphore;
    private BootloaderSession lock;
    /**
     * This listener releases the claim when the claimed session reports that it has finished.
     */
    private SessionListener listener;
    
    private BootloaderFactory() {
        this.semaphore = new Object();
        this.listener = new SessionListener();
    }
    
    /**
     * Retrieves the instance of the factory.
     * 
     * @return instance of the factory
     */
    public static BootloaderFactory getInstance() {
        if (instance == null) {
            instance = new BootloaderFactory();
        }
        return instance;
    }
    
    /**
     * Checks whether the scheduler is running.
     * 
     * @return true if the scheduler is running, false otherwise
     */
    public boolean isSchedulerRunning() {
        synchronized (this.semaphore) {
            // A claimed session counts only once it reports running. Before its first task or
            // scheduler start it reads as not running.
            return this.lock != null && this.lock.isRunning();
        }
    }
    
    /**
     * Stops the scheduler. This is a graceful stop. The active bootloaders will run until finished, but the queued bootloaders will not run.
     */
    public void stopScheduler() {
        synchronized (this.semaphore) {
            if (this.lock != null) {
                // stop only sets the session's aborted flag. The scheduler loop exits and starts
                // nothing new, while bootloader threads already started run on.
                this.lock.stop();
                LwLogger.logNotice("Bootloader stopped: " + Thread.currentThread().getName());
            }
        }
    }
    
    /**
     * Abort method for the scheduler. All running sessions will be aborted.
     */
    public void abortScheduler() {
        synchronized (this.semaphore) {
            if (this.lock != null) {
                // Unlike stop, this also marks every UI currently registered in the session as
                // aborted.
                this.lock.abort();
                LwLogger.logNotice("Bootloader aborted: " + Thread.currentThread().getName());
            }
        }
    }
    
    /**
     * Claims the bootloader lock to run the firmware update.
     * 
     * @param lock lock of the bootloader
     */
    private void claimBootloader(BootloaderSession lock) {
        // Overwrites any earlier claim. Callers must first test checkPrivilage(null) while holding
        // the same monitor.
        synchronized (this.semaphore) {
            this.lock = lock;
            LwLogger.logNotice("Bootloader claimed: " + Thread.currentThread().getName());
        }
    }
    
    /**
     * Releases the claimed bootloader. 
     */
    private void releaseBootloader() {
        synchronized (this.semaphore) {
            // The listener is detached before the claim is dropped, so the released session no
            // longer calls back into the factory.
            if (this.lock != null) this.lock.removeListener(this.listener);
            this.lock = null;
            LwLogger.logNotice("Bootloader released");
        }
    }
    
    /**
     * Checks the privilage to start the next bootloader.
     * 
     * @param lock session key to be checked
     * @return true if the session is correct, false otherwise
     */
    private boolean checkPrivilage(BootloaderSession lock) {
        // Called with null, this tests whether the factory is free.
        synchronized (this.semaphore) {
            return this.lock == lock;
        }
    }
    
    /**
     * Starts the scheduler for all the given tasks on a new thread.
     * 
     * @param pack package to be flashed to the devices
     * @param ui user interface prototype that will be cloned for every task
     * @param taskList tasks to be scheduled
     * 
     * @return session state of the scheduler
     * @throws BootloaderClaimException when the scheduler is already running
     */
    public BootloaderSession runAllTask(FirmwarePackage pack, UserInterface ui, BootloadTask[] taskList) throws BootloaderClaimException {
        BootloaderSession session;
        // The check and the claim share one synchronized block, so two callers cannot both claim.
        // The nested blocks re-enter the same monitor.
        synchronized (this.semaphore) {
            if (!checkPrivilage(null)) {
                throw new BootloaderClaimException("Failed to start scheduler: already running");
            }
            session = new BootloaderSession();
            // The listener is added before the claim, so the finish of this session is certain to
            // release the factory.
            session.addListener(this.listener);
            claimBootloader(session);
        }
        
        // The scheduler runs on its own thread and this method returns at once. Callers wait on
        // the returned session.
        BootloaderScheduler scheduler = new BootloaderScheduler(taskList, pack, ui, session);
        Thread t = new Thread(scheduler);
        t.setName(scheduler.getClass().getName() + " thread");
        t.start();
        
        return session;
    }
    
    /**
     * Starts a task within an existing session of the scheduler.
     * 
     * @param pack package to be flashed to the devices
     * @param ui user interface to be used while updating the devices
     * @param task input arguments for the bootloader
     * @param session session of the scheduler
     */
    void runTask(FirmwarePackage pack, UserInterface ui, BootloadTask task, BootloaderSession session) {
        // Used by the scheduler. It runs the task inside the scheduler's claimed session instead
        // of creating a new one.
        if(ui instanceof TaskHandlerUserInterface) {
            ((TaskHandlerUserInterface)ui).setupTask(task);
        }
        ui.setLogFile(task.getLog());
        // The first option must name the bootloader type. With an empty options array, args[0]
        // throws.
        String[] args = task.getOptions();
        BootloaderType type = BootloaderType.parse(args[0]);
        
        switch (type) {
            case AM18XX:
                // An IllegalArgumentException from startBootloader propagates to the calling
                // scheduler thread.
                startBootloader(createAM18XXBootloader(pack, ui, args), ui, args, session);
                break;
            case EXEC:
                startBootloader(createExecBootloader(pack, ui, args), ui, args, session);
                break;
            case REMOTE:
                startBootloader(createRemoteBootloader(pack, ui, args, task.getInformationAcquisitor()), ui, args, session);
                break;
            case STM32UPB:
                startBootloader(createSTM32Bootloader(pack, ui, args, task.getInformationAcquisitor()), ui, args, session);
                break;
            // Types not listed here start no bootloader.
            default:
              break;
        }
    }
    
    /**
     * Starts a simple bootloader sequence.
     * 
     * @param pack package to be flashed to the devices
     * @param ui user interface to be used while updating the devices
     * @param task input arguments for the bootloader
     * 
     * @return session state of the bootloader
     */
    public BootloaderSession runTask(FirmwarePackage pack, UserInterface ui, BootloadTask task) {
        // Check arguments for determining the bootloader type
        if(ui instanceof TaskHandlerUserInterface) {
            ((TaskHandlerUserInterface)ui).setupTask(task);
        }
        ui.setLogFile(task.getLog());
        String[] args = task.getOptions();
        // Each run method below creates its own unclaimed session. A standalone task therefore
        // neither blocks runAllTask nor is reached by stopScheduler or abortScheduler.
        BootloaderType type = BootloaderType.parse(args[0]);
        
        // The bootloader type specific method is called if the first argument is correct bootloader type
        switch (type) {
            case STM32UPB:
                return this.runSTM32Bootloader(pack, ui, args, task.getInformationAcquisitor());
            case AM18XX:
                return this.runAM18XXBootloader(pack, ui, args);
            case EXEC:
                return this.runExecBootloader(pack, ui, args);
            case REMOTE:
                return this.runRemoteBootloader(pack, ui, args, task.getInformationAcquisitor());
            default:
              break;
        }
        
        // If the bootloader type is incorrect or not defined then the method exits with null
        return null;
    }
    
    /**
     * Starts a bootloader sequence for STM32 based devices.
     * 
     * @param pack package to be flashed to the devices
     * @param ui user interface to be used while updating the devices
     * @param args input arguments for the bootloader
     * @param ia acquisitor for checking depency and version constraints
     * 
     * @return session state of the bootloader
     */
    public BootloaderSession runSTM32Bootloader(FirmwarePackage pack, UserInterface ui, String[] args, InformationAcquisitor ia) {
        Bootloader bootloader = createSTM32Bootloader(pack, ui, args, ia);
        // A fresh session that is not claimed in the factory.
        BootloaderSession session = new BootloaderSession();
        return startBootloader(bootloader, ui, args, session);
    }
    
    /**
     * Starts a bootloader sequence for AM18xx based devices.
     * 
     * @param pack package to be flashed to the devices
     * @param ui user interface to be used while updating the devices
     * @param args input arguments for the bootloader
     * 
     * @return session state of the bootloader
     */
    public BootloaderSession runAM18XXBootloader(FirmwarePackage pack, UserInterface ui, String[] args) {
        Bootloader bootloader = createAM18XXBootloader(pack, ui, args);
        BootloaderSession session = new BootloaderSession();
        return startBootloader(bootloader, ui, args, session);
    }
    
    /**
     * Starts a bootloader sequence for devices that can be controlled by exec files.
     * 
     * @param pack package to be flashed to the devices
     * @param ui user interface to be used while updating the devices
     * @param args input arguments for the bootloader
     * 
     * @return session state of the bootloader
     */
    public BootloaderSession runExecBootloader(FirmwarePackage pack, UserInterface ui, String[] args) {
        Bootloader bootloader = createExecBootloader(pack, ui, args);
        BootloaderSession session = new BootloaderSession();
        return startBootloader(bootloader, ui, args, session);
    }
    
    /**
     * Starts a bootloader sequence for devices that can be remote controlled.
     * 
     * @param pack package to be flashed to the devices
     * @param ui user interface to be used while updating the devices
     * @param args input arguments for the bootloader
     * @param ia acquisitor for checking depency and version constraints
     * 
     * @return session state of the bootloader
     */
    public BootloaderSession runRemoteBootloader(FirmwarePackage pack, UserInterface ui, String[] args, InformationAcquisitor ia) {
        Bootloader bootloader = createRemoteBootloader(pack, ui, args, ia);
        BootloaderSession session = new BootloaderSession();
        return startBootloader(bootloader, ui, args, session);
    }
    
    /**
     * Creates a STM32 bootloader.
     * 
     * @param pack package to be flashed to the devices
     * @param ui user interface to be used while updating the devices
     * @param args input arguments for the bootloader
     * @param ia acquisitor for checking depency and version constraints
     * 
     * @return the created bootloader
     */
    private Bootloader createSTM32Bootloader(FirmwarePackage pack, UserInterface ui, String[] args, InformationAcquisitor ia) {
        // The args are not applied here. BootloaderThread passes them to the bootloader later
        // through processArguments.
        STM32UPBBootloader bootloader = new STM32UPBBootloader(UPBSWMain.getApplicationInformation(), ui);
        bootloader.getSequencer().setPackage(pack);
        // Only the STM32 and remote bootloaders receive an information acquisitor.
        bootloader.getSequencer().setInformationAcquisitor(ia);
        return bootloader;
    }
    
    /**
     * Creates a AM18xx bootloader.
     * 
     * @param pack package to be flashed to the devices
     * @param ui user interface to be used while updating the devices
     * @param args input arguments for the bootloader
     * 
     * @return the created bootloader
     */
    private Bootloader createAM18XXBootloader(FirmwarePackage pack, UserInterface ui, String[] args) {
        AM18xxBootloader bootloader = new AM18xxBootloader(UPBSWMain.getApplicationInformation(), ui);
        bootloader.getSequencer().setPackage(pack);
        return bootloader;
    }
    
    /**
     * Creates a Executable bootloader.
     * 
     * @param pack package to be flashed to the devices
     * @param ui user interface to be used while updating the devices
     * @param args input arguments for the bootloader
     * 
     * @return the created bootloader
     */
    private Bootloader createExecBootloader(FirmwarePackage pack, UserInterface ui, String[] args) {
        ExecBootloader bootloader = new ExecBootloader(UPBSWMain.getApplicationInformation(), ui);
        bootloader.getSequencer().setPackage(pack);
        return bootloader;
    }
    
    /**
     * Creates a Remote bootloader.
     * 
     * @param pack package to be flashed to the devices
     * @param ui user interface to be used while updating the devices
     * @param args input arguments for the bootloader
     * @param ia acquisitor for checking depency and version constraints
     * 
     * @return the created bootloader
     */
    private Bootloader createRemoteBootloader(FirmwarePackage pack, UserInterface ui, String[] args, InformationAcquisitor ia) {
        RemoteBootloader bootloader = new RemoteBootloader(UPBSWMain.getApplicationInformation(), ui);
        bootloader.getSequencer().setPackage(pack);
        bootloader.getSequencer().setInformationAcquisitor(ia);
        return bootloader;
    }
    
    /**
     * Method executes the bootloader in new thread with the given bootloader instance, arguments and user interface.
     * Throws an {@code IllegalArgumentException} when the bootloader cannot be created from the arguments.
     * 
     * @param bootloader created instance of the bootloader to be executed
     * @param ui user interface to be used while updating the devices
     * @param args arguments for the bootloader
     * @param session session state of the running bootloader
     * 
     * @return the session state of the bootloader
     */
    private BootloaderSession startBootloader(Bootloader bootloader, UserInterface ui, String[] args, BootloaderSession session) {
        // Create the runnable context of the bootloader
        BootloaderThread thread = null;
        try {
            // The constructor processes the arguments, so bad arguments or a missing package show
            // up here, before any thread starts.
            thread = new BootloaderThread(bootloader, session, ui, args);
        } catch (IllegalArgumentException e) {
            ui.showMessage(-2, "Wrong arguments provided!", null);
        } catch (FileNotFoundException e) {
            ui.showMessage(-2, "Package file not found!", null);
        }
        
        // Arguments are incorrect and thread cannot be created
        if (thread == null) {
            // Joins the arguments with single spaces, so {"a", "b", "c"} gives "a b c".
            StringBuilder sb = new StringBuilder();
            for (int i=0; i<args.length; i++) {
                sb.append(args[i]);
                if (i < args.length - 1) sb.append(" ");
            }
           
           ui.showMessage(0, "Arguments were:", null);
           ui.showMessage(0, sb.toString(), null);
           // The UI is finished here because no thread will do it. The UI was never added to the
           // session, so the session state is unchanged.
           ui.finish(true, false);
           
           // Message for external scheduler to check the arguments
           throw new IllegalArgumentException("Failed to start bootloader: " + sb.toString());
        }

        // Start the context of the bootloader on a new thread
        Thread t  = new Thread(thread);
        // The thread is named after the bootloader class.
        t.setName(bootloader.getClass().getName() + " thread");
        // A running session is the scheduler's: the UI joins it before the thread starts, so it
        // cannot finish between one task's end and the next one's start delay.
        if (session.isRunning()) session.add(ui);
        t.start();

        // Returned before the thread runs. The thread adds its UI to a new session only after a
        // delay, so isRunning may still be false at this point.
        return session;
    }
    
    /**
     * A non-static inner class, so it can call releaseBootloader on the factory.
     */
    private class SessionListener implements BootloaderSessionListener {

        @Override
        public void sessionStarted() {
            // The session is already claimed when the scheduler is started
        }

        @Override
        public void sessionFinished(boolean isSuccess) {
            // Runs on whichever thread ended the session.
            releaseBootloader();
        }
    }
    
}

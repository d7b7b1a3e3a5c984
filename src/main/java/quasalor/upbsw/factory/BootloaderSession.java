/*
 * Tracks whether one bootloader run or scheduler run is active and reports its start and finish to
 * listeners. User interfaces join through add and leave through remove. The session runs from the
 * first join, or from scheduler start via setSchedulerState, until the last UI leaves while no
 * scheduler is active. Finishing wakes waitForFinish callers and tells listeners whether any UI
 * failed. stop only sets the flag the scheduler polls through isUserStopped, while abort also
 * marks each joined UI aborted.
 */
package quasalor.upbsw.factory;

import java.util.ArrayList;

import quasalor.upbuserinterface.UserInterface;

/**
 * Controller class of a running bootloader for storing and controlling the bootloader state.
 * The user interfaces of the session are aborted with:
 * 
 * <pre> {@code
 * session.abort();
 * } </pre>
 */
public final class BootloaderSession 
{

    private ArrayList<UserInterface> uiList;
    private ArrayList<BootloaderSessionListener> listeners;
    private volatile boolean running;
    /**
     * Starts true and is only ever ANDed with each removed UI's result, so one failure keeps it
     * false.
     */
    private volatile boolean success;
    /**
     * While true the session stays running with no UI joined, bridging the gap between scheduled
     * tasks.
     */
    private volatile boolean schedulerRunning;
    private volatile boolean aborted;
    private Object lock;
    /**
     * Set under lock when the session finishes, so a wait that begins before the start still waits.
     */
    private boolean finished;
    
    BootloaderSession() {
        this.uiList = new ArrayList<UserInterface>();
        this.listeners = new ArrayList<BootloaderSessionListener>();
        this.running = false;
        this.success = true;
        this.schedulerRunning = false;
        this.aborted = false;
        this.lock = new Object();
    }
    
    /**
     * Listeners fire only on a real transition, so repeated calls with the same value do nothing.
     */
    private synchronized void setRunning(boolean running) {
        boolean wasRunning = this.running;
        this.running = running;
        if (!wasRunning && running) {
            this.fireSessionStarted();
        } else if (wasRunning && !running) {
            this.fireSessionFinished();
        }
    }
    
    public boolean isRunning() { return this.running; }
    
    public boolean isAborted() { return this.aborted; }
    
    /**
     * Only UIs joined at this moment are marked; a UI added later sees just the flag.
     */
    public void abort() { 
        this.aborted = true; 
        synchronized (this.uiList) {
            for (UserInterface ui : this.uiList) {
                ui.setAborted(true);
            }
        }
    }
    
    /**
     * Running bootloaders continue; only the scheduler loop reacts, through isUserStopped.
     */
    public void stop() { 
        this.aborted = true;
    }
    
    public boolean isSuccess() { 
        for (UserInterface ui : this.uiList) {
            if (ui.isFailure()) return false;
        }
        return this.success;
    }
    
    public void waitForFinish(long timeout) throws InterruptedException {
        synchronized (this.lock) {
            // Returns after the timeout without an error. A timeout of 0 waits until the
            // session finishes.
            long deadline = System.currentTimeMillis() + timeout;
            while (!this.finished) {
                if (timeout == 0) {
                    this.lock.wait();
                } else {
                    // Recomputed after every wake, so the total wait stays within the timeout:
                    // with 500 ms and a wake at 200 ms, it waits 300 ms more.
                    long remaining = deadline - System.currentTimeMillis();
                    if (remaining <= 0) break;
                    this.lock.wait(remaining);
                }
            }
        }
    }
    
    public void addListener(BootloaderSessionListener listener) {
        synchronized (this.listeners) {
            // Duplicates are ignored, so each listener is called once per event.
            if (!this.listeners.contains(listener)) {
                this.listeners.add(listener);
            }
        }
    }
    
    public void removeListener(BootloaderSessionListener listener) {
        synchronized (this.listeners) {
            this.listeners.remove(listener);
        }
    }
    
    public void removeAllListener() {
        synchronized (this.listeners) {
            this.listeners.clear();
        }
    }
    
    private void fireSessionStarted() {
        synchronized (this.listeners) {
            // Iterating a copy lets a listener remove itself during the callback, as the factory's
            // listener does on finish.
            BootloaderSessionListener[] listeners = this.listeners.toArray(new BootloaderSessionListener[0]);
            for (BootloaderSessionListener listener : listeners) {
                listener.sessionStarted();
            }
        }
    }
    
    private void fireSessionFinished() {
        // Waiters are released before the listeners run.
        synchronized (this.lock) {
            this.finished = true;
            this.lock.notifyAll();
        }
        
        synchronized (this.listeners) {
            boolean success = this.isSuccess();
            BootloaderSessionListener[] listeners = this.listeners.toArray(new BootloaderSessionListener[0]);
            for (BootloaderSessionListener listener : listeners) {
                listener.sessionFinished(success);
            }
        }
    }
    
    final void add(UserInterface ui) { 
        synchronized (this.uiList) {
            this.uiList.add(ui);
            if (!this.running && this.uiList.size() == 1) {
                this.setRunning(true);
            }
        }
    }
    
    final void remove(UserInterface ui) {
        synchronized (this.uiList) {
            this.success = this.success && !ui.isFailure();
            // Checked before removal, so a size of one means this is the last UI, and it is still
            // listed when isSuccess runs for the listeners.
            if (this.running && this.uiList.size() <= 1 && !this.schedulerRunning) {
                this.setRunning(false);
            }
            this.uiList.remove(ui);
        }
    }
    
    final void setSchedulerState(boolean isRunning) {
        synchronized (this.uiList) {
            // Sets running before the flag on start; on stop the session finishes here only if no
            // UI is left, otherwise the last remove finishes it.
            if (!this.running && isRunning) this.setRunning(true);
            this.schedulerRunning = isRunning;
            if (this.running && !isRunning && this.uiList.isEmpty()) this.setRunning(false);
        }
    }
    
    final boolean isUserStopped() { return this.aborted; }
    
}

/*
 * Drives a bootloader on a remote daemon through the protocol client, in place of the local
 * scheduler the base class uses. Each operation is a property read or a method call under
 * /BOOTLOADER, and a reply of the wrong type becomes an IOException. A run first checks the Owner
 * property and claims the bootloader if no one owns it. It then clears the remote task list, adds
 * each task and gets back its name, and gives the SessionEmulator one TCPClientUserInterface per
 * task before starting the remote run. The SessionEmulator turns Status changes and connection
 * loss into the sessionStarted and sessionFinished calls a local session would make, and
 * afterwards releases the claim.
 */
package quasalor.upbsw.GUI.datamodel.task;

import java.awt.Component;
import java.io.IOException;
import java.util.ArrayList;

import quasalor.bootloaders.ApplicationInformation;
import quasalor.firmwarepackage.FirmwarePackage;
import quasalor.protocol.client.lw3.QuasalorProtocolClient;
import quasalor.protocol.client.lw3.Path;
import quasalor.protocol.client.lw3.command.Command;
import quasalor.protocol.client.lw3.event.Change;
import quasalor.protocol.client.lw3.event.ChangeEventListener;
import quasalor.protocol.client.lw3.exception.InvalidResponseException;
import quasalor.protocol.client.lw3.response.MethodOutput;
import quasalor.protocol.client.lw3.response.Property;
import quasalor.protocol.client.lw3.response.Response;
import quasalor.protocol.client.lw3.response.TreeResponse;
import quasalor.protocol.comm.listener.ConnectionTerminatedListener;
import quasalor.upbsw.GUI.datamodel.ui.TaskListUserInterface;
import quasalor.upbsw.UPBSWMain;
import quasalor.upbsw.factory.BootloaderClaimException;
import quasalor.upbsw.factory.BootloaderSessionListener;
import quasalor.upbsw.tcpdaemon.client.bootloader.TCPClientUserInterface;
import quasalor.upbuserinterface.UserInterface;
import quasalor.utilities.logger.LwLogger;

public class RemoteTaskManager extends TaskManager {

    /**
     * Root node of the bootloader on the daemon; every property read and method call here targets
     * it, and the change subscription is taken on it.
     */
    private static final Path PATH_BASE = new Path("/BOOTLOADER");

    private static final String PROP_OWNER = "Owner";
    private static final String PROP_STATUS = "Status";

    private static final String METH_CLAIM = "claim";
    private static final String METH_ADD = "addTask";
    private static final String METH_REMOVE_ALL = "removeAllTask";
    private static final String METH_RUN = "run";
    private static final String METH_RUN_ALL = "runAll";
    private static final String METH_ABORT = "abort";

    /**
     * Status value that means a run is in progress, and any other value counts as not running;
     * checkRunning compares it ignoring case, the change listener compares it exactly.
     */
    private static final String VALUE_RUNNING = "running";

    private QuasalorProtocolClient client;
    /**
     * Name this client goes by on the daemon; it is compared, ignoring case, with the Owner
     * property to tell whether this client holds the claim.
     */
    private String clientName;
    /**
     * Registered with the client for the manager's whole life, and also the lock that keeps run
     * set-ups from interleaving with each other and with the finish thread.
     */
    private SessionEmulator sessionEmulator;

    /**
     * Subscribes the emulator to changes under the bootloader path and to connection loss; these
     * registrations last until destroy is called.
     */
    public RemoteTaskManager(FirmwarePackage pack, QuasalorProtocolClient client, String clientName) throws IOException, InterruptedException, InvalidResponseException {
        super(pack);

        this.client = client;
        this.clientName = clientName;
        this.sessionEmulator = new SessionEmulator();
        this.client.subscribeChange(PATH_BASE, sessionEmulator);
        this.client.addConnectionTerminatedListener(sessionEmulator);
    }

    /**
     * Undoes both registrations made in the constructor, after which the emulator gets no more
     * events.
     */
    public void destroy() {
        client.unsubscribeChange(sessionEmulator);
        client.removeConnectionTerminatedListener(sessionEmulator);
    }

    @Override
    public boolean isRunning() throws IOException {
        try {
            // Short-circuits: a client that is not working makes no remote call, and Owner is only
            // asked for when Status says running; true only if a remote run is going and this
            // client owns it.
            return client.isWorking() && checkRunning() && clientName.equalsIgnoreCase(getOwner());
        } catch (InterruptedException | InvalidResponseException e) {
            throw new IOException(e);
        }
    }

    @Override
    public void abort() throws IOException {
        try {
            // Returns quietly when nothing of this client's is running, so a run owned by another
            // client is left alone.
            if (!isRunning() || !clientName.equalsIgnoreCase(getOwner())) {
                return;
            }

            abortBootloader();
        } catch (InterruptedException | InvalidResponseException e) {
            throw new IOException(e);
        }
    }

    @Override
    public void runTasks(BootloadTask[] tasks, TaskListUserInterface listUI, BootloaderSessionListener listener)
            throws IOException, BootloaderClaimException {
        // An empty array claims nothing and changes no remote state.
        if (tasks.length == 0) {
            return;
        }

        // Holding the emulator's lock for the whole set-up keeps an earlier run's finish thread
        // from taking the listener or releasing the claim halfway through this set-up.
        synchronized (sessionEmulator) {
            try {
                String owner = getOwner();

                // An empty owner means the bootloader is free; any owner other than this client's
                // name (ignoring case) means another client holds it.
                if (!owner.isEmpty() && !clientName.equalsIgnoreCase(owner)) {
                    throw new BootloaderClaimException("Bootloader already in use!");
                }

                if (owner.isEmpty()) {
                    // When this client already owns it, no new claim is sent, so a later run
                    // reuses the existing claim.
                    claim(true);
                }

                // Clears tasks left on the daemon and UIs left from an earlier run, so the run and
                // isSuccess only see this call's tasks.
                removeAllTask();
                sessionEmulator.removeAllUserInterface();

                ApplicationInformation appInfo = UPBSWMain.getApplicationInformation();

                for (BootloadTask task : tasks) {
                    // The daemon replies with the task's name, and the UI is bound to that name so
                    // it follows the matching remote task.
                    String taskName = addTask(task);
                    TCPClientUserInterface ui = new TCPClientUserInterface(appInfo, client, taskName, listUI);
                    ui.setupTask(task);
                    ui.setLogFile(task.getLog());

                    // Each task's firmware list gets the name of every device in the package.
                    for (int i = 0; i < pack.getInformation().getDeviceCount(); i++) {
                        ui.getFirmwareList().addFirmware(pack.getInformation().getDevice(i).getName());
                    }

                    sessionEmulator.addUserInterface(ui);
                }

                // Armed before the run starts so the first running Status change is not ignored;
                // this also bumps the run counter, which makes an earlier run's finish thread
                // stand down.
                sessionEmulator.configure(listener, true);
                runAllTask();
            } catch (InterruptedException | InvalidResponseException e) {
                sessionEmulator.removeAllUserInterface();
                sessionEmulator.configure(null, false);
                throw new IOException("Failed to run tasks!", e);
            }
        }
    }

    /**
     * Same ownership check, claim and clean-up as runTasks but for one task, which is started by
     * name with run instead of runAll; the returned UI is the one watching that task.
     */
    @Override
    public UserInterface runBackgroundTask(BootloadTask task, Component guiOwner, BootloaderSessionListener listener)
            throws IOException, BootloaderClaimException {
        synchronized (sessionEmulator) {
            try {
                String owner = getOwner();

                if (!owner.isEmpty() && !clientName.equalsIgnoreCase(owner)) {
                    throw new BootloaderClaimException("Bootloader already in use!");
                }

                if (owner.isEmpty()) {
                    claim(true);
                }

                removeAllTask();
                sessionEmulator.removeAllUserInterface();

                String taskName = addTask(task);
                TCPClientUserInterface ui = new TCPClientUserInterface(UPBSWMain.getApplicationInformation(), client, taskName);
                ui.setupTask(task);
                ui.setLogFile(task.getLog());

                for (int i = 0; i < pack.getInformation().getDeviceCount(); i++) {
                    ui.getFirmwareList().addFirmware(pack.getInformation().getDevice(i).getName());
                }

                sessionEmulator.addUserInterface(ui);
                sessionEmulator.configure(listener, true);
                runTask(taskName);

                return ui;
            } catch (InterruptedException | InvalidResponseException e) {
                sessionEmulator.removeAllUserInterface();
                sessionEmulator.configure(null, false);
                throw new IOException("Failed to run tasks!", e);
            }
        }
    }

    /**
     * Reads Status from the daemon; a reply that is not a tree, or an empty tree, is an error
     * rather than "not running".
     */
    private boolean checkRunning() throws IOException, InterruptedException, InvalidResponseException {
        Response rsp = client.sendAndReceive(Command.getProperty(PATH_BASE, PROP_STATUS));

        if (!(rsp instanceof TreeResponse) || TreeResponse.EMPTY.equals(rsp)) {
            throw new IOException("Failed to get bootloader status: " + rsp);
        }

        String value = ((TreeResponse) rsp).getProperty(PROP_STATUS).getValue();
        return VALUE_RUNNING.equalsIgnoreCase(value);
    }

    /**
     * Returns the raw Owner value, where an empty string means unclaimed.
     */
    private String getOwner() throws IOException, InterruptedException, InvalidResponseException {
        Response rsp = client.sendAndReceive(Command.getProperty(PATH_BASE, PROP_OWNER));

        if (!(rsp instanceof TreeResponse) || TreeResponse.EMPTY.equals(rsp)) {
            throw new IOException("Failed to get bootloader owner: " + rsp);
        }

        return ((TreeResponse) rsp).getProperty(PROP_OWNER).getValue();
    }

    /**
     * Sends "true" to take the bootloader and "false" to release it; any MethodOutput reply counts
     * as success.
     */
    private void claim(boolean claim) throws IOException, InterruptedException, InvalidResponseException {
        Response rsp = client.sendAndReceive(Command.callMethod(PATH_BASE, METH_CLAIM, Boolean.toString(claim)));

        if (!(rsp instanceof MethodOutput)) {
            throw new IOException("Failed to claim/release bootloader: " + rsp);
        }
    }

    /**
     * Sends type, device node and the options joined by commas, so options {a, b, c} become
     * "a,b,c" and no options give an empty string; returns the task name the daemon reports.
     */
    private String addTask(BootloadTask task) throws IOException, InterruptedException, InvalidResponseException {
        String type = task.getType().toString();
        String device = task.getDeviceNode();
        String[] opts = task.getOptions();
        StringBuilder options = new StringBuilder();

        // The comma is skipped after the last element, so there is no trailing separator.
        for (int i = 0; i < opts.length; i++) {
            options.append(opts[i]);

            if (i < opts.length - 1) {
                options.append(",");
            }
        }

        Response rsp = client.sendAndReceive(Command.callMethod(PATH_BASE, METH_ADD, type, device, options.toString()));

        if (!(rsp instanceof MethodOutput)) {
            throw new IOException("Failed to add task to bootloader: " + rsp);
        }

        return ((MethodOutput) rsp).getOutput();
    }

    private void removeAllTask() throws IOException, InterruptedException, InvalidResponseException {
        Response rsp = client.sendAndReceive(Command.callMethod(PATH_BASE, METH_REMOVE_ALL));

        if (!(rsp instanceof MethodOutput)) {
            throw new IOException("Failed to clear bootloader task list: " + rsp);
        }
    }

    private void runTask(String taskName) throws IOException, InterruptedException, InvalidResponseException {
        Response rsp = client.sendAndReceive(Command.callMethod(PATH_BASE, METH_RUN, taskName));

        if (!(rsp instanceof MethodOutput)) {
            throw new IOException("Failed to start bootloader: " + rsp);
        }
    }

    /**
     * Starts every task on the remote list in one call.
     */
    private void runAllTask() throws IOException, InterruptedException, InvalidResponseException {
        Response rsp = client.sendAndReceive(Command.callMethod(PATH_BASE, METH_RUN_ALL));

        if (!(rsp instanceof MethodOutput)) {
            throw new IOException("Failed to start bootloader: " + rsp);
        }
    }

    private void abortBootloader() throws IOException, InterruptedException, InvalidResponseException {
        Response rsp = client.sendAndReceive(Command.callMethod(PATH_BASE, METH_ABORT));

        if (!(rsp instanceof MethodOutput)) {
            throw new IOException("Failed to abort bootloader: " + rsp);
        }
    }

    /**
     * Stands in for a local BootloaderSession: it watches Status changes and connection loss,
     * tracks whether the armed run has started, and reports start and finish to the configured
     * listener. Events are ignored until configure arms it with prepareForRun set to true.
     */
    private class SessionEmulator
            implements ChangeEventListener, ConnectionTerminatedListener {

        private ArrayList<UserInterface> uiList;
        private BootloaderSessionListener listener;
        private boolean isRunning;
        private boolean isConfigured;
        /**
         * Bumped each time a run is armed; a finish thread keeps the value it began with and does
         * nothing once a newer run has been configured. It is read from that thread.
         */
        private volatile int runCount;

        public SessionEmulator() {
            uiList = new ArrayList<>();
        }

        /**
         * A UI already in the list is not added again, so isSuccess never looks at it twice.
         */
        public void addUserInterface(UserInterface ui) {
            if (!uiList.contains(ui)) {
                uiList.add(ui);
            }
        }

        public void removeAllUserInterface() {
            uiList.clear();
        }

        public boolean isRunning() {
            return isRunning;
        }

        /**
         * False as soon as one UI reports failure, otherwise true, including when there are no
         * UIs.
         */
        public boolean isSuccess() {
            for (UserInterface ui : uiList) {
                if (ui.isFailure()) {
                    return false;
                }
            }

            return true;
        }

        /**
         * Always clears the started flag and replaces the listener; null with false, as the
         * failure paths pass, disarms event handling without bumping the counter.
         */
        public void configure(BootloaderSessionListener listener, boolean prepareForRun) {
            this.listener = listener;
            this.isRunning = false;
            this.isConfigured = prepareForRun;

            if (prepareForRun) {
                runCount++;
            }
        }

        @Override
        public void onConnectionLost(TerminationReason r) {
            // Reports failure to the listener once, drops it, and disarms so later events are
            // ignored.
            isRunning = false;
            isConfigured = false;

            if (listener != null) {
                listener.sessionFinished(false);
                listener = null;
            }
        }

        @Override
        public void changeEventReceived(Change event) {
            if (!isConfigured) {
                return;
            }

            Property prop = event.getProperty();

            // Only the Status property matters; other changes under the path are ignored.
            if (!prop.getAlias().equalsIgnoreCase(PROP_STATUS)) {
                return;
            }

            // Only transitions fire callbacks: not-running to running calls sessionStarted once,
            // and running to any other value (for example running then idle) ends the session; a
            // repeated value in the same state does nothing.
            if (VALUE_RUNNING.equals(prop.getValue()) && !isRunning()) {
                isRunning = true;

                if (listener != null) {
                    listener.sessionStarted();
                }
            } else if (!VALUE_RUNNING.equals(prop.getValue()) && isRunning()) {
                isRunning = false;
                // Disarming here means a later change cannot start a second finish thread for the
                // same run.
                isConfigured = false;

                // The finishing steps run on their own thread, so this client's event thread goes
                // on delivering events: claim's reply wait would drop those that came meanwhile.
                // The daemon flag keeps it from holding the JVM open.
                final int finishedRun = runCount;
                Thread thread = new Thread(() -> {
                    try {
                        // Waits one second before reporting; an interrupt only shortens the wait.
                        Thread.sleep(1000L);
                    } catch (InterruptedException e) {}

                    final BootloaderSessionListener finished;
                    final boolean success;
                    synchronized (SessionEmulator.this) {
                        // A run configured during the pause owns the listener, the UIs and the
                        // claim.
                        if (finishedRun != runCount) {
                            return;
                        }

                        // Clearing the listener means it is notified at most once. It is called
                        // outside the lock, because it may wait for the user.
                        finished = listener;
                        listener = null;
                        success = isSuccess();
                    }
                    if (finished != null) {
                        finished.sessionFinished(success);
                    }

                    // Releases the claim only if no new run was armed while the listener was
                    // running, since a new run relies on that claim; a failed release is logged,
                    // not thrown.
                    synchronized (SessionEmulator.this) {
                        if (finishedRun != runCount) {
                            return;
                        }

                        try {
                            claim(false);
                        } catch (IOException | InterruptedException | InvalidResponseException e) {
                            LwLogger.logException(e);
                        }
                    }
                });
                thread.setDaemon(true);
                thread.setName("RemoteTaskManager session finish thread");
                thread.start();
            }
        }
    }
}

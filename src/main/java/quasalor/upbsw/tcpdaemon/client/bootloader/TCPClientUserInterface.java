package quasalor.upbsw.tcpdaemon.client.bootloader;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;
import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import quasalor.bootloaders.AbortedException;
import quasalor.bootloaders.ApplicationInformation;
import quasalor.protocol.client.lw3.QuasalorProtocolClient;
import quasalor.protocol.client.lw3.Path;
import quasalor.protocol.client.lw3.command.Command;
import quasalor.protocol.client.lw3.event.Change;
import quasalor.protocol.client.lw3.event.ChangeEventListener;
import quasalor.protocol.client.lw3.exception.InvalidResponseException;
import quasalor.protocol.client.lw3.response.Property;
import quasalor.protocol.comm.listener.ConnectionTerminatedListener;
import quasalor.protocol.server.lw3.utilities.BinaryOutput;
import quasalor.stm32upb.deviceinfo.InformationAcquisitor;
import quasalor.upbsw.GUI.datamodel.task.BootloadTaskStatus;
import quasalor.upbsw.GUI.datamodel.ui.TaskListUserInterface;
import quasalor.upbsw.GUI.datamodel.ui.TaskUserInterface;
import quasalor.upbuserinterface.UserInterface;
import quasalor.utilities.logger.LwLogger;

/**
 * {@link UserInterface} implementation using TCP connection.
 */
public class TCPClientUserInterface extends TaskUserInterface {
    /**
     * Path to bootloader.
     */
    private static final Path PATH_BASE = new Path("/BOOTLOADER");

    private static final String PROP_STATUS = "Status";
    private static final String PROP_INFORMATION = "StatusInformation";
    private static final String PROP_WARNING = "StatusWarning";
    private static final String PROP_ERROR = "StatusError";
    private static final String PROP_SUCCESS = "StatusSuccess";
    private static final String PROP_TABLE = "StatusTable";
    private static final String PROP_TOTAL_PROGRESS = "StatusTotalProgress";
    private static final String PROP_PROGRESS = "StatusProgress";
    private static final String PROP_INPUT = "StatusInput";
    private static final String PROP_CONFIRM = "StatusConfirm";
    private static final String PROP_FIRMWARE = "StatusFirmware";
    private static final String PROP_INFORMATION_ACQUISITOR = "StatusInformationAcquisitor";

    /**
     * Method names
     */
    private static final String METH_INPUT = "setInput";
    private static final String METH_CONFIRM = "setConfirm";
    private static final String METH_FIRMWARE = "setFirmware";

    /**
     * QuasalorProtocolClient used for communication.
     */
    private QuasalorProtocolClient client;

    /**
     * Handler for subscribed event.
     */
    private EventHandler handler;

    /**
     * {@link ConnectionTerminatedListener} for gracefull finish.
     */
    private ConnectionListener listener;

    /**
     * Associated bootloader name.
     */
    private String taskName;

    /**
     * Construct {@link TCPClientUserInterface}.
     *
     * @param appInfo
     *            Program name/version information
     * @param client
     *            Client to communicate
     * @param taskName
     *            Task to get data from.
     * @throws IOException
     *             If subscription fails
     * @throws InterruptedException
     *             If subscription fails or a problem occurs while waiting for server's reply
     * @throws InvalidResponseException
     *             If subscription fails or the subscription response is invalid
     */
    public TCPClientUserInterface(ApplicationInformation appInfo, QuasalorProtocolClient client, String taskName)
            throws IOException, InterruptedException, InvalidResponseException {
        super(appInfo);
        // set/init members
        this.client = client;
        this.taskName = taskName;

        // subscribe to bootloader, throws if we could not
        this.handler = new EventHandler();
        this.listener = new ConnectionListener();
        this.client.subscribeChange(PATH_BASE.getChildNode(taskName), this.handler);
        this.client.addConnectionTerminatedListener(this.listener);
    }

    /**
     * Construct {@link TCPClientUserInterface}.
     *
     * @param appInfo
     *            Program name/version information
     * @param client
     *            Client to communicate
     * @param taskName
     *            Task to get data from.
     * @param listUI
     *            UI to notify with events.
     * @throws IOException
     *             If subscription fails
     * @throws InterruptedException
     *             If subscription fails or a problem occurs while waiting for server's reply
     * @throws InvalidResponseException
     *             If subscription fails or the subscription response is invalid
     */
    public TCPClientUserInterface(ApplicationInformation appInfo, QuasalorProtocolClient client, String taskName,
            TaskListUserInterface listUI) throws IOException, InterruptedException, InvalidResponseException {
        // call other constructor
        this(appInfo, client, taskName);

        // get reference to list ui
        this.listUI = listUI;
    }

    /**
     * @return new UI with same state
     **/
    @Override
    public UserInterface clone() {
        try {
            TCPClientUserInterface ui = new TCPClientUserInterface(appInfo, client, taskName, listUI);
            ui.fwList = fwList;
            return ui;
        } catch (IOException | InterruptedException | InvalidResponseException e) {
            return null;
        }
    }

    /**
     * Handles start of bootloading.
     */
    private void handleStart() {
        // notify
        start(false);
    }

    /**
     * Handles finish of bootloading.
     *
     * @param success
     *            Success or failure
     */
    private void handleFinish(boolean success) {
        // notify
        finish(false, success);

        // cleanup
        this.handler.destroy();
        this.client.unsubscribeChange(this.handler);
        this.client.removeConnectionTerminatedListener(this.listener);
    }

    /**
     * Handles information, warning, error messages.
     *
     * @param type
     *            Type of message received
     * @param messageAndDetails
     *            Message received, optionally followed by ';' and details
     */
    private void handleMessage(int type, String messageAndDetails) {
        // set default
        String message = messageAndDetails;
        String details = null;

        // do nothing if we do not have a message
        if (messageAndDetails.isEmpty()) {
            return;
        }

        // get if we have details
        int index = messageAndDetails.indexOf(";");

        // set details if we have one
        if (index >= 0) {
            details = messageAndDetails.substring(index + 1);
            message = messageAndDetails.substring(0, index);
        }

        // show message
        showAndLogMessage(type, message, details);
    }

    /**
     * Handle table item or end of table.
     *
     * @param tableData
     *            List of elements whith columns and rows in order.
     * @param element
     *            New element.
     */
    private void handleTableElement(ArrayList<String> tableData, String element) {
        // flag to know if we need to handleTableEnd
        boolean terminated = false;

        // parse arguments
        String[] s = element.split(";", 2);

        // check what kind of element we got
        if (tableData.isEmpty() && s.length < 2) {
            // first element, we only have the table name
            // so just add it here
            tableData.add(element);
        } else if (tableData.isEmpty() && s.length >= 2 && !s[1].startsWith(";")) {
            // we did not start from the first element,
            // so add a placeholder for tablename
            tableData.add("");

            // after, add column/row pair
            tableData.add(s[0]);
            tableData.add(s[1]);
        } else if (s.length >= 2 && !s[1].startsWith(";")) {
            // we got a column/row pair, add to list
            tableData.add(s[0]);
            tableData.add(s[1]);
        } else if (s.length >= 2) {
            // end of table, set flag
            terminated = true;
        }

        // if flag is set, handleTableEnd()
        if (terminated) {
            handleTableEnd(tableData);
        }
    }

    /**
     * Process end of table.
     *
     * @param tableData
     *            List of elements whith columns and rows in order.
     */
    private void handleTableEnd(ArrayList<String> tableData) {
        // just check if row count > 0
        if (tableData.size() < 1) {
            return;
        }

        // do processing, open table, close table, cleanup
        showAndLogTable(tableData.get(0), tableData.subList(1, tableData.size()).toArray(new String[0]));
        tableData.clear();
    }

    /**
     * Handle total progress.
     *
     * @param totalProgress
     *            Total progress string.
     */
    private void handleTotalProgress(String totalProgress) {
        // default
        int value = -1;

        // parse
        try {
            value = Integer.parseInt(totalProgress);
        } catch (NumberFormatException e) {
            // keep default
        }

        // notify
        setTotalProgress(value);
    }

    /**
     * Handle current progress.
     *
     * @param progress
     *            Progress string.
     */
    private void handleProgress(String progress) {
        // parse
        try {
            // get raw value
            int value = Integer.parseInt(progress);

            // notify
            showProgress(value, 100, "", "");

            // notify completion at the end
            if (value >= 100) {
                transferCompleted(value, "");
            }
        } catch (NumberFormatException e) {
            // ignore invalid progress
        }
    }

    /**
     * Handle input request.
     *
     * @param inputReq
     *            Full string of input request.
     */
    private void handleInput(String inputReq) {
        // check if we have some data
        if (inputReq.isEmpty()) {
            return;
        }

        // parse
        String[] s = inputReq.split(";");

        // check if we have the correct amout of arguments
        if (s.length < 3) {
            return;
        }

        // get values
        String variable = s[0];
        String value = s[1];
        StringBuilder message = new StringBuilder();

        // parse message
        for (int i = 2; i < s.length; i++) {
            // append
            message.append(s[i]);

            // check if we should add \n
            if (i < s.length - 1) {
                message.append("\n");
            }
        }

        // display input
        String ret = getInput(variable, value, message.toString());

        // use default if we got null
        if (ret == null) {
            ret = value;
        }

        // return
        try {
            this.client.send(Command.callMethod(PATH_BASE.getChildNode(this.taskName), METH_INPUT, ret));
        } catch (IOException e) {
            LwLogger.logException(e);
        }
    }

    /**
     * Handle confirmation request from server.
     *
     * @param confirmReq
     *            Full string of confirmation request.
     */
    private void handleConfirm(String confirmReq) {
        // check if we have some data
        if (confirmReq.isEmpty()) {
            return;
        }

        // parse
        String[] s = confirmReq.split(";");

        // check if we have the correct amout of arguments
        if (s.length < 2) {
            return;
        }

        // declare variables
        int type;
        StringBuilder message;
        int ret = -1;

        // parse
        try {
            // get type
            type = Integer.parseInt(s[0]);

            // build message
            message = new StringBuilder();

            // do parsing
            for (int i = 1; i < s.length; i++) {
                // append
                message.append(s[i]);

                // check if we should add \n
                if (i < s.length - 1) {
                    message.append("\n");
                }
            }

            // get confirmation
            ret = getConfirmation(type, message.toString(), ret);
        } catch (NumberFormatException e) {
            // invalid data, log it
            LwLogger.logException(e);
        }

        // return
        try {
            this.client.send(Command.callMethod(PATH_BASE.getChildNode(this.taskName), METH_CONFIRM,
                    Integer.toString(ret)));
        } catch (IOException e) {
            LwLogger.logException(e);
        }
    }

    /**
     * Handle choose request.
     *
     * @param firmwareReq
     *            Full string of choose request. Currently not used!
     */
    private void handleFirmware(String firmwareReq) {
        // check if we have some data
        if (firmwareReq.isEmpty()) {
            return;
        }

        // ask for firmware
        String ret = getFirmware();

        // use empty if ret is null
        if (ret == null) {
            ret = "";
        }

        // notify
        try {
            this.client.send(Command.callMethod(PATH_BASE.getChildNode(this.taskName), METH_FIRMWARE, ret));
        } catch (IOException e) {
            LwLogger.logException(e);
        }
    }

    /**
     * Handle information acquisitor.
     *
     * @param iaData
     *            String representation of information acquisitor.
     */
    private void handleInformationAcquisitor(String iaData) {
        if (iaData.isEmpty()) {
            return;
        }

        // parse
        Object o = null;
        try {
            ObjectInputStream ois = new ObjectInputStream(new ByteArrayInputStream(BinaryOutput.decode(iaData))) {
                @Override
                protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
                    if (!isAcquisitorClass(desc.getName())) {
                        throw new InvalidClassException(desc.getName(),
                                "Unexpected class in information acquisitor data");
                    }
                    return super.resolveClass(desc);
                }
            };
            o = ois.readObject();
            ois.close();
        } catch (Exception e) {
            LwLogger.logException(e);
        }
        if (!(o instanceof InformationAcquisitor)) {
            return;
        }

        // set
        InformationAcquisitor ia = this.task.getInformationAcquisitor();
        if (ia == null) { // set if is null, fill if we already have one
            this.task.setInformationAcquisitor((InformationAcquisitor) o);
        } else {
            ia.copy((InformationAcquisitor) o);
        }
    }

    /**
     * Check whether a serialized class may be part of an information acquisitor.
     *
     * @param name
     *            Class name as stored in the stream.
     * @return <code>true</code> if the class may be read.
     */
    private static boolean isAcquisitorClass(String name) {
        String element = name;
        boolean array = false;
        while (element.startsWith("[")) {
            element = element.substring(1);
            array = true;
        }
        if (array && element.length() == 1) {
            return true;
        }
        if (array && element.startsWith("L") && element.endsWith(";")) {
            element = element.substring(1, element.length() - 1);
        }
        if (element.startsWith("quasalor.")) {
            return true;
        }
        int dot = element.lastIndexOf('.');
        String pkg = (dot < 0) ? "" : element.substring(0, dot);
        return "java.lang".equals(pkg) || "java.util".equals(pkg);
    }

    /**
     * {@link ChangeEventListener} for event handling for TCP UI.
     */
    private class EventHandler implements ChangeEventListener {
        /**
         * Table data.
         */
        private ArrayList<String> tableData;

        /**
         * {@link ExecutorService} to handle received events.
         */
        private ExecutorService executor;

        /**
         * Construct {@link EventHandler}.
         */
        public EventHandler() {
            // init
            this.tableData = new ArrayList<>();

            // init executor
            this.executor = Executors.newSingleThreadExecutor();
        }

        /**
         * Cleanup listener.
         */
        public void destroy() {
            this.executor.shutdown();
        }

        /**
         * @see quasalor.protocol.client.lw3.event.ChangeEventListener#changeEventReceived(quasalor.protocol.client.lw3.event.Change)
         */
        @Override
        public void changeEventReceived(Change event) {
            // check if the event is for our path
            if (!TCPClientUserInterface.this.taskName.equalsIgnoreCase(event.getPath().getNodeName())) {
                return;
            }

            // clear failure as soon as the status reports success
            if (PROP_STATUS.equals(event.getProperty().getAlias())
                    && BootloadTaskStatus.SUCCEEDED.toString().equalsIgnoreCase(event.getProperty().getValue())) {
                setFailure(false);
            }

            // pass event for later processing
            this.executor.submit(new EventHandlerProcess(event.getProperty(), this.tableData));
        }
    }

    /**
     * Class to process a single event.<br>
     * This class is needed so that synchronization can be maintained between
     * events.
     */
    private class EventHandlerProcess implements Runnable {
        /**
         * Stored property from parent.
         */
        private Property property;

        /**
         * Table data.
         */
        private ArrayList<String> tableData;

        /**
         * Construct {@link EventHandlerProcess}.
         *
         * @param property
         *            Property to process.
         * @param tableData
         *            Table data to use and sync.
         */
        public EventHandlerProcess(Property property, ArrayList<String> tableData) {
            // init
            this.property = property;
            this.tableData = tableData;
        }

        /**
         * @see java.lang.Runnable#run()
         */
        @Override
        public void run() {
            // try to parse the command (inside try-catch in order to consume exceptions)
            try {
                // get alias and value for faster/easier processing
                String alias = this.property.getAlias();
                String value = this.property.getValue();

                // check if we seen a table end
                synchronized (this.tableData) {
                    // only check if the current item is not a table
                    if (!alias.equals(PROP_TABLE)) {
                        // but we still have a not empty list
                        if (!this.tableData.isEmpty()) {
                            // tell class to end table processing
                            TCPClientUserInterface.this.handleTableEnd(this.tableData);
                        }
                    }
                }

                // go trough cases
                switch (alias) {
                // status
                case PROP_STATUS:
                    BootloadTaskStatus status = BootloadTaskStatus.parseString(value);
                    if (BootloadTaskStatus.RUNNING.equals(status)) {
                        // handle
                        TCPClientUserInterface.this.handleStart();
                    } else if (BootloadTaskStatus.SUCCEEDED.equals(status)) {
                        // handle
                        TCPClientUserInterface.this.handleFinish(true);
                    } else if (BootloadTaskStatus.FAILED.equals(status)) {
                        TCPClientUserInterface.this.handleFinish(false);
                    }
                    break;
                // information
                case PROP_INFORMATION:
                    TCPClientUserInterface.this.handleMessage(0, value);
                    break;
                // warning
                case PROP_WARNING:
                    TCPClientUserInterface.this.handleMessage(-1, value);
                    break;
                // error
                case PROP_ERROR:
                    TCPClientUserInterface.this.handleMessage(-2, value);
                    break;
                // success
                case PROP_SUCCESS:
                    TCPClientUserInterface.this.handleMessage(1, value);
                    break;
                // table
                case PROP_TABLE:
                    // synchronize resources
                    synchronized (this.tableData) {
                        TCPClientUserInterface.this.handleTableElement(this.tableData, value);
                    }
                    break;
                // total progress
                case PROP_TOTAL_PROGRESS:
                    TCPClientUserInterface.this.handleTotalProgress(value);
                    break;
                // current progress
                case PROP_PROGRESS:
                    TCPClientUserInterface.this.handleProgress(value);
                    break;
                // command input
                case PROP_INPUT:
                    TCPClientUserInterface.this.handleInput(value);
                    break;
                // confirmation request
                case PROP_CONFIRM:
                    TCPClientUserInterface.this.handleConfirm(value);
                    break;
                case PROP_FIRMWARE:
                    TCPClientUserInterface.this.handleFirmware(value);
                    break;
                case PROP_INFORMATION_ACQUISITOR:
                    TCPClientUserInterface.this.handleInformationAcquisitor(value);
                    break;
                default:
                    break;
                }
            } catch (AbortedException e) {
                // eat the exception as no matter what happens, we are notified
                // from the server that everything has been aborted
            } catch (Exception e) {
                LwLogger.logException(e);
            }
        }
    }

    /**
     * {@link ConnectionTerminatedListener} used for graceful finish.
     */
    private class ConnectionListener implements ConnectionTerminatedListener {
        /**
         * Construct {@link ConnectionListener}.
         */
        public ConnectionListener() {
            // nothing to do
        }

        /**
         * @see quasalor.protocol.comm.listener.ConnectionTerminatedListener#onConnectionLost(quasalor.protocol.comm.listener.ConnectionTerminatedListener.TerminationReason)
         */
        @Override
        public void onConnectionLost(TerminationReason reason) {
            // just quit gracefully
            handleFinish(false);
        }
    }
}

package quasalor.upbsw.tcpdaemon.server.bootloader;

import java.util.HashMap;

import quasalor.protocol.server.lw3.access.AccessID;
import quasalor.protocol.server.lw3.tree.MethodException;
import quasalor.protocol.server.lw3.tree.Node;
import quasalor.stm32upb.deviceinfo.InformationAcquisitor;
import quasalor.upbsw.GUI.datamodel.devices.DeviceStatus;
import quasalor.upbsw.GUI.datamodel.devices.library.DeviceLibrary;
import quasalor.upbsw.GUI.datamodel.devices.library.DeviceLibraryException;
import quasalor.upbsw.GUI.datamodel.task.BootloadTask;
import quasalor.upbsw.GUI.datamodel.task.BootloadTaskOptions;
import quasalor.upbsw.GUI.datamodel.task.BootloadTaskStatus;
import quasalor.upbsw.GUI.datamodel.task.BootloadTaskType;
import quasalor.upbsw.GUI.datamodel.task.BootloadTaskWithActions;
import quasalor.upbsw.UPBSWMain;
import quasalor.upbsw.factory.BootloaderClaimException;
import quasalor.upbsw.factory.BootloaderFactory;
import quasalor.upbsw.factory.BootloaderSession;
import quasalor.upbsw.factory.BootloaderSessionListener;
import quasalor.upbsw.tcpdaemon.common.remote.RemoteBoard;
import quasalor.upbsw.tcpdaemon.server.RootNode;
import quasalor.upbsw.tcpdaemon.server.clients.Client;
import quasalor.upbsw.tcpdaemon.server.clients.ClientList;
import quasalor.upbsw.tcpdaemon.server.clients.ClientListListener;
import quasalor.upbsw.tcpdaemon.server.remote.Remote;
import quasalor.upbsw.tcpdaemon.server.settings.Settings;

/**
 * Bootloader node manager.
 * 
 */
public class Bootloader
{
    /**
     * Option marking AM18XX targets.
     */
    private static final String OPTION_AM18XX      = "AM18XX";

    /**
     * Device information option.
     */
    private static final String OPTION_DEVICE_INFO = "--device_info";

    /**
     * Device node of the SBC.
     */
    private static final String DEVICE_SBC         = "SBC";

    /**
     * Device node prefix of the LSCB boards.
     */
    private static final String DEVICE_LSCB        = "LSCB";

    /**
     * Mount name of the device, in upper case.
     */
    private String              mountDevice;

    /**
     * Access id of the owner.
     */
    private AccessID            owner;

    /**
     * Reference to the list of clients.
     */
    private ClientList          clientList;

    /**
     * Reference to the bootloader session.
     */
    private BootloaderSession   session;

    /**
     * Listener of the session.
     */
    private SessionListener     sessionListener;

    /**
     * Incremental generator for the task ID.
     */
    private int                 taskId;

    /**
     * Reference to the bootloader node.
     */
    private BootloaderNode      bootloaderNode;

    /**
     * Node selector for the console interface.
     */
    private BootloaderTaskNodeSelector nodeSelector;

    /**
     * States of the bootloader.
     */
    enum BootloaderStatus
    {
        /**
         * No one claimed the bootloader.
         */
        READY,

        /**
         * The given user claimed the bootloader, waiting for bootloader start command.
         */
        CLAIMED,

        /**
         * The given user claimed the bootloader, running the commands now.
         */
        RUNNING,
    };

    /**
     * Initializes bootloader node.
     * 
     * @param clientList
     *            reference to the list of the clients
     * @param root
     *            reference to the root node
     * @param options
     *            options
     * @throws DeviceLibraryException
     *             throws when the device lookup in the library fails
     */
    public Bootloader(ClientList clientList, RootNode root, Settings options) throws DeviceLibraryException
    {
        mountDevice = DeviceLibrary.getInstance().getMount(options.getDeviceName() ).toUpperCase();
        this.clientList = clientList;
        this.clientList.addClientListListener(new BootloaderClientListener());
        owner = null;
        session = null;
        sessionListener = new SessionListener();
        taskId = 1;

        bootloaderNode = new BootloaderNode(new BootloaderDelegate());
        root.addBootloaderNode(bootloaderNode);

        nodeSelector = new BootloaderTaskNodeSelector();
    }

    /**
     * @return true of a client claimed the bootloader
     */
    private boolean isClaimed()
    {
        return owner != null;
    }

    /**
     * Sets the current owner.
     * 
     * @param newOwner
     *            reference to the new owner, pass null to clear the owner
     */
    private void setOwner(AccessID newOwner)
    {
        synchronized (bootloaderNode)
        {
            bootloaderNode.setOwner(owner, newOwner);
            owner = newOwner;
            if (session == null)
            {
                bootloaderNode.setStatus(newOwner != null ? BootloaderStatus.CLAIMED : BootloaderStatus.READY);
            }
        }
    }

    /**
     * @return true if the tasks can be modified
     */
    private boolean isModificationAllowed()
    {
        synchronized (bootloaderNode)
        {
            return session == null;
        }
    }

    /**
     * Adds a new task to the list.
     * 
     * @param type
     *            task type
     * @param deviceNode
     *            device node
     * @param options
     *            the options to add
     * @return name of the new task node
     */
    private String addTask(BootloadTaskType type, String deviceNode, String options)
    {
        synchronized (bootloaderNode)
        {
            TaskNode node = new TaskNode(taskId++, type, deviceNode, options);
            node.setOwner(null, owner);
            bootloaderNode.addNode(node);
            return node.getAlias();
        }
    }

    /**
     * Removes the given node from the list.
     * 
     * @param taskName
     *            name of the node to remove
     * @return true if the task was found
     */
    private boolean removeTask(String taskName)
    {
        synchronized (bootloaderNode)
        {
            Node node = bootloaderNode.getNode(taskName);
            if (node == null)
            {
                return false;
            }

            bootloaderNode.removeNode(node);
            return true;
        }
    }

    /**
     * Removes all task from the list.
     */
    private void removeAllTask()
    {
        synchronized (bootloaderNode)
        {
            bootloaderNode.removeAllNode();
        }
    }

    /**
     * Moves the given task node to the new position.
     * 
     * @param srcTaskName
     *            name of the node to move
     * @param dstTaskName
     *            name of the node at the target position
     * @return true if the task was found
     */
    private boolean moveTask(String srcTaskName, String dstTaskName)
    {
        synchronized (bootloaderNode)
        {
            TaskNode src = (TaskNode)bootloaderNode.getNode(srcTaskName);
            TaskNode dst = (TaskNode)bootloaderNode.getNode(dstTaskName);
            if (src == null || dst == null)
            {
                return false;
            }

            src.exchange(dst);
            return true;
        }
    }

    /**
     * Runs the given task.
     * 
     * @param taskName
     *            name of the task to run
     * @return true if the task was started
     * @throws IllegalArgumentException
     *             throws when there is a problem with the argument
     */
    private boolean runTask(String taskName) throws IllegalArgumentException
    {
        synchronized (bootloaderNode)
        {
            TaskNode node = (TaskNode)bootloaderNode.getNode(taskName);
            if (node == null)
            {
                throw new IllegalArgumentException("Task not found! " + taskName);
            }

            Client client = clientList.getClient(owner);
            if (client == null)
            {
                throw new IllegalArgumentException("Client not found!");
            }

            if (client.getPackage() == null)
            {
                throw new IllegalArgumentException("No package loaded!");
            }

            BootloadTask task = generateTask(node, client.getRemote());
            nodeSelector.clearAssociations();
            nodeSelector.addAssociation(task, node.getAlias());
            node.resetStatus();
            if (task.getType().equals(BootloadTaskType.SYNC))
            {
                node.setStatus(BootloadTaskStatus.SUCCEEDED);
            }

            try
            {
                session = BootloaderFactory.getInstance().runTask(client.getPackage(), new TCPConsoleUserInterface(UPBSWMain.getApplicationInformation(), nodeSelector), task);
            }
            catch (IllegalArgumentException e)
            {
                // Session stays null, reported as a failed start below
            }

            if (session == null)
            {
                return false;
            }

            session.addListener(sessionListener);
            sessionListener.setBootloaderClient(client);
            return true;
        }
    }

    /**
     * Runs all tasks.
     * 
     * @return true if the tasks were started
     * @throws IllegalArgumentException
     *             throws when there is a problem with the argument
     */
    private boolean runAllTask() throws IllegalArgumentException
    {
        synchronized (bootloaderNode)
        {
            Client client = clientList.getClient(owner);
            if (client == null)
            {
                throw new IllegalArgumentException("Client not found!");
            }

            if (client.getPackage() == null)
            {
                throw new IllegalArgumentException("No package loaded!");
            }

            BootloadTask[] taskList = new BootloadTask[bootloaderNode.getNodeCount()];
            nodeSelector.clearAssociations();

            for (int i = 0; i < taskList.length; i++)
            {
                TaskNode node = (TaskNode)bootloaderNode.getNode(i);
                BootloadTask task = generateTask(node, client.getRemote());
                taskList[i] = task;
                nodeSelector.addAssociation(task, node.getAlias());
                node.resetStatus();
                if (task.getType().equals(BootloadTaskType.SYNC))
                {
                    node.setStatus(BootloadTaskStatus.SUCCEEDED);
                }
            }

            try
            {
                session = BootloaderFactory.getInstance().runAllTask(client.getPackage(), new TCPConsoleUserInterface(UPBSWMain.getApplicationInformation(), nodeSelector), taskList);
            }
            catch (BootloaderClaimException e)
            {
                // The bootloader is aready claimed
            }

            if (session == null)
            {
                return false;
            }

            session.addListener(sessionListener);
            sessionListener.setBootloaderClient(client);
            return true;
        }
    }

    /**
     * Aborts the current session.
     * 
     * @return true if the session can be aborted
     */
    private boolean abort()
    {
        synchronized (bootloaderNode)
        {
            BootloaderSession current = session;
            if (current == null)
            {
                return false;
            }
            current.abort();
            return true;
        }
    }

    /**
     * Generates a task with dynamic actions and options.
     * 
     * @param node
     *            reference to the task node
     * @param remote
     *            reference to the remote connection
     * @return generated task
     */
    private BootloadTask generateTask(TaskNode node, Remote remote)
    {
        BootloadTaskWithActions task = new BootloadTaskWithActions(node.getTaskType(), node.getDeviceNode(), node.getOptions(), null);

        if (remote != null )
        {
            if ( !task.isDeviceNodeEmpty() )
            {
                generatePreAction(task, remote);
                generatePostAction(task, remote);
            }
        }

        if (node.getOptions().contains(OPTION_DEVICE_INFO))
        {
            task.setInformationAcquisitor(new InformationAcquisitor());
        }

        return task;
    }

    /**
     * Adds pre-run actions to the task in function of target.
     * 
     * @param task
     *            reference to the task
     * @param remote
     *            reference to the remote connection
     */
    private void generatePreAction(BootloadTaskWithActions task, Remote remote)
    {
        if ( task.containsOption(OPTION_AM18XX) )
        {
            return;
        }

        String deviceNode = task.getDeviceNode().toUpperCase();
        switch (task.getType())
        {
        case INSTALL:
            task.addPreRunAction(RemoteBootloadTaskAction.createEnterSerialBootloadModeAction(remote, new RemoteBoard(task.getDeviceNode())));
            break;
        case PRODUCTION:
        case UPDATE:
            if (!deviceNode.equals(DEVICE_SBC))
            {
                task.addPreRunAction(RemoteBootloadTaskAction.createEnterEthernetBootloadModeAction(remote, new RemoteBoard(task.getDeviceNode())));
            }
            break;

        default:
            break;

        }
    }

    /**
     * Adds post-run actions to the task in function of target.
     * 
     * @param task
     *            reference to the task
     * @param remote
     *            reference to the remote connection
     */
    private void generatePostAction(BootloadTaskWithActions task, Remote remote)
    {
        String deviceNode = task.getDeviceNode().toUpperCase();
        if (deviceNode.startsWith(mountDevice))
        {
            task.addPostRunAction(RemoteBootloadTaskAction.createWaitForLinkAction(remote, new RemoteBoard(deviceNode)));
        }
        else if (deviceNode.startsWith(DEVICE_LSCB) && BootloadTaskType.UPDATE.equals(task.getType()))
        {
            task.addPostRunAction(RemoteBootloadTaskAction.createResetAndWaitForStatusAction(remote, new RemoteBoard(deviceNode), DeviceStatus.OPERATIONAL));
        }
        else if (!task.containsOption(OPTION_AM18XX))
        {
            if (!deviceNode.equals(DEVICE_SBC))
            {
                task.addPostRunAction(RemoteBootloadTaskAction.createResetAction(remote, new RemoteBoard(deviceNode)));
            }
        }
    }

    /**
     * Client list callback.
     * 
     */
    private class BootloaderClientListener implements ClientListListener
    {

        @Override
        public void clientConnected(Client client)
        {
        }

        @Override
        public void clientDisconnected(Client client)
        {
            if (owner != null && owner.equals(client.getAcceessId()))
            {
                setOwner(null);
            }
        }

    }

    /**
     * Delegate for the service callbacks.
     * 
     */
    private class BootloaderDelegate implements BootloaderNode.BootloaderActions
    {

        @Override
        public void claim(AccessID accessId, boolean claim) throws MethodException
        {
            if (owner != null && !owner.equals(accessId))
            {
                throw new MethodException("Access denied!");
            }

            setOwner(claim ? accessId : null);
        }

        @Override
        public String addTask(BootloadTaskType type, String deviceNode, String[] options) throws MethodException
        {
            if (!isModificationAllowed())
            {
                throw new MethodException("Modification is not allowed while bootloader is running!");
            }

            BootloadTaskOptions o = new BootloadTaskOptions();
            o.setAll(options);
            return Bootloader.this.addTask(type, deviceNode, o.toString());
        }

        @Override
        public String addSyncTask(int syncTime) throws MethodException
        {
            if (!isModificationAllowed())
            {
                throw new MethodException("Modification is not allowed while bootloader is running!");
            }

            return Bootloader.this.addTask(BootloadTaskType.SYNC, "SYNC", Integer.toString(syncTime));
        }

        @Override
        public void removeTask(String taskName) throws MethodException
        {
            if (!isModificationAllowed())
            {
                throw new MethodException("Modification is not allowed while bootloader is running!");
            }

            if (!Bootloader.this.removeTask(taskName))
            {
                throw new MethodException("Task not found!");
            }
        }

        @Override
        public void removeAllTask() throws MethodException
        {
            if (!isModificationAllowed())
            {
                throw new MethodException("Modification is not allowed while bootloader is running!");
            }

            Bootloader.this.removeAllTask();
        }

        @Override
        public void moveTask(String srcTaskName, String dstTaskName) throws MethodException
        {
            if (!isModificationAllowed())
            {
                throw new MethodException("Modification is not allowed while bootloader is running!");
            }

            if (!Bootloader.this.moveTask(srcTaskName, dstTaskName))
            {
                throw new MethodException("Task not found!");
            }
        }

        @Override
        public void run(String taskName) throws MethodException
        {
            if (!isClaimed())
            {
                throw new MethodException("Bootloader is not claimed!");
            }
            if (!isModificationAllowed())
            {
                throw new MethodException("Another bootloader session is in progress!");
            }

            try
            {
                if (!runTask(taskName))
                {
                    throw new MethodException("Failed to start bootloader!");
                }
            }
            catch (IllegalArgumentException e)
            {
                throw new MethodException(e.getMessage());
            }
        }

        @Override
        public void runAll() throws MethodException
        {
            if (!isClaimed())
            {
                throw new MethodException("Bootloader is not claimed!");
            }
            if (!isModificationAllowed())
            {
                throw new MethodException("Another bootloader session is in progress!");
            }

            try
            {
                if (!runAllTask())
                {
                    throw new MethodException("Failed to start bootloader!");
                }
            }
            catch (IllegalArgumentException e)
            {
                throw new MethodException(e.getMessage());
            }
        }

        @Override
        public void abort() throws MethodException
        {
            if (!isClaimed())
            {
                throw new MethodException("Bootloader is not claimed!");
            }

            if (isModificationAllowed())
            {
                throw new MethodException("No bootloader session is in progress!");
            }

            if (!Bootloader.this.abort())
            {
                throw new MethodException("Failed to abort bootloader!");
            }
        }

    }

    /**
     * Task node selector.
     * 
     */
    private class BootloaderTaskNodeSelector implements TCPConsoleUserInterface.TaskNodeSelector
    {
        /**
         * Associates every task to the alias of the corresponding node.
         */
        private HashMap<BootloadTask, String> taskMap;

        /**
         * Constructor.
         */
        public BootloaderTaskNodeSelector()
        {
            taskMap = new HashMap<>();
        }

        /**
         * Clears all associated tasks and node alias.
         */
        public void clearAssociations()
        {
            taskMap.clear();
        }

        /**
         * Adds a new assoaciation in the map.
         * 
         * @param task
         *            reference to the task
         * @param nodeAlias
         *            alias of the corresponding node
         */
        public void addAssociation(BootloadTask task, String nodeAlias)
        {
            taskMap.put(task, nodeAlias);
        }

        @Override
        public TaskNode selectTaskNode(BootloadTask task)
        {
            return (TaskNode)bootloaderNode.getNode(taskMap.get(task));
        }

    }

    /**
     * Listener for the bootloader session.
     * 
     */
    private class SessionListener implements BootloaderSessionListener
    {
        /**
         * Reference to the client which started the bootloader, can be null.
         */
        private Client bootloaderClient;

        /**
         * Sets the bootloader client.
         * 
         * @param bootloaderClient
         *            reference of the client, can be null
         */
        public void setBootloaderClient(Client bootloaderClient)
        {
            this.bootloaderClient = bootloaderClient;
        }

        @Override
        public void sessionStarted()
        {
            bootloaderNode.setStatus(BootloaderStatus.RUNNING);
            if (bootloaderClient != null)
            {
                bootloaderClient.setBootloadOwner(true);
            }
        }

        @Override
        public void sessionFinished(boolean isSuccess)
        {
            bootloaderNode.setStatus(owner == null ? BootloaderStatus.READY : BootloaderStatus.CLAIMED);
            session.removeListener(sessionListener);
            session = null;
            if (bootloaderClient != null)
            {
                bootloaderClient.setBootloadOwner(false);
            }
            bootloaderClient = null;
        }

    }

}

/*
 * Publishes the bootloader as a tree node with a Status property, an Owner property and nine
 * callable methods: claim, add, add sync, remove, remove all, move, run, run all and abort. Each
 * method checks its argument count, converts or validates its arguments, and then delegates to the
 * BootloaderActions callback given to the constructor. The reply is either the callback's string
 * or "OK". State flows back in through the package-private setStatus and setOwner. setOwner moves
 * READ_WRITE from the old owner to the new one on every method and on every child TaskNode.
 */
package quasalor.upbsw.tcpdaemon.server.bootloader;

import java.util.Arrays;

import quasalor.protocol.server.lw3.access.AccessID;
import quasalor.protocol.server.lw3.access.Rights;
import quasalor.protocol.server.lw3.tree.Method;
import quasalor.protocol.server.lw3.tree.MethodException;
import quasalor.protocol.server.lw3.tree.Node;
import quasalor.upbsw.GUI.datamodel.task.BootloadTaskType;
import quasalor.upbsw.tcpdaemon.server.clients.ClientsNode;

/**
 * Represents the bootloader node.
 *
 */

public class BootloaderNode extends Node {

    /**
     * Name under which this node is created, passed to the Node constructor.
     */
    public final static String NODE_ALIAS = "BOOTLOADER";

    /**
     * The PROP and METH strings are the names the properties and methods are registered under, so
     * renaming one changes what clients must call; the DESC strings are what each reports as its
     * description.
     */
    private final static String PROP_STATUS = "Status";
    private final static String DESC_STATUS = "The overall status of the bootloader";

    private final static String PROP_OWNER = "Owner";
    private final static String DESC_OWNER = "The owner of the bootloader";

    private final static String METH_CLAIM = "claim";
    private final static String DESC_CLAIM = "[bool<claim>] Claim or release the bootloader for the current client";

    private final static String METH_ADD = "addTask";
    private final static String DESC_ADD = "[<taskType>, <deviceNode>, <options>] Add a task for the list";

    private final static String METH_ADD_SYNC = "addSyncTask";
    private final static String DESC_ADD_SYNC = "[int<syncTime>] Add a synchronization task for the list";

    private final static String METH_REMOVE = "removeTask";
    private final static String DESC_REMOVE = "[<taskName>] Remove a task from the list";

    private final static String METH_REMOVE_ALL = "removeAllTask";
    private final static String DESC_REMOVE_ALL = "[] Remove all task from the list";

    private final static String METH_MOVE = "moveTask";
    private final static String DESC_MOVE = "[<sourceTaskName>, <destinationTaskName>] Move a task to the specified task on the list";

    private final static String METH_RUN = "run";
    private final static String DESC_RUN = "[<taskName>] Run the specified task";

    private final static String METH_RUN_ALL = "runAll";
    private final static String DESC_RUN_ALL = "[] Run all task";

    private final static String METH_ABORT = "abort";
    private final static String DESC_ABORT = "[] Abort all running tasks";

    // ======================================

    private BootloaderActions bootloaderActions;

    // ======================================

    /**
     * By default the owner has read-write and all others have read access to each node and property.
     */
    BootloaderNode(BootloaderActions bootloaderActions){
        super(NODE_ALIAS);
        // The node-level default is READ for every client; write access to the methods is added
        // per client only in setOwner.
        access.setDefaultRights(Rights.READ);

        this.bootloaderActions = bootloaderActions;

        // Status starts as the lowercased READY value, and setStatus writes the same lowercase
        // form, so both paths produce one format.
        addProperty(PROP_STATUS, Bootloader.BootloaderStatus.READY.toString().toLowerCase(), true).setDescription(DESC_STATUS);
        // An empty Owner means unclaimed; setOwner writes the same empty string back when the
        // bootloader is released.
        addProperty(PROP_OWNER, "", true).setDescription(DESC_OWNER);

        // Each method is a non-static inner class, so its call can reach this node's
        // bootloaderActions.
        addMethod(new ClaimMethod());
        addMethod(new AddMethod());
        addMethod(new AddSyncMethod());
        addMethod(new RemoveMethod());
        addMethod(new RemoveAllMethod());
        addMethod(new MoveMethod());
        addMethod(new RunMethod());
        addMethod(new RunAllMethod());
        addMethod(new AbortMethod());
    }

    /**
     * Sets a new status to the bootloader.
     * @param newStatus The new status to set.
     */
    void setStatus(Bootloader.BootloaderStatus newStatus){
        // Lowercasing matches the constructor's form, e.g. a status whose toString is READY is
        // stored as ready.
        getProperty(PROP_STATUS).setValue(newStatus.toString().toLowerCase());
    }

    /**
     * Changes the owner access right of the whole bootloader tree.
     * @param oldOwner The id of the old owner or null if there was no old owner.
     * @param newOwner The id of the new owner or null if the bootloader is released.
     */
    void setOwner(AccessID oldOwner, AccessID newOwner) {
        // A null new owner means release and clears the property to the empty string; otherwise
        // the property holds the client name generated from the AccessID.
        getProperty(PROP_OWNER).setValue(newOwner == null ? "" : ClientsNode.generateClientName(newOwner));

        // The walk over child nodes holds the nodes lock; only TaskNode children get the owner
        // change, and other child types are skipped.
        synchronized (nodes) {
            for (Node node : nodes) {
                if(node instanceof TaskNode){
                    ((TaskNode) node).setOwner(oldOwner, newOwner);
                }
            }
        }

        for (Method method : methods) {
            // The old owner is cleared before the new one is granted, which matters when both are
            // the same client: the grant comes last, so reclaiming still ends with READ_WRITE
            // rather than no explicit right.
            method.setAccess(oldOwner, null);
            method.setAccess(newOwner, Rights.READ_WRITE);
        }
    }

    // ======================================

    /**
     * Claim or release the bootloader.
     */
    private class ClaimMethod extends Method{
        public ClaimMethod() {
            super(METH_CLAIM);
        }

        @Override
        public String call(Node sender, String[] arguments, AccessID accessId) throws MethodException {
            // The one argument goes through convertArgumentToBool: true claims and false releases
            // on behalf of the caller's AccessID.
            checkArgumentCount(arguments, 1);
            bootloaderActions.claim(accessId, convertArgumentToBool(arguments[0]));
            return "OK";
        }

        @Override
        public String getDescription(Node sender) {
            return DESC_CLAIM;
        }
    }

    /**
     * Add a task to the list.
     */
    private class AddMethod extends Method{
        public AddMethod() {
            super(METH_ADD);
            // Like every method below except claim, this one defaults to READ; only the client
            // passed to setOwner gets READ_WRITE.
            access.setDefaultRights(Rights.READ);
        }

        @Override
        public String call(Node sender, String[] arguments, AccessID accessId) throws MethodException {
            // Needs the task type and the target device node; any arguments after those two are
            // collected as task options.
            checkArgumentCount(arguments, 2);

            // validate returns null for an unknown type, which becomes an error naming the raw
            // argument; otherwise its returned string is what parseString turns into a
            // BootloadTaskType.
            String type = TaskTypeValidator.validate(arguments[0]);
            if(type == null){
                throw new MethodException("Invalid task type: " + arguments[0]);
            }

            // Defaults to an empty array, so the callback does not get null options from this
            // path; e.g. arguments [type, dev, a, b] yield options [a, b].
            String[] options = new String[]{};
            if (arguments.length > 2) {
                options = Arrays.copyOfRange(arguments, 2, arguments.length);
            }

            // The callback's string is returned to the client as is, unlike most methods here,
            // which reply OK.
            return bootloaderActions.addTask(BootloadTaskType.parseString(type), arguments[1], options);
        }

        @Override
        public String getDescription(Node sender) {
            return DESC_ADD;
        }
    }

    /**
     * Add a sync task to the list.
     */
    private class AddSyncMethod extends Method{
        public AddSyncMethod() {
            super(METH_ADD_SYNC);
            access.setDefaultRights(Rights.READ);
        }

        @Override
        public String call(Node sender, String[] arguments, AccessID accessId) throws MethodException {
            checkArgumentCount(arguments, 1);

            // The sync time must convert with convertArgumentToInt, and the callback's string
            // becomes the reply.
            return bootloaderActions.addSyncTask(convertArgumentToInt(arguments[0]));
        }

        @Override
        public String getDescription(Node sender) {
            return DESC_ADD_SYNC;
        }
    }

    /**
     * Removes a task from the list.
     */
    private class RemoveMethod extends Method{
        public RemoveMethod() {
            super(METH_REMOVE);
            access.setDefaultRights(Rights.READ);
        }

        @Override
        public String call(Node sender, String[] arguments, AccessID accessId) throws MethodException {
            checkArgumentCount(arguments, 1);
            // The task name is passed through unchanged; OK is returned only if the callback
            // returns without throwing.
            bootloaderActions.removeTask(arguments[0]);
            return "OK";
        }

        @Override
        public String getDescription(Node sender) {
            return DESC_REMOVE;
        }
    }

    /**
     * Removes all task from the list.
     */
    private class RemoveAllMethod extends Method{
        public RemoveAllMethod() {
            super(METH_REMOVE_ALL);
            access.setDefaultRights(Rights.READ);
        }

        @Override
        public String call(Node sender, String[] arguments, AccessID accessId) throws MethodException {
            // There is no argument check, so any arguments sent are ignored; the same holds for
            // runAll and abort.
            bootloaderActions.removeAllTask();
            return "OK";
        }

        @Override
        public String getDescription(Node sender) {
            return DESC_REMOVE_ALL;
        }
    }

    /**
     * Move a task in the list.
     */
    private class MoveMethod extends Method{
        public MoveMethod() {
            super(METH_MOVE);
            access.setDefaultRights(Rights.READ);
        }

        @Override
        public String call(Node sender, String[] arguments, AccessID accessId) throws MethodException {
            checkArgumentCount(arguments, 2);
            // The first argument is the source and the second the destination, matching the order
            // of moveTask's parameters.
            bootloaderActions.moveTask(arguments[0], arguments[1]);
            return "OK";
        }

        @Override
        public String getDescription(Node sender) {
            return DESC_MOVE;
        }
    }

    /**
     * Runs a single task.
     */
    private class RunMethod extends Method{
        public RunMethod() {
            super(METH_RUN);
            access.setDefaultRights(Rights.READ);
        }

        @Override
        public String call(Node sender, String[] arguments, AccessID accessId) throws MethodException {
            checkArgumentCount(arguments, 1);
            // A MethodException from the callback propagates out of call instead of the OK reply.
            bootloaderActions.run(arguments[0]);
            return "OK";
        }

        @Override
        public String getDescription(Node sender) {
            return DESC_RUN;
        }
    }

    /**
     * Runs all task.
     */
    private class RunAllMethod extends Method{
        public RunAllMethod() {
            super(METH_RUN_ALL);
            access.setDefaultRights(Rights.READ);
        }

        @Override
        public String call(Node sender, String[] arguments, AccessID accessId) throws MethodException {
            bootloaderActions.runAll();
            return "OK";
        }

        @Override
        public String getDescription(Node sender) {
            return DESC_RUN_ALL;
        }
    }

    /**
     * Stops all the running bootloader tasks.
     */
    private class AbortMethod extends Method{
        public AbortMethod() {
            super(METH_ABORT);
            access.setDefaultRights(Rights.READ);
        }

        @Override
        public String call(Node sender, String[] arguments, AccessID accessId) throws MethodException {
            bootloaderActions.abort();
            return "OK";
        }

        @Override
        public String getDescription(Node sender) {
            return DESC_ABORT;
        }
    }

    // ======================================

    interface BootloaderActions{
        /**
         * Callbacks the node delegates to; a MethodException thrown by any of them propagates out
         * of the calling method's call.
         */
        void claim(AccessID accessID, boolean claim) throws MethodException;
        String addTask(BootloadTaskType taskType, String target, String[] arguments) throws MethodException;
        String addSyncTask(int time) throws MethodException;
        void removeTask(String taskName) throws MethodException;
        void removeAllTask() throws MethodException;
        void moveTask(String sourceTask, String destinationTask) throws MethodException;
        void run(String taskName) throws MethodException;
        void runAll() throws MethodException;
        void abort() throws MethodException;
    }

}

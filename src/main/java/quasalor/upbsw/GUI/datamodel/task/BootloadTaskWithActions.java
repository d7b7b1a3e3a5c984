package quasalor.upbsw.GUI.datamodel.task;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Represents a {@link quasalor.upbsw.GUI.datamodel.task.BootloadTask}, but instead of focusing
 * on the main action (bootloader upgrade), the class focuses on the different actions that have to be
 * run before/after. The {@link quasalor.upbsw.GUI.datamodel.task.BootloadTaskAction#UPGRADE_ACTION}
 * is the main action.
 *
 */
public class BootloadTaskWithActions extends BootloadTask {

    /**
     * the ordered list of actions; the upgrade action separates the actions that come before it
     * from the actions that come after it
     */
    private ArrayList<BootloadTaskAction> actions;

    /**
     * if the key of the map is to be processed/prepared, the value of that key should be fetched
     * and its output should be sent to the key as input
     */
    private HashMap<BootloadTaskAction, BootloadTaskAction> links;

    /**
     * Initializes empty task object.
     */
    public BootloadTaskWithActions() {
        super();
        init();
    }

    /**
     * Initialize task object.
     *
     * @param type the type of task
     * @param deviceNode the node device
     * @param options the semicolon separated input options
     * @param log the log
     */
    public BootloadTaskWithActions(BootloadTaskType type,String deviceNode,String options,String log) {
        super(type,deviceNode,options,log);
        init();
    }

    /**
     * Initialize task object.
     *
     * @param type the type of task
     * @param deviceNode the node device
     * @param options the array of options
     * @param log the log
     */
    public BootloadTaskWithActions(BootloadTaskType type,String deviceNode,String[] options,String log) {
        super(type,deviceNode,options,log);
        init();
    }

    /**
     * Initializes internal data: adds the bootloader action along the actions.
     */
    private void init() {
        actions = new ArrayList<>();
        links = new HashMap<>();

        actions.add(BootloadTaskAction.UPGRADE_ACTION);
    }

    /**
     * Adds a new before-upgrade action to the task, directly in front of the upgrade action.
     *
     * @param action the action that has to be added
     * @return the index where the action was inserted, or -1 if the action is not set
     */
    public int addPreRunAction(BootloadTaskAction action) {
        // Finds the upgrade action and inserts in its place, moving it one step right. Pre-run
        // actions therefore keep their insertion order. [A, UPGRADE] plus B gives [A, B, UPGRADE]
        // and returns 1.
        int index = -1;
        if(action != null) {
            do {
                index++;
            } while(!getAction(index).equals(BootloadTaskAction.UPGRADE_ACTION));

            actions.add(index, action);
        }

        return index;
    }

    /**
     * Adds a new after-upgrade action to the end of the task.
     *
     * @param action the action that has to be added
     * @return the index where the action was inserted, or -1 if the action is not set
     */
    public int addPostRunAction(BootloadTaskAction action) {
        int index = -1;
        if(action != null) {
            // Appends after the upgrade action and after any earlier post-run actions.
            index = getActionCount();
            actions.add(index, action);
        }

        return index;
    }

    /**
     * Link two actions. When the dst action is prepared, the output of the src action becomes
     * the input of the dst action.
     *
     * @param dst the destination action
     * @param src the source action
     */
    public void linkActions(BootloadTaskAction dst, BootloadTaskAction src) {
        // Each destination has one source, so linking the same destination again replaces the
        // earlier source.
        links.put(dst,src);
    }

    /**
     * Returns the number of actions (upgrade action included).
     *
     * @return the number of steps
     */
    public int getActionCount() {
        return actions.size();
    }

    /**
     * Returns the action at the given step index.
     *
     * @param step the step index
     * @return the action
     */
    public BootloadTaskAction getAction(int step) {
        // A step outside 0 to getActionCount()-1 throws IndexOutOfBoundsException.
        return actions.get(step);
    }

    /**
     * Prepare the action behind the step index. If the action is linked to a source action, the
     * output of the source action is set as its input.
     *
     * @param step the step of the specific action (can be found using the {@link #getActionCount()} method)
     * @return the action that has been prepared
     * @throws BootloadTaskActionException in case an error occurs
     */
    public BootloadTaskAction prepareAction(int step) throws BootloadTaskActionException {
        BootloadTaskAction action = actions.get(step);
        // Only this action's own link is looked up. The source's output is read at this moment,
        // and a link to UPGRADE_ACTION passes null as input.
        BootloadTaskAction prevAction = links.get(action);

        if(prevAction != null) {
            action.setInput(prevAction.getOutput());
        }

        return action;
    }
}

/*
 * Drives a bootload task's status and its attached actions through the user interface lifecycle.
 * setupTask stores the task and sets its first status; startInternal then marks it RUNNING and
 * runs the actions placed before the UPGRADE_ACTION marker, and finishInternal runs the actions
 * after the marker only when the run succeeded, ending in SUCCEEDED or FAILED. Subclasses decide
 * where status changes go by implementing setTaskStatus. runAction executes one action and turns
 * its message output into log entries and confirmations.
 */
package quasalor.upbsw.GUI.datamodel.ui;

import quasalor.bootloaders.ApplicationInformation;
import quasalor.upbsw.GUI.datamodel.task.BootloadTask;
import quasalor.upbsw.GUI.datamodel.task.BootloadTaskAction;
import quasalor.upbsw.GUI.datamodel.task.BootloadTaskActionData;
import quasalor.upbsw.GUI.datamodel.task.BootloadTaskActionException;
import quasalor.upbsw.GUI.datamodel.task.BootloadTaskStatus;
import quasalor.upbsw.GUI.datamodel.task.BootloadTaskType;
import quasalor.upbsw.GUI.datamodel.task.BootloadTaskWithActions;
import quasalor.upbuserinterface.UserInterface;

public abstract class TaskHandlerUserInterface extends UserInterface
{
	/**
	 * Set by setupTask; while it is null the instanceof checks fail and no actions run.
	 */
	protected BootloadTask task;
	
	protected TaskHandlerUserInterface(ApplicationInformation appInfo)
	{
		super(appInfo);
	}
	
	public void setupTask(BootloadTask task)
	{
		this.task = task;
		
		// A sync task should already be finished at this point.
		
		if (BootloadTaskType.SYNC.equals(task.getType()))
			setTaskStatus(BootloadTaskStatus.SUCCEEDED);
		else
			setTaskStatus(BootloadTaskStatus.READY);
	}
	
	protected abstract void setTaskStatus(BootloadTaskStatus status);
	
	/**
	 * Nothing beyond the RUNNING status happens when nop is set or the task carries no actions.
	 */
	@Override
	protected void startInternal(boolean nop)
	{
		setTaskStatus(BootloadTaskStatus.RUNNING);
		
		// Run prepare actions.
		if (!nop && task instanceof BootloadTaskWithActions)
		{
			// Starting i at -1 with a pre-increment visits indexes 0 to count-1. The first
			// UPGRADE_ACTION is prepared but not run and ends the loop, so with actions A, B,
			// UPGRADE, C only A and B run here.
			for (int i=-1; ++i < ((BootloadTaskWithActions) task).getActionCount(); )
			{
			    try
                {
                    BootloadTaskAction action = ((BootloadTaskWithActions) task).prepareAction(i);
    
                    if (action.equals(BootloadTaskAction.UPGRADE_ACTION))
                        break;
    
                    // A failed action aborts the whole run and no later action is prepared.
                    if (!runAction(action))
                        { setAborted(true); break; }
                }
                catch (BootloadTaskActionException e)
                {
                    showAndLogMessage(-2, "Preparing bootload task action failed", e.getMessage());
                    setAborted(true);
                    break;
                }
			}
		}
	}
	
	/**
	 * Cleanup runs only after a successful, non-nop run; a failing or throwing cleanup action
	 * turns the result into failure, which also decides the final status.
	 */
	@Override
    protected boolean finishInternal(boolean nop, boolean success)
	{
		// Run cleanup actions.
		if (success && !nop && task instanceof BootloadTaskWithActions)
		{
			// This loop only locates the marker with getAction, preparing nothing; i is left at
			// the marker's index, or at the action count if there is none.
			int i = -1;
			for (; ++i < ((BootloadTaskWithActions) task).getActionCount(); )
			{
				BootloadTaskAction action = ((BootloadTaskWithActions) task).getAction(i);
                
                if (action.equals(BootloadTaskAction.UPGRADE_ACTION))
                    break;
			}
			
			// Resumes one past the marker: with A, B, UPGRADE, C, D the marker sits at 2 and C and
			// D run. Without a marker i starts at the count and no cleanup action runs.
			for (; ++i < ((BootloadTaskWithActions) task).getActionCount(); )
			{
			    try
                {
    				BootloadTaskAction action = ((BootloadTaskWithActions) task).prepareAction(i);
    				
    				if (!runAction(action))
    					{ success = false; break; }
                }
                catch (BootloadTaskActionException e)
                {
                    showAndLogMessage(-2, "Preparing bootload task action failed", e.getMessage());
                    success = false;
                    break;
                }
			}
		}
		
		// Wrap up.
		setTaskStatus(success?
				BootloadTaskStatus.SUCCEEDED :
				BootloadTaskStatus.FAILED);
        
        return success;
	}
	
	/**
	 * Returns false only when the action throws or a plain warning is not confirmed; non-message
	 * output, SUCCESS, DETAILED_WARNING, SKIPPED and any other kind all let the run continue.
	 */
	protected boolean runAction(BootloadTaskAction action)
	{
        int POPUP_MAX_LINES = 4;
        try
        {
            showAndLogMessage(0, "Running bootload task action - " + action.getDescription(), null);
            action.runAction();

            BootloadTaskActionData data = action.getOutput();
            
            if (!(data instanceof BootloadTaskActionData.MessageBootloadTaskActionData))
                return true;
            
            switch (((BootloadTaskActionData.MessageBootloadTaskActionData) data).getType())
            {
                case SUCCESS:
                    showAndLogMessage(1, "Running bootload task action succeeded", null);
                    
                    if (((BootloadTaskActionData.MessageBootloadTaskActionData) data).getMessage() != null)
                        showAndLogMessage(0, "Action output", ((BootloadTaskActionData.MessageBootloadTaskActionData) data).getMessage());

                    return true;

                case WARNING:
                    showAndLogMessage(-1, "Running bootload task action completed with warning", ((BootloadTaskActionData.MessageBootloadTaskActionData) data).getMessage());

                    // Continuing requires the answer 1, which is also the value passed as the
                    // automatic answer.
                    if(getConfirmation(1, "Action completed with warning:\n" + ((BootloadTaskActionData.MessageBootloadTaskActionData) data).getMessage() + "\nDo you want to continue?", 1, true) != 1)
                        return false;

                    return true;
                    
                case DETAILED_WARNING:
                    // The log gets every detail line, with newlines turned into <br> breaks, while
                    // the popup gets at most POPUP_MAX_LINES of them.
                    showAndLogMessage(-1, "Running bootload task action completed with warning", ((BootloadTaskActionData.MessageBootloadTaskActionData) data).getMessage() + "<br>\n" + ((BootloadTaskActionData.MessageBootloadTaskActionData) data).getDetails().replace("\n", "<br>\n"));
                    
                    String[] warningDetailsLines = ((BootloadTaskActionData.MessageBootloadTaskActionData) data).getDetails().split("\n");
                    
                    StringBuilder warningDetails = new StringBuilder();
                    for (int i = 0; i < Math.min(POPUP_MAX_LINES, warningDetailsLines.length); i++)
                    	warningDetails.append(warningDetailsLines[i]).append("\n");
                    
                    // With six detail lines the popup shows the first four followed by "..." and a
                    // pointer to the update log.
                    if (warningDetailsLines.length > POPUP_MAX_LINES)
	                    {
	                    	warningDetails.append("...\n");
	                    	warningDetails.append("See more in the update log.\n");
	                    }
                    
                    // The answer is ignored, so a detailed warning never stops the run.
                    getConfirmation(0, ((BootloadTaskActionData.MessageBootloadTaskActionData) data).getMessage() + "\n" + warningDetails.toString(), 1, true);
                    
                    return true;
                
                case SKIPPED:
                    // It could be present not as error but at least a warning.
                    showAndLogMessage(-1, "Running bootload task action skipped", ((BootloadTaskActionData.MessageBootloadTaskActionData) data).getMessage());

                    return true;
                    
                default:
                    return true;
            }
        }
        catch (BootloadTaskActionException e)
        {
            showAndLogMessage(-2, "Running bootload task action failed", e.getMessage());
            
            return false;
        }
	}
}

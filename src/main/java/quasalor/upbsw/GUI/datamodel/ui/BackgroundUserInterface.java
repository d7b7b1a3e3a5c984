/*
 * Provides a bootloader user interface that shows as little as possible: only error messages and
 * important messages open dialogs, and tables, progress and transfer events are ignored. Dialogs
 * go through a UserInterfaceGraphicalElements helper built from the inherited firmware list and
 * are anchored to the owner component. Input, confirmation, firmware selection and variable
 * questionnaires are interactive unless the inherited quiet flag is set, in which case defaults
 * are returned or nothing is asked. Transfer and block transfer failures are passed to
 * showAndLogMessage with type -2, the type that showMessage treats as an error.
 */
package quasalor.upbsw.GUI.datamodel.ui;

import java.awt.Component;

import quasalor.bootloaders.ApplicationInformation;
import quasalor.firmwarepackage.node.FirmwarePackageNode;
import quasalor.gui.components.questionnaire.QuestionnaireDialog;
import quasalor.upbuserinterface.UserInterface;
import quasalor.utilities.logger.LwLogger;

public class BackgroundUserInterface extends UserInterface
{
	/**
	 * Parent component for every dialog opened here, passed unchanged to the helper and to the
	 * questionnaire.
	 */
	private Component              owner;
	private UserInterfaceGraphicalElements guiElements;
	
	/**
	 * The helper is created from whatever fwList holds once the super constructor has returned.
	 */
	public BackgroundUserInterface(ApplicationInformation appInfo, Component owner)
	{
		super(appInfo);
		
		this.owner = owner;
		this.guiElements = new UserInterfaceGraphicalElements(fwList);
	}
	
	@Override
	protected void startInternal(boolean nop)
	{
		// Nothing to do.
	}
	
	@Override
    protected boolean finishInternal(boolean nop, boolean success)
	{
	    // Just return the result.
	    return success;
	}
	
	/**
	 * Only type -2 is acted on: it is always logged as a bootloader error and, unless quiet, shown
	 * with an ERROR prefix; all other types are dropped, and details are never shown.
	 */
	@Override
	public void showMessage(int type, String message, String details)
	{
		// Show as little messages as possible: only errors are shown.
		
		switch (type)
		{
		case -2:
			
			LwLogger.logSwError("Bootloader error: " + message);
			
			if (!isQuiet)
				guiElements.showMessageDialog(owner, "ERROR: " + message, appInfo.getName(), type);
			
			break;
			
		default:
			
			break;
		}
	}
	
	/**
	 * Unlike showMessage this is not filtered by type: it is logged with type 0 and, unless quiet,
	 * shown in a dialog of type 0.
	 */
	@Override
	public void showImportantMessage(String message)
	{
		logMessage(0, message, null);
		
		if (!isQuiet)
			guiElements.showMessageDialog(owner, message, appInfo.getName(), 0);
	}
	
	@Override
	public void showTable(String title, String[] cell)
	{
	    // Tables are not shown.
	}
	
	/**
	 * Progress is not displayed.
	 * @param total The total expected number of blocks in a transaction (e.g. number of pages for memory page write options).
	 */
	@Override
	public void setTotalProgress(int total)
	{
		
	}
	
	@Override
	public void showProgress(int position, int length, String title, String info)
	{
		
	}
	
	
	/**
	 * In quiet mode the supplied value is returned and logged with type -1; otherwise the prompt
	 * reads "variable = ", preceded by the message and a blank line when one is given.
	 */
	@Override
	public String getInput(String variable, String value, String message)
	{
		// Log text.
		if (isQuiet)
		{
			logMessage(-1, "Quiet mode: default input value used!", variable + " = " + value);
			return value;
		}
		
		String msg = variable + " = ";
		if (message != null)
			msg = message + "\n\n" + msg;
		
		String ret = (String) guiElements.showInputDialog(owner, msg, "Input needed", -3, null, value);
		
		// The user may press "Cancel" button.
		if (ret == null)
			ret = value;
		
		return ret;
	}
	
	@Override
	public int getConfirmation(int type, String message, int autoReturn, boolean warning)
	{
		// Log text.
		logMessage(0, "Confirmation required: " + message, null);
		
		// Quiet mode returns autoReturn without a dialog, after the request was logged at type 0
		// and the automatic answer at type -1.
		if (isQuiet)
		{
			logMessage(-1, "Quiet mode: automatic confirmation!", message);
			return autoReturn;
		}
		
		// The warning flag selects the dialog's message type: -1 when true, 0 otherwise.
		return guiElements.showConfirmDialog(owner, message, "Confirmation", type, warning? -1 : 0);
	}	
	
    @Override
    public String getFirmware()
    {
        // No default firmware can be chosen here, so quiet mode returns null.
        if (isQuiet)
        {
            // Cannot determine default choice here. 
            return null;
        }
        else
        {
            // List firmware packages and let choose the user.
            return guiElements.showFirmwareList(owner, "Select a firmware");
        }
    }
    
    @Override
    public void getVariables(FirmwarePackageNode node)
    {
    	if (isQuiet)
    	{
    		// Nothing to ask in quiet mode.
    	}
    	else
    	{
    		// The instanceof check is false for a null node, so a null node opens no
    		// questionnaire.
    		if (node instanceof FirmwarePackageNode)
    		{
    			QuestionnaireDialog dialog = new QuestionnaireDialog();
    			dialog.setup(node, "board", false);
    			dialog.setVisible(owner, true);
    		}
    	}
    }    
    
    @Override
    public void transferStarted(String message)
    {
        
    }
    
    @Override
    public void transferEvent(int transferred, int total, String unit)
    {

    }

    @Override
    public void transferCompleted(int transferred, String unit)
    {

    }

    @Override
    public void transferFailed(String message, String details)
    {
        showAndLogMessage(-2, message, details);
    }
    
    @Override
    public void blockTransferStarted(String message)
    {
    
    }

    @Override
    public void blockErased(int transferred, int total)
    {

    }

    @Override
    public void blockProgrammed(int transferred, int total)
    {

    }

    @Override
    public void blockRead(int transferred, int total)
    {

    }

    @Override
    public void blockTransferCompleted(String message)
    {
        
    }

    @Override
    public void blockTransferFailed(String message, String details)
    {
        showAndLogMessage(-2, message, details);
    }
    
    /**
     * The copy keeps appInfo and owner and shares this instance's fwList reference.
     */
    @Override
    public UserInterface clone()
    {
    	BackgroundUserInterface ui = new BackgroundUserInterface(appInfo, owner);
    	ui.fwList = this.fwList;
    	return ui;
    }
    
    
}

/*
 * Reports bootloader activity for one of several concurrent workers as prefixed lines on standard
 * output. Each line starts with the name given at construction, so interleaved output can be told
 * apart. A class-wide lock keeps each message and its details together when workers print at once.
 * Progress and most transfer events are ignored, and only failures and block-transfer starts
 * produce output. Prompts always use Swing dialogs, and quiet mode returns defaults instead of
 * asking.
 */
package quasalor.upbuserinterface;

import javax.swing.JOptionPane;

import quasalor.bootloaders.ApplicationInformation;
import quasalor.firmwarepackage.node.FirmwarePackageNode;
import quasalor.gui.components.dialog.FilteredListDialog;
import quasalor.gui.components.questionnaire.QuestionnaireDialog;

//////////////////////////////////////////////////////////////////////////////////////////////////////
////                          ThreadConsoleUserInterface class                                    ////
//////////////////////////////////////////////////////////////////////////////////////////////////////


public class ThreadConsoleUserInterface extends UserInterface
{
	/**
	 * Static, so every instance shares one lock, unlike the per-instance lock in UserInterface.
	 */
	private static final Object sync = new Object();

	// class variables
	private String name;

	// constructor
	public ThreadConsoleUserInterface(ApplicationInformation appInfo, String name) 
	{
		super(appInfo);
		this.name = name;
	}

	// overridden methods
	
	@Override
	protected void startInternal(boolean nop)
	{
	}

	@Override
	protected boolean finishInternal(boolean nop, boolean success)
	{
		return success;
	}
	
	@Override
	public void showMessage(int type, String message, String details)
	{
		// Empty messages are dropped entirely, including their details.
		if(message.isEmpty())
			return;
		
		synchronized(sync)
		{		
			// handle messages
			switch(type)
			{
				// Each type gets a one-letter tag after the name, e.g. "W:" for warnings;
				// information uses a blank so the columns stay aligned.
				case UserInterface.MESSAGETYPE_ERROR:
					System.out.println(name+" E: "+message);
					break;

				case UserInterface.MESSAGETYPE_WARNING:
					System.out.println(name+" W: "+message);
					break;
					
				case UserInterface.MESSAGETYPE_SUCCESS:
					System.out.println(name+" S: "+message);
					break;

				case UserInterface.MESSAGETYPE_INFORMATION:
					System.out.println(name+"  : "+message);
					break;
			}

			// Details follow on their own line with a blank line after them, still inside the lock
			// so no other worker's line splits them.
			if(details != null && !details.isEmpty())
				System.out.println(details+"\n");
		}
	}
	
	@Override
	public void showImportantMessage(String message)
	{
		showAndLogMessage(UserInterface.MESSAGETYPE_INFORMATION, message, null);
	}
	
	/**
	 * Only a table titled "Firmware Information", in any case, is printed, as one information
	 * message whose details hold "name : value" lines. Other titles and null input print nothing.
	 */
	@Override
	public void showTable(String title, String[] cell)
	{
		if(title == null || cell == null)
			return;
		
		if(title.equalsIgnoreCase("Firmware Information"))
		{
			StringBuilder sb = new StringBuilder();
			
			// The loop steps i twice per pass, once in the body and once in the header, so it
			// walks pairs; an odd trailing name is printed without a value.
			for(int i=0; i<cell.length; i++)
			{
				sb.append(cell[i]);
				i++;
				
				if(i<cell.length)
					sb.append(" : "+cell[i]);
				
				sb.append("\n");
			}
			
			showMessage(UserInterface.MESSAGETYPE_INFORMATION, title, sb.toString());
			return;
		}
	}
	
	@Override
	public void setTotalProgress(int total)
	{
	}
	
	@Override
	public void showProgress(int position, int length, String title, String info)
	{
	}
	
	/**
	 * There is no headless fallback here; a cancelled dialog returns the default value.
	 */
	@Override
	public String getInput(String variable, String value, String message)
	{
		if(isQuiet)
		{
			showAndLogMessage(MESSAGETYPE_WARNING, "Quiet mode: default input value used!", variable+" = "+value);
			return value;
		}

		String msg = variable+" = ";

		if(message != null)
			msg = message+"\n\n"+msg;

		String ret = (String)JOptionPane.showInputDialog(null, msg, "Input needed", JOptionPane.QUESTION_MESSAGE, null, null, value);

		if(ret == null)
			ret = value;

		return ret;		
	}

	@Override
	public int getConfirmation(int type, String message, int autoReturn, boolean warning)
	{
		// log confirmation required
		logMessage(UserInterface.MESSAGETYPE_INFORMATION, "Confirmation required: "+message, null);

		// if quiet mode, then return automatically value
		if(isQuiet)
		{
			showAndLogMessage(UserInterface.MESSAGETYPE_WARNING, "Quiet mode: automatic confirmation!", message);

			return autoReturn;
		}

		// A closed dialog yields JOptionPane.CLOSED_OPTION, which the final switch reads as
		// cancel.
		int opt = JOptionPane.CANCEL_OPTION;

		switch(type)
		{
			case UserInterface.OPTION_TYPE_OK:
				JOptionPane.showMessageDialog(null, message, "Confirmation", warning ? JOptionPane.WARNING_MESSAGE : JOptionPane.INFORMATION_MESSAGE);
				opt = JOptionPane.YES_OPTION;	
				break;

			case UserInterface.OPTION_TYPE_YES_NO:
				opt = JOptionPane.showConfirmDialog(null, message, "Confirmation", JOptionPane.YES_NO_OPTION, warning ? JOptionPane.WARNING_MESSAGE : JOptionPane.QUESTION_MESSAGE);
				break;

			case UserInterface.OPTION_TYPE_YES_NO_CANCEL:
				opt = JOptionPane.showConfirmDialog(null, message, "Confirmation", JOptionPane.YES_NO_CANCEL_OPTION, warning ? JOptionPane.WARNING_MESSAGE : JOptionPane.QUESTION_MESSAGE);
				break;	

			default:
				return UserInterface.OPTION_RETURN_CANCEL;	
		}

		switch(opt)
		{
			case JOptionPane.YES_OPTION:
				return UserInterface.OPTION_RETURN_YES;
				
			case JOptionPane.NO_OPTION:
				return UserInterface.OPTION_RETURN_NO;

			case JOptionPane.CANCEL_OPTION:
			default:
				return UserInterface.OPTION_RETURN_CANCEL;
		}
	}
	
	/**
	 * Quiet mode returns null. Otherwise it lists a snapshot of the shared firmware list and
	 * returns the dialog's selection.
	 */
	@Override
	public String getFirmware()
	{
		if(isQuiet)
			return null;
		
		FilteredListDialog dialog = new FilteredListDialog();

		dialog.setDialogTitle("Select a firmware");
		dialog.setOptions(fwList.getFirmwares());
		dialog.setVisible(null, true);

		return dialog.getSelection();
	}
	
	@Override
	public void getVariables(FirmwarePackageNode node)
	{
		if(isQuiet)
			return;
		
        // The instanceof test also skips a null node.
        if(node instanceof FirmwarePackageNode)
        {
        	QuestionnaireDialog dialog = new QuestionnaireDialog();
        	dialog.setup(node, "board", false);
        	dialog.setVisible(true);		
        }
	}

	@Override
	public void transferStarted(String message) {
	}

	@Override
	public void transferEvent(int transfered, int total, String unit) {
	}

	@Override
	public void transferCompleted(int transfered, String unit) {
	}

	/**
	 * Failures are both printed and logged, while completed transfers stay silent.
	 */
	@Override
	public void transferFailed(String message, String details) {
		showAndLogMessage(MESSAGETYPE_ERROR, message, details);
	}

	@Override
	public void blockTransferStarted(String message) {
		showAndLogMessage(MESSAGETYPE_INFORMATION, message, null);
	}
	
	@Override
	public void blockErased(int block, int total) {
	}

	@Override
	public void blockProgrammed(int block, int total) {
	}

	@Override
	public void blockRead(int block, int total) {
	}

	@Override
	public void blockTransferCompleted(String message) {
	}

	@Override
	public void blockTransferFailed(String message, String details) {
		showAndLogMessage(MESSAGETYPE_ERROR, message, details);
	}
	
	@Override
	public UserInterface clone()
	{
		// The copy keeps the worker name and shares the firmware list.
		ThreadConsoleUserInterface ui = new ThreadConsoleUserInterface(appInfo, name);
		ui.fwList = fwList;
		return ui;
	}
}

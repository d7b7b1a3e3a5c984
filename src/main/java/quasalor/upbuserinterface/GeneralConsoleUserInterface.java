/*
 * Presents bootloader messages, prompts and progress on standard output. It uses Swing dialogs
 * when a graphics display is available and reads lines from standard input when the environment is
 * headless. Messages and transfer or block events feed a text progress bar whose state lives in
 * two fields, and any message or completion ends an open bar so the next text starts on a fresh
 * line. Prompts and confirmations in quiet mode return the caller's default without asking. Clones
 * share the firmware list but get their own progress state and reader.
 */
package quasalor.upbuserinterface;

import java.awt.GraphicsEnvironment;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

import javax.swing.JOptionPane;

import quasalor.bootloaders.ApplicationInformation;
import quasalor.firmwarepackage.node.FirmwarePackageNode;
import quasalor.gui.components.dialog.FilteredListDialog;
import quasalor.gui.components.questionnaire.QuestionnaireDialog;

//////////////////////////////////////////////////////////////////////////////////////////////////////
////                          GeneralConsoleUserInterface class                                   ////
//////////////////////////////////////////////////////////////////////////////////////////////////////


public class GeneralConsoleUserInterface extends UserInterface
{
	// constants
	private static final int PROGRESSBAR_LENGTH = 60;	// Length of terminal progress bar

	// class variables
	private boolean progressBarActive;
	/**
	 * Number of bar marks printed in the current bar; it reaches PROGRESSBAR_LENGTH when position
	 * equals length.
	 */
	private int progressBarPosition;
	/**
	 * Fixed at construction from AWT's headless check, and decides between dialogs and console
	 * reads in every prompt.
	 */
	private boolean hasDisplay;
	
	/**
	 * Created only when there is no display, so the console path through getStandardInput depends
	 * on hasDisplay being false.
	 */
	private BufferedReader reader;		
		
	// constructor
	public GeneralConsoleUserInterface(ApplicationInformation appInfo) 
	{
		super(appInfo);
	
		progressBarActive = false;
		progressBarPosition = 0;
		hasDisplay = !GraphicsEnvironment.isHeadless();
		
		if(!hasDisplay)
			reader = new BufferedReader(new InputStreamReader(System.in));	
	}

	// overridden methods
	
	@Override
	protected void startInternal(boolean nop)
	{
	}

	@Override
	protected boolean finishInternal(boolean nop, boolean success)
	{
		// No extra checks are made, so the caller's success flag passes through unchanged to
		// finish().
		return success;
	}
	
	/**
	 * An open bar is closed first so the message does not continue the line of marks. Errors are
	 * printed in a box and, outside quiet mode with a display, also shown in a dialog.
	 * MESSAGETYPE_QUESTION and unknown types print nothing.
	 */
	@Override
	public void showMessage(int type, String message, String details)
	{
		// end progress bar
		if(progressBarActive)
			endProgressBar();

		// handle messages
		switch(type)
		{
			case UserInterface.MESSAGETYPE_ERROR:
				printBox("ERROR: "+message, details);
				
				if(!isQuiet && hasDisplay)
					JOptionPane.showMessageDialog(null, "ERROR: "+message, appInfo.getName(), JOptionPane.ERROR_MESSAGE, null);
				break;

			case UserInterface.MESSAGETYPE_WARNING:
				// display warning
				System.out.println();
				System.out.println("WARNING: "+message);
				System.out.println();
				
				if(details != null)
					System.out.println(details);
				break;
				
			case UserInterface.MESSAGETYPE_SUCCESS:
				printBox("SUCCESS: "+message, null);
				break;

			case UserInterface.MESSAGETYPE_INFORMATION:
				System.out.println(message);
				break;
		}
	}
	
	@Override
	public void showImportantMessage(String message)
	{
		// In quiet mode or without a display, the message goes to the console and the log instead
		// of a blocking dialog.
		if(!isQuiet && hasDisplay)
			JOptionPane.showMessageDialog(null, message, appInfo.getName(), JOptionPane.INFORMATION_MESSAGE);
		else
			showAndLogMessage(UserInterface.MESSAGETYPE_INFORMATION, message, null);
	}
	
	/**
	 * Expects cell to hold name, value pairs at even and odd indices.
	 */
	@Override
	public void showTable(String title, String[] cell)
	{
		// search longest variable name
		int max = 0;

		// The first pass finds the widest name so the colons line up; e.g. with names "id" and
		// "board", max is 5 and "id" gets three padding spaces.
		for(int i=0; i<cell.length; i+=2)
		{
			if(cell[i].length() > max)
				max = cell[i].length();
		}
		
		// print table
		System.out.println(title);

		for(int i=0; i<cell.length; i+=2)
		{
			System.out.print(cell[i]);

			// add spaces...
			for(int pad=cell[i].length(); pad<max; pad++)
			{
				System.out.print(" ");
			}

			System.out.println(" : "+cell[i+1]);
		}	
	}
	
	@Override
	public void setTotalProgress(int total)
	{

	}
	
	/**
	 * A length of -1 means the size is unknown, and nothing is drawn. Each call prints marks until
	 * the printed share catches up with position; e.g. with length 200 and position 50, marks
	 * print while p*200/60 < 50, stopping at p = 15, a quarter of 60. The length > 0 guard stops a
	 * zero length from looping forever, since 0 < position would stay true.
	 */
	@Override
	public void showProgress(int position, int length, String title, String info)
	{
		// skip, if no length 
		if(length == -1)
			return;

		// create new progress bar if needed
		if(!progressBarActive)
			startProgressBar();

		// update progress bar
		while(length > 0 && ((progressBarPosition * length) / PROGRESSBAR_LENGTH) < position)
		{
			System.out.print("|");
			progressBarPosition++;
		}
	}
	
	/**
	 * Quiet mode returns value and logs a warning. A cancelled dialog gives null and an empty
	 * console line also falls back to value, so the result is null only when value is null.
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

		String ret = null;
		
		if(hasDisplay)
		{
			ret = (String)JOptionPane.showInputDialog(null, msg, "Input needed", JOptionPane.QUESTION_MESSAGE, null, null, value);
		}
		else
		{
			ret = getStandardInput("Input needed", msg, "Default value: "+value);

			// check if input readed
			if(ret == null || ret.isEmpty())
			{
				ret = value;
			}
		}
		
		if(ret == null)
			ret = value;

		return ret;
	}

	/**
	 * The request is logged first, even in quiet mode, where autoReturn is handed back as is.
	 * Otherwise the answer is held as a JOptionPane option and then mapped to an OPTION_RETURN
	 * constant.
	 */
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

		int opt = JOptionPane.CANCEL_OPTION;
		String ret;

		switch(type)
		{
			case UserInterface.OPTION_TYPE_OK:
				if(hasDisplay)
				{
					JOptionPane.showMessageDialog(null, message, "Confirmation", warning ? JOptionPane.WARNING_MESSAGE : JOptionPane.INFORMATION_MESSAGE);
				}
				else
				{
					// On the console, an OK confirmation waits for any line, even an empty one,
					// and always counts as yes.
					getStandardInput("Confirmation", message, null);
				}
				
				opt = JOptionPane.YES_OPTION;	
				break;

			case UserInterface.OPTION_TYPE_YES_NO:
				if(hasDisplay)
				{
					opt = JOptionPane.showConfirmDialog(null, message, "Confirmation", JOptionPane.YES_NO_OPTION, warning ? JOptionPane.WARNING_MESSAGE : JOptionPane.QUESTION_MESSAGE);
				}
				else
				{
					// parseConfirmation also accepts 'c' here, because it knows all three letters
					// whatever the option type.
					ret = getStandardInput("Confirmation", message, "y: yes, n: no");
					opt = parseConfirmation(ret, autoReturn);
				}
				break;

			case UserInterface.OPTION_TYPE_YES_NO_CANCEL:
				if(hasDisplay)
				{
					opt = JOptionPane.showConfirmDialog(null, message, "Confirmation", JOptionPane.YES_NO_CANCEL_OPTION, warning ? JOptionPane.WARNING_MESSAGE : JOptionPane.QUESTION_MESSAGE);
				}
				else
				{
					ret = getStandardInput("Confirmation", message, "y: yes, n: no, c: cancel");
					opt = parseConfirmation(ret, autoReturn);
				}
				break;	

			default:
				return UserInterface.OPTION_RETURN_CANCEL;	
		}

		// A closed dialog returns JOptionPane.CLOSED_OPTION (-1), which falls to the default
		// branch and reads as cancel.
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
	 * In quiet mode or without a display, null is returned. Otherwise the dialog lists a snapshot
	 * of the shared firmware list, and the selection is read before dispose releases the window.
	 */
	@Override
	public String getFirmware()
	{
		if(!isQuiet && hasDisplay)
		{
			FilteredListDialog dialog = new FilteredListDialog();
			dialog.setDialogTitle("Select a firmware");
			dialog.setOptions(fwList.getFirmwares());
			dialog.setVisible(null, true);
			
			String ret = null;
			
			ret = dialog.getSelection();
			
			dialog.dispose();
			
			return ret;
		}
		
		return null;		
	}
	
	/**
	 * Shown only with a display outside quiet mode; otherwise node is left untouched. The
	 * instanceof test also skips a null node.
	 */
	@Override
	public void getVariables(FirmwarePackageNode node)
	{
		if(!isQuiet && hasDisplay)
		{
            if(node instanceof FirmwarePackageNode)
            {
            	QuestionnaireDialog dialog = new QuestionnaireDialog();
            	dialog.setup(node, "board", false);
            	dialog.setVisible(true);		
            }
		}
	}
	
	// local functions
	
	private void printBox(String message, String details)
	{
		// display message
		System.out.println();

		// The border is the message length plus four, matching the "* " and " *" around the text.
		for(int i=0; i<message.length()+4; i++)
			System.out.print("*");

		System.out.println();
		System.out.println("* "+message+" *");

		for(int i=0; i<message.length()+4; i++)
			System.out.print("*");

		System.out.println();

		if(details != null)
			System.out.println(details);

		System.out.println();
	}

	/**
	 * Prints a scale of PROGRESSBAR_LENGTH dots between "0% " and " 100%". It then indents three
	 * spaces so the marks on the next line start under the first dot.
	 */
	private void startProgressBar()
	{
		// display progress bar base line
		System.out.println();
		System.out.print("0% ");
		for(int i=0; i<PROGRESSBAR_LENGTH; i++) System.out.print(".");
		System.out.println(" 100%");
		System.out.print("   ");

		// mark as active
		progressBarPosition = 0;
		progressBarActive = true;		
	}
	
	/**
	 * Prints two line breaks only when a bar is open, so a call with no bar prints nothing.
	 * Clearing the flag makes the next showProgress draw a new scale.
	 */
	private void endProgressBar()
	{
		// if progress bar active
		if(progressBarActive)
		{
			System.out.println();
			System.out.println();			
		}

		progressBarActive = false;
	}
	
	// maps console input to the JOptionPane option values
	private int parseConfirmation(String input, int autoReturn)
	{
		// Only the first character counts, case-insensitively, so "Yes" and "yEah" both mean yes.
		// Null, empty input or any other letter yields autoReturn.
		if(input == null || input.isEmpty())
		{
			return autoReturn;					
		}
		else
		{
			input = input.toLowerCase();
			switch(input.charAt(0))
			{
				case 'y':
					return JOptionPane.YES_OPTION;

				case 'n':
					return JOptionPane.NO_OPTION;
				
				case 'c':
					return JOptionPane.CANCEL_OPTION;

				default:
					return autoReturn;
			}
		}
	}
	
	/**
	 * Prints the prompt and reads one line. End of input and a read error both give null, which
	 * callers treat as no answer. It needs reader, which exists only in headless mode.
	 */
	private String getStandardInput(String title, String msg, String details)
	{
		System.out.println(title);
		System.out.println(msg);
		
		if(details != null)
			System.out.println(details);

		System.out.println("  > ");

		try
		{
			return reader.readLine();
		}
		catch(IOException e)
		{
			return null;
		}
	}


	@Override
	public void transferStarted(String message)
	{
	}

	@Override
	public void transferEvent(int transfered, int total, String unit)
	{
        // Transfers reuse the bar, with total acting as the length.
        showProgress(transfered, total, null, null);	
	}

	@Override
	public void transferCompleted(int transfered, String unit) {
		endProgressBar();
	}

	@Override
	public void transferFailed(String message, String details) {
		endProgressBar();
		showAndLogMessage(UserInterface.MESSAGETYPE_ERROR, message, details);
	}

	@Override
	public void blockTransferStarted(String message) {
		showAndLogMessage(UserInterface.MESSAGETYPE_INFORMATION, message, null);
	}
	@Override
	public void blockErased(int block, int total) {
		showProgress(block, total, null, "Block "+block+" erased.");
	}

	@Override
	public void blockProgrammed(int block, int total) {
		showProgress(block, total, null, "Block "+block+" programmed.");
	}

	@Override
	public void blockRead(int block, int total) {
		showProgress(block, total, null, "Block "+block+" read.");
	}

	@Override
	public void blockTransferCompleted(String message) {
		endProgressBar();
	}

	@Override
	public void blockTransferFailed(String message, String details) {
		endProgressBar();
		showAndLogMessage(UserInterface.MESSAGETYPE_ERROR, message, details);
	}
	
	@Override
	public UserInterface clone()
	{
		// The copy gets a fresh reader and progress state from the constructor, but it shares this
		// instance's firmware list object.
		GeneralConsoleUserInterface ui = new GeneralConsoleUserInterface(appInfo);
		ui.fwList = fwList;
		return ui;
	}
}

/*
 * Writes bootload task output into a read-only text area and shows modal dialogs for success,
 * error and warning messages. Progress becomes a line of dots that opens with "0% " and is closed
 * with " 100%" by the next message. sessionStarted clears the area and enables progress output.
 * Once a task reports progress of 100 or more, further dots are suppressed until the next session.
 */
package quasalor.upbsw.GUI.advanced.main;

import javax.swing.JOptionPane;
import javax.swing.JTextArea;

import quasalor.upbsw.GUI.datamodel.task.BootloadTask;
import quasalor.upbsw.GUI.datamodel.task.BootloadTaskDescription;
import quasalor.upbsw.GUI.datamodel.task.BootloadTaskStatus;
import quasalor.upbsw.GUI.datamodel.ui.TaskListOutputListener;
import quasalor.upbsw.GUI.datamodel.ui.TaskListStatusListener;
import quasalor.upbsw.UPBSWMain;
import quasalor.upbsw.factory.BootloaderSessionListener;

class TextAreaOutput implements TaskListOutputListener, TaskListStatusListener, BootloaderSessionListener
{
	private JTextArea display;
	private String appName;
	private boolean isprogressActive;
	/**
	 * Volatile because progress callbacks may arrive on another thread than the one that resets it
	 * in sessionStarted.
	 */
	private volatile boolean isRunning;
	
	public TextAreaOutput(JTextArea display)
	{
		this.display = display;
		this.display.setEditable(false);
		appName = UPBSWMain.getApplicationInformation().getName();
		isprogressActive = false;
	}
	
	public void clearDisplay()
	{
		if(display == null)
			return;
		display.setText("");
	}
	
	// type: 0 = info, 1 = success, 2 = warning, 3 = error
	private void showMessage(int type, String message)
	{
		if(display == null)
			return;
		// Closes an open dot line first, so the message never continues on the same line as the
		// dots.
		if(isprogressActive)
			endProgressBar();
		switch(type)
		{
		case OUTPUT_INFORMATION:
			display.append(message+"\n");
			break;
		case OUTPUT_SUCCESS:
			printBox("SUCCESS: "+message);
			JOptionPane.showMessageDialog(display.getRootPane(), "SUCCESS: "+message, appName, JOptionPane.INFORMATION_MESSAGE, null);
			break;
		case OUTPUT_ERROR:
			printBox("ERROR: "+message);
			JOptionPane.showMessageDialog(display.getRootPane(), "ERROR: "+message, appName, JOptionPane.ERROR_MESSAGE, null);
			break;
		case OUTPUT_WARNING:
			display.append("\n");
			display.append("WARNING: "+message+"\n");
			display.append("\n");
			JOptionPane.showMessageDialog(display.getRootPane(), "WARNING: "+message, appName, JOptionPane.WARNING_MESSAGE, null);
			break;
		}
		// Scrolls to the end so the latest output stays in view.
		display.setCaretPosition(display.getText().length() - 1);
	}
	
	
	private void showProgress(int progress)
	{
		if(display == null || !isRunning)
			return;
		
		if(!isprogressActive)
			startProgressBar();
		
		// Each progress update adds one dot; the progress value itself is not shown.
		display.append(".");
	}
	
	private void startProgressBar()
	{
		isprogressActive = true;
		display.append("0% ");
		display.setCaretPosition(display.getText().length() - 1);
	}
	
	private void endProgressBar()
	{
		isprogressActive = false;
		display.append(" 100%\n\n");
		display.setCaretPosition(display.getText().length() - 1);
	}

	/**
	 * The star rows are four longer than the message to cover the leading "* " and trailing " *";
	 * for example, "ERROR: x" (8 chars) gets 12 stars above and below "* ERROR: x *".
	 */
	private void printBox(String message)
	{
		display.append("\n");
		for(int i = 0 ; i < message.length() + 4; i++)
			display.append("*");
		display.append("\n");
		display.append("* "+message+" *\n");
		for(int i = 0 ; i < message.length() + 4; i++)
			display.append("*");
		display.append("\n");
		display.append("\n");
	}
	
	@Override
	public void taskOutputCreated(BootloadTask task, int outputType, String output)
	{
		showMessage(outputType, output);
	}

	@Override
	public void taskTableOutputCreated(BootloadTask task, String header, String table)
	{
		showMessage(OUTPUT_INFORMATION, header+"\n"+table);
	}

	@Override
	public void taskStatusChanged(BootloadTask task, BootloadTaskStatus oldStatus, BootloadTaskStatus newStatus)
	{
	}

	@Override
	public void taskProgressChanged(BootloadTask task, int taskProgress, int totalProgress)
	{
		// isRunning is cleared before showProgress, so the update that reaches 100 prints no dot.
		if(taskProgress >= 100)
			isRunning = false;
		showProgress(taskProgress);
	}

	@Override
	public void taskDescriptionChanged(BootloadTask task, BootloadTaskDescription newDescription)
	{
	}

	@Override
	public void sessionStarted()
	{
		clearDisplay();
		// Resets the dot line without appending " 100%" because the display was just cleared.
		isprogressActive = false;
		isRunning = true;
	}

	@Override
	public void sessionFinished(boolean isSuccess)
	{
	}
}

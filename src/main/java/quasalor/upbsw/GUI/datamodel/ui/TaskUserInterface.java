package quasalor.upbsw.GUI.datamodel.ui;

import java.awt.Component;

import quasalor.bootloaders.ApplicationInformation;
import quasalor.firmwarepackage.node.FirmwarePackageNode;
import quasalor.upbsw.GUI.datamodel.task.BootloadTaskStatus;
import quasalor.upbuserinterface.UserInterface;

/**
 * This class implements the TaskHandlerUserInterface, using a link to a TaskListUserInterface to display
 * all the necessary information about the tasks execution.
 *
 */
public class TaskUserInterface extends TaskHandlerUserInterface {
	/**
	 * Progress in percent done by previous transfers.
	 */
	private int progress = 0;

	/**
	 * The total progress count of this task or -1 if it is unknown.
	 */
	private int totalProgress = -1;

	/**
	 * The progress value of the active transfer.
	 */
	private int activeProgress = 0;

	/**
	 * Whether the progress currently is active, which means, the progress messages are received from the task.
	 */
	private boolean isActiveProgress = false;

	/**
	 * User interface for the TaskListUserInterface. If it is set, than all the information about the status
	 * of the tasks will be displayed properly.
	 */
	protected TaskListUserInterface listUI;

	/**
	 * For accessing to the GUI elements.
	 */
	protected UserInterfaceGraphicalElements guiElements = new UserInterfaceGraphicalElements(fwList);
	
	/**
	 * Constructs the TaskUserInterface object.
	 * @param appInfo Application information.
	 */
	public TaskUserInterface(ApplicationInformation appInfo) {
		super(appInfo);
	}
	
	/**
	 * Constructs the TaskUserInterface object and sets the TaskListUserInterface for displaying the tasks information.
	 * @param appInfo Application information.
	 * @param listUI User interface of the task list.
	 */
	public TaskUserInterface(ApplicationInformation appInfo, TaskListUserInterface listUI) {
		this(appInfo);
		
		this.listUI = listUI;
	}

	/**
	 * Sends the information about the actual status of the task to the TaskListUserInterface.
	 * @param status The new status of the task.
	 */
	@Override
	protected void setTaskStatus(BootloadTaskStatus status) {
		// Without a list UI the status change is dropped silently.
		if (listUI == null) {
			return;
		}
		
		listUI.setStatus(task, status);
	}


	/**
	 * Sends the message to the TaskListUserInterface. Only the message types -2 to 1 are passed on.
	 * @param messageType The type of message. 
	 * @param text The message content.
	 * @param details The details of the message.
	 */
	@Override
	public void showMessage(int messageType, String text, String details) {
		// Every callback calls checkAborted() first, before the null check, so it runs even when no
		// list UI is attached.
		checkAborted();
		
		if (listUI == null) {
			return;
		}
		
		// Only types -2 to 1 reach the list UI. Any other type, for example 2, is dropped. The
		// last case needs no break.
		switch(messageType) {
			case -2 :
			case -1 :
			case 0 :
			case 1 :
				listUI.showMessage(task, messageType, text, details);
		}
	}

	/**
	 * Sends the normal important message directly.
	 */
	@Override
	public void showImportantMessage(String text) {
		// Important messages go out as type 0, the normal type that showMessage passes on.
		showAndLogMessage(0, text, null);
	}

	/**
	 * Sends the message table to the TaskListUserInterface, which should show its content in a table.
	 */
	@Override
	public void showTable(String text, String[] cell) {
		// A null title or cell array shows nothing at all.
		if (text == null || cell == null || listUI == null) {
			return;
		}
		
		// Cells are read as key/value pairs, one pair per line. For example, {a, b, c, d} gives "a
		// : b\nc : d". An odd count leaves the last key alone: {a, b, c} gives "a : b\nc".
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < cell.length; i++) {
			sb.append(cell[i]);
			
			if (++i < cell.length) {
				sb.append(" : " + cell[i]);
			}
			
			if (i < cell.length - 1) {
				sb.append("\n");
			}
		}
		
		listUI.showTable(task, text, sb.toString());
	}

	/**
	 * Updates the total progress size.
	 * @param progressLength New length of the progress.
	 */
	@Override
	public void setTotalProgress(int progressLength) {
		checkAborted();
		
		// The value -1, the initial one, means unknown, and showProgress then reports 0 percent.
		totalProgress = progressLength;
	}

	/**
	 * Updates the progress of the task.
	 * The progressLength parameter is used to calculate the percentage of the active progress,
	 * which is added to the previously finished progress and compared to the total progress.
	 * @param progress The progress value.
	 * @param progressLength Length counter.
	 * @param text Short info.
	 * @param info Longer text info.
	 */
	@Override
	public void showProgress(int progress, int progressLength, String text, String info) {
		checkAborted();
		
		// A negative length is ignored, so the reported progress stays where it was.
		if (listUI == null || progressLength < 0) {
			return;
		}
		
		// The first event after endProgress opens a new transfer, with its percentage starting
		// from 0.
		if (isActiveProgress == false) {
			startProgress();
		}
		
		// This raises activeProgress to the smallest percent p with p/100*length >= progress,
		// which rounds up. For example, progress 3 of length 8 gives 38, because 0.37*8 = 2.96 and
		// 0.38*8 = 3.04. It never lowers the value within a transfer.
		while(progressLength > 0 && activeProgress / 100.0 * progressLength < progress) {
			activeProgress++;
		}
		
		// The finished percentages plus the active one are scaled by totalProgress, so the result
		// is a percentage when totalProgress is 100 per expected transfer. For example, with
		// totalProgress 200, one finished transfer (100) and an active 50, the result is
		// 150*100/200 = 75. The division truncates.
		listUI.setProgress(task, totalProgress < 0 ? 0 : (this.progress + activeProgress) * 100 / totalProgress);
	}

	/**
	 * Resets the active progress.
	 */
	private void startProgress() {
		activeProgress = 0;
		isActiveProgress = true;
	}
	
	/**
	 * Adds the current progress to the previous value after finishing it.
	 */
	private void endProgress() {
		// The finished transfer's percentage is kept in progress, so later transfers add on top of
		// it.
		progress += activeProgress;
		activeProgress = 0;
		isActiveProgress = false;
	}

	/**
	 * Displays an input box for getting variable value from the user.
	 * An extra message can be given to display.
	 * In quiet mode or if the user gives no input, the default value is returned.
	 * @param variableName Name of the variable.
	 * @param defaultValue The default value of the variable.
	 * @param extraMessage An optional message that will be displayed.
	 * @return The variable value.
	 */
	@Override
	public String getInput(String variableName, final String defaultValue, String extraMessage) {
		checkAborted();
		
		// Quiet mode never opens a dialog. It reports a warning and returns the default value.
		if (isQuiet) {
			showAndLogMessage(-1, "Quiet mode: default input value used!", variableName + " = " + defaultValue);
			
			return defaultValue;
		}
		
		final String msg;
		// The device node is shown in the prompt when the task has one.
		if (task.isDeviceNodeEmpty()) {
			msg = variableName + " = ";
		} else {
			msg = variableName + " (on node: " + task.getDeviceNode() + ") = ";
		}
		
		String message = msg;
		if (extraMessage != null) {
			message = extraMessage + "\n\n" + message;
		}
		
		Component owner = null;
		if (listUI != null) {
			owner = listUI.getOwner();
		}
		
		// Type -3 is mapped to a question dialog. With null selection values the user gets a free
		// text field, prefilled with the default value.
		String ret = (String)guiElements.showInputDialog(owner, message, "Input needed", -3, null, defaultValue);
		
		// A cancelled dialog returns null, so cancelling gives the default value, just as
		// accepting it unchanged does.
		if (ret == null) {
			ret = defaultValue;
		}
		
		return ret;
	}
	
	/**
	 * Displays a question dialog to confirm the execution of a step.
	 * @param optionType The option type of the dialog.
	 * @param text The message to confirm.
	 * @param defaultConfirm The value returned in quiet mode.
	 * @param isSafetyCritical Whether the dialog is shown as a warning.
	 * @return Confirmation.
	 */
	@Override
	public int getConfirmation(int optionType, String text, int defaultConfirm, boolean isSafetyCritical) {
		checkAborted();
		
		// The request is logged before the quiet check, so it is recorded in quiet mode too.
		logMessage(0, "Confirmation required: " + text, null);
		
		if (isQuiet) {
			showAndLogMessage(-1, "Quiet mode: automatic confirmation!", text);
			
			return defaultConfirm;
		}
		
		String message = text;
		if (!task.isDeviceNodeEmpty()) {
			message = task.getDeviceNode() + ":\n" + message;
		}
		
		Component owner = null;
		if (listUI != null) {
			owner = listUI.getOwner();
		}
				
		// Safety-critical steps use the warning type (-1), others the question type (-3). The
		// result is 1 for yes, 0 for no and -1 otherwise.
		return guiElements.showConfirmDialog(owner, message, "Confirmation", optionType, (isSafetyCritical ? -1 : -3));
	}
	
	/**
	 * Displays a dialog containing the list of the available firmware versions and returns the selected version.
	 * @return Selected firmware version, or null in quiet mode.
	 */
	@Override
	public String getFirmware() {
		checkAborted();
		
		// Quiet mode selects no firmware and returns null.
		if (isQuiet) {
			return null;
		}
		
		String title;
		if (task.isDeviceNodeEmpty()) {
			title = "Select a firmware";
		} else {
			title = "Select a firmware - " + task.getDeviceNode();
		}
		
		Component owner = null;
		if (listUI != null) {
			owner = listUI.getOwner();
		}
		
		return guiElements.showFirmwareList(owner, title);
	}
	
	/**
	 * The implementation is blank in this UI.
	 */
	@Override
	public void getVariables(FirmwarePackageNode firmware) {
	}
	
	/**
	 * The implementation is blank in this UI.
	 */
	@Override
	public void transferStarted(String message) {
	}

	/**
	 * Updates the progress of the task.
	 */
	@Override
	public void transferEvent(int position, int total, String unit) {
		// The transfer total is used as the progress length for the percentage.
		showProgress(position, total, null, null);
	}

	/**
	 * Finishes the active progress.
	 */
	@Override
	public void transferCompleted(int total, String unit) {
		// Only the counters change here. The list UI sees the new total at the next progress
		// event.
		endProgress();
	}

	/**
	 * Shows and logs the error message.
	 */
	@Override
	public void transferFailed(String message, String details) {
		showAndLogMessage(-2, message, details);
	}

	/**
	 * Shows and logs the message.
	 */
	@Override
	public void blockTransferStarted(String message) {
		showAndLogMessage(0, message, null);
	}

	/**
	 * Updates the progress of the task.
	 */
	@Override
	public void blockErased(int blockNumber, int size) {
		// The block number serves as the progress value against size.
		showProgress(blockNumber, size, null, "Block " + blockNumber + " erased.");
	}

	/**
	 * Updates the progress of the task.
	 */
	@Override
	public void blockProgrammed(int blockNumber, int size) {
		showProgress(blockNumber, size, null, "Block " + blockNumber + " programmed.");
	}

	/**
	 * Updates the progress of the task.
	 */
	@Override
	public void blockRead(int blockNumber, int size) {
		showProgress(blockNumber, size, null, "Block " + blockNumber + " read.");
	}

	/**
	 * Finishes the active progress.
	 */
	@Override
	public void blockTransferCompleted(String message) {
		endProgress();
	}

	/**
	 * Shows and logs the error message.
	 */
	@Override
	public void blockTransferFailed(String message, String details) {
		showAndLogMessage(-2, message, details);
	}
	
	/**
	 * Clones the UserInterface object using the same TaskListUserInterface for showing task status data.
	 */
	@Override
	public UserInterface clone() {
		// The copy shares the list UI and firmware list but starts with fresh progress counters.
		TaskUserInterface ui = new TaskUserInterface(appInfo, listUI);
		ui.fwList = fwList;
		return ui;
	}
}

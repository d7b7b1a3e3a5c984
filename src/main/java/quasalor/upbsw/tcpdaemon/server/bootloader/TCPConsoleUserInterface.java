/*
 * Connects the bootloader's user-interface callbacks to a task node in the LW3 tree, so a TCP
 * client can follow a running task and answer its prompts. Each callback asks the TaskNodeSelector
 * for the current task's node. It then writes messages, tables, progress or prompts into that
 * node's status properties. With no node it returns at once, or returns the default answer for
 * prompts. A prompt blocks in the inner delegate until the node's setInput, setConfirm or
 * setFirmware method hands over an answer; setTaskStatus is where this class registers that
 * delegate on the node.
 */
package quasalor.upbsw.tcpdaemon.server.bootloader;

import quasalor.bootloaders.ApplicationInformation;
import quasalor.firmwarepackage.node.FirmwarePackageNode;
import quasalor.protocol.server.lw3.tree.MethodException;
import quasalor.upbsw.GUI.datamodel.task.BootloadTask;
import quasalor.upbsw.GUI.datamodel.task.BootloadTaskStatus;
import quasalor.upbsw.GUI.datamodel.ui.TaskHandlerUserInterface;
import quasalor.upbuserinterface.UserInterface;

class TCPConsoleUserInterface extends TaskHandlerUserInterface {

  /**
   * One delegate per instance, reused for every prompt; clone builds a new one.
   */
  private UserInterfaceDelegate uiDelegate;
  private TaskNodeSelector taskNodeSelector;

  /**
   * Percentage computed in showProgress; it only rises during one run and goes back to 0 in
   * startProgress.
   */
  private int progress;
  private boolean progressActive;

  public TCPConsoleUserInterface(ApplicationInformation appInfo, TaskNodeSelector taskNodeSelector) {
    super(appInfo);
    this.taskNodeSelector = taskNodeSelector;
    this.uiDelegate = new UserInterfaceDelegate();
    this.progress = 0;
    this.progressActive = false;
  }

  @Override
  protected boolean finishInternal(boolean nop, boolean success) {
    // Publishes the task's information acquisitor on the node before the base class finishes, so a
    // client can read it together with the final status.
    TaskNode node = taskNodeSelector.selectTaskNode(task);
    if (node != null && task.getInformationAcquisitor() != null) {
      node.setStatusInformationAcquisitor(task.getInformationAcquisitor());
    }
    return super.finishInternal(nop, success);
  }

  @Override
  protected void setTaskStatus(BootloadTaskStatus status) {
    TaskNode node = taskNodeSelector.selectTaskNode(task);
    if (node == null) {
      return;
    }

    node.setStatus(status);

    // Registering the delegate here lets the node's setInput, setConfirm and setFirmware methods
    // deliver answers to the prompts below.
    node.setTaskActionsHandler(uiDelegate);
  }

  @Override
  public void showMessage(int severity, String message, String details) {
    checkAborted();

    TaskNode node = taskNodeSelector.selectTaskNode(task);
    if (node == null) {
      return;
    }

    // Details are joined with ';', the separator used by the other status strings, so "Failed" and
    // "timeout" become "Failed;timeout".
    boolean useDetails = (details != null && !details.isEmpty());
    if (useDetails) {
      message = message + ";" + details;
    }

    switch (severity) {
      case -2:
        node.setStatusError(message);
        break;
      case -1:
        node.setStatusWarning(message);
        break;
      case 0:
        node.setStatusInformation(message);
        break;
      case 1:
        node.setStatusSuccess(message);
        break;
      default:
        break;
    }
  }

  @Override
  public void showImportantMessage(String message) {
    showAndLogMessage(0, message, null);
  }

  @Override
  public void showTable(String tableName, String[] cell) {
    checkAborted();

    TaskNode node = taskNodeSelector.selectTaskNode(task);
    if (node == null) {
      return;
    }

    // The table is written as a series of values on one property: the name, then one "key;value"
    // row per pair in cell, then ";;" as the end marker. cell must hold an even number of entries.
    node.setStatusTable(tableName);
    for (int i = 0; i < cell.length; i += 2) {
      node.setStatusTable(cell[i] + ";" + cell[i + 1]);
    }
    node.setStatusTable(";;");
  }

  @Override
  public void setTotalProgress(int total) {
    checkAborted();

    TaskNode node = taskNodeSelector.selectTaskNode(task);
    if (node == null) {
      return;
    }

    node.setStatusTotalProgress(total);
  }

  @Override
  public void showProgress(int progress, int total, String name, String info) {
    checkAborted();

    TaskNode node = taskNodeSelector.selectTaskNode(task);
    // A total of -1 reports nothing. A total of 0 skips the loop below and only re-sends the
    // current value.
    if (node == null || total == -1) {
      return;
    }

    if (!progressActive) {
      startProgress();
    }

    // Raises the percentage until percentage × total / 100 reaches progress; long arithmetic keeps
    // the product from overflowing. Example: with total 200, progress 37 gives 19 (19 × 200 / 100
    // = 38) and progress 40 gives 20.
    while (total > 0 && (((long) this.progress * total) / 100L) < progress) {
      this.progress += 1;
    }
    // Only multiples of 5 are sent, so 19 is not published but 20 is. A step that jumps past a
    // multiple of 5 reports nothing.
    if (this.progress % 5 == 0) {
      node.setStatusProgress(this.progress);
    }
  }

  private void startProgress() {
    progress = 0;
    progressActive = true;
  }

  private void endProgress() {
    progressActive = false;
  }

  @Override
  public String getInput(String name, String defaultInput, String description) {
    checkAborted();

    if (isQuiet) {
      showAndLogMessage(-1, "Quiet mode: default input value used!", name + " = " + defaultInput);
      return defaultInput;
    }

    TaskNode node = taskNodeSelector.selectTaskNode(task);
    if (node == null) {
      return defaultInput;
    }

    // The prompt has the form "name;default;description", and each description line becomes
    // another ';' field. For example, "Port", "COM1" and "Pick\nor keep" become "Port;COM1;Pick;or
    // keep".
    StringBuilder sb = new StringBuilder();
    sb.append(name);
    sb.append(";");
    sb.append(defaultInput);
    sb.append(";");
    if (description != null) {
      sb.append(description.trim().replace("\n", ";"));
    }
    node.setStatusInput(sb.toString());

    return uiDelegate.getInput();
  }

  @Override
  public int getConfirmation(int type, String message, int autoReturn, boolean warning) {
    checkAborted();

    logMessage(0, "Confirmation required: " + message, null);

    // Quiet mode answers with autoReturn, while type is the value shown to a client.
    if (isQuiet) {
      showAndLogMessage(-1, "Quiet mode: automatic confirmation!", message);
      return autoReturn;
    }

    // With no node, nobody can answer, so the automatic answer is used.
    TaskNode node = taskNodeSelector.selectTaskNode(task);
    if (node == null) {
      return autoReturn;
    }

    StringBuilder sb = new StringBuilder();
    sb.append(Integer.toString(type));
    sb.append(";");
    if (message != null) {
      sb.append(message.trim().replace("\n", ";"));
    }
    node.setStatusConfirmation(sb.toString());

    return uiDelegate.getConfirmation();
  }

  @Override
  public String getFirmware() {
    checkAborted();

    if (isQuiet) {
      return null;
    }

    TaskNode node = taskNodeSelector.selectTaskNode(task);
    if (node == null) {
      return null;
    }

    // "??" marks an open firmware request; the delegate clears it once an answer arrives.
    node.setStatusFirmware("??");

    return uiDelegate.getFirmware();
  }

  @Override
  public void getVariables(FirmwarePackageNode firmwarePkg) {}


  @Override
  public void transferStarted(String name) {}
  @Override
  public void transferEvent(int progress, int total, String name) {
    // Transfer and block events all feed showProgress. endProgress on completion makes the next
    // transfer start again at 0 percent.
    showProgress(progress, total, /* name */ null, /* info */ null);
  }
  @Override
  public void transferCompleted(int total, String name) {
    endProgress();
  }
  @Override
  public void transferFailed(String message, String details) {
    showAndLogMessage(-2, message, details);
  }
  @Override
  public void blockTransferStarted(String name) {
    showAndLogMessage(0, name, null);
  }
  @Override
  public void blockErased(int block, int total) {
    showProgress(block, total, /* name */ null, "Block " + block + " erased.");
  }
  @Override
  public void blockProgrammed(int block, int total) {
    showProgress(block, total, /* name */ null, "Block " + block + " programmed.");
  }
  @Override
  public void blockRead(int block, int total) {
    showProgress(block, total, /* name */ null, "Block " + block + " read.");
  }
  @Override
  public void blockTransferCompleted(String name) {
    endProgress();
  }
  @Override
  public void blockTransferFailed(String message, String details) {
    showAndLogMessage(-2, message, details);
  }

  @Override
  public UserInterface clone() {
    // The clone shares the selector and the firmware list, but gets its own delegate and progress
    // state.
    TCPConsoleUserInterface clone = new TCPConsoleUserInterface(this.appInfo, taskNodeSelector);
    clone.fwList = this.fwList;
    return clone;
  }

  /**
   * Hands answers from the thread that calls the node's methods to the thread waiting in a prompt;
   * volatile fields make each write visible to the polling loop.
   */
  private class UserInterfaceDelegate implements TaskNode.TaskActions {

    private volatile String input;
    private volatile Integer confirm;
    private volatile String firmware;

    public UserInterfaceDelegate() {
      this.input = null;
      this.confirm = null;
      this.firmware = null;
    }

    @Override
    public void setInput(String input) throws MethodException {
      this.input = input;
    }
    @Override
    public void setConfirmation(int confirm) throws MethodException {
      this.confirm = confirm;
    }
    @Override
    public void setFirmware(String firmware) throws MethodException {
      this.firmware = firmware;
    }

    public String getInput() {
      // Polls every 100 ms and checks for abort each time. An interrupt stops the wait and returns
      // whatever is set, which may be null.
      while (input == null) {
        checkAborted();
        try {
          Thread.sleep(100);
        } catch (InterruptedException e) {
          break;
        }
      }
      // Clears the prompt on the node, then resets the field so the next prompt waits for a fresh
      // answer and does not reuse this one.
      TaskNode node = taskNodeSelector.selectTaskNode(task);
      if (node != null) {
        node.setStatusInput("");
      }
      String ret = input;
      input = null;
      return ret;
    }

    public int getConfirmation() {
      while (confirm == null) {
        checkAborted();
        try {
          Thread.sleep(100);
        } catch (InterruptedException e) {
          break;
        }
      }
      TaskNode node = taskNodeSelector.selectTaskNode(task);
      if (node != null) {
        node.setStatusConfirmation("");
      }
      int ret = confirm;
      confirm = null;
      return ret;
    }

    public String getFirmware() {
      while (firmware == null) {
        checkAborted();
        try {
          Thread.sleep(100);
        } catch (InterruptedException e) {
          break;
        }
      }
      TaskNode node = taskNodeSelector.selectTaskNode(task);
      if (node != null) {
        node.setStatusFirmware("");
      }
      String ret = firmware;
      firmware = null;
      return ret;
    }

  }

  /**
   * Finds the node for a task. A null result makes every callback above leave the node alone.
   */
  interface TaskNodeSelector {
    TaskNode selectTaskNode(BootloadTask task);
  }

}

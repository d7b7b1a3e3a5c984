/*
 * Defines the common base for bootloader user interfaces. Subclasses implement the message, table,
 * prompt and progress hooks; the base adds an optional HTML log and a run state that waiting
 * threads can read. A run is bracketed by start and finish. start creates the log file if a name
 * is set and resets the flags. finish records the outcome, closes the log and wakes any thread
 * blocked in waitForResult. The showAndLog helpers write to the log first and then to the subclass
 * display.
 */
package quasalor.upbuserinterface;

import java.io.IOException;

import quasalor.bootloaders.AbortedException;
import quasalor.bootloaders.ApplicationInformation;
import quasalor.firmwarepackage.attribute.UserInput;
import quasalor.firmwarepackage.node.FirmwarePackageNode;
import quasalor.upbuserinterface.eventlistener.BlockTransferListener;
import quasalor.upbuserinterface.eventlistener.TransferEventListener;
import quasalor.upbuserinterface.htmllog.HtmlLogFile;

public abstract class UserInterface implements TransferEventListener, BlockTransferListener, Cloneable, UserInput
{
	// constants
	public static final int MESSAGETYPE_INFORMATION = 0;
	public static final int MESSAGETYPE_SUCCESS = 1;
	public static final int MESSAGETYPE_WARNING = -1;
	public static final int MESSAGETYPE_ERROR = -2;
	public static final int MESSAGETYPE_QUESTION = -3;

	public static final int OPTION_TYPE_OK = 0;
	public static final int OPTION_TYPE_YES_NO = 1;
	public static final int OPTION_TYPE_YES_NO_CANCEL = 2;

	/**
	 * Results of getConfirmation, numbered separately from JOptionPane's own option values.
	 */
	public static final int OPTION_RETURN_CANCEL = -1;
	public static final int OPTION_RETURN_NO = 0;
	public static final int OPTION_RETURN_YES = 1;

	// class variables
	private HtmlLogFile log;
	/**
	 * Per-instance lock guarding start, finish and waitForResult; finish notifies waiters on it.
	 */
	private Object sync;
	protected ApplicationInformation appInfo;
	protected FirmwareList fwList;
	protected boolean isQuiet;
	/**
	 * failure starts true, so a run counts as failed until finish reports success. The flags are
	 * volatile, so other threads see them without holding the lock.
	 */
	protected volatile boolean failure;
	protected volatile boolean finished;
	protected volatile boolean aborted;
	
	// constructors
	public UserInterface(ApplicationInformation appInfo)
	{
		isQuiet = false;
		failure = true;
		finished = false;
		aborted = false;

		this.appInfo = appInfo;
		fwList = new FirmwareList();
		log = new HtmlLogFile(appInfo.getName(), appInfo.getVersion(), appInfo.getRevision());
		sync = new Object();
	}

	/**
	 * Also names the log file, so the next start creates it.
	 */
	public UserInterface(ApplicationInformation appInfo, String htmlfilename)
	{
		isQuiet = false;
		failure = true;
		finished = false;
		aborted = false;

		this.appInfo = appInfo;
		fwList = new FirmwareList();
		log = new HtmlLogFile(appInfo.getName(), appInfo.getVersion(), appInfo.getRevision());
		log.setFile(htmlfilename);
		sync = new Object();
	}

	public final FirmwareList getFirmwareList()
	{
		return fwList;
	}
	
	public final void setLogFile(String htmlfilename)
	{
		log.setFile(htmlfilename);
	}

	public final boolean isLogFileSet()
	{
		return log.isFileNameSet();
	}

	/**
	 * Returns true only when it has just created the file. It returns false when no name is set or
	 * the file already exists, and creation errors propagate to start.
	 */
	private final boolean createLog() throws IOException
	{
		if(log == null)
			return true;

		if(log.isFileNameSet() && !log.isFileCreated())
		{
			log.createFile();
			return true;
		}
		else
		{
			return false;
		}
	}

	private final boolean closeLog() throws IOException
	{
		if(log.isFileCreated())
		{			
			log.closeFile();
			return true;
		}
		else
		{
			return false;
		}
	}

	public final void setQuiet(boolean isQuiet)
	{
		this.isQuiet = isQuiet;
	}

	/**
	 * Writes only once start has created the file; before that, and for the question type, nothing
	 * is logged.
	 */
	public final void logMessage(int type, String message, String details)
	{
		// handle messages
		if(log.isFileCreated())
		{
			switch(type)
			{
				case UserInterface.MESSAGETYPE_ERROR:		
					log.addError(message, details);
					break;

				case UserInterface.MESSAGETYPE_WARNING:
					log.addWarning(message, details);
					break;

				case UserInterface.MESSAGETYPE_SUCCESS:
					log.addSuccess(message, details);
					break;

				case UserInterface.MESSAGETYPE_INFORMATION:
					log.addInformation(message, details);
					break;
			}
		}
	}

	public final void logTable(String title, String[] cell)
	{
		if(log.isFileCreated())
		{
			log.addTable(title, cell);			
		}
	}
	
	protected final void setFailure(boolean failure)
	{
		this.failure = failure;
	}

	public final boolean isFailure()
	{
		return failure;
	}

	protected final void setFinished(boolean finished)
	{
		this.finished = finished;
	}

	public final boolean isFinished()
	{
		return finished;
	}

	/**
	 * Public, so another thread can request an abort, which checkAborted picks up.
	 */
	public final void setAborted(boolean aborted)
	{
		this.aborted = aborted;
	}

	// check if process aborted
	protected final void checkAborted()
	{
		// The flag is cleared before throwing, so one request aborts only once.
		if(aborted)
		{
			aborted = false;
			throw new AbortedException("Bootload process aborted!");
		}
	}
	
	/**
	 * Runs under the lock, so it cannot interleave with finish. A log failure is shown as a
	 * warning and the run still starts.
	 */
	public final void start(boolean nop)
	{
		synchronized(sync)
		{
			try
			{
				if(createLog())
					showMessage(MESSAGETYPE_INFORMATION, "Log file created.", null);
			}
			catch(IOException e)
			{
				showMessage(MESSAGETYPE_WARNING, "Failed to create log file.", e.getMessage());			
			}
			
			setFailure(true);
			setFinished(false);
			setAborted(false);

			startInternal(nop);			
		}
	}
	
	/**
	 * finishInternal may change the outcome before it is stored. failure and finished are set
	 * before notifyAll, so woken waiters see the result. Errors closing the log become warnings.
	 */
	public final void finish(boolean nop, boolean success)
	{
		synchronized(sync)
		{
			success = finishInternal(nop, success);
			setFailure(!success);
			setFinished(true);

			try
			{
				if(closeLog())	
					showMessage(MESSAGETYPE_INFORMATION, "Log file closed.", null);
			}
			catch(IOException e)
			{
				showMessage(MESSAGETYPE_WARNING, "Failed to close log file.", e.getMessage());
			}

			sync.notifyAll();
		}
	}

	/**
	 * Returns at once if finish has already run; otherwise it blocks until finish is called, then
	 * returns true for success. The loop guards against spurious wakeups.
	 */
	public final boolean waitForResult() throws InterruptedException
	{
		synchronized(sync)
		{
			if(isFinished())
			{
				return !isFailure();
			}
			else
			{
				while(!isFinished())
					sync.wait();
				return !isFailure();
			}
		}
	}
	
	public final void showAndLogMessage(int type, String message, String details)
	{
		logMessage(type, message, details);
		showMessage(type, message, details);
	}
	
	public final void showAndLogTable(String title, String[] cell)
	{
		logTable(title, cell);
		showTable(title, cell);
	}
	
	// pure virtual function declarations
	
	protected abstract void startInternal(boolean nop);
	protected abstract boolean finishInternal(boolean nop, boolean success);
	public abstract void showMessage(int type, String message, String details);
	public abstract void showImportantMessage(String message);
	public abstract void showTable(String title, String[] cell);

	public abstract void setTotalProgress(int total);
	public abstract void showProgress(int position, int length, String title, String info);	

	public abstract String getInput(String variable, String value, String message);	
	/**
	 * Overload that asks without warning styling.
	 */
	public int getConfirmation(int type, String message, int autoReturn)
	{
		return getConfirmation(type, message, autoReturn, false);
	}	
	public abstract int getConfirmation(int type, String message, int autoReturn, boolean warning);
	
	public abstract String getFirmware();
	
	public abstract void getVariables(FirmwarePackageNode node);
	
	/**
	 * Narrows Object.clone to a public method returning UserInterface; the subclasses build new
	 * instances rather than calling super.clone.
	 */
	public abstract UserInterface clone();
}

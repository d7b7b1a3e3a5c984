/*
 * Entry point that picks a run mode from the command line and starts the matching console
 * bootloader, GUI or TCP server. Loading the class first sets up file logging and the version,
 * revision and build strings reused in logs, help and ApplicationInformation. main handles the
 * --debug, --help, --version and --check_libs options, then hands the arguments to start, which
 * dispatches on the first argument as the mode. Argument and file errors, unsupported modes and
 * failed console runs end the process with a nonzero exit code; a zero result simply returns.
 */
package quasalor.upbsw;

import java.awt.EventQueue;
import java.io.FileNotFoundException;

import javax.swing.JOptionPane;

import quasalor.am18xx.AM18xxBootloader;
import quasalor.bootloaders.ApplicationInformation;
import quasalor.exec.ExecBootloader;
import quasalor.remote.RemoteBootloader;
import quasalor.stm32upb.STM32UPBBootloader;
import quasalor.upbsw.GUI.advanced.main.AdvancedGUIMainFrame;
import quasalor.upbsw.GUI.wizard.main.WizardGUI;
import quasalor.upbsw.tcpdaemon.server.TCPDaemonServer;
import quasalor.upbuserinterface.GeneralConsoleUserInterface;
import quasalor.upbuserinterface.UserInterface;
import quasalor.utilities.Manifest;
import quasalor.utilities.Version;
import quasalor.utilities.logger.DebugDetails;
import quasalor.utilities.logger.LwLogger;
import quasalor.utilities.url.PackageURL;

public class UPBSWMain
{
	public static final String APPLICATION_NAME = "Device Updater";
	public static final String APPLICATION_ABBREVIATION = "upb";
	public static final int APPLICATION_VERSION;
	public static final String APPLICATION_REVISION;
	public static final String APPLICATION_BUILD;
	
	/**
	 * Runs once when the class loads, before main, so logging is ready for everything below; a
	 * logger already initialized elsewhere is kept as it is.
	 */
	static
	{
		if(!LwLogger.isInitialized())
		{
			// Each log file is capped at 20 * 1024 * 1024 = 20,971,520 bytes, with at most 10
			// files kept.
			final long maxSize = (20 * 1024 * 1024);
			final int maxNumber = 10;
			LwLogger.initStandardFileLogger(APPLICATION_ABBREVIATION, "log", true, maxSize, maxNumber);
		}
		APPLICATION_VERSION = Version.convertStringToVersion(Manifest.getCurrentJarVersion(), false);
		APPLICATION_REVISION = Manifest.getCurrentJarRevision();
		// Build label has the form "<job> #<number> (<date>)", using the values returned by
		// Manifest.
		APPLICATION_BUILD = Manifest.getCurrentJarJenkinsJob() + " #" + Manifest.getCurrentJarJenkinsBuild() + " (" + Manifest.getCurrentJarBuildDate() + ")";
	}
	
	/**
	 * Main entry point.
	 * 
	 * @param	args Command line arguments.
	 */
	public static void main(String[] args)
	{
		// With no arguments the program runs in wizard mode; replacing args means args[0] exists
		// for start and displayHelp.
		if(args.length == 0)
		{
			args = new String[] { "wizard" };
		}
		
		// The --debug option takes its value from the next argument; e.g. {"stm32upb", "--debug",
		// "X"} finds index 1 and parses "X", while a trailing "--debug" with nothing after it is
		// ignored.
		int index = findOption(args, "--debug");
		if(index >= 0 && index < args.length - 1)
		{
			LwLogger.setDebugDetails(DebugDetails.parseString(args[index +1]));
		}
		
		LwLogger.logNotice(APPLICATION_NAME + " started.");
		LwLogger.logNotice("Version : " + getApplicationVersionString());
		LwLogger.logNotice("Build: " + APPLICATION_BUILD);
		
		try
		{
			// A failure to install the URL protocol handler is only logged, and startup goes on.
			PackageURL.installProtocolHandler();
		}
		catch(IllegalStateException ise)
		{
			LwLogger.logException(ise);
		}
		
		final UPBSWMain instance = new UPBSWMain();
		// Only one action runs, in the order help, version, library check, mode start; each option
		// may appear anywhere in args.
		if(findOption(args, "--help") >= 0)
		{
			instance.displayHelp(args);
		}
		else if(findOption(args, "--version") >= 0)
		{
			instance.displayVersion();
		}
		else if(findOption(args, "--check_libs") >= 0)
		{
			instance.checkExternalLibraries();
		}
		else
		{
			instance.start(args);
		}
	}
	
	/**
	 * Gives "<version> r<revision>", with the version formatted by Version.
	 */
	public static String getApplicationVersionString()
	{
		return Version.getVersionString(APPLICATION_VERSION) + " r" + APPLICATION_REVISION;
	}
	
	public static ApplicationInformation getApplicationInformation()
	{
		return new ApplicationInformation(APPLICATION_NAME, APPLICATION_VERSION, APPLICATION_REVISION);
	}
	
	/**
	 * Looks for the specified option in the list of command line arguments.
	 * 
	 * @param 	args   Command line argument list.
	 * @param 	option Option to find.
	 * @return	Index of option in the list, {@code -1} if not found.
	 */
	private static int findOption(String[] args, String option)
	{
		// Returns the first match only, comparing without regard to case, so "--HELP" also matches
		// "--help".
		for(int i = 0; i < args.length; i++)
		{
			if(args[i].equalsIgnoreCase(option))
			{
				return i;
			}
		}
		return -1;
	}
	
	/**
	 * Starts a bootloader with given arguments.
	 * 
	 * @param	args Command line arguments.
	 */
	private void start(String[] args)
	{
		// GUI and server modes never set ret, so it stays 0 and start returns without calling
		// System.exit for them.
		int ret = 0;
		try
		{
			// The mode comes from args[0] alone; the full array, mode word included, is passed on
			// to the chosen starter.
			switch(BootloaderType.parse(args[0]))
			{
			case ADV_LOCAL:
				startAdvanced(args, false);
				break;
			case ADV_REMOTE:
				startAdvanced(args, true);
				break;
			case AM18XX:
				ret = startAM18xx(args);
				break;
			case EXEC:
				ret = startExec(args);
				break;
			case REMOTE:
				ret = startRemote(args);
				break;
			case STM32UPB:
				ret = startSTM32UPB(args);
				break;
			case TCP_SERVER:
				startTCPServer(args);
				break;
			case WIZARD:
				startWizard(args);
				break;
				default:
					System.out.println("ERROR: Bootloader not supported.");
					ret = -999;
					break;
			}
		}
		catch(IllegalArgumentException iae)
		{
			// Exit codes: -2 for an IllegalArgumentException from parsing or any starter, -5 for a
			// missing file, -999 for an unsupported mode, -1000 for a console run that threw,
			// otherwise the bootloader's own result.
			System.out.println("ERROR: " + iae.getMessage());
			ret = -2;
		}
		catch(FileNotFoundException fnfe)
		{
			System.out.println("ERROR: " + fnfe.getMessage());
			ret = -5;
		}
		
		// Only a nonzero result ends the process; e.g. a console bootloader returning 3 exits with
		// status 3.
		if(ret != 0)
		{
			System.exit(ret);
		}
	}
	
	/**
	 * Starts the STM32UPB bootloader.
	 * 
	 * @param 	args Command line arguments.
	 * @return	Value returned by STM32UPB bootloader.
	 */
	private int startSTM32UPB(String[] args) throws IllegalArgumentException, FileNotFoundException
	{
		final UserInterface ui = new GeneralConsoleUserInterface(getApplicationInformation());
		final STM32UPBBootloader bootloader = new STM32UPBBootloader(getApplicationInformation(), ui);
		// Arguments are processed before the user interface starts and outside the try, so an
		// IllegalArgumentException or FileNotFoundException here propagates to start and becomes
		// -2 or -5.
		bootloader.processArguments(args);
		
		int ret = -1000;
		try
		{
			ui.start(false);
			ret = bootloader.start(true);
		}
		catch(Exception e)
		{
			// Any exception during the run is logged, its stack trace shown through the user
			// interface, and the result forced to -1000.
			LwLogger.logException(e);
			ui.showMessage(JOptionPane.ERROR_MESSAGE, LwLogger.getStackTrace(e), null);
			ret = -1000;
		}
		
		// finish runs after every started run, reporting success only when the result is 0.
		ui.finish(false, (ret == 0));
		return ret;
	}
	
	/**
	 * Starts the AM18xx bootloader.
	 * 
	 * @param 	args Command line arguments.
	 * @return 	Value returned by AM18xx bootloader.
	 */
	private int startAM18xx(String[] args) throws IllegalArgumentException, FileNotFoundException
	{
		final UserInterface ui = new GeneralConsoleUserInterface(getApplicationInformation());
		final AM18xxBootloader bootloader = new AM18xxBootloader(getApplicationInformation(), ui);
		// Same sequence as startSTM32UPB: argument errors propagate, run failures give -1000.
		bootloader.processArguments(args);
		
		int ret = -1000;
		try
		{
			ui.start(false);
			ret = bootloader.start(true);
		}
		catch(Exception e)
		{
			LwLogger.logException(e);
			ui.showMessage(JOptionPane.ERROR_MESSAGE, LwLogger.getStackTrace(e), null);
			ret = -1000;
		}
		
		ui.finish(false, (ret == 0));
		return ret;
	}
	
	/**
	 * Starts the Exec bootloader.
	 * 
	 * @param 	args Command line arguments.
	 * @return 	Value returned by Exec bootloader.
	 */
	private int startExec(String[] args) throws IllegalArgumentException, FileNotFoundException
	{
		final UserInterface ui = new GeneralConsoleUserInterface(getApplicationInformation());
		final ExecBootloader bootloader = new ExecBootloader(getApplicationInformation(), ui);
		// Same sequence as startSTM32UPB: argument errors propagate, run failures give -1000.
		bootloader.processArguments(args);
		
		int ret = -1000;
		try
		{
			ui.start(false);
			ret = bootloader.start(true);
		}
		catch(Exception e)
		{
			LwLogger.logException(e);
			ui.showMessage(JOptionPane.ERROR_MESSAGE, LwLogger.getStackTrace(e), null);
			ret = -1000;
		}
		
		ui.finish(false, (ret == 0));
		return ret;
	}
	
	/**
	 * Starts the Remote bootloader.
	 * 
	 * @param 	args Command line arguments.
	 * @return 	Value returned by Remote bootloader.
	 */
	private int startRemote(String[] args) throws IllegalArgumentException, FileNotFoundException
	{
		final UserInterface ui = new GeneralConsoleUserInterface(getApplicationInformation());
		final RemoteBootloader bootloader = new RemoteBootloader(getApplicationInformation(), ui);
		// Same sequence as startSTM32UPB: argument errors propagate, run failures give -1000.
		bootloader.processArguments(args);
		
		int ret = -1000;
		try
		{
			ui.start(false);
			ret = bootloader.start(true);
		}
		catch(Exception e)
		{
			LwLogger.logException(e);
			ui.showMessage(JOptionPane.ERROR_MESSAGE, LwLogger.getStackTrace(e), null);
			ret = -1000;
		}
		
		ui.finish(false, (ret == 0));
		return ret;
	}
	
	/**
	 * Starts the TCP daemon server.
	 * 
	 * @param 	args Command line arguments.
	 */
	private void startTCPServer(String[] args) throws IllegalArgumentException
	{
		final TCPDaemonServer server = new TCPDaemonServer();
		// Argument errors propagate to start before the server starts; no result is returned, so
		// start does not exit afterwards.
		server.processArguments(args);
		server.start();
	}
	
	/**
	 * Starts the advanced GUI mode.
	 * 
	 * @param 	args          Command line arguments.
	 * @param 	isTCPOperated Indicates whether or not UPBSW is run in TCP mode.
	 */
	private void startAdvanced(String[] args, boolean isTCPOperated) throws IllegalArgumentException
	{
		final AdvancedGUIMainFrame frame = new AdvancedGUIMainFrame(isTCPOperated);
		// Arguments are applied on the calling thread so an IllegalArgumentException reaches start
		// before anything is shown; only making the frame visible is queued on the Swing event
		// dispatch thread.
		frame.processArguments(args);
		
		EventQueue.invokeLater(new Runnable()
		{
			public void run()
			{
				frame.setVisible(true);
			}
		});
	}
	
	/**
	 * Starts the wizard GUI mode.
	 * 
	 * @param 	args Command line arguments.
	 */
	private void startWizard(String[] args) throws IllegalArgumentException
	{
		// The wizard receives the whole argument array, mode word included.
		final WizardGUI wizardGui = new WizardGUI(args);
		wizardGui.createAndShowGui();
	}
	
	/**
	 * Help text depends on the first argument, the mode; any other first argument prints the general
	 * list.
	 */
	private void displayHelp(String[] args)
	{
		final String helpText;
		// Uses the same first-argument parse as start; both advanced modes share one help text.
		switch(BootloaderType.parse(args[0]))
		{
		case ADV_LOCAL:
			helpText = AdvancedGUIMainFrame.getHelpText();
			break;
		case ADV_REMOTE:
			helpText = AdvancedGUIMainFrame.getHelpText();
			break;
		case AM18XX:
			helpText = AM18xxBootloader.getHelpText();
			break;
		case EXEC:
			helpText = ExecBootloader.getHelpText();
			break;
		case REMOTE:
			helpText = RemoteBootloader.getHelpText();
			break;
		case STM32UPB:
			helpText = STM32UPBBootloader.getHelpText();
			break;
		case TCP_SERVER:
			helpText =TCPDaemonServer.getHelpText();
			break;
		case WIZARD:
			helpText = WizardGUI.getHelpText();
			break;
		default:
			final StringBuilder sb = new StringBuilder();
			sb.append("--help         Display available bootloaders.\n");
			sb.append("--version      Display the application version.\n");
			sb.append("--check_libs   Check for required external libraries.\n");
			sb.append("\n");
			sb.append("gui            Start UPBSW in wizard GUI mode.\n");
			sb.append("adv_local      Start UPBSW in local Advanced GUI mode.\n");
			sb.append("adv_remote     Start UPBSW in remote Advanced GUI mode.\n");
			sb.append("stm32upb       Start UPBSW in local SMT32 console mode.\n");
			sb.append("am18xx         Start UPBSW in local AM18XX console mode.\n");
			sb.append("exec           Start UPBSW in execution console mode.\n");
			sb.append("remote         Start UPBSW in remote bootload console mode.\n");
			sb.append("tcp_server     Start UPBSW in remote server mode.\n");
			helpText = sb.toString();
			break;
		}
		// Every help page is preceded by the application name, the version line and a blank line.
		System.out.println(APPLICATION_NAME);
		System.out.println("Version : " + getApplicationVersionString());
		System.out.println();
		System.out.println(helpText);
	}
	
	private void displayVersion()
	{
		System.out.println(getApplicationVersionString());
	}
	
	private void checkExternalLibraries()
	{
		// Each library is loaded in its own try, so a missing one prints its error and the rest
		// are still checked; results are only printed, never turned into an exit code.
		try
		{
			System.loadLibrary("ftdi_wrapper");
			System.out.println("SUCCESS: \"ftdi_wrapper\" library loaded.");
		}
		catch(final UnsatisfiedLinkError ule)
		{
			System.out.println("ERROR: " + ule.getMessage());
		}
		
		try
		{
			System.loadLibrary("hid_wrapper");
			System.out.println("SUCCESS: \"hid_wrapper\" library loaded.");
		}
		catch(final UnsatisfiedLinkError ule)
		{
			System.out.println("ERROR: " + ule.getMessage());
		}
		
		try
		{
			System.loadLibrary("rxtxSerial");
			System.out.println("SUCCESS: \"rxtxSerial\" library loaded.");
		}
		catch(final UnsatisfiedLinkError ule)
		{
			System.out.println("ERROR: " + ule.getMessage());
		}
		
		try
		{
			System.loadLibrary("rxtxParallel");
			System.out.println("SUCCESS: \"rxtxParallel\" library loaded.");
		}
		catch(final UnsatisfiedLinkError ule)
		{
			System.out.println("ERROR: " + ule.getMessage());
		}
		
		try
		{
			System.loadLibrary("usbdfu");
			System.out.println("SUCCESS: \"usbdfu\" library loaded.");
		}
		catch(final UnsatisfiedLinkError ule)
		{
			System.out.println("ERROR: " + ule.getMessage());
		}
		
		try
		{
			System.loadLibrary("file_chooser");
			System.out.println("SUCCESS: \"file_chooser\" library loaded.");
		}
		catch(final UnsatisfiedLinkError ule)
		{
			System.out.println("ERROR: " + ule.getMessage());
		}
	}
}

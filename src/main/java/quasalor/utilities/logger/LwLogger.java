package quasalor.utilities.logger;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.logging.ConsoleHandler;
import java.util.logging.FileHandler;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;

import quasalor.utilities.JARPath;

/**
 * Static logging API of the application, over java.util.logging. Software debug messages are
 * kept only up to the debug level that is set.
 */
public class LwLogger
{
	private static final Logger LOGGER = Logger.getLogger("quasalor");
	
	/** Folder of the log files: "log" beside the running jar, where remote clients fetch them. */
	public static final String LOG_DIRECTORY = JARPath.getPathRelativeToJARDir("log");
	private static volatile boolean initialized = false;
	private static volatile boolean fileLogger = false;
	private static volatile DebugDetails debugDetails = DebugDetails.OFF;
	
	static
	{
		System.setProperty("java.util.logging.SimpleFormatter.format", "%1$tF %1$tT %4$s: %5$s%6$s%n");
		LOGGER.setUseParentHandlers(false);
		LOGGER.setLevel(Level.ALL);
	}
	
	public static boolean isInitialized()
	{
		return initialized;
	}
	
	/**
	 * Logs to rotating files "<prefix>N.<extension>" in {@link #LOG_DIRECTORY}.
	 * 
	 * @param	prefix    File name prefix.
	 * @param	extension File name extension.
	 * @param	append    Whether an existing file is appended to.
	 * @param	maxSize   Largest size of one file, in bytes.
	 * @param	maxNumber Largest number of files.
	 */
	public static synchronized void initStandardFileLogger(String prefix, String extension, boolean append, long maxSize, int maxNumber)
	{
		try
		{
			new File(LOG_DIRECTORY).mkdirs();
			final String pattern = LOG_DIRECTORY + File.separator + prefix + "%g." + extension;
			setHandler(new FileHandler(pattern, (int) Math.min(maxSize, Integer.MAX_VALUE), maxNumber, append));
			fileLogger = true;
		}
		catch(IOException | SecurityException e)
		{
			// Without a writable folder the messages go to the console instead.
			initStandardLogger();
			logException(e);
		}
	}
	
	/**
	 * Logs to the standard error stream.
	 */
	public static synchronized void initStandardLogger()
	{
		setHandler(new ConsoleHandler());
	}
	
	private static void setHandler(Handler handler)
	{
		for(Handler old : LOGGER.getHandlers())
		{
			LOGGER.removeHandler(old);
			old.close();
		}
		handler.setFormatter(new SimpleFormatter());
		handler.setLevel(Level.ALL);
		LOGGER.addHandler(handler);
		initialized = true;
	}
	
	/**
	 * @return	The folder of the log files, {@code null} when not logging to files.
	 */
	public static String getLogDirectory()
	{
		return fileLogger ? LOG_DIRECTORY : null;
	}
	
	public static void setDebugDetails(DebugDetails details)
	{
		debugDetails = details;
	}
	
	public static DebugDetails getDebugDetails()
	{
		return debugDetails;
	}
	
	public static void logNotice(String message)
	{
		LOGGER.log(Level.INFO, message);
	}
	
	public static void logWarning(String message)
	{
		LOGGER.log(Level.WARNING, message);
	}
	
	public static void logError(String message)
	{
		LOGGER.log(Level.SEVERE, message);
	}
	
	public static void logException(Throwable t)
	{
		LOGGER.log(Level.SEVERE, getStackTrace(t));
	}
	
	/**
	 * Logs a software debug message, dropped when its level is above the one set.
	 */
	public static void logSwDebug(String message, DebugDetails level)
	{
		if(debugDetails != DebugDetails.OFF && level.compareTo(debugDetails) <= 0)
		{
			LOGGER.log(Level.FINE, "[" + level + "] " + message);
		}
	}
	
	public static void logSwWarning(String message)
	{
		LOGGER.log(Level.WARNING, message);
	}
	
	public static void logSwError(String message)
	{
		LOGGER.log(Level.SEVERE, message);
	}
	
	public static String getStackTrace(Throwable t)
	{
		final StringWriter sw = new StringWriter();
		t.printStackTrace(new PrintWriter(sw));
		return sw.toString();
	}
}

/*
 * Writes an HTML log whose body is a two-column table of timestamped rows, each shaded by
 * severity. Callers set a name with setFile and then call createFile. createFile opens the writer,
 * emits the header, a creation row and a system information table. Rows added before createFile
 * are dropped. Each row is flushed as it is written, and closeFile appends a closing row and the
 * end tags.
 */
package quasalor.upbuserinterface.htmllog;

import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Calendar;

import quasalor.utilities.Version;

/**
 * This class represents an HTML used in logging various events. The calls to "addInformation", "addSuccess", "addWarning" or "addError" append a log entry to a table in an
 * HTML document with a corresponding background colour. Entries are time and date stamped.
 */
public class HtmlLogFile
{
	/**
	 * Row background colours by severity, chosen by the add methods.
	 */
	protected static final String infoColor = "#C0C0C0";
	protected static final String successColor = "#80C080";
	protected static final String warningColor = "#C0C080";
	protected static final String errorColor = "#C06060";
	/**
	 * Name resolved by setFile; null means no name is set.
	 */
	protected String htmlFileName;
	/**
	 * Writer pair opened by createFile; html wraps htmlFile, and closeFile closes both.
	 */
	protected FileWriter htmlFile;
	protected PrintWriter html;
	protected String appName;
	protected int appVersion;
	protected String appRevision;
	private boolean fileCreated;
	
	public HtmlLogFile(String appName, int appVersion, String appRevision)
	{
		this.appName = appName;
		this.appVersion = appVersion;
		this.appRevision = appRevision;
		fileCreated = false;
	}
	
	/**
	 * A null or empty name clears the name and the created flag. Otherwise the first asterisk is
	 * replaced by the current time as yyMMdd_HHmm. For example, log_*.html becomes log_, then two
	 * digits each for year, month and day, an underscore, hour and minute, then .html.
	 */
	public void setFile(String htmlfilename)
	{
		if (htmlfilename == null || htmlfilename.isEmpty())
		{
			htmlFileName = null;
			fileCreated = false;
		}
		else
		{
			int datechar = htmlfilename.indexOf("*");
			if (datechar != -1)
			{
				Calendar currentDate = Calendar.getInstance();
				SimpleDateFormat formatter = new SimpleDateFormat("yyMMdd_HHmm");
				htmlFileName = htmlfilename.substring(0, datechar);
				htmlFileName += formatter.format(currentDate.getTime());
				htmlFileName += htmlfilename.substring(datechar + 1);
			}
			else htmlFileName = htmlfilename;
		}
	}
	
	public boolean isFileNameSet()
	{
		return (htmlFileName != null);
	}
	
	/**
	 * Drops the row silently until createFile has run. Description and details go out as raw HTML,
	 * which addTable relies on to embed a nested table.
	 */
	protected void addRow(String background, String description, String details)
	{
		if (!fileCreated) return; // The file must be created first
		Calendar currentDate = Calendar.getInstance();
		SimpleDateFormat formatter = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
		html.println("<tr><td bgcolor='" + background + "' style='font-size: 12px;' valign=top>");
		html.println(formatter.format(currentDate.getTime()));
		html.printf("</td><td bgcolor='%s' style='font-size: 12px;' valign=top>", background);
		html.println(description);
		if (details != null) html.println("<br><font style='font-size: 10px;'>" + details + "</font>");
		html.println("</td></tr>");
		// Flushing each row keeps the file readable on disk even if closeFile is never called.
		html.flush();
	}
	
	public void createFile() throws NullPointerException, IOException
	{
		// With no name set, FileWriter receives null and throws NullPointerException.
		htmlFile = new FileWriter(htmlFileName);
		html = new PrintWriter(htmlFile);
		html.println("<html>");
		html.println("<title>" + appName + "</title>");
		html.println("<body bgcolor='#404040'><table border=0 cellspacing=1 cellpadding=2>");
		html.println("<tr><th bgcolor='#707070' width='140px'><b>" + "Time" + "</b></th><th bgcolor='#707070' width='600px'><b>" + "Description" + "</b></th></tr>");
		// Must be set before the first addRow, or the creation row and system table would be
		// dropped.
		fileCreated = true;
		addRow(infoColor, "Log file created.", null);
		addTable("System Information", getSystemInformation());
	}
	
	public boolean isFileCreated()
	{
		return fileCreated;
	}
	
	public void closeFile() throws IOException
	{
		// Returns early if createFile never opened a writer.
		if (htmlFile == null) return;
		addRow(infoColor, "Log file closed.", null);
		html.println("</table></body>");
		html.println("</html>");
		html.close();
		htmlFile.close();
	}

	public void addInformation(String description, String details)
	{
		addRow(infoColor, description, details);
	}
	
	public void addSuccess(String description, String details)
	{
		addRow(successColor, description, details);
	}
	
	public void addWarning(String description, String details)
	{
		addRow(warningColor, description, details);
	}
	
	public void addError(String description, String details)
	{
		addRow(errorColor, description, details);
	}
	
	/**
	 * Cells are read as label/value pairs, so an odd length throws ArrayIndexOutOfBoundsException
	 * on the last pair; six pairs give six rows.
	 */
	public void addTable(String title, String[] cell)
	{
		String table = "<b>" + title + "</b><table style='font-size: 12px;'>";
		for (int i = 0; i < cell.length; i += 2)
		{
			table += "<tr><td width='200px'>" + cell[i] + "</td>";
			table += "<td>:</td>";
			table += "<td><b>" + cell[i + 1] + "</b></td></tr>";
		}
		table += "</table>";
		addRow(infoColor, table, null);
	}
	
	/**
	 * Label/value pairs for the first table; the version entry joins the formatted version, " r"
	 * and the revision.
	 */
	private String[] getSystemInformation()
	{
		return new String[] {
				"Software Version", Version.getVersionString(appVersion) + " r" + appRevision,
				"Java Runtime Environment Version", System.getProperty("java.version"),
				"Operating System", System.getProperty("os.name"),
				"Operating System Architecture", System.getProperty("os.arch"),
				"Operating System Version", System.getProperty("os.version"),
				"User Name", System.getProperty("user.name")
		};
	}
}

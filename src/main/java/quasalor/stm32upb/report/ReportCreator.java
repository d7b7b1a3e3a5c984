package quasalor.stm32upb.report;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.sql.SQLException;
import java.util.ArrayList;

import quasalor.db.AbstractDB;
import quasalor.db.DBProgressListener;
import quasalor.db.oracle.OracleDB;
import quasalor.upbuserinterface.UserInterface;

/**
 * Collects control-component records and looks up their technical spec number and class. It then
 * appends them to a CSV report and, optionally, creates database events. Database progress is
 * forwarded to the user interface.
 */
public class ReportCreator implements DBProgressListener
{
	
	
	
	/** Database object. */
	private static AbstractDB database = OracleDB.getInstance();
	
	
		
	/** Report creator generated control component report header. */
	private final static String REPORT_HEADER = "Mig_ID;Spec_no;Part_no;Serial_no;Char_type;Tech_class;Attribute;Value_no;Value_text;info;Process" + "\r\n";
	/** Report creator generated control component report format. */
	private final static String REPORT_FORMAT = "0;%s;%s;%s;CONTROL;%s;%s;;%s;;TSRG" + "\r\n";
	/** Report creator generated invalid query results (return values). */
	private final static String[] REPORT_DB_VALIDATOR = {"-1"};
	
	/**
	 * Six %s slots, filled in this order: part number, serial, technical class, attribute, value,
	 * technical spec number. The user name is read once, when the class is initialised, not per
	 * report.
	 */
	private final static String REPORT_DB_FORMAT = 
			"declare" + "\r\n"
			+"info_ VARCHAR2(2000); objid_ VARCHAR2(2000); objversion_ VARCHAR(2000); attr_ VARCHAR2(2000);"+"\r\n"
			+"begin"+"\r\n"
			+"attr_ := '';"+"\r\n"
			+"IFSAPP.Client_SYS.Add_To_Attr('DATE_CREATED', trunc(sysdate), attr_);"+"\r\n"
			+"IFSAPP.Client_SYS.Add_To_Attr('USER_ID', '"+database.getUserName()+"', attr_);"+"\r\n"
			+"IFSAPP.Client_SYS.Add_To_Attr('LU_NAME', 'Invent', attr_);" +"\r\n"
			+"IFSAPP.Client_SYS.Add_To_Attr('DESCRIPTION', 'Control_file', attr_);"+"\r\n"
			+"IFSAPP.Client_SYS.Add_To_Attr('S1', '%s', attr_);" +"\r\n"
			+"IFSAPP.Client_SYS.Add_To_Attr('S2', '%s', attr_);" +"\r\n"
			+"IFSAPP.Client_SYS.Add_To_Attr('S3', 'CONTROL', attr_);" +"\r\n"
			+"IFSAPP.Client_SYS.Add_To_Attr('S4', '%s', attr_);" +"\r\n"
			+"IFSAPP.Client_SYS.Add_To_Attr('S5', '%s', attr_);" +"\r\n"
			+"IFSAPP.Client_SYS.Add_To_Attr('S6', '%s', attr_);" +"\r\n"
			+"IFSAPP.Client_SYS.Add_To_Attr('S7', '', attr_);" +"\r\n"
			+"IFSAPP.Client_SYS.Add_To_Attr('S20', 'TSRG', attr_);" +"\r\n"
			+"IFSAPP.Client_SYS.Add_To_Attr('N1', '0', attr_);" +"\r\n"
			+"IFSAPP.Client_SYS.Add_To_Attr('N2', '%s', attr_);" +"\r\n"
			+"IFSAPP.Client_SYS.Add_To_Attr('N3', '', attr_);" +"\r\n"
			+"IFSAPP.custom_event_api.Background_New(attr_);" +"\r\n"
			+"end;";
	
	
	
	/**
	 * The lookup key is "part^serial^CONTROL^", with the part number first, matching the argument
	 * order in getDBData.
	 */
	private static final String REPORT_DB_TSN_FORMAT = "IFSAPP.technical_object_reference_api.get_technical_spec_no('PartSerialCatalog','%s^%s^CONTROL^')";
	private static final String REPORT_DB_TCK_FORMAT = "IFSAPP.technical_object_reference_api.get_technical_class_with_key('PartSerialCatalog','%s^%s^CONTROL^')";

	
	
	/**
	 * The order of this list fixes the order of query lines, query results and CSV rows.
	 */
	private ArrayList<ReportData> data;
	private UserInterface ui;
	

	
	public ReportCreator( UserInterface ui )
	{
		this.ui = ui;
		this.data = new ArrayList<ReportData>();
	}
	
	
	/**
	 * Adds a new item to the report.
	 * @param serial Product serial number.
	 * @param partNo Product article number.
	 * @param attribute Control component identifier (product identifier).
	 * @param value Control component version.
	 */
	public void addData( String serial, String partNo, String attribute, String value )
	{
		this.data.add(new ReportData(serial, partNo, attribute, value));
	}
	
	
	
	/**
	 * Saves the report. 
	 * 
	 * Creates a CSV file and/or updates the database if permitted by the parameter.
	 * @param path Report CSV file output path.
	 * @param toDatabase True if the report should be stored in the database too.
	 */
	public void createReport( String path, boolean toDatabase ) throws ReportCreatorException
	{
		try 
		{
			// A failed lookup disables the database update but not the CSV. Records not yet filled
			// keep an empty spec number and class.
			getDBData();
		}
		catch( ReportCreatorException ex)
		{
			ui.showAndLogMessage(-1, "Database query error occurred. Database will not be updated.", ex.getMessage());
			toDatabase = false;
		}
		catch( SQLException ex )
		{
			ui.showAndLogMessage(-1, "Database access error occurred. Database will not be updated.", ex.getMessage());
			toDatabase = false;
		}
		
		
		// A CSV failure propagates and skips the database update.
		createCSV(path);

		try {
			if (toDatabase)
				createDatabase();
		}
		catch (SQLException ex)
		{
			// Database write errors are shown but not rethrown, so the CSV already written is
			// kept.
			ui.showAndLogMessage(-1, "Database access error occurred.", ex.getMessage());
		}
		
	}


	
	/**
	 * Escapes single quotes so the value can be embedded in an SQL string literal.
	 * @param value Value to escape.
	 * @return The escaped value, or null if the value is null.
	 */
	private static String sqlQuote( String value )
	{
		// Doubles single quotes, so a'b becomes a''b. A null passes through, and String.format
		// then prints it as "null".
		return value == null ? null : value.replace("'", "''");
	}
	
	
	/**
	 * Validate the given SQL query result.
	 * @param result Result string received from the database.
	 * @return True if the query result is not equal to any possible invalid
	 *         return values.
	 */
	private boolean validateResult( String result )
	{
		// A null result or any value in REPORT_DB_VALIDATOR counts as invalid.
		if (result == null)
			return false;
		for (String invalid: REPORT_DB_VALIDATOR)
			if (invalid.equals(result))
				return false;
		
		return true;
	}	
	
	
	private void getDBData() throws SQLException, ReportCreatorException
	{
		// The first half holds spec-number queries and the second half class queries for the same
		// records. executeQuerys must return one result per line, in the same order.
		final String[] cLines = new String[this.data.size()*2];

		for (int i = 0; i < data.size(); ++i)
			cLines[i] = String.format( REPORT_DB_TSN_FORMAT, sqlQuote(data.get(i).partNo), sqlQuote(data.get(i).serial) );
		for (int i = 0; i < data.size(); ++i)
			cLines[i+data.size()] = String.format( REPORT_DB_TCK_FORMAT, sqlQuote(data.get(i).partNo), sqlQuote(data.get(i).serial) );
		
		// Query the required (technical data) element IDs.
		//
		database.addProgressListener(this);
		final String[] input;
		try
		{
			ui.showMessage(0, "\nFetching required database records...", null);
			input = database.executeQuerys(cLines);
		}
		finally
		{
			database.removeProgressListener(this);
		}

		// Validate and store query results.
		//
		for (int i = 0; i < data.size(); ++i) {
			// The first invalid result aborts the loop, and records before it already hold their
			// fetched values.
			if (!validateResult(input[i]))
				throw new ReportCreatorException("Invalid query result (technical_spec_no): "+input[i]);
			if (!validateResult(input[i+data.size()]))
				throw new ReportCreatorException("Invalid query result (technical_class): "+input[i+data.size()]);
			data.get(i).techSpecNo = input[i];
			data.get(i).techClass = input[i+data.size()];
		}
	}
	
	
	private void createDatabase() throws SQLException
	{
		final String[] cLines = new String[this.data.size()];

		for (int i = 0; i < cLines.length; ++i)
		{
			cLines[i] = String.format( REPORT_DB_FORMAT, 
					sqlQuote(this.data.get(i).partNo),
					sqlQuote(this.data.get(i).serial),
					sqlQuote(this.data.get(i).techClass),
					sqlQuote(this.data.get(i).attribute), 
					sqlQuote(this.data.get(i).value), 
					sqlQuote(this.data.get(i).techSpecNo));
		}
	
		// Create the database records.
		//
		database.addProgressListener(this);
		try
		{
			ui.showMessage(0, "\nCreating database records...", null);
			database.executeCommandLines(cLines);
		}
		finally
		{
			database.removeProgressListener(this);
		}
	}
	
	private void createCSV( String path ) throws ReportCreatorException
	{
		// Create CSV
		//
		final File file = new File(path);
		PrintWriter writer = null;
		final boolean fileExists = file.exists();
		
		try 
		{
			// Opens in append mode so repeated runs add rows to one report. The header is written
			// only when the file did not exist before this call.
			writer = new PrintWriter( new FileWriter( file, true ), false );

			if (!fileExists)
				writer.write(REPORT_HEADER);
			
			for (ReportData item: this.data)
				writer.write( String.format( REPORT_FORMAT, 
						item.techSpecNo,
						item.partNo, 
						item.serial, 
						item.techClass, 
						item.attribute, 
						item.value ) );
			
			writer.flush();
			writer.close();
		}
		catch (IOException ex)
		{
			// Only a file this call created is deleted, so an existing report is not removed on
			// failure. PrintWriter does not throw on write errors, so this mainly covers opening
			// the file.
			if (file != null && !fileExists)
				file.delete();

			throw new ReportCreatorException(ex.getMessage());
		}
	}	
	

	/** Report data record. */
	private class ReportData
	{
		public String serial;
		public String partNo;
		public String attribute;
		public String value;
		/**
		 * Defaults to empty so the CSV shows blank fields when the lookup was skipped or failed.
		 */
		public String techSpecNo = "";
		public String techClass = "";
		public ReportData( String serial, String partNo, String attribute, String value )
		{
			this.attribute = attribute;
			this.partNo = partNo;
			this.serial = serial;
			this.value = value;
		}
	}
	
	
	public static class ReportCreatorException extends Exception
	{
		public ReportCreatorException( String msg )
		{
			super(msg);
		}
	}
	
	


	@Override
	public void progressStart(int steps) {
		ui.transferStarted("");
	}


	@Override
	public void progressUpdate(int step, int maxstep) {
		ui.transferEvent(step, maxstep, null);
	}


	@Override
	public void progressEnd(int totalSteps) {
		ui.transferCompleted(totalSteps, null);
	}	
}

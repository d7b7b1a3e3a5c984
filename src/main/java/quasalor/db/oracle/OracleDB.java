/*
 * Lazily created single instance that opens a new connection to an Oracle database on each call,
 * using the thin JDBC driver with a fixed port, database id and login and a host taken from a
 * system property. Queries are wrapped in an anonymous PL/SQL block that assigns the given
 * expression to one output parameter, whose string value is returned; commands run as given. The
 * batch methods reuse one connection and report progress after each item, and the command batch
 * runs as a single transaction. Every path closes its statement and connection in finally blocks.
 */
package quasalor.db.oracle;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Types;

import quasalor.db.AbstractDB;

import oracle.jdbc.OracleDriver;

public class OracleDB extends AbstractDB {
	// The system property "dbServer" points the database at another host, e.g. this machine for tests.
	private static final String SERVER_NAME = System.getProperty("dbServer", "dbserver.example");	
	private static final String SERVER_PORT = "1521";
	private static final String DB_ID = "lwprod";
	
	private static final String USER = "DB_USER";
	private static final String PASSWORD = "DB_PASSWORD";

	
	private static OracleDB instance=null;
	
	private boolean isLoaded=false;
	
	public static OracleDB getInstance(){
		if(instance==null){
			instance=new OracleDB();
		}
		return instance;
	}
	
	private OracleDB(){
		
	}

	public String getUserName() {
		return USER;
	}

	/**
	 * The driver is registered once per instance, on the first call; each call then returns a new
	 * connection that the caller must close.
	 */
	public Connection getConnection() throws SQLException {		
		if(!isLoaded){
			DriverManager.registerDriver(new OracleDriver());
			isLoaded=true;
		}
		// With the default host this yields jdbc:oracle:thin:@dbserver.example:1521:lwprod.
		return DriverManager.getConnection("jdbc:oracle:thin:@"+SERVER_NAME+":"+SERVER_PORT+":"+DB_ID, USER, PASSWORD);
	}
	
	/**
	 * For q = "pkg.fn(1)" the call sent is "begin ? := pkg.fn(1); end;"; a null or empty q throws
	 * SQLException before any connection opens.
	 */
	public String executeQuery(String q) throws SQLException {
		if (q!=null && !q.isEmpty()){
			
			Connection con=getConnection();
			try {
				CallableStatement statement=con.prepareCall("begin ? := "+q+"; end;");
				try {
					// The result is registered as CHAR and read back with getString.
					statement.registerOutParameter(1, Types.CHAR);
					statement.execute();
					return statement.getString(1);
				} finally {
					statement.close();
				}
			} finally {
				con.close();
			}
		} else {
			throw new SQLException("Wrong statement! "+q);
		}
	}
	
	/**
	 * A null or empty array returns an empty array with no connection and no progress events, and
	 * a failing query skips fireProgressEnd.
	 */
	public String[] executeQuerys(String[] q) throws SQLException {
		if(q!=null && q.length>=1){
			String ret[]=new String[q.length];
			Connection con=getConnection();
			try {
				fireProgressStart(q.length);
				for(int i=0; i<q.length; i++){
					CallableStatement statement=con.prepareCall("begin ? := "+q[i]+"; end;");
					try {
						statement.registerOutParameter(1, Types.CHAR);
						statement.execute();
						ret[i]=statement.getString(1);
					} finally {
						statement.close();
					}
					
					// For three queries listeners see start(3), then updates 1/3, 2/3 and 3/3,
					// then end(3).
					fireProgressUpdate(i+1, q.length);
				}
				fireProgressEnd(q.length);
			} finally {
				con.close();
			}
			return ret;
		} else {
			return new String[0];
		}		
	}
	
	/**
	 * The command runs as written, and a commit is issued only if the connection is not in
	 * auto-commit mode.
	 */
	public void executeCommandLine(String cLine) throws SQLException {
		if (cLine!=null && !cLine.isEmpty()){
			
			Connection con=getConnection();
			try {
				CallableStatement statement=con.prepareCall(cLine);
				try {
					statement.execute();
				} finally {
					statement.close();
				}
				if(!con.getAutoCommit()){
					con.commit();
				}
			} finally {
				con.close();
			}
		} else {
			throw new SQLException("Wrong statement! "+cLine);
		}
	}

	@Override
	public void executeCommandLines(String[] cLines) throws SQLException {
		// A null or empty array does nothing; otherwise auto-commit is turned off so all commands
		// commit together at the end, and an SQLException rolls back the earlier commands before
		// it is rethrown.
		if(cLines!=null && cLines.length>=1){
			Connection con=getConnection();
			try {
				con.setAutoCommit(false);
				fireProgressStart(cLines.length);
				for(int i=0; i<cLines.length; i++){
					CallableStatement statement=con.prepareCall(cLines[i]);
					try {
						statement.execute();
					} finally {
						statement.close();
					}
					fireProgressUpdate(i+1, cLines.length);
				}
				fireProgressEnd(cLines.length);
				con.commit();
			} catch(SQLException e) {
				con.rollback();
				throw e;
			} finally {
				con.close();
			}
		}
	}
}

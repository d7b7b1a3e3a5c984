/*
 * Base for database access classes: subclasses supply connections and query and command execution,
 * and this class keeps the progress listeners that subclasses notify through the protected fire
 * methods during batch work.
 */
package quasalor.db;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;

public abstract class AbstractDB {
	private ArrayList<DBProgressListener> listeners = new ArrayList<DBProgressListener>();
	
	/**
	 * Adding a listener that is already registered has no effect, so each one is called at most
	 * once per event.
	 */
	public void addProgressListener(DBProgressListener listener){
		if(!listeners.contains(listener)){
			listeners.add(listener);
		}
	}
	
	public void removeProgressListener(DBProgressListener listener){
		listeners.remove(listener);
	}
	
	/**
	 * Listeners are called in registration order on the calling thread; adding or removing one
	 * from inside a callback makes the loop throw ConcurrentModificationException.
	 */
	protected void fireProgressStart(int total){
		for(DBProgressListener listener : listeners){
			listener.progressStart(total);
		}
	}
	
	protected void fireProgressUpdate(int done, int total){
		for(DBProgressListener listener : listeners){
			listener.progressUpdate(done, total);
		}
	}
	
	protected void fireProgressEnd(int done){
		for(DBProgressListener listener : listeners){
			listener.progressEnd(done);
		}
	}
	
	/**
	 * Returns the username used for connection
	 */
	public abstract String getUserName();
	
	public abstract Connection getConnection() throws SQLException;
	
	public abstract String executeQuery(String q) throws SQLException;
	
	public abstract String[] executeQuerys(String[] q) throws SQLException;

	public abstract void executeCommandLine(String cLine) throws SQLException;
	
	public abstract void executeCommandLines(String[] cLines) throws SQLException;
}

/*
 * Callback contract for system events, each tagged with a type code and optional details, plus a
 * table of information cells.
 */
package quasalor.upbuserinterface.eventlistener;

/**
 * Listener that delivers details of system events.
 */
public interface GeneralEventListener
{
	/**
	 * Type codes: zero means information, negative values mean warning, error and abort, and a
	 * positive value means success.
	 */
	final static int EV_INFORMATION = 0;
	final static int EV_WARNING = -1;
	final static int EV_ERROR = -2;
	final static int EV_ABORT = -3;
	final static int EV_SUCCESS = 1;
	
	public void event(int type, String description);
	public void event(int type, String description, String details);
	public void information(String[] cells);
}

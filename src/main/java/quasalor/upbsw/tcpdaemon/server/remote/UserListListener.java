/*
 * Callback receiving the new array of user names whenever it changes.
 */
package quasalor.upbsw.tcpdaemon.server.remote;

public interface UserListListener
{
	public void userListChanged(String[] users);
}

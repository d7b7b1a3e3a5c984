/*
 * Callbacks for a path gaining its first change subscriber or losing its last.
 */
package quasalor.protocol.server.lw3.event;

public interface EventDispatcherListener
{
	public void pathOpened(String path);
	public void pathClosed(String path);
}

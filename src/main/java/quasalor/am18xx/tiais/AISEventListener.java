/*
 * Callback contract: an implementer receives a text event and answers with an int code.
 */
package quasalor.am18xx.tiais;

public interface AISEventListener {
	public int eventHandler(String event);
}

/*
 * Checked exception that carries only a text message, with no cause attached.
 */
package quasalor.am18xx.tiais;

public class AISException extends Exception {
	public AISException(String message) {
		super(message);
	}
}

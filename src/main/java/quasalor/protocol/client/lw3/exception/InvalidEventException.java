/*
 * Checked exception thrown when a device event line cannot be parsed into an event.
 */
package quasalor.protocol.client.lw3.exception;

public class InvalidEventException extends Exception {

    public InvalidEventException() {
    }

    public InvalidEventException(String msg) {
        super(msg);
    }

    public InvalidEventException(Throwable e) {
        super(e);
    }
}

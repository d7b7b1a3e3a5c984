/*
 * Checked exception thrown when a device response, or a tree element within it, cannot be parsed.
 */
package quasalor.protocol.client.lw3.exception;

public class InvalidResponseException extends Exception {

    public InvalidResponseException() {
    }

    public InvalidResponseException(String msg) {
        super(msg);
    }

    public InvalidResponseException(Throwable e) {
        super(e);
    }
}

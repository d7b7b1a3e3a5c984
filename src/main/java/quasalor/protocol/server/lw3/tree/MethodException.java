package quasalor.protocol.server.lw3.tree;

/**
 * Exception wrapped class for method calls.
 */
public class MethodException extends Exception {
    
    /** Public constructor of MethodException */
    public MethodException() {        
    }
    
    /** Exception with the message. CRLF added on end of string if necessary */
    public MethodException(String message) {
        // The message always ends with exactly one CRLF, e.g. "Not enough arguments!" becomes "Not
        // enough arguments!\r\n". A null message throws NullPointerException here.
        super(!message.endsWith("\r\n") ? message + "\r\n" : message);
    }    
    
}

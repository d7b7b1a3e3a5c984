/*
 * Validators return the normalized value to store, or null to reject it.
 */
package quasalor.protocol.server.lw3.tree;

public interface PropertyValueValidator {
    
    String validateValue(String value);
}

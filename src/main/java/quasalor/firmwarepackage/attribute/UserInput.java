/*
 * Asks for an attribute value, given the lowercase alias, an offered value and a prompt.
 */
package quasalor.firmwarepackage.attribute;

public interface UserInput {
	public String getInput(String alias, String offeredValue, String message);
}

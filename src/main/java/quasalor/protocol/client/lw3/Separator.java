/*
 * Holds the tokens used to build and split protocol text: path separators, signature braces and
 * line ends.
 */
package quasalor.protocol.client.lw3;

public final class Separator {

	public static final String GENERAL = " ";
	public static final String NODE = "/";
	public static final String PROPERTY = ".";
	public static final String METHOD = ":";
	public static final String VALUE = "=";
	public static final String ERROR = "%";
	public static final String LINE = "\r\n";
	public static final String ARG_OPEN = "(";
	public static final String ARG_CLOSE = ")";
	public static final String ARG = ",";
	/**
	 * A line such as {1001 opens a signed response block, and a lone } line closes it.
	 */
	public static final String SIGN_OPEN = "{";
	public static final String SIGN_CLOSE = "}";
	public static final String SIGN = "#";
	public static final String WILDCARD = "*";
	public static final String ARRAY = ";";

	private Separator() {
	}

}

/*
 * Three access levels, parsed case-insensitively from short or full names.
 */
package quasalor.protocol.server.lw3.access;

public enum Rights
{
	NONE, READ, READ_WRITE;

	public static Rights parseString(String rights)
	{
		if (rights.equalsIgnoreCase("r") || rights.equalsIgnoreCase("READ"))
			return READ;
		if (rights.equalsIgnoreCase("w") || rights.equalsIgnoreCase("READ_WRITE"))
			return READ_WRITE;
		if (rights.equalsIgnoreCase("NONE"))
			return NONE;
		// Unrecognized text returns null rather than throwing.
		return null;
	}
}

package quasalor.protocol.server.lw3.utilities;

import java.util.Base64;

/**
 * Carries binary data in a property value as Base64 text, which is printable ASCII without line
 * breaks.
 */
public class BinaryOutput
{
	public static String encode(byte[] data)
	{
		return Base64.getEncoder().encodeToString(data);
	}

	public static byte[] decode(String text)
	{
		return Base64.getDecoder().decode(text);
	}
}

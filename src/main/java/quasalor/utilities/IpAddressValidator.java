package quasalor.utilities;

import java.util.regex.Pattern;

public class IpAddressValidator {

	/**
	 * Four dot separated numbers of 0 to 255, optionally followed by a colon and a port of 0 to
	 * 65535.
	 */
	private static final String OCTET = "(25[0-5]|2[0-4]\\d|1\\d\\d|[1-9]?\\d)";
	private static final Pattern IP_AND_PORT = Pattern.compile(
			OCTET + "(\\." + OCTET + "){3}(:(6553[0-5]|655[0-2]\\d|65[0-4]\\d\\d|6[0-4]\\d{3}|[1-5]\\d{4}|[1-9]\\d{0,3}|0))?");

	/**
	 * Checks an IPv4 address with an optional port, e.g. "192.168.0.10" or "192.168.0.10:6107".
	 * Callers parse the part after the colon as an int, which the check makes safe.
	 *
	 * @param input The text to check, null gives false.
	 * @return true, if the text is an IPv4 address with an optional port
	 */
	public static boolean validateIpAndPort(String input) {
		return input != null && IP_AND_PORT.matcher(input).matches();
	}
}

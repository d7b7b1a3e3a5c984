package quasalor.utilities;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.Proxy;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.stream.Collectors;

public class HttpGet
{
	/**
	 * Reads the text behind an http or https URL.
	 *
	 * @param src The URL of the text.
	 * @param proxy The proxy server to be used. With {@code null} the JVM's proxy settings apply.
	 * @return The text, its lines joined by "\n" without a trailing line break.
	 * @throws IOException In case the text cannot be read or the server returns an error.
	 */
	public static String getText(String src, Proxy proxy) throws IOException
	{
		URL url = new URL(src);
		if (!url.getProtocol().equalsIgnoreCase("http") && !url.getProtocol().equalsIgnoreCase("https"))
			throw new IllegalArgumentException("The provided URL is incorrect.");
		
		HttpURLConnection con = (HttpURLConnection)(proxy == null ? url.openConnection() : url.openConnection(proxy));
		try
		{
			// As in HttpDownload, -1 (no valid HTTP reply) and statuses above 400 are errors.
			int status = con.getResponseCode();
			if (status > 400 || status < 0)
				throw new IOException("The server returned error for the request.");
			
			try (BufferedReader reader = new BufferedReader(new InputStreamReader(con.getInputStream(), StandardCharsets.UTF_8)))
			{
				return reader.lines().collect(Collectors.joining("\n"));
			}
		}
		finally
		{
			con.disconnect();
		}
	}
}

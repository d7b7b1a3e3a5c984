/*
 * Reads a text resource line by line and turns each line containing the marker into a
 * SupportedProduct. The code is the first "0x" byte on the line, and the name is the quoted text.
 * A marked line lacking either one aborts the whole parse with an IOException naming the line.
 */
package quasalor.remote.component.vs100;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

class SupportedProductParser
{
	/**
	 * Accepts uppercase hex digits only. "0x1f" does not match.
	 */
	private static final String LINE_CODE_MATCHER = "0x[0-9A-F][0-9A-F]";
	/**
	 * Greedy, so the match spans from the first to the last double quote on the line.
	 */
	private static final String LINE_NAME_MATCHER = "\".*\"";
	private static final String LINE_SUPPORTED_MATCHER = "VALENS_FWUPGD";
	
	private URL url;
	
	public SupportedProductParser(URL url)
	{
		this.url = url;
	}
	
	public SupportedProduct[] parse() throws IOException
	{
		ArrayList<SupportedProduct> prods = new ArrayList<>();
		// Counts every line, 1-based, including lines that are skipped, so error messages point at
		// real file lines.
		int lineNumber = 0;
		
		BufferedReader reader = new BufferedReader(new InputStreamReader(url.openStream()));
		for(;;)
		{
			String line = reader.readLine();
			if(line == null) break;
			lineNumber++;
			
			SupportedProduct prod = processLine(line, lineNumber);
			if(prod == null) continue;
			
			prods.add(prod);
		}
		reader.close();
		
		return prods.toArray(new SupportedProduct[0]);
	}
	
	private SupportedProduct processLine(String line, int lineNumber) throws IOException
	{
		// Lines without the marker are ignored rather than treated as errors.
		if(!line.contains(LINE_SUPPORTED_MATCHER)) return null;
		
		Matcher matcher = Pattern.compile(LINE_CODE_MATCHER).matcher(line);
		if(!matcher.find()) throw new IOException("Product code not found in line #" + lineNumber);
		// Skips the "0x" prefix of the first match, e.g. "0x1F" gives 31.
		int code = Integer.parseInt(line.substring(matcher.start() + 2, matcher.end()), 16);
		
		matcher = Pattern.compile(LINE_NAME_MATCHER).matcher(line);
		if(!matcher.find()) throw new IOException("Product name not found in line #" + lineNumber);
		// Strips only the outer quotes. Because the match is greedy, the text `"A" x "B"` yields
		// `A" x "B`.
		String name = line.substring(matcher.start() + 1, matcher.end() - 1);
		
		return new SupportedProduct(code, name);
	}
}

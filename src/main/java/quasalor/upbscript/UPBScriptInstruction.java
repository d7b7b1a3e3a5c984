/*
 * Holds one script line's command and raw argument and expands the argument on demand. getArgument
 * substitutes variables into the whole argument, while getArguments first splits it into tokens
 * with parseArray and then substitutes in each token. resolveVariables looks up each $$name$$
 * through the owning UPBScript and can narrow the value with an optional [index] and then an
 * optional (start,end) suffix, using processArray and processSubstring. Errors are raised as
 * UPBScriptException with the line number and the unexpanded argument.
 */
package quasalor.upbscript;

import java.util.ArrayList;

public class UPBScriptInstruction {
	
	private static final char CHAR_ARRAY_START = '[';
	private static final char CHAR_ARRAY_END = ']';
	
	private static final char CHAR_SUBSTRING_START = '(';
	private static final char CHAR_SUBSTRING_END = ')';
	
	/**
	 * These are public so other code can build values in the {a}{b}{c} form that processArray
	 * splits; ARRAY_DELIMITER is the regular expression for the }{ seam between elements.
	 */
	public static final char CHAR_ARRAY_DELIMITER_START = '{';
	public static final char CHAR_ARRAY_DELIMITER_END = '}';
	private static final String ARRAY_DELIMITER = "\\}\\{";
	
	private UPBScript script;
	private int line_number;
	private String command;
	private String argument;
	
	public UPBScriptInstruction(UPBScript script, int line_number, String command, String argument) {
		this.script = script;
		this.line_number = line_number;
		this.command = command;
		this.argument = argument;
	}
	
	public String getCommand() {
		return command;
	}
	
	public String getArgument() throws UPBScriptException{
		if(argument == null) return "";
		return resolveVariables(argument);
	}
	
	public String[] getArguments() throws UPBScriptException {
		if(argument == null || argument.isEmpty())
			return new String[0];
		String[] args = parseArray(argument);
		for(int i = 0; i < args.length; i++)
			args[i] = resolveVariables(args[i]);
		return args;
	}
	
	/**
	 * Tokens are split on single spaces after trimming. A token that starts with a double quote
	 * runs to the next quote not preceded by a backslash, or to the end if there is none, and \"
	 * inside it is unescaped. Example: a "b c" d gives a, b c and d.
	 */
	private String[] parseArray(String args) {
		ArrayList<String> ret = new ArrayList<String>();
		while(!args.isEmpty()) {
			args = args.trim();
			if(args.isEmpty()) break;
			int sIndex = 0, eIndex = 0;
			if(args.charAt(0) == '"') {
				sIndex = 1; // do not include the first '"'
				for(int i = 1; i < args.length(); i++) {
					if((args.charAt(i) == '"') && (args.charAt(i - 1) != '\\')) {
						eIndex = i;
						break;
					}
				}
				if(eIndex == 0) {
					eIndex = args.length();
				}
			}else {
				eIndex = args.indexOf(' ');
				if(eIndex < 0) {
					eIndex = args.length();
				}
			}
			ret.add(args.substring(sIndex, eIndex).replace("\\\"", "\""));
			args = args.substring( (eIndex == args.length()) ? eIndex : eIndex + 1);
		}
		return ret.toArray(new String[0]);
	}
	
	/**
	 * Example: with v = {ab}{cd}, x$$v[1](0,2)$$y finds v, picks element 1 as cd, takes characters
	 * 0 to 2 and returns xcdy. The search restarts from the beginning after each replacement, so a
	 * substituted value that itself contains $$ is expanded again.
	 */
	private String resolveVariables(String arg) throws UPBScriptException {
		int i = arg.indexOf("$$");
		while(i >= 0) {
			int j = arg.indexOf("$$", i + 2);
			if(j < 0) {
				throw new UPBScriptException(line_number, argument, "Variable must be closed with '$$'");
			}
			int k = i;
			while((k < j) && (arg.charAt(k) != CHAR_ARRAY_START) && (arg.charAt(k) != CHAR_SUBSTRING_START))
				k++; // the variable name ends where an array or substring specifier begins
			UPBScriptVariable var = script.getVariable(arg.substring(i + 2, k));
			if(var == null) {
				throw new UPBScriptException(line_number, argument, "Unset variable");
			}
			String value = var.getValue();
			if(k < j) {
				if(arg.charAt(k) == CHAR_ARRAY_START) { // array specifier
					int index = arg.indexOf(CHAR_ARRAY_END, k + 1);
					if(index < 0) {
						throw new UPBScriptException(line_number, argument, "Array reference must be closed with '" + CHAR_ARRAY_END + "'");
					}
					value = processArray(value, arg.substring(k + 1, index));
					k = index + 1;
				}
				// This runs after the array step, so [index](start,end) takes the substring of the
				// chosen element; k was moved past ] for this check.
				if(arg.charAt(k) == CHAR_SUBSTRING_START) { // substring processing
					int index = arg.indexOf(CHAR_SUBSTRING_END, k + 1);
					if(index < 0) {
						throw new UPBScriptException(line_number, argument, "Substring declaration must be closed with '" + CHAR_SUBSTRING_END + "'");
					}
					value = processSubstring(value, arg.substring(k + 1, index));
				}
			}
			arg = arg.substring(0, i) + value + arg.substring(j + 2); // trim $$var(...)$$ from arg, insert value instead of it
			i = arg.indexOf("$$"); // if there are more variables in line, process them
		}
		return arg;
	}
	
	/**
	 * A value wrapped in { and } is treated as an array and an out-of-range index gives an empty
	 * string; a plain value answers only index 0.
	 */
	private String processArray(String input, String arg) throws UPBScriptException {
		int index = 0;
		try {
			index = Integer.parseInt(arg.trim());
		}catch(NumberFormatException e) {
			throw new UPBScriptException(line_number, argument, "Invalid array index provided: " + arg);
		}
		
		if(!input.isEmpty() && (input.charAt(0) == CHAR_ARRAY_DELIMITER_START)
			&& (input.charAt(input.length() - 1) == CHAR_ARRAY_DELIMITER_END)) { // array
			String[] array = input.substring(1, input.length() - 1).split(ARRAY_DELIMITER);
			if((index >= 0) && (index < array.length)) {
				return array[index];
			}
		}else { // simple value
			if(index == 0) {
				return input;
			}
		}
		
		return "";
	}
	
	/**
	 * Expects start,end. end is clamped to the value length and start to 0, so hello with 2,10
	 * gives llo, and a start greater than end gives an empty string.
	 */
	private String processSubstring(String input, String arg) throws UPBScriptException {
		int start, end;
		try {
			int index = arg.indexOf(',');
			if(index < 0) {
				throw new UPBScriptException(line_number, argument, "Invalid argument provided: " + arg);
			}else {
				start = Integer.parseInt(arg.substring(0, index).trim());
				end = Integer.parseInt(arg.substring(index + 1).trim());
			}
		}catch(NumberFormatException e) {
			throw new UPBScriptException(line_number, argument, "Invalid argument provided: " + arg);
		}
		
		if(end > input.length())
			end = input.length();
		if(start < 0)
			start = 0;
		
		return (start <= end) ? input.substring(start, end) : "";
	}
	
	public int getLineNumber() {
		return line_number;
	}
}

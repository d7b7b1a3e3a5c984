/*
 * SAX exception carrying a message, an attribute alias or index, and an optional node name and
 * line number, all combined by getMessage.
 */
package quasalor.firmwarepackage.parser;

import org.xml.sax.SAXException;

public class ParserException extends SAXException
{
	private static final String MSG_BASE = "%s: %s";
	private static final String MSG_LINE= " (line: %d)";

	private String msg;
	private String attribute;
	private String node;
	private int line;

	public ParserException(String msg, String alias)
	{
		this.msg = msg;
		this.attribute = alias;
		this.node = null;
		this.line = -1;
	}

	public ParserException(String msg, int index)
	{
		this.msg = msg;
		this.attribute = Integer.toString(index);
		this.node = null;
		this.line = -1;
	}

	public void setNodeName(String node)
	{
		this.node = node;
	}

	public void setLineNumber(int line)
	{
		this.line = line;
	}

	@Override
	public String getMessage()
	{
		return (node == null?
				String.format(MSG_BASE, msg, attribute):
				String.format(MSG_BASE, msg, node +"."+attribute)) +
				(line >= 0? String.format(MSG_LINE, line):"");
	}
}

/*
 * Base for tree events: each subclass fills msg from createMessage in its constructor, and
 * equality compares only those formatted messages.
 */
package quasalor.protocol.server.lw3.event;

import quasalor.protocol.server.lw3.tree.Node;

public abstract class Event
{
	protected Node source;
	protected String msg;

	protected Event(Node source)
	{
		this.source = source;
	}

	public Node getSource()
	{
		return source;
	}

	public String getFormattedMessage()
	{
		return msg;
	}

	protected abstract String createMessage();

	@Override
	public boolean equals(Object obj)
	{
		if (obj == null || !(obj instanceof Event))
			return false;

		// The dispatcher relies on this to drop duplicate intercepted events.
		return getFormattedMessage().equals(((Event) obj).getFormattedMessage());
	}
}

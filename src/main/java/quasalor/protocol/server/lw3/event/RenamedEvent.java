/*
 * Records a node rename and preformats an RNM line with the old and new names, each prefixed by
 * the node's getPath() string.
 */
package quasalor.protocol.server.lw3.event;

import quasalor.protocol.server.lw3.tree.Node;

public class RenamedEvent extends Event
{
	protected static final String RENAMED_FORMATTER = "RNM %s %s\r\n";
	protected String oldName;
	protected String newName;

	public RenamedEvent(Node source, String oldName)
	{
		super(source);

		this.oldName = oldName;
		// The new name is read from the node, so the event has to be built after the rename is
		// applied.
		newName = source.getAlias();
		msg = createMessage();
	}

	public String getNewName()
	{
		return newName;
	}

	public String getOldName()
	{
		return oldName;
	}

	@Override
	protected String createMessage()
	{
		return String.format(RENAMED_FORMATTER, source.getPath() + oldName, source.getPath() + newName);
	}
}

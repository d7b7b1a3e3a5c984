/*
 * Event for a node removed from under a source node, preformatted as a DEL line of source path,
 * slash and child alias.
 */
package quasalor.protocol.server.lw3.event;

import quasalor.protocol.server.lw3.tree.Node;

public class DeletedEvent extends Event
{
	protected static final String DELETED_FORMATTER = "DEL %s/%s\r\n";

	protected Node deletedNode;

	public DeletedEvent(Node source, Node deletedNode)
	{
		super(source);

		this.deletedNode = deletedNode;
		// Built now, while the deleted node's alias is still readable.
		msg = createMessage();
	}

	public Node getDeletedNode()
	{
		return deletedNode;
	}

	@Override
	protected String createMessage()
	{
		return String.format(DELETED_FORMATTER, source.toString(), deletedNode.getAlias());
	}
}

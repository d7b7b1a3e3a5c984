/*
 * Event for a node created under a source node, preformatted as a NEW line of source path, slash
 * and child alias.
 */
package quasalor.protocol.server.lw3.event;

import quasalor.protocol.server.lw3.tree.Node;

public class CreatedEvent extends Event
{
	protected static final String CREATED_FORMATTER = "NEW %s/%s\r\n";
	protected Node createdNode;

	public CreatedEvent(Node source, Node createdNode)
	{
		super(source);

		this.createdNode = createdNode;
		// The message is fixed at construction, so later alias changes do not alter it.
		msg = createMessage();
	}

	public Node getCreatedNode()
	{
		return createdNode;
	}

	@Override
	protected String createMessage()
	{
		return String.format(CREATED_FORMATTER, source.toString(), createdNode.getAlias());
	}

}

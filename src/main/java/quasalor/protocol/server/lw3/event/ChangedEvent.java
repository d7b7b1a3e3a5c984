/*
 * Records a value change of one property on a node and preformats it as a CHG line carrying the
 * node path, the property alias and the escaped new value.
 */
package quasalor.protocol.server.lw3.event;

import quasalor.protocol.server.lw3.QuasalorProtocolProcessor;
import quasalor.protocol.server.lw3.tree.Node;
import quasalor.protocol.server.lw3.tree.Property;

public class ChangedEvent extends Event
{
	protected static final String CHANGED_FORMATTER = "CHG %s.%s=%s\r\n";

	protected Property property;
	protected String oldValue;
	protected String newValue;

	public ChangedEvent(Node source, Property property, String oldValue)
	{
		super(source);

		this.property = property;
		this.oldValue = oldValue;
		// The new value is read from the property here, so the event has to be built after the
		// property is updated or it reports the old value.
		newValue = property.getValue();
		msg = createMessage();
	}

	public Property getProperty()
	{
		return property;
	}

	public String getNewValue()
	{
		return newValue;
	}

	public String getOldValue()
	{
		return oldValue;
	}

	@Override
	protected String createMessage()
	{
		return String.format(CHANGED_FORMATTER, source.toString(), property.getAlias(),
			QuasalorProtocolProcessor.escape(newValue));
	}
}

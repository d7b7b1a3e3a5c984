/*
 * Receives dispatched events; changed events arrive only for subscribed paths, the others through
 * general registration.
 */
package quasalor.protocol.server.lw3.event;

public interface EventListener
{
	public void reportCreatedEvent(CreatedEvent event);
	public void reportDeletedEvent(DeletedEvent event);
	public void reportRenamedEvent(RenamedEvent event);
	public void reportChangedEvent(ChangedEvent event);
}

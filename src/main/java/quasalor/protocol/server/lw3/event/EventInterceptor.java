/*
 * Given an event, returns extra events to dispatch with it; null means none.
 */
package quasalor.protocol.server.lw3.event;

import java.util.ArrayList;

public interface EventInterceptor
{
	public ArrayList<Event> interceptEvent(Event event);
}

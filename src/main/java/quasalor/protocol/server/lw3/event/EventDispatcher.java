/*
 * Routes tree events to subscribers: dispatchEvent first lets each registered interceptor add
 * derived events, then sends created, deleted and renamed events to all general listeners and
 * changed events only to listeners subscribed to the source node's path string. Change
 * subscriptions are keyed by Node.toString(), and the dispatcher listener is told when a path
 * gains its first subscriber and when it loses its last. Each collection is guarded by locking on
 * itself, and listeners are called while that lock is held.
 */
package quasalor.protocol.server.lw3.event;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import quasalor.protocol.server.lw3.tree.Node;

public class EventDispatcher
{
	/**
	 * Receives pathOpened and pathClosed; it must be non-null before any change subscription is
	 * added or removed.
	 */
	private EventDispatcherListener dispatcherListener;
	private ArrayList<EventInterceptor> interceptors;
	private ArrayList<EventListener> generalListeners;
	/**
	 * Maps a path string to its subscribers; an entry exists only while its list is non-empty,
	 * which keeps open and close notifications paired.
	 */
	private HashMap<String, ArrayList<EventListener>> changeListeners;

	public EventDispatcher(EventDispatcherListener listener)
	{
		dispatcherListener = listener;
		interceptors = new ArrayList<EventInterceptor>();
		generalListeners = new ArrayList<EventListener>();
		changeListeners = new HashMap<String, ArrayList<EventListener>>();
	}

	public void addEventInterceptor(EventInterceptor interceptor)
	{
		synchronized (interceptors)
		{
			if (interceptor == null)
				return;
			if (!interceptors.contains(interceptor))
				interceptors.add(interceptor);
		}
	}

	public void removeEventInterceptor(EventInterceptor interceptor)
	{
		synchronized (interceptors)
		{
			interceptors.remove(interceptor);
		}
	}

	public void removeAllEventInterceptor()
	{
		synchronized (interceptors)
		{
			interceptors.clear();
		}
	}

	public void addGeneralListener(EventListener listener)
	{
		synchronized (generalListeners)
		{
			if (listener == null)
				return;
			if (!generalListeners.contains(listener))
				generalListeners.add(listener);
		}
	}

	public void removeGeneralListener(EventListener listener)
	{
		synchronized (generalListeners)
		{
			generalListeners.remove(listener);
		}
	}

	public void removeAllGeneralListener()
	{
		synchronized (generalListeners)
		{
			generalListeners.clear();
		}
	}

	public void addChangeListener(Node node, EventListener listener)
	{
		synchronized (changeListeners)
		{
			if (listener == null || node == null)
				return;

			String path = node.toString();
			ArrayList<EventListener> listeners = changeListeners.get(path);

			// The first subscriber for a path creates the list and opens the path; two listeners
			// on the same node produce a single pathOpened.
			if (listeners == null)
			{
				listeners = new ArrayList<EventListener>();
				changeListeners.put(path, listeners);

				dispatcherListener.pathOpened(path);
			}

			if (!listeners.contains(listener))
				listeners.add(listener);
		}
	}

	public void removeChangeListener(Node node, EventListener listener)
	{
		synchronized (changeListeners)
		{
			// Null arguments act as wildcards: a null listener drops every subscriber of the node,
			// a null node drops this listener from every path, and both null does nothing.
			if (node == null && listener == null)
				return;
			else if (listener == null)
				removeChangeListeners(node);
			else if (node == null)
				removeChangeListeners(listener);
			else
			{
				String path = node.toString();
				ArrayList<EventListener> listeners = changeListeners.get(path);

				if (listeners != null)
					listeners.remove(listener);

				// Emptying the list closes the path, matching the pathOpened sent when it was
				// created; an unknown path or listener changes nothing.
				if (listeners != null && listeners.isEmpty())
				{
					changeListeners.remove(path);
					dispatcherListener.pathClosed(path);
				}
			}
		}
	}

	public void removeChangeListeners(Node node)
	{
		synchronized (changeListeners)
		{
			if (node == null)
				return;

			String path = node.toString();
			// Removing the whole entry closes the path once, however many subscribers it had.
			ArrayList<EventListener> listeners = changeListeners.remove(path);

			if (listeners != null)
			{
				listeners.clear();
				dispatcherListener.pathClosed(path);
			}
		}
	}

	public void removeChangeListeners(EventListener listener)
	{
		synchronized (changeListeners)
		{
			if (listener == null)
				return;

			Iterator<Map.Entry<String, ArrayList<EventListener>>> i = changeListeners.entrySet().iterator();

			while (i.hasNext())
			{
				Map.Entry<String, ArrayList<EventListener>> entry = i.next();
				ArrayList<EventListener> listeners = entry.getValue();

				if (listeners == null)
					continue;

				// A path that loses its last subscriber is removed through the iterator, which
				// avoids concurrent modification, and then closed.
				listeners.remove(listener);

				if (listeners.isEmpty())
				{
					i.remove();
					dispatcherListener.pathClosed(entry.getKey());
				}
			}
		}
	}

	public void removeAllChangeListener()
	{
		synchronized (changeListeners)
		{
			Iterator<Map.Entry<String, ArrayList<EventListener>>> i = changeListeners.entrySet().iterator();

			while (i.hasNext())
			{
				Map.Entry<String, ArrayList<EventListener>> entry = i.next();
				ArrayList<EventListener> listeners = entry.getValue();

				if (listeners == null)
					continue;

				listeners.clear();
				i.remove();
				// Every remaining path gets one pathClosed.
				dispatcherListener.pathClosed(entry.getKey());
			}
		}
	}

	/**
	 * Returns the path strings this listener is subscribed to, or an empty array for null.
	 */
	public String[] getSubscribedNodes(EventListener listener)
	{
		synchronized (changeListeners)
		{
			if (listener == null)
				return new String[0];

			ArrayList<String> nodes = new ArrayList<String>();
			Iterator<Map.Entry<String, ArrayList<EventListener>>> i = changeListeners.entrySet().iterator();

			while (i.hasNext())
			{
				Map.Entry<String, ArrayList<EventListener>> entry = i.next();
				ArrayList<EventListener> listeners = entry.getValue();

				if (listeners == null)
					continue;

				if (listeners.contains(listener))
					nodes.add(entry.getKey());
			}

			return nodes.toArray(new String[0]);
		}
	}


	/**
	 * Synchronized on the dispatcher, so events are delivered one at a time; inside, the
	 * interceptor lock is taken before a listener lock.
	 */
	public synchronized void dispatchEvent(Event event)
	{
		ArrayList<Event> finalEvents = interceptEvent(event);

		for (Event finalEvent : finalEvents)
		{
			// The type picks the audience; events of any other Event subclass are not delivered.
			if (finalEvent instanceof CreatedEvent)
				dispatchCreatedEvent((CreatedEvent) finalEvent);
			else if (finalEvent instanceof DeletedEvent)
				dispatchDeletedEvent((DeletedEvent) finalEvent);
			else if (finalEvent instanceof RenamedEvent)
				dispatchRenamedEvent((RenamedEvent) finalEvent);
			else if (finalEvent instanceof ChangedEvent)
				dispatchChangedEvent((ChangedEvent) finalEvent);
		}
	}


	private ArrayList<Event> interceptEvent(Event event)
	{
		// The original event always comes first, followed by interceptor results in registration
		// order.
		ArrayList<Event> finalEvents = new ArrayList<Event>();
		finalEvents.add(event);

		synchronized (interceptors)
		{
			for (EventInterceptor interceptor : interceptors)
			{
				// Each interceptor sees only the original event, not events added by earlier
				// interceptors; a null result adds nothing.
				ArrayList<Event> events = interceptor.interceptEvent(event);

				for (int i = 0; events != null && i < events.size(); i++)
				{
					// Duplicates are found through Event.equals, that is by formatted message, so
					// an interceptor returning a copy of the original adds nothing.
					if (!finalEvents.contains(events.get(i)))
						finalEvents.add(events.get(i));
				}
			}
		}
		return finalEvents;
	}


	private void dispatchCreatedEvent(CreatedEvent event)
	{
		synchronized (generalListeners)
		{
			for (EventListener listener : generalListeners)
				listener.reportCreatedEvent(event);
		}
	}


	private void dispatchDeletedEvent(DeletedEvent event)
	{
		synchronized (generalListeners)
		{
			for (EventListener listener : generalListeners)
				listener.reportDeletedEvent(event);
		}
	}


	private void dispatchRenamedEvent(RenamedEvent event)
	{
		synchronized (generalListeners)
		{
			for (EventListener listener : generalListeners)
				listener.reportRenamedEvent(event);
		}
	}


	private void dispatchChangedEvent(ChangedEvent event)
	{
		synchronized (changeListeners)
		{
			// Only an exact path-string match is delivered; no parent or child paths are matched.
			String path = event.getSource().toString();
			ArrayList<EventListener> listeners = changeListeners.get(path);

			if (listeners == null)
				return;

			for (EventListener listener : listeners)
				listener.reportChangedEvent(event);
		}
	}
}

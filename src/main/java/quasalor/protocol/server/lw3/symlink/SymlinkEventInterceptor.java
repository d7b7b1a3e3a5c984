package quasalor.protocol.server.lw3.symlink;

import java.util.ArrayList;

import quasalor.protocol.server.lw3.event.ChangedEvent;
import quasalor.protocol.server.lw3.event.CreatedEvent;
import quasalor.protocol.server.lw3.event.DeletedEvent;
import quasalor.protocol.server.lw3.event.Event;
import quasalor.protocol.server.lw3.event.EventInterceptor;
import quasalor.protocol.server.lw3.event.RenamedEvent;
import quasalor.protocol.server.lw3.tree.Node;

/**
 * Re-issues events raised inside the target's subtree as events under this symlink, so clients
 * watching the symlink see the same changes.
 */
class SymlinkEventInterceptor implements EventInterceptor {
	/** The symlinked node */
	private SymlinkNode node;
	
	/**
	 * Create an event interceptor
	 * @param node The symlinked node
	 */
	public SymlinkEventInterceptor(SymlinkNode node) {
		this.node = node;
	}
	
	@Override
	public ArrayList<Event> interceptEvent(Event event) {
		// Null means no extra events. This includes sources outside the target's subtree.
		if (event == null || event.getSource() == null) {
			return null;
		}
		
		String symlinkedPath = getSymlinkedPath(event.getSource());
		if (symlinkedPath == null) {
			return null;
		}

		ArrayList<Event> events = new ArrayList<Event>();
		// An empty relative path means the target itself changed, so the symlink node becomes the
		// source. Deeper sources get a virtual node whose path is the symlink's toString() with
		// the relative path appended.
		final Node symlinkSource = (symlinkedPath.isEmpty() ? node : new SymlinkVirtualNode(node.toString() + symlinkedPath));
		
		// Only these four event types are mapped. Any other type yields an empty list, not null.
		if (event instanceof CreatedEvent) {
			events.add(new CreatedEvent(symlinkSource, new SymlinkVirtualNode(symlinkSource.toString() + "/" + ((CreatedEvent)event).getCreatedNode().getAlias())));
		} else if (event instanceof DeletedEvent) {
			events.add(new DeletedEvent(symlinkSource, new SymlinkVirtualNode(symlinkSource.toString() + "/" + ((DeletedEvent)event).getDeletedNode().getAlias())));
		} else if (event instanceof RenamedEvent) {
			events.add(new RenamedEvent(symlinkSource, ((RenamedEvent)event).getOldName()));
		} else if (event instanceof ChangedEvent) {
			events.add(new ChangedEvent(symlinkSource, ((ChangedEvent)event).getProperty(), ((ChangedEvent)event).getOldValue()));
		}
		
		return events;
	}

	/**
	 * Get the path of the event source relative to the symlink target
	 * @param node The event source node
	 * @return The relative path, or null when symlink target is not found in the event path
	 */
	private String getSymlinkedPath(Node node) {
		if (this.node.getTarget().equals(node)) {
			return "";
		}

		// event source is below the symlink target
		StringBuilder sb = new StringBuilder();
		Node ancestor = node;
		do {
			// Aliases are prepended while walking up. For source c below target/a/b this builds
			// "a/b/c/".
			sb.insert(0, "/");
			sb.insert(0, ancestor.getAlias());
			ancestor = ancestor.getParent();
			
			// Check circular references
			if (node.equals(ancestor)) {
				throw new IllegalStateException("Circular reference detected!");
			}
		} while (ancestor != null && !this.node.getTarget().equals(ancestor));
		
		// Reaching the root without meeting the target means the source lies outside the symlinked
		// subtree.
		return (ancestor == null ? null : sb.toString());
	}

}

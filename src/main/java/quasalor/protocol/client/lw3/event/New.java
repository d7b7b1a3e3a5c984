package quasalor.protocol.client.lw3.event;

import quasalor.protocol.client.lw3.Path;
import quasalor.protocol.client.lw3.response.TreeResponse;

/**
 * Instances of this class are created when a new element was created on the
 * API.
 *
 */
public class New extends Event {

    private TreeResponse.TreeResponseElement element;

    /**
     * Package-private. Event.parseEvent passes the element's own path as the event path.
     */
    New(Path path, TreeResponse.TreeResponseElement element) {
        super(path);
        this.element = element;
    }

    /**
     * Gets the element that was created.
     *
     * @return The newly created element
     */
    public TreeResponse.TreeResponseElement getElement() {
        return element;
    }

    /**
     * Gets the event as string.
     *
     * @return The event as string
     */
    @Override
    public String toString() {
        // The "NEW" prefix matches the type that Event.parseEvent recognises case-insensitively.
        return "NEW " + element.toString();
    }
}

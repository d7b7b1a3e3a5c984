package quasalor.protocol.client.lw3.event;

import quasalor.protocol.client.lw3.Path;
import quasalor.protocol.client.lw3.response.TreeResponse;

/**
 * Instances of this class represent a renaming of an element.
 *
 */
public class Rename extends Event {

    private TreeResponse.TreeResponseElement oldElement;
    private TreeResponse.TreeResponseElement newElement;

    /**
     * Event.parseEvent passes the new element's path here.
     */
    Rename(Path path, TreeResponse.TreeResponseElement oldElement, TreeResponse.TreeResponseElement newElement) {
        super(path);
        this.oldElement = oldElement;
        this.newElement = newElement;
    }

    /**
     * Gets the old element (before renaming).
     *
     * @return The old element.
     */
    public TreeResponse.TreeResponseElement getOldElement() {
        return oldElement;
    }

    /**
     * Gets the new element (after renaming).
     *
     * @return The new element.
     */
    public TreeResponse.TreeResponseElement getNewElement() {
        return newElement;
    }

    /**
     * Gets the event as string.
     *
     * @return The event as string.
     */
    @Override
    public String toString() {
        // Prints the old element first, then the new one, separated by one space. This is the same
        // order parseRename reads them in.
        return "RNM " + oldElement.toString() + " " + newElement.toString();
    }
}

package quasalor.protocol.client.lw3.event;

import quasalor.protocol.client.lw3.Path;
import quasalor.protocol.client.lw3.response.Property;

/**
 * Instances of this class represent a change in a node on a device.
 */
public class Change extends Event {

    private Property property;

    /**
     * Package-private. Instances come from Event.parseEvent, which accepts only Property elements
     * here.
     */
    Change(Path path, Property property) {
        super(path);
        this.property = property;
    }

    /**
     * Gets the changed property (with its new value)
     *
     * @return The changed property
     */
    public Property getProperty() {
        return property;
    }

    /**
     * Gets the event as string
     *
     * @return The event as string
     */
    @Override
    public String toString() {
        // The "CHG" prefix matches the type that Event.parseEvent recognises case-insensitively.
        return "CHG " + property.toString();
    }
}

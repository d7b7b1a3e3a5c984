/*
 * Parses one event line from a device into a New, Delete, Rename or Change, chosen by its first
 * three letters with case ignored. Each helper takes the text after the first space, passes it to
 * Response.parseTreeElement and builds the subclass from the returned element. Any
 * InvalidResponseException or null element is turned into an InvalidEventException carrying the
 * whole line. The event's path comes from the parsed element, and for a rename from the new
 * element.
 */
package quasalor.protocol.client.lw3.event;

import quasalor.protocol.client.lw3.Path;
import quasalor.protocol.client.lw3.exception.InvalidEventException;
import quasalor.protocol.client.lw3.exception.InvalidResponseException;
import quasalor.protocol.client.lw3.response.Property;
import quasalor.protocol.client.lw3.response.Response;
import quasalor.protocol.client.lw3.response.TreeResponse;

/**
 * Instances of this class represent an event on the API.
 */
public abstract class Event {

    /**
     * Parses an event from string.
     *
     * @param event The event as string.
     * @return An event instance
     * @throws InvalidEventException Thrown if the event can not be parsed
     */
    public static Event parseEvent(String event) throws InvalidEventException {

        // An empty line gets its own message, before the general length check below.
        if (event.isEmpty()) {
            throw new InvalidEventException("Invalid event: empty");
        }

        if (event.length() < 3) {
            throw new InvalidEventException("Invalid event: " + event);
        }

        // Only the first three characters pick the handler, so "CHG /A/B.x=1" yields "chg" and
        // goes to parseChange.
        String type = event.substring(0, 3).toLowerCase();

        if (type.equals("new")) {
            return parseNew(event);
        }

        if (type.equals("del")) {
            return parseDelete(event);
        }

        if (type.equals("rnm")) {
            return parseRename(event);
        }

        if (type.equals("chg")) {
            return parseChange(event);
        }

        throw new InvalidEventException("Invalid event: " + event);
    }

    private static New parseNew(String event) throws InvalidEventException {

        // For "NEW /A/B", idxStart is 3, so the element text handed on is "/A/B".
        int idxStart = event.indexOf(" ");

        if (idxStart < 0) {
            throw new InvalidEventException("Invalid event: " + event);
        }

        TreeResponse.TreeResponseElement element = null;

        try {
            // The empty catch leaves element null, so a parse failure and a null result both end
            // at the one check below.
            element = Response.parseTreeElement(event, event.substring(idxStart + " ".length()).trim());
        } catch (InvalidResponseException e) {
        }

        if (element == null) {
            throw new InvalidEventException("Invalid event: " + event);
        }

        return new New(element.getPath(), element);
    }

    private static Delete parseDelete(String event) throws InvalidEventException {

        int idxStart = event.indexOf(" ");

        if (idxStart < 0) {
            throw new InvalidEventException("Invalid event: " + event);
        }

        TreeResponse.TreeResponseElement element = null;

        try {
            element = Response.parseTreeElement(event, event.substring(idxStart + " ".length()).trim());
        } catch (InvalidResponseException e) {
        }

        if (element == null) {
            throw new InvalidEventException("Invalid event: " + event);
        }

        return new Delete(element.getPath(), element);
    }

    // This is special as we have two items so we have to handle it differently
    private static Rename parseRename(String event) throws InvalidEventException {

        // Both spaces are needed: for "RNM /A/old /A/new", idxStart is 3 and idxNew is 10.
        int idxStart = event.indexOf(" ");
        int idxNew = event.indexOf(" ", idxStart + 1);

        if (idxStart < 0 || idxNew < 0 || idxNew < idxStart) {
            throw new InvalidEventException("Invalid event: " + event);
        }

        // The old element lies between the two spaces ("/A/old") and the new element is the rest
        // ("/A/new").
        String oldPart = event.substring(idxStart + " ".length(), idxNew).trim();
        String newPart = event.substring(idxNew + " ".length()).trim();

        TreeResponse.TreeResponseElement newElement = null;
        TreeResponse.TreeResponseElement oldElement = null;

        try {
            // If parsing the new part throws, oldElement is never parsed and stays null, which the
            // check below rejects.
            newElement = Response.parseTreeElement(event, newPart);
            oldElement = Response.parseTreeElement(event, oldPart);
        } catch (InvalidResponseException e) {
        }

        if (newElement == null || oldElement == null) {
            throw new InvalidEventException("Invalid event: " + event);
        }

        // The event path is the new element's path, and the arguments go in the order old element,
        // then new element.
        return new Rename(newElement.getPath(), oldElement, newElement);
    }

    private static Change parseChange(String event) throws InvalidEventException {

        int idxStart = event.indexOf(" ");

        if (idxStart < 0) {
            throw new InvalidEventException("Invalid event: " + event);
        }

        TreeResponse.TreeResponseElement element = null;

        try {
            element = Response.parseTreeElement(event, event.substring(idxStart + " ".length()).trim());
        } catch (InvalidResponseException e) {
        }

        // CHG must name a property, as in "CHG /A/B.x=1", because Change holds a Property; a node
        // or method path is rejected.
        if (element == null || !(element instanceof Property)) {
            throw new InvalidEventException("Invalid event: " + event);
        }

        return new Change(element.getPath(), (Property) element);
    }

    protected Path path;

    /**
     * Creates a new event
     *
     * @param path The path to the node where the event took place
     */
    protected Event(Path path) {
        // Set only here, so a parsed event keeps the path of the element it was built from.
        this.path = path;
    }

    /**
     * Gets the path to the node where the event took place
     *
     * @return The path of the node which was affected by the event
     */
    public Path getPath() {
        return path;
    }
}

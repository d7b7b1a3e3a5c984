package quasalor.protocol.client.lw3.event;

/**
 * Classes implementing this interface can be used as {@link GeneralEventListener GeneralEventListener}
 *
 */
public interface GeneralEventListener {

    /**
     * Handle a New event
     *
     * @param event The received new event
     */
    void newEventReceived(New event);

    /**
     * Handle a Delete event
     *
     * @param event The received delete event
     */
    void deleteEventReceived(Delete event);

    /**
     * Handle a Rename event
     *
     * @param event The received rename event
     */
    void renameEventReceived(Rename event);
}

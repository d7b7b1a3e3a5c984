package quasalor.protocol.client.lw3.event;

/**
 * Classes implementing this interface can be used as {@link ChangeEventListener ChangeEventListener}
 */
public interface ChangeEventListener {

    /**
     * Handle a Change event
     *
     * @param event The received change event
     */
    void changeEventReceived(Change event);
}

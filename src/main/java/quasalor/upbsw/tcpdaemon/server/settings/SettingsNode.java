/*
 * Exposes the application settings as a protocol tree node with one property per Settings option,
 * seeded from the current values, plus a restart method. Writes to these properties reach the
 * Settings object through the inner listener. The listener is registered for this node's change
 * events only when an event dispatcher is set. Each reported change whose property alias matches
 * an option key is copied into the settings. Calling restart returns at once and runs the system
 * command later on a separate thread.
 */
package quasalor.upbsw.tcpdaemon.server.settings;

import quasalor.protocol.server.lw3.access.AccessID;
import quasalor.protocol.server.lw3.event.ChangedEvent;
import quasalor.protocol.server.lw3.event.CreatedEvent;
import quasalor.protocol.server.lw3.event.DeletedEvent;
import quasalor.protocol.server.lw3.event.EventDispatcher;
import quasalor.protocol.server.lw3.event.EventListener;
import quasalor.protocol.server.lw3.event.RenamedEvent;
import quasalor.protocol.server.lw3.tree.Method;
import quasalor.protocol.server.lw3.tree.MethodException;
import quasalor.protocol.server.lw3.tree.Node;
import quasalor.protocol.server.lw3.tree.Property;
import quasalor.utilities.logger.LwLogger;

/**
 * It is responsible for handling tree-related events.
 */
public class SettingsNode extends Node {

    /** The node's name */
    public static final String NODE_ALIAS = "SETTINGS";

    /** Restart method */
    private static final String METH_RESTART = "restart";

    /** Command to restart the UPBSW */
    private static final String CMD_RESTART = "systemctl restart upb";

    /** Restart method description */
    private static final String DESC_RESTART = "Restart the server";

    /** Settings listener */
    private SettingsListener listener;

    /**
     * Constructs and initializes all properties.
     *
     * @param settings database
     */
    public SettingsNode(Settings settings) {
        super(NODE_ALIAS);
        // Each property alias is the matching Settings option key, which lets SettingsListener map
        // a changed property back to its option.
        addProperty(new Property(Settings.OPTION_APP_LIBRARY, settings.getLibrary(), false)).setDescription("[text] Library path");
        addProperty(Property.createIntegerProperty(Settings.OPTION_APP_PORT, settings.getPort(), false)).setDescription("[int] Port number");
        addProperty(new Property(Settings.OPTION_APP_DEVICE_NAME, settings.getDeviceName(), false)).setDescription("[text] Device name in the XML");
        addProperty(new Property(Settings.OPTION_APP_DEVICE_XML, settings.getDeviceXml(), false)).setDescription("[text] Device descriptor XML path");
        addProperty(Property.createIntegerProperty(Settings.OPTION_CONN_ACCEPTED_CLIENTS, settings.getAcceptedClients(), false)).setDescription("[int] Maximum accepted clients");
        addProperty(Property.createBooleanProperty(Settings.OPTION_DEV_REMOTE_RELAY, settings.getRemoteRelay(), false)).setDescription("[bool] Enable Remote Relay");
        addMethod(new RestartMethod());

        // Creating the listener does not register it; it only hears changes once
        // setEventDispatcherDeep receives a dispatcher.
        listener = new SettingsListener(settings);
    }

    /** {@inheritDoc} */
    @Override
    public void setEventDispatcherDeep(EventDispatcher eventDispatcher) {
        // Removing the listener from the old dispatcher first keeps it from staying attached there
        // when the node moves to another dispatcher.
        if (this.eventDispatcher != null) {
            this.eventDispatcher.removeChangeListener(this, listener);
        }

        super.setEventDispatcherDeep(eventDispatcher);

        // This check runs after the superclass call, so a null dispatcher leaves the listener
        // unregistered.
        if (this.eventDispatcher != null) {
            this.eventDispatcher.addChangeListener(this, listener);
        }
    }

    /**
     * It represents the method which is called to restart the application.
     */
    private static class RestartMethod extends Method {

        /**
         * Constructs the restart method.
         */
        public RestartMethod() {
            super(METH_RESTART);
        }

        /** {@inheritDoc} */
        @Override
        public String call(Node node, String[] args, AccessID accessId) throws MethodException {
            // The command runs on a new thread, so the caller gets "OK" before the restart starts.
            new Thread(new Runnable() {

                private String cmd = new String(CMD_RESTART);

                @Override
                public void run() {
                    try {
                        // This delays the command by 2000 ms. An interrupt only cuts the wait
                        // short, and the command still runs.
                        Thread.sleep(2000);
                    }
                    catch (InterruptedException e) {

                    }

                    try {
                        // If the command throws, the exception is logged and the JVM then exits
                        // with status 0.
                        quasalor.utilities.Process.runCommand(cmd);
                    }
                    catch (Exception e) {
                        LwLogger.logException(e);
                        System.exit(0);
                    }
                }

            }).start();

            // "OK" is returned whether or not the later command succeeds.
            return "OK";
        }

        /** {@inheritDoc} */
        @Override
        public String getDescription(Node node) {
            return DESC_RESTART;
        }
    }

    /**
     * It listens to tree-related events.
     */
    private class SettingsListener implements EventListener {

        /** Settings data */
        private Settings options;

        /**
         * Constructs the listener.
         *
         * @param options the application settings
         */
        public SettingsListener(Settings options) {
            this.options = options;
        }

        /** {@inheritDoc} */
        @Override
        public void reportChangedEvent(ChangedEvent event) {
            // The property alias serves as the settings key, and changes to properties that are
            // not Settings options are ignored.
            String key = event.getProperty().getAlias();
            if (options.containsOption(key)) {
                // The new value is stored as the string the event delivers, with no type check
                // against the option.
                options.setOption(key, event.getNewValue());
            }
        }

        /** {@inheritDoc} */
        @Override
        public void reportCreatedEvent(CreatedEvent event) {
            // Empty
        }

        /** {@inheritDoc} */
        @Override
        public void reportDeletedEvent(DeletedEvent event) {
            // Empty
        }

        /** {@inheritDoc} */
        @Override
        public void reportRenamedEvent(RenamedEvent event) {
            // Empty
        }

    }
}

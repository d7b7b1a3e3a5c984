package quasalor.upbsw.tcpdaemon.server.settings;

import java.io.FileNotFoundException;
import java.io.IOException;

import quasalor.utilities.options.Options;

/**
 * It describes the application's database.
 */
public class Settings extends Options {

    /** The library directory key */
    public static final String OPTION_APP_LIBRARY = "app_library";

    /** The Working directory that contains the default application files */
    private static final String DEF_APP_LIBRARY = System.getProperty("user.dir");

    /** The server port key */
    public static final String OPTION_APP_PORT = "app_port";

    /** The default server port */
    private static final String DEF_APP_PORT = "6107";

    /** The device XML key */
    public static final String OPTION_APP_DEVICE_XML = "app_deviceXml";

    /** The default application XML */
    private static final String DEF_APP_DEVICE_XML = "devices.xml";

    /** The device name key */
    public static final String OPTION_APP_DEVICE_NAME = "app_deviceName";

    /** The default device name */
    private static final String DEF_APP_DEVICE_NAME = "25G";

    /** The accepted clients key */
    public static final String OPTION_CONN_ACCEPTED_CLIENTS = "con_acceptedClients";

    /** The default maximum number of clients */
    private static final String DEF_CONN_ACCEPTED_CLIENTS = "0";

    /** The remote relay key */
    public static final String OPTION_DEV_REMOTE_RELAY = "dev_remoteRelay";

    /** The default remote relay option */
    private static final String DEF_DEV_REMOTE_RELAY = Settings.DEF_BOOL;

    /**
     * Constructs all options with default values.
     */
    public Settings() {
        super(Settings.class);
    }

    /**
     * Restore the factory default settings.
     */
    public void restoreFactoryDefaults() {
        // Every registered option goes back to its default, including the port and the library
        // path.
        Configuration.restoreDefaults(this);
    }

    /**
     * Restore application settings from a settings file.
     *
     * @param filePath path of the settings file
     *
     * @throws FileNotFoundException is thrown if there is no accessible file under the specified path
     * @throws IOException thrown when I/O error occurs during reading the file (probably a permission error)
     */
    public void restoreConfiguration(String filePath) throws FileNotFoundException, IOException {
        // File values are stored as plain text without checks, so a non-numeric port only causes
        // trouble when getPort parses it.
        Configuration.restoreFromFile(this, filePath);
    }

    /**
     * Save application settings to a settings file.
     *
     * @param filePath path of the settings file
     *
     * @throws FileNotFoundException is thrown if there is no accessible file under the specified path
     * @throws IOException thrown when I/O error occurs during reading the file (probably a permission error)
     */
    public void backupConfiguration(String filePath) throws FileNotFoundException, IOException {
        // Options whose value is null are written as "<default>" and come back as a reset.
        Configuration.backupToFile(this, filePath);
    }

    /** {@inheritDoc} */
    @Override
    protected void addOptions() {
        // These keys are also the property aliases in SettingsNode and the keys in saved files.
        // Renaming one breaks tree-to-settings syncing and stops older files from matching.
        addOption(OPTION_APP_LIBRARY, DEF_APP_LIBRARY);
        addOption(OPTION_APP_PORT, DEF_APP_PORT);
        addOption(OPTION_APP_DEVICE_XML, DEF_APP_DEVICE_XML);
        addOption(OPTION_APP_DEVICE_NAME, DEF_APP_DEVICE_NAME);
        addOption(OPTION_CONN_ACCEPTED_CLIENTS, DEF_CONN_ACCEPTED_CLIENTS);
        addOption(OPTION_DEV_REMOTE_RELAY, DEF_DEV_REMOTE_RELAY);
    }

    /**
     * Returns the default library directory.
     *
     * @return default library
     */
    public String getDefaultLibrary() {
        // The working directory as read when this class was loaded, not at call time.
        return DEF_APP_LIBRARY;
    }

    /**
     * Returns the current library directory.
     *
     * @return library
     */
    public String getLibrary() {
        return getOption(OPTION_APP_LIBRARY);
    }

    /**
     * Sets the library directory.
     *
     * @param libraryPath library directory
     */
    public void setLibrary(String libraryPath) {
        setOption(OPTION_APP_LIBRARY, libraryPath);
    }

    /**
     * Gets the default port.
     *
     * @return default port
     */
    public int getDefaultPort() {
        // Parses the stored default string so it cannot drift from the registered default; here it
        // gives 6107.
        return Integer.parseInt(DEF_APP_PORT);
    }

    /**
     * Gets the current port.
     *
     * @return current port
     */
    public int getPort() {
        // Parsed on every call from the stored text, which may have been set from a file or from
        // the tree.
        return getIntValue(OPTION_APP_PORT);
    }

    /**
     * Sets the port.
     *
     * @param port new port
     */
    public void setPort(int port) {
        setIntValue(OPTION_APP_PORT, port);
    }

    /**
     * Gets the default device XML file.
     *
     * @return Default device XML file
     */
    public String getDefaultDeviceXml() {
        return DEF_APP_DEVICE_XML;
    }

    /**
     * Gets the current device XML file.
     *
     * @return Current device XML file
     */
    public String getDeviceXml() {
        return getOption(OPTION_APP_DEVICE_XML);
    }

    /**
     * Sets the device XML file.
     *
     * @param deviceXmlPath device XML file
     */
    public void setDeviceXml(String deviceXmlPath) {
        setOption(OPTION_APP_DEVICE_XML, deviceXmlPath);
    }

    /**
     * Gets the default device name.
     *
     * @return Default device name
     */
    public String getDefaultDeviceName() {
        return DEF_APP_DEVICE_NAME;
    }

    /**
     * Gets the current device name.
     *
     * @return Current device name
     */
    public String getDeviceName() {
        return getOption(OPTION_APP_DEVICE_NAME);
    }

    /**
     * Sets the device name.
     *
     * @param deviceName Device name
     */
    public void setDeviceName(String deviceName) {
        setOption(OPTION_APP_DEVICE_NAME, deviceName);
    }

    /**
     * Gets the default maximum number of clients.
     *
     * @return Default number of clients
     */
    public int getDefaultAcceptedClients() {
        // The registered default "0" parses to 0.
        return Integer.parseInt(DEF_CONN_ACCEPTED_CLIENTS);
    }

    /**
     * Gets the current maximum number of clients.
     *
     * @return Current number of clients
     */
    public int getAcceptedClients() {
        return getIntValue(OPTION_CONN_ACCEPTED_CLIENTS);
    }

    /**
     * Sets the current maximum number of clients.
     *
     * @param acceptedClients Number of clients to accept
     */
    public void setAcceptedClients(int acceptedClients) {
        setIntValue(OPTION_CONN_ACCEPTED_CLIENTS, acceptedClients);
    }

    /**
     * Gets the default value of the remote relay activation
     *
     * @return Default value
     */
    public boolean getDefaultRemoteRelay() {
        // Boolean.parseBoolean gives true only for "true" in any letter case; every other text,
        // including null, gives false.
        return Boolean.parseBoolean(DEF_DEV_REMOTE_RELAY);
    }

    /**
     * Gets the current value of the remote relay activation
     *
     * @return Current value
     */
    public boolean getRemoteRelay() {
        // Like the other getters, this reads the current stored value, which the tree listener may
        // have changed.
        return getBooleanValue(OPTION_DEV_REMOTE_RELAY);
    }

    /**
     * Sets the value for the remote relay activation
     *
     * @param remoteRelay value for the remote relay activation
     */
    public void setRemoteRelay(boolean remoteRelay) {
        setBooleanValue(OPTION_DEV_REMOTE_RELAY, remoteRelay);
    }

}

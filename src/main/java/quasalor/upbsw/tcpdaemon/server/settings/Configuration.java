package quasalor.upbsw.tcpdaemon.server.settings;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.util.HashMap;
import java.util.Map;

/**
 * It is responsible for saving and loading configuration options.
 */
class Configuration {

    /** String value that represents the default value in the configuration file */
    private static final String VALUE_DEFAULT = "<default>";

    /** The default separator between the option and value */
    private static final String SEPARATOR_VALUE = "=";

    /** The default newline separator */
    private static final String SEPARATOR_LINE = "\n";

    /** The configuration data */
    private HashMap<String, String> options = new HashMap<String, String>();

    /**
     * Restore factory default settings.
     *
     * @param settings database
     */
    public static void restoreDefaults(Settings settings) {
        // Resets every key the settings database currently holds, whether or not it was ever
        // changed.
        for (String key : settings.getOptions().keySet()) {
            settings.resetOption(key);
        }
    }

    /**
     * Restore application settings from a settings file.
     *
     * @param settings database
     * @param filePath path of the settings file
     *
     * @throws FileNotFoundException is thrown if there is no accessible file under the specified path
     * @throws IOException thrown when I/O error occurs during reading the file (probably a permission error)
     */
    public static void restoreFromFile(Settings settings, String filePath) throws FileNotFoundException, IOException {
        Configuration config = new Configuration();
        // The whole file is parsed before any option is touched, so a read error leaves the
        // settings unchanged.
        config.read(filePath);
        // Only keys present in the file are updated; options missing from the file keep their
        // current values.
        config.updateSettings(settings);
    }

    /**
     * Save application settings to a settings file.
     *
     * @param settings database
     * @param filePath path of the settings file
     *
     * @throws FileNotFoundException is thrown if there is no accessible file under the specified path
     * @throws IOException thrown when I/O error occurs during reading the file (probably a permission error)
     */
    public static void backupToFile(Settings settings, String filePath) throws FileNotFoundException, IOException {
        Configuration config = new Configuration();
        // Takes a snapshot of the current options, so later changes to the settings do not affect
        // what is written.
        config.read(settings);
        config.write(filePath);
    }

    /**
     * Prevent the creation of the class.
     */
    private Configuration() {

    }

    /**
     * Updates the settings database with the configuration data.
     *
     * @param settings database to update.
     */
    private void updateSettings(Settings settings) {
        for (Map.Entry<String, String> option : options.entrySet()) {
            // A null value comes from "<default>" in the file, so the option is reset instead of
            // being set to null.
            if (option.getValue() == null) {
                settings.resetOption(option.getKey());
                continue;
            }

            settings.setOption(option.getKey(), option.getValue());
        }
    }

    /**
     * Writes the configuration options in the parameter file.
     *
     * @param path path of the file
     *
     * @throws FileNotFoundException thrown if the parameter is not accessible
     * @throws IOException thrown when I/O error occurs during reading the file (probably a permission error)
     */
    private void write(String path) throws FileNotFoundException, IOException {
        // Creates the file or truncates an existing one; FileNotFoundException is thrown if it
        // cannot be created.
        PrintWriter writer = new PrintWriter(path);
        try {
            // HashMap iteration order is unspecified, so the line order in the file is not stable
            // between saves.
            for (Map.Entry<String, String> option : options.entrySet()) {
                writer.print(option.getKey());
                writer.print(SEPARATOR_VALUE);
                writer.print(convertToOutput(option.getValue()));
                writer.print(SEPARATOR_LINE);
            }
            if (writer.checkError()) {
                throw new IOException("Error while writing the configuration file: " + path);
            }
        }
        finally {
            // Flushing and closing in finally releases the file even when writing a line throws.
            writer.flush();
            writer.close();
        }
    }

    /**
     * Initializes the configuration options with the data extracted from the parameter file.
     *
     * @param path path of the file
     *
     * @throws FileNotFoundException thrown if the parameter is not accessible
     * @throws IOException thrown when I/O error occurs during reading the file (probably a permission error)
     */
    private void read(String path) throws FileNotFoundException, IOException {
        // Uses the platform default charset.
        BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(path)));
        try {
            String line = null;
            while ((line = reader.readLine()) != null) {
                // The limit of 2 splits only at the first '=', so "a=b=c" gives key "a" and value
                // "b=c". Lines without '=' and empty lines are skipped. Spaces around '=' stay
                // part of the key and value.
                String[] s = line.split(SEPARATOR_VALUE, 2);
                if (s.length < 2)  {
                    continue;
                }

                // If a key appears twice, the later line wins.
                options.put(s[0], convertFromOutput(s[1]));
            }
        }
        finally {
            reader.close();
        }
    }

    /**
     * Initializes the configuration options with the data extracted from the parameter settings database.
     *
     * @param settings database from which the configuration data is extracted
     */
    private void read(Settings settings) {
        options.putAll(settings.getOptions());
    }

    /**
     * Converts the internal representation of an option value to the form that is saved in the configuration file.
     *
     * @param value option value
     * @return output representation of the option
     */
    private String convertToOutput(String value) {
        return value == null ? VALUE_DEFAULT : value;
    }

    /**
     * Converts the output format (saved in the configuration file) of an option value to its internal representation.
     *
     * @param value option value
     * @return internal representation of the option
     */
    private String convertFromOutput(String value) {
        // Matching ignores case, so "<DEFAULT>" also means default. A real value spelled like
        // "<default>" cannot be stored.
        return VALUE_DEFAULT.equalsIgnoreCase(value) ? null : value;
    }

}

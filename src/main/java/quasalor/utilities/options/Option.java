package quasalor.utilities.options;

import java.util.prefs.BackingStoreException;
import java.util.prefs.Preferences;

import quasalor.utilities.logger.LwLogger;

class Option {
	private Class<?> clazz;
	private String name;
	private String value;
	private String defValue;
	private boolean isChanged;

	/**
	 * Constructor with default value
	 * 
	 * @param clazz    class whose package preference node stores the option
	 * @param name     option's name
	 * @param defValue option's default value
	 */
	public Option(Class<?> clazz, String name, String defValue) {
		this.clazz = clazz;
		this.name = name;
		this.defValue = defValue;
		this.value = defValue;
		isChanged = false;
	}

	/**
	 * Gets the option name
	 */
	public String getName() {
		return name;
	}

	/**
	 * Gets the option value
	 */
	public String getValue() {
		return value;
	}

	/**
	 * Sets a new value for this option
	 */
	public void setValue(String value) {
		if (this.value == null || this.value.equals(value) == false) {
			isChanged = true;
		}
		this.value = value;
	}

	/**
	 * Resets the value of this option to the default value
	 */
	public void resetValue() {
		setValue(defValue);
	}

	public void saveValue() {
		if (isChanged) {
			getPreferencesNode().put(name, value);
			// Written through at once: a save from a shutdown hook may come after the preferences' own last sync.
			try {
				getPreferencesNode().flush();
			} catch (BackingStoreException e) {
				LwLogger.logException(e);
			}
		}
	}

	public void loadValue() {
		isChanged = false;
		value = getPreferencesNode().get(name, defValue);
	}

	private Preferences getPreferencesNode() {
		return Preferences.userNodeForPackage(clazz);
	}

	@Override
	public String toString() {
		return name + " = \"" + value + "\"";
	}
}

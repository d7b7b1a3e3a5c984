package quasalor.utilities.options;

import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

public abstract class Options {
	protected static final String DEF_STRING = "";
	protected static final String DEF_INT = Integer.toString(0);
	protected static final String DEF_DOUBLE = Double.toString(0.0);
	protected static final String DEF_BOOL = Boolean.toString(false);
	protected static final String DEF_BOOL_TRUE = Boolean.toString(true);

	private HashMap<String, Option> options;
	private Class<?> clazz;

	/**
	 * Constructor
	 * 
	 * @param clazz class whose package preference node stores the options
	 */
	protected Options(Class<?> clazz) {
		options = new HashMap<String, Option>();
		this.clazz = clazz;
		addOptions();
	}

	public void loadOptions() {
		synchronized (this) {
			for (Option option : options.values()) {
				option.loadValue();
			}
		}
	}

	public void saveOptions() {
		synchronized (this) {
			for (Option option : options.values()) {
				option.saveValue();
			}
		}
	}

	/**
	 * Gets all options as key/value String objects
	 */
	public TreeMap<String, String> getOptions() {
		TreeMap<String, String> sortedMap;
		synchronized (this) {
			sortedMap = new TreeMap<String, String>();
			for (Map.Entry<String, Option> entry : options.entrySet()) {
				sortedMap.put(entry.getKey(), entry.getValue().getValue());
			}
		}
		return sortedMap;
	}

	/**
	 * Gets an option value for the given option name
	 * 
	 * @param optionName name of the option
	 * @return the value of the given option name or empty string if option is not
	 *         available
	 */
	public String getOption(String optionName) {
		String tempValue;
		synchronized (this) {
			Option option = options.get(optionName);
			tempValue = (option == null ? "" : option.getValue());
		}
		return tempValue;
	}

	/**
	 * Sets an option with the given value
	 * 
	 * @param optionName name of the option
	 * @param value      New value for the option.
	 */
	public void setOption(String optionName, String value) {
		synchronized (this) {
			Option option = options.get(optionName);
			if (option == null) {
				return;
			}
			option.setValue(value);
		}
	}

	/**
	 * Resets an option to default
	 * 
	 * @param optionName name of the option
	 */
	public void resetOption(String optionName) {
		synchronized (this) {
			Option option = options.get(optionName);
			if (option == null) {
				return;
			}
			option.resetValue();
		}
	}

	/**
	 * Checks if an option exists
	 * 
	 * @param optionName name of the option
	 * @return True if option exists
	 */
	public boolean containsOption(String optionName) {
		return options.containsKey(optionName);
	}

	/***************************************************************************
	 * helper section
	 * 
	 **************************************************************************/
	/**
	 * Adds a new option.
	 * 
	 * @param name         of option
	 * @param defaultValue of option
	 */
	protected void addOption(String name, String defaultValue) {
		options.put(name, new Option(clazz, name, defaultValue));
	}

	protected abstract void addOptions();

	/**
	 * Get an integer value for the selected option. In case the value has not been
	 * set a valid int value, the default int value will be returned.
	 * 
	 * @param optionName selected option
	 * @return returns the int value, if not set it return the default value
	 */
	protected int getIntValue(String optionName) {
		try {
			return Integer.parseInt(getOption(optionName));
		} catch (NumberFormatException e) {
			return Integer.parseInt(DEF_INT);
		}
	}

	/**
	 * Sets a value to the selected option.
	 * 
	 * @param optionName selected option
	 * @param value      new value of the option
	 */
	protected void setIntValue(String optionName, int value) {
		setOption(optionName, Integer.toString(value));
	}

	/**
	 * Get an double value for the selected option. In case the value has not been
	 * set a valid double value, the default double value will be returned.
	 * 
	 * @param optionName selected option
	 * @return returns the double value, if not set it return the default value
	 */
	protected double getDoubleValue(String optionName) {
		try {
			return Double.parseDouble(getOption(optionName));
		} catch (NumberFormatException e) {
			return Double.parseDouble(DEF_DOUBLE);
		}
	}

	/**
	 * Sets a value to the selected option.
	 * 
	 * @param optionName selected option
	 * @param value      new value of the option
	 */
	protected void setDoubleValue(String optionName, double value) {
		setOption(optionName, Double.toString(value));
	}

	/**
	 * Get an boolean value for the selected option. In case the value has not been
	 * set a valid boolean value, the default boolean value will be returned.
	 * 
	 * @param optionName selected option
	 * @return returns the boolean value, if not set it return the default value
	 */
	protected boolean getBooleanValue(String optionName) {
		return Boolean.parseBoolean(getOption(optionName));
	}

	/**
	 * Sets a value to the selected option.
	 * 
	 * @param optionName selected option
	 * @param value      new value of the option
	 */
	protected void setBooleanValue(String optionName, boolean value) {
		setOption(optionName, Boolean.toString(value));
	}
}

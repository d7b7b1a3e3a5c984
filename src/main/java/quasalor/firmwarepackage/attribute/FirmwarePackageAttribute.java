/*
 * Base for firmware-package attributes: createAttribute parses the quoted four-field text into a
 * concrete subtype, the resolve methods expand bracketed references to other attributes found
 * through the parent node, and the getValueAs methods convert the result. Subclasses decide how a
 * value is obtained, checked and serialized. An attribute subscribes itself to the attributes its
 * text references, so setting one of them forwards valueChanged events to the listeners of its
 * dependents. Prompting goes through a static UserInput that setUserInput must install first.
 */
package quasalor.firmwarepackage.attribute;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import quasalor.firmwarepackage.DefaultChangeListener;
import quasalor.firmwarepackage.FirmwarePackageException;
import quasalor.firmwarepackage.node.FirmwarePackageNode;
import quasalor.utilities.Version;

public abstract class FirmwarePackageAttribute implements AttributeChangeListener {
	private static final String TYPE_VALUE = "value";
	private static final String TYPE_QUERY = "query";

	/**
	 * Shared by all instances and dereferenced by getUserInput, so it must be installed before any
	 * prompt.
	 */
	protected static UserInput ui;
	protected static final String ATTRIBUTE_SYSTEM_PREFIX = "_";

	protected FirmwarePackageNode parent;

	protected String alias;
	protected String defaultValue;
	protected String value;
	protected String description;

	private ArrayList<AttributeChangeListener> listeners;

	protected FirmwarePackageAttribute() {
		listeners = new ArrayList<>();
	}

	/**
	 * Example: 'valueD'; '[host]'; 'Host'; '[0-9]+' loses its outer quotes and splits into type,
	 * default, description and options, which gives a ValueAttribute of type D. An unquoted string
	 * becomes an untyped ValueAttribute with the whole text as its default and no regex.
	 */
	public static FirmwarePackageAttribute createAttribute(String alias, String value, FirmwarePackageNode parent) throws FirmwarePackageException {
		FirmwarePackageAttribute ret;

		if (value == null) {
			value = "";
		}

		if (value.matches("'.*'")) {
			// The limit of 4 leaves any further separators inside the options field; fewer fields
			// is a format error.
			String[] s = value.substring(1, value.length() - 1).split("'\\s*;\\s*'", 4);
			if (s.length != 4) {
				throw new FirmwarePackageException("Invalid attribute input string: " + value);
			}

			if (s[0].startsWith(TYPE_VALUE)) {
				// Compared ignoring case; this alias gets the variant that also accepts Q-prefixed
				// serials.
				if (alias.equalsIgnoreCase("product_serial_number")) {
					ret = new SerialValueAttribute(alias, s[0], s[1], s[2], s[3], parent);
				} else {
					ret = new ValueAttribute(alias, s[0], s[1], s[2], s[3], parent);
				}
			} else if (s[0].startsWith(TYPE_QUERY)) {
				ret = new QueryAttribute(alias, s[0], s[1], s[2], s[3], parent);
			} else {
				throw new FirmwarePackageException("Invalid attribute type: " + s[0]);
			}
		} else {
			ret = new ValueAttribute(alias, "", value, "", null, parent);
		}

		return ret;
	}

	//never throws exception
	public static FirmwarePackageAttribute createAttributeAnyway(String alias, String value, FirmwarePackageNode parent) {
		FirmwarePackageAttribute ret;

		if (value == null) {
			value = "";
		}

		try {
			ret = createAttribute(alias, value, parent);
		} catch (FirmwarePackageException e) {
			// A malformed quoted string is kept verbatim as the default of an untyped attribute
			// with no regex.
			ret = new ValueAttribute(alias, "", value, "", null, parent);
		}

		return ret;
	}

	/**
	 * Returns the default field unresolved: 'valueC'; '5'; 'n'; '' gives 5, and a plain string
	 * gives itself.
	 */
	public static String parseDefaultValue(String value) {
		return createAttributeAnyway("", value, null).getDefaultValue();
	}

	/**
	 * A plain input comes back in quoted form: replacing in abc with x gives 'value'; 'x'; ''; ''.
	 */
	public static String replaceDefaultValue(String value, String replacement) {
		FirmwarePackageAttribute attr = createAttributeAnyway("", value, null);
		attr.defaultValue = replacement;
		return attr.getOutputString();
	}

	public static void setUserInput(UserInput ui) {
		FirmwarePackageAttribute.ui = ui;
	}

	public void addChangeListener(AttributeChangeListener listener) {
		if (!listeners.contains(listener)) {
			listeners.add(listener);
		}
	}

	public void removeChangeListener(AttributeChangeListener listener) {
		listeners.remove(listener);
	}

	public void removeAllChangeListener() {
		Iterator<AttributeChangeListener> i = listeners.iterator();
		while (i.hasNext()) {
			AttributeChangeListener listener = i.next();
			if (!(listener instanceof DefaultChangeListener)) {
				i.remove();
			}
		}
	}

	protected void fireAliasSet(String oldAlias) {
		for (AttributeChangeListener listener : listeners) {
			listener.aliasSet(this, oldAlias);
		}
	}

	protected void fireValueSet(String oldValue) {
		for (AttributeChangeListener listener : listeners) {
			listener.valueSet(this, oldValue);
		}
	}

	protected void fireValueChanged(String oldValue) {
		for (AttributeChangeListener listener : listeners) {
			listener.valueChanged(this, oldValue);
		}
	}

	public FirmwarePackageNode getParent() {
		return parent;
	}

	public void setParent(FirmwarePackageNode parent) {
		this.parent = parent;
	}

	public String getAlias() {
		return alias;
	}

	public void setAlias(String name) {
		String oldAlias = this.alias;
		this.alias = name;
		fireAliasSet(oldAlias);
	}

	public abstract String getValue();
	public abstract String getSetupValue();
	public abstract String getDisplayValue();

	public abstract void setValue(String value);

	public abstract boolean isValueAccepted(String value);
	public abstract boolean hasAcceptedValue();
	public abstract void clearValue();

	public String getDefaultValue() {
		return defaultValue;
	}

	public void setDefaultValue(String defaultValue) {
		// References are read from the current default, so the old ones must be dropped before it
		// is replaced and the new ones added afterwards.
		unsubscribeReferences();
		this.defaultValue = defaultValue;
		subscribeReferences();
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public abstract String getOptions();
	public abstract void setOptions(String options);

	public abstract boolean hasReferences();

	public abstract void subscribeReferences();
	public abstract void unsubscribeReferences();

	/**
	 * Replaces the first [name] token with that attribute's getValue, which may prompt, then
	 * rescans from the start so brackets inside substituted text are expanded too: ip_[host] with
	 * host giving 10 becomes ip_10. A missing reference, or a value that equals the whole string
	 * or contains the same token, becomes empty so the expansion cannot repeat forever. The loop
	 * stops once no '[' comes before the first ']'.
	 */
	protected String resolveReferences(String input) {
		String ret = input;

		int start = ret.indexOf('[');
		int end = ret.indexOf(']');
		while (start >= 0 && start < end) {
			String name = ret.substring(start + 1, end);
			String value = getReferenceValue(name, "");

			//infinite recursion prevention
			if(value.equals(ret) || value.contains(ret.substring(start, end + 1))) {
				value = "";
			}

			ret = ret.substring(0, start) + value + ret.substring(end + 1);
			start = ret.indexOf('[');
			end = ret.indexOf(']');
		}

		return ret;
	}

	/**
	 * Same expansion, substituting each reference's getSetupValue.
	 */
	protected String resolveReferencesSetup(String input) {
		String ret = input;

		int start = ret.indexOf('[');
		int end = ret.indexOf(']');
		while (start >= 0 && start < end) {
			String name = ret.substring(start + 1, end);
			String value = getReferenceValueSetup(name, "");

			//infinite recursion prevention
			if(value.equals(ret) || value.contains(ret.substring(start, end + 1))) {
				value = "";
			}

			ret = ret.substring(0, start) + value + ret.substring(end + 1);
			start = ret.indexOf('[');
			end = ret.indexOf(']');
		}

		return ret;
	}

	protected String resolveReferencesDisplay(String input) {
		String ret = input;

		int start = ret.indexOf('[');
		int end = ret.indexOf(']');
		while (start >= 0 && start < end) {
			String name = ret.substring(start + 1, end);
			String value = getReferenceValueDisplay(name, "");

			//infinite recursion prevention
			if(value.equals(ret) || value.contains(ret.substring(start, end + 1))) {
				value = "";
			}

			ret = ret.substring(0, start) + value + ret.substring(end + 1);
			start = ret.indexOf('[');
			end = ret.indexOf(']');
		}

		return ret;
	}

	/**
	 * Strips each token before rescanning, so names are visited left to right; each distinct
	 * attribute is kept once, and this attribute is excluded. Lookup failures are printed and
	 * skipped.
	 */
	protected FirmwarePackageAttribute[] getReferences(String input) {
		ArrayList<FirmwarePackageAttribute> ret = new ArrayList<>();
		String temp = input;

		int start = temp.indexOf('[');
		int end = temp.indexOf(']');
		while (start >= 0 && start < end) {
			String name = temp.substring(start + 1, end);

			try {
				FirmwarePackageAttribute attr = getReference(name);
				if(!equals(attr) && !ret.contains(attr)) {
					ret.add(attr);
				}
			} catch (FirmwarePackageException e) {
				e.printStackTrace();
			}

			temp = temp.substring(0, start) + temp.substring(end + 1);
			start = temp.indexOf('[');
			end = temp.indexOf(']');
		}

		return ret.toArray(new FirmwarePackageAttribute[0]);
	}

	/**
	 * With no parent every lookup fails, which the getReferenceValue methods turn into their
	 * default, such as an empty string.
	 */
	protected FirmwarePackageAttribute getReference(String path) throws FirmwarePackageException {
		if(parent == null) {
			throw new FirmwarePackageException();
		}
		FirmwarePackageAttribute ret;

		if (path.startsWith("/")) {
			ret = parent.getAbsoluteAttribute(path);
		} else {
			ret = parent.getInheritedAttribute(path);
		}

		return ret;
	}

	protected String getReferenceValue(String path, String defaultValue) {
		String ret;

		try {
			ret = getReference(path).getValue();
		} catch (FirmwarePackageException e) {
			ret = defaultValue;
		}

		return ret;
	}

	protected String getReferenceValueSetup(String path, String defaultValue) {
		String ret;

		try {
			ret = getReference(path).getSetupValue();
		} catch (FirmwarePackageException e) {
			ret = defaultValue;
		}

		return ret;
	}

	protected String getReferenceValueDisplay(String path, String defaultValue) {
		String ret;

		try {
			ret = getReference(path).getDisplayValue();
		} catch (FirmwarePackageException e) {
			ret = defaultValue;
		}

		return ret;
	}

	/**
	 * The prompt joins this description with the setup value of a referenced description.*
	 * attribute; both parts are optional, but alias and ui must be non-null.
	 */
	protected String getUserInput(String offeredValue) {
		String msg = "";

		if (description != null && !description.isEmpty()) {
			msg = description + "\n";
		}

		String desc = getReferenceValueSetup("description.*", "");
		if (!desc.isEmpty()) {
			msg += desc;
		}

		return ui.getInput(alias.toLowerCase(), offeredValue, msg);
	}

	public abstract boolean isQDisplayed();
	public abstract boolean isQAsked();

	public abstract String getOutputString();

	//AttributeChangeListener
	@Override
	public void aliasSet(FirmwarePackageAttribute attribute, String oldAlias) {
	}

	@Override
	public void valueSet(FirmwarePackageAttribute attribute, String oldValue) {
		// A referenced attribute was set, so this attribute's listeners are told that its derived
		// value changed, with an empty old value.
		fireValueChanged("");
	}

	@Override
	public void valueChanged(FirmwarePackageAttribute attribute, String oldValue) {
		// Passing the event on lets changes ripple along chains of references.
		fireValueChanged(oldValue);
	}

	public boolean getValueAsBoolean() {
		String value = getValue();
		// Only yes or true, ignoring case, count; anything else, even empty, is false.
		return value.equalsIgnoreCase("yes") || value.equalsIgnoreCase("true");
	}

	public byte[] getValueAsByteArray(String regex, int base) throws NumberFormatException {
		String[] temp = getValue().split(regex);
		byte[] array = new byte[temp.length];

		for (int i = 0 ; i < array.length; ++i) {
			// The byte cast keeps the low 8 bits, so 192 becomes -64 and 256 becomes 0.
			array[i] = (byte) Integer.parseInt(temp[i], base);
		}

		return array;
	}

	public byte[] getValueAsByteArray() {
		String value = getValue();

		// Hex pairs: 0A1F gives {0x0A, 0x1F}. With an odd length the last character is dropped,
		// because the array holds length/2 bytes and each match needs two characters.
		byte[] array = new byte[value.length() / 2];
		Matcher matcher = Pattern.compile("..").matcher(value);
		for (int i = 0; matcher.find(); ++i) {
			array[i] = (byte) Integer.parseInt(matcher.group(), 16);
		}

		return array;
	}

	public int getValueAsInt() throws NumberFormatException {
		String value = getValue();

		// Empty means 0; a 0x or 0X prefix with at least one digit after it is parsed as hex, so
		// 0x1F gives 31, while 0x alone fails decimal parsing.
		if (value.isEmpty()) {
			return 0;
		} else if (value.length() > 2 && value.substring(0, 2).equalsIgnoreCase("0X")) {
			return Integer.parseInt(value.substring(2), 16);
		}

		return Integer.parseInt(value);
	}

	public int getValueAsIntVersion() throws NumberFormatException {
		return Version.convertStringToVersion(getValue(), false);
	}

	public byte[] getValueAsIPv4Address() throws NumberFormatException {
		return getValueAsByteArray("\\.", 10);
	}

	public long getValueAsLong() throws NumberFormatException {
		String value = getValue();

		if (value.isEmpty()) {
			return 0;
		} else if (value.length() > 2 && value.substring(0, 2).equalsIgnoreCase("0X")) {
			return Long.parseLong(value.substring(2), 16);
		}

		return Long.parseLong(value);
	}

	public byte[] getValueAsMACAddress() throws NumberFormatException {
		return getValueAsByteArray("\\:", 16);
	}

	public String getValueAsString() {
		return getValue();
	}

	@Override
	public String toString() {
		// Shows the stored value or else the raw default, without resolving references or
		// prompting.
		return alias + " = " + (value == null ? defaultValue : value);
	}
}

/*
 * Attribute whose value is its default text with bracketed references expanded, checked against an
 * optional regex kept in the options field. The last letter of the type field picks the prompting
 * rule: C and untyped attributes ask only when the resolved default fails the regex, while D and L
 * ask whenever getValue gets that far. Except for D, getValue and setValue write their result back
 * into the default, so later calls reuse it.
 */
package quasalor.firmwarepackage.attribute;

import quasalor.firmwarepackage.node.FirmwarePackageNode;

public class ValueAttribute extends FirmwarePackageAttribute {
	public static enum ValueType {
		C, D, L;
	}

	protected ValueType type;
	protected String regex;

	ValueAttribute(String alias, String type, String defaultValue, String description, String options, FirmwarePackageNode parent) {
		this.alias = alias;
		this.defaultValue = defaultValue;
		this.description = description;
		this.regex = options;
		this.parent = parent;

		// Only the last letter counts, ignoring case: valueD gives D, and any other ending leaves
		// type null.
		if (type.toUpperCase().endsWith("C")) {
			this.type = ValueType.C;
		} else if (type.toUpperCase().endsWith("D")) {
			this.type = ValueType.D;
		} else if (type.toUpperCase().endsWith("L")) {
			this.type = ValueType.L;
		}

		// L starts with its default as the set value, so getValue returns it without prompting
		// until clearValue runs.
		if (this.type != null && this.type.equals(ValueType.L)) {
			this.value = this.defaultValue;
		}
		
		// Certain descriptions, matched ignoring case, also preset the value.
		if (this.description.toLowerCase().contains("omron")) {
			this.value = this.defaultValue;
		}
	}

	public ValueType getType() {
		return type;
	}

	@Override
	public String getValue() {
		String val = defaultValue;

		//check if value is already set by user input or references are resolved
		if (value != null) {
			return value;
		}

		val = resolveReferences(val);

		//check if user input is neccesary
		if (!isValueAccepted(val) || ValueType.D.equals(type) || ValueType.L.equals(type)) {
			val = getUserInput(val);
		}

		// For C, a default resolved to 5 is returned again next time without a prompt if 5 matches
		// the regex; D keeps its template and asks on every call. In both cases value stays null.
		if (!ValueType.D.equals(type)) {
			defaultValue = val;
		}
		
		return val;
	}

	@Override
	public String getSetupValue() {
		String val = defaultValue;

		//check if value is already set by user input or references are resolved
		if (value != null) {
			return value;
		}

		val = resolveReferencesSetup(val);
		return val;
	}

	@Override
	public String getDisplayValue() {
		String val = defaultValue;
		
		if (value != null) {
			return value;
		}
		
		val = resolveReferencesDisplay(val);
		
		return val;
	}
	
	@Override
	public void setValue(String value) {
		String oldValue = this.value;
		this.value = value;

		// Must run before the default is overwritten, because the references to drop are read from
		// the old default.
		unsubscribeReferences();
		if (!ValueType.D.equals(type)) {
			defaultValue = value;
		}

		fireValueSet(oldValue);
	}

	@Override
	public boolean isValueAccepted(String value) {
		// Without a regex anything, including null, is accepted; matches requires the whole string
		// to match.
		if ((regex == null) || regex.isEmpty()) {
			return true;
		}

		if (value == null) {
			return false;
		}

		return value.matches(regex);
	}

	@Override
	public boolean hasAcceptedValue() {
		return isValueAccepted(value);
	}

	@Override
	public void clearValue() {
		value = null;
	}

	@Override
	public String getOptions() {
		return regex;
	}

	@Override
	public void setOptions(String options) {
		this.regex = options;
	}

	/**
	 * If the Q question will be displayed.
	 */
	@Override
	public boolean isQDisplayed() {
		if (type != null) {
			return true;
		}
		return false;
	}

	@Override
	public boolean isQAsked() {
		if (type == null) {
			return false;
		}

		if (type.equals(ValueType.D) || type.equals(ValueType.L)) {
			return true;
		}
		return false;
	}

	@Override
	public String getOutputString() {
		String type = "value";
		if (this.type != null) {
			type += this.type;
		}

		String regex = (this.regex == null) ? "" : this.regex;

		// System attributes, whose alias starts with _, serialize as the bare default, which
		// createAttribute reads back as a plain value unless the default is itself quoted.
		if (getAlias().startsWith(ATTRIBUTE_SYSTEM_PREFIX)) {
			return defaultValue;
		}

		// E.g. type C, default 5, description Count and regex [0-9]+ give 'valueC'; '5'; 'Count';
		// '[0-9]+'.
		return "'" + type + "'; '" + defaultValue + "'; '" + description + "'; '" + regex + "'";

	}

	@Override
	public boolean hasReferences() {
		return value == null && defaultValue.indexOf('[') < defaultValue.indexOf(']');
	}

	@Override
	public void subscribeReferences() {
		FirmwarePackageAttribute[] references = getReferences(defaultValue);
		for(FirmwarePackageAttribute item : references) {
			item.addChangeListener(this);
		}
	}

	@Override
	public void unsubscribeReferences() {
		FirmwarePackageAttribute[] references = getReferences(defaultValue);
		for(FirmwarePackageAttribute item : references) {
			item.removeChangeListener(this);
		}
	}
}

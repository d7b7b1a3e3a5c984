/*
 * Attribute whose value comes from a database query, whose text is kept in the options field; the
 * query runs only when the referenced product_serial_number resolves to 8 characters. A result is
 * accepted only if it looks like six hex pairs. getValue stores its result, and with an
 * 8-character serial later calls return a stored accepted value without querying again. References
 * in the default and the query are expanded first, and getValue prompts the user when the result
 * is still not accepted.
 */
package quasalor.firmwarepackage.attribute;

import java.sql.SQLException;

import quasalor.db.oracle.OracleDB;
import quasalor.firmwarepackage.node.FirmwarePackageNode;

public class QueryAttribute extends FirmwarePackageAttribute {
	protected String statement;
	private String regex;

	QueryAttribute(String alias, String type, String defaultValue, String description, String options, FirmwarePackageNode parent) {
		this.alias = alias;
		this.defaultValue = defaultValue;
		this.description = description;
		this.statement = options;
		this.parent = parent;
		// Six hex pairs split by colons or hyphens, e.g. 00:1A:2B:3C:4D:5E; the separators may
		// mix.
		regex = "^([0-9A-Fa-f]{2}[:-]){5}([0-9A-Fa-f]{2})$";
	}

	@Override
	public String getValue() {
		System.out.println("QA getValue()");
		String val = defaultValue;
		String stmnt = statement;
		val = resolveReferences(val);

		// Resolved like any reference, so a missing serial attribute gives an empty string and no
		// query runs.
		String serial = resolveReferences("[product_serial_number]");
		if (serial.length() == 8) {
			if (hasAcceptedValue()) { //do not refresh data each time if valid data was provided by the user
				return value;
			}

			stmnt = resolveReferences(stmnt);

			try {
				// An SQLException or a rejected result leaves the resolved default in val.
				String ret = OracleDB.getInstance().executeQuery(stmnt);

				if (isValueAccepted(ret)) {
					val = ret;
				}
			} catch (SQLException e) {
			}
		} else {
			value = val;
		}

		if (!isValueAccepted(val)) {
			val = getUserInput(val);
		}

		value = val;
		return val;
	}

	@Override
	public String getSetupValue() {
		String val = defaultValue;
		String stmnt = statement;
		val = resolveReferencesSetup(val);

		String serial = resolveReferencesSetup("[product_serial_number]");
		// A serial containing Q never triggers the query: for QA1234, the stored value is kept if
		// it is accepted or equals the resolved default ignoring case; otherwise the resolved
		// default is returned without being stored.
		if(serial.contains("Q")) {
			if (hasAcceptedValue() || val.equalsIgnoreCase(value)) {
				return value;
			}
			return val;
		} else if (serial.length() == 8) {
			if (hasAcceptedValue()) { //do not refresh data each time if valid data was provided by the user
				return value;
			}

			stmnt = resolveReferencesSetup(stmnt);

			try {
				String ret = OracleDB.getInstance().executeQuery(stmnt);

				if (isValueAccepted(ret)) {
					val = ret;
				}
			} catch (SQLException e) {
			}
		} else {
			value = val;
		}
		return val;
	}

	@Override
	public String getDisplayValue() {
		String stmnt = statement;
		if (value != null) {
			return value;
		}

		// Before a value is stored, shows the query text with references expanded rather than the
		// default.
		stmnt = resolveReferencesDisplay(stmnt);
		return stmnt;
	}

	@Override
	public void setValue(String value) {
		String oldValue = this.value;
		this.value = value;

		fireValueSet(oldValue);
	}

	@Override
	public boolean isValueAccepted(String value) {
		// The texts -1 and null count as failed query results.
		if((value == null) || value.isEmpty() || value.equals("-1") || value.equalsIgnoreCase("null")) {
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
		return statement;
	}

	@Override
	public void setOptions(String options) {
		this.statement = options;
	}

	@Override
	public boolean isQDisplayed() {
		return true;
	}

	@Override
	public boolean isQAsked() {
		return true;
	}

	@Override
	public String getOutputString() {
		// Writes the four-field form that createAttribute parses back into a QueryAttribute.
		return "'query'; '" + defaultValue + "'; '" + description + "'; '" + statement + "'";

	}

	@Override
	public boolean hasReferences() {
		return value == null && (defaultValue.indexOf('[') < defaultValue.indexOf(']') || statement.indexOf('[') < statement.indexOf(']'));
	}

	@Override
	public void subscribeReferences() {
		// Listens to the attributes referenced by the default or the query and forwards their
		// changes to this attribute's listeners.
		FirmwarePackageAttribute[] references = getReferences(defaultValue);
		for(FirmwarePackageAttribute item : references) {
			item.addChangeListener(this);
		}

		references = getReferences(statement);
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

		references = getReferences(statement);
		for(FirmwarePackageAttribute item : references) {
			item.removeChangeListener(this);
		}
	}
}

/*
 * Serial-number variant of ValueAttribute that also accepts quality serials starting with Q. A
 * value passes if it matches the configured regex and contains no Q, or if it matches one of four
 * Q patterns with an optional #n or #nn suffix.
 */
package quasalor.firmwarepackage.attribute;

import java.util.ArrayList;

import quasalor.firmwarepackage.node.FirmwarePackageNode;

public class SerialValueAttribute extends ValueAttribute {
	private ArrayList<String> additionalRegex = new ArrayList<>();
	
	SerialValueAttribute(String alias, String type, String defaultValue, String description, String options,
			FirmwarePackageNode parent) {
		super(alias, type, defaultValue, description, options, parent);
		addQualityRegexes();
	}
	
	private void addQualityRegexes() {
		additionalRegex.add("^Q[1-9a-fA-F]\\d{4}(?:#\\d{1,2})??$");
		additionalRegex.add("^QR[1-9a-fA-F]\\d{4}(?:#\\d{1,2})??$");
		additionalRegex.add("^QS\\d{2,3}(?:#\\d{1,2})??$");
		additionalRegex.add("^QRS\\d{2,3}(?:#\\d{1,2})??$");
	}
	
	@Override
	public boolean isValueAccepted(String value) {
		// With no configured regex every value, even null, is accepted.
		if (regex == null || regex.isEmpty() || additionalRegex.isEmpty()) {
			return true;
		}
		
		if (value == null) {
			return false;
		}
		
		// E.g. QA1234, QR51234#7, QS12 and QRS123 pass, while a serial without Q must match the
		// configured regex.
		boolean valueMatches = value.matches(regex) && !value.contains("Q");
		
		for(String qRegex: additionalRegex)
			valueMatches |= value.matches(qRegex);
		
		return valueMatches;

	}
	
	@Override
	public boolean hasAcceptedValue() {
		return isValueAccepted(value);
	}

}

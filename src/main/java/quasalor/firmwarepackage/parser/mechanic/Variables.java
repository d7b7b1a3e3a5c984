/*
 * Keeps a stack of variable scopes, one list per nesting level, filled from "_var_"-prefixed
 * attributes and queried by values that start with "$". push opens a scope from SAX attributes,
 * addAll adds a node's declarations to the top scope, and pop discards it. addAll and pop need at
 * least one pushed scope.
 */
package quasalor.firmwarepackage.parser.mechanic;

import java.util.ArrayList;

import quasalor.firmwarepackage.FirmwarePackageException;
import quasalor.firmwarepackage.attribute.FirmwarePackageAttribute;
import quasalor.firmwarepackage.node.FirmwarePackageNode;

import org.xml.sax.Attributes;

public class Variables {
	private static final String DECLARE_MATCHER = "_var_";
	private static final String ASSIGN_MATCHER = "$";

	private class Variable {
		private String alias;
		private String value;

		public Variable(String alias, String value) {
			this.alias = alias;
			this.value = value;
		}

		public String getAlias() {
			return alias;
		}

		public String getValue() {
			return value;
		}
	};

	protected ArrayList<ArrayList<Variable>> vars;

	public Variables() {
		vars = new ArrayList<>();
	}

	public void reset() {
		for (ArrayList<Variable> list : vars) {
			if (list != null) {
				list.clear();
			}
		}
		vars.clear();
	}

	public String get(String alias) {
		// Searches from the innermost scope outward and returns the first match, so inner
		// declarations shadow outer ones.
		for (int i = vars.size() - 1; i >= 0; --i) {
			for (Variable var : vars.get(i)) {
				if (var.getAlias().equals(alias)) {
					return var.getValue();
				}
			}
		}
		return null;
	}

	public void addAll(FirmwarePackageNode node) {
		ArrayList<Variable> list = vars.get(vars.size() - 1);
		for (int i = 0; i < node.getAttributeCount(); ++i) {
			try {
				FirmwarePackageAttribute attr = node.getAttribute(i);
				// A name already visible in any scope is skipped, so the first declaration of,
				// say, _var_baud wins.
				if (attr.getAlias().startsWith(DECLARE_MATCHER)
						&& get(attr.getAlias().substring(DECLARE_MATCHER.length())) == null) {
					list.add(new Variable(attr.getAlias().substring(DECLARE_MATCHER.length()),
							attr.getDefaultValue()));
				}
			} catch (FirmwarePackageException e) {}
		}
	}

	public void push(Attributes atts) {
		ArrayList<Variable> list = new ArrayList<>();
		// A null argument opens an empty scope.
		for (int i = 0; atts != null && i < atts.getLength(); ++i) {
			if (atts.getQName(i).startsWith(DECLARE_MATCHER)) {
				list.add(new Variable(atts.getQName(i).substring(DECLARE_MATCHER.length()), atts.getValue(i)));
			}
		}
		vars.add(list);
	}

	public void pop() {
		vars.remove(vars.size() - 1);
	}

	public String processAttribute(String value) {
		// For "$baud" this returns the value of variable baud, or null if it is undefined.
		if (!value.startsWith(ASSIGN_MATCHER)) {
			return value;
		}

		return get(value.substring(ASSIGN_MATCHER.length()));
	}
}

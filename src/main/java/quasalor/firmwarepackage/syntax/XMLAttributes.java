package quasalor.firmwarepackage.syntax;

/**
 * The attribute table beside XMLNodes. For an attribute path "parent/alias" it gives the kind of
 * value the editor offers, the choices of a choice list and whether the value is read-only.
 */
public abstract class XMLAttributes {
	public static final int TYPE_TEXT    = 0;
	public static final int TYPE_BOOLEAN = 2;
	public static final int TYPE_CHOICE  = 3;
	public static final int TYPE_FILE    = 4;

	private static final String[] prescalers = {"div1", "div2", "div3", "div4", "div5"};

	// Path regexes in lower case. The first match wins, so the TRANSFER target path stays text.
	private static final Attribute[] attributes = {
			new Attribute(".*/(enabled|invert|syson|sysblink|acton|actblink|output_enabled|use_backup_register|useprotocolfactoryreset|isblupdate)",
					TYPE_BOOLEAN, null),
			new Attribute("transfer/file", TYPE_TEXT, null),
			new Attribute(".*/file|install/script", TYPE_FILE, null),
			new Attribute(".*/dir", TYPE_CHOICE, new String[]{"in", "out", "af", "analog"}),
			new Attribute(".*/otype", TYPE_CHOICE, new String[]{"pp", "od"}),
			new Attribute(".*/speed", TYPE_CHOICE, new String[]{"2MHz", "25MHz", "50MHz", "100MHz"}),
			new Attribute("mco1/source", TYPE_CHOICE, new String[]{"hsi", "lsi", "hse", "pll"}),
			new Attribute("mco2/source", TYPE_CHOICE, new String[]{"sysclk", "plli2s", "hse", "pll"}),
			new Attribute("mco[12]/prescaler", TYPE_CHOICE, prescalers),
			new Attribute("device/device", TYPE_CHOICE, new String[]{"STM32", "AM18XX", "SBC", "EXEC", "REMOTE"}),
			new Attribute("device/protocol", TYPE_CHOICE, new String[]{"LW2", "LW3"}),
	};

	private static final XMLReadOnly readOnlyAttributes[] = {
			// Attributes of the file list, filled by the building process like its nodes
			new XMLReadOnly("file/.*", null),
	};

	protected static class Attribute {
		public String alias;
		public int type;
		public String[] values;

		public Attribute(String alias, int type, String[] values) {
			this.alias = alias;
			this.type = type;
			this.values = values;
		}
	}

	/**
	 * Returns the index of the first entry matching the path "parent/alias", ignoring case, or -1.
	 */
	public static int getIndex(String alias) {
		alias = alias.toLowerCase();
		for (int i = 0; i < attributes.length; i++) {
			if (alias.matches(attributes[i].alias))
				return i;
		}
		return -1;
	}

	/**
	 * Out-of-range indexes, including -1 from getIndex, give TYPE_TEXT.
	 */
	public static int getType(int index) {
		return (index >= 0 && index < attributes.length) ? attributes[index].type : TYPE_TEXT;
	}

	/**
	 * Returns the choices of a choice list, otherwise null.
	 */
	public static String[] getValues(int index) {
		return (index >= 0 && index < attributes.length) ? attributes[index].values : null;
	}

	/**
	 * Determines if the attribute at the path "parent/alias" is read-only (not to be edited).
	 */
	public static boolean isReadOnly(String alias) {
		return XMLReadOnly.isReadOnly(readOnlyAttributes, alias.toLowerCase());
	}
}

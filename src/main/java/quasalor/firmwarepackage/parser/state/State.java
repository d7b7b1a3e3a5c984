package quasalor.firmwarepackage.parser.state;

/**
 * Represents different states in the firmware package XML structure, which
 * helps the parser to handle the nodes properly.
 */
public enum State {
	/** The root element of the firmware package XML. */
	PACKAGE,
	/** The general node which contains the firmware package information. */
	GENERAL,
	/** The device node which contains every supported device and other specific information. */
	DEVICE,
	/** The files node which contains the file paths and description. */
	FILES,
	/** The templates node for files. */
	TEMPLATES,
	/** A node, which is not from the specification of the firmware package XML. */
	NODE
}

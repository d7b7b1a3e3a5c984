/*
 * Copies the INSTRUCTIONS element's file attribute, with variables resolved, into the package
 * information, and mirrors GENERAL and INSTRUCTIONS elements into the node tree. A later
 * INSTRUCTIONS element with a file attribute replaces the earlier value.
 */
package quasalor.firmwarepackage.parser.state;

import quasalor.firmwarepackage.information.MutablePackageInformation;
import quasalor.firmwarepackage.node.FirmwarePackageNode;
import quasalor.firmwarepackage.parser.ParserException;
import quasalor.firmwarepackage.parser.mechanic.NodeBuilder;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

class GeneralHandler extends StateHandler {
	private FirmwarePackageNode current;

	public GeneralHandler(MutablePackageInformation info, FirmwarePackageNode pack, NodeBuilder builder) {
		super(info, pack, builder);
	}

	/**
	 * Other attributes of the element are ignored here and only reach the node tree.
	 */
	private void processInstructions(Attributes atts) throws ParserException {
		for (int i = 0; i < atts.getLength(); ++i) {
			String alias = atts.getQName(i);
			switch (alias) {
			case "file":
				info.setInstructions(builder.convertValue(alias, atts.getValue(i)));
				break;
			}
		}
	}

	// state machine methods
	@Override
	public void stateEntered(String nodeName, State state) {
		// Starts from the handler's inherited node, so GENERAL is created beneath it.
		current = node;
	}

	@Override
	public void handleStart(String nodeName, Attributes atts) throws SAXException {
		try {
			switch (nodeName) {
			case "GENERAL":
				current = builder.createNode(nodeName, atts, current);
				break;

			case "INSTRUCTIONS":
				processInstructions(atts);
				current = builder.createNode(nodeName, atts, current);
				break;
			}
		} catch (ParserException e) {
			e.setNodeName(nodeName);
			throw e;
		}
	}

	@Override
	public void handleEnd(String nodeName) throws SAXException {
		switch (nodeName) {
		case "GENERAL":
			// Closing GENERAL resets current; any other end tag climbs one level.
			current = null;
			break;

		default:
			current = current.getParent();
			break;
		}
	}

	@Override
	public void stateExited() {}
}

/*
 * Builds template node trees from the TEMPLATES section. The TEMPLATES wrapper is skipped and each
 * TEMPLATE starts a new tree with no parent. Deeper elements are added beneath the current node,
 * with the cursor moving down on start and back up on end.
 */
package quasalor.firmwarepackage.parser.state;

import quasalor.firmwarepackage.information.MutablePackageInformation;
import quasalor.firmwarepackage.node.FirmwarePackageNode;
import quasalor.firmwarepackage.parser.ParserException;
import quasalor.firmwarepackage.parser.mechanic.NodeBuilder;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

class TemplatesHandler extends StateHandler {

	private FirmwarePackageNode current;

	public TemplatesHandler(MutablePackageInformation info, FirmwarePackageNode pack, NodeBuilder builder) {
		super(info, pack, builder);
	}

	@Override
	public void stateEntered(String nodeName, State state) {
		current = null;
	}

	@Override
	public void stateExited() { }

	@Override
	public void handleStart(String nodeName, Attributes atts) throws SAXException {
		try {
			switch (nodeName) {
			case "TEMPLATES":
				break;
			case "TEMPLATE":
				// A null parent makes each template its own root instead of hanging under the
				// previous one.
				current = builder.createTemplateNode(nodeName, atts, null);
				break;
			default:
				current = builder.createTemplateNode(nodeName, atts, current);
			}
		} catch (ParserException e) {
			e.setNodeName(nodeName);
			throw e;
		}
	}

	@Override
	public void handleEnd(String nodeName) throws SAXException {
		switch (nodeName) {
		case "TEMPLATES":
			break;
		case "TEMPLATE":
			current = null;
			break;
		default:
			current = current.getParent();
			break;
		}
	}

}

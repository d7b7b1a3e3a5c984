/*
 * Mirrors elements outside the known sections as a tree under the package node. Each start element
 * becomes a child of the current node and the cursor moves down into it, and each end element
 * moves the cursor back to the parent.
 */
package quasalor.firmwarepackage.parser.state;

import quasalor.firmwarepackage.information.MutablePackageInformation;
import quasalor.firmwarepackage.node.FirmwarePackageNode;
import quasalor.firmwarepackage.parser.mechanic.NodeBuilder;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

class NodeHandler extends StateHandler {

	private FirmwarePackageNode current;
	
	public NodeHandler(MutablePackageInformation info, FirmwarePackageNode pack, NodeBuilder builder) {
		super(info, pack, builder);
	}

	@Override
	public void stateEntered(String nodeName, State state) {
		current = node;
	}

	@Override
	public void stateExited() { }

	@Override
	public void handleStart(String nodeName, Attributes atts) throws SAXException {
		current = builder.createNode(nodeName, atts, current);
	}

	@Override
	public void handleEnd(String nodeName) throws SAXException {
		current = current.getParent();
	}

}

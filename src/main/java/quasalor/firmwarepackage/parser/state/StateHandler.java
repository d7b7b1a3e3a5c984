/*
 * Base for the per-section handlers of the package XML, holding the package information, the root
 * package node and the node builder they all write to.
 */
package quasalor.firmwarepackage.parser.state;

import quasalor.firmwarepackage.information.MutablePackageInformation;
import quasalor.firmwarepackage.node.FirmwarePackageNode;
import quasalor.firmwarepackage.parser.mechanic.NodeBuilder;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public abstract class StateHandler {

	protected MutablePackageInformation info;
	protected FirmwarePackageNode node;
	protected NodeBuilder builder;

	protected StateHandler(MutablePackageInformation info, FirmwarePackageNode node, NodeBuilder builder) {
		this.info = info;
		this.node = node;
		this.builder = builder;
	}

	public void nodeStart(String nodeName, Attributes atts) throws SAXException {
		// Pushing the element's attributes before the subclass runs, and popping them in nodeEnd,
		// keeps one level of the builder's variable stack per open element; skipping either call
		// would leave the stack unbalanced.
		builder.pushVariables(atts);
		handleStart(nodeName, atts);
	}

	public void nodeEnd(String nodeName) throws SAXException {
		builder.popVariables();
		handleEnd(nodeName);
	}

	public abstract void stateEntered(String nodeName, State state);
	public abstract void stateExited();

	protected abstract void handleStart(String nodeName, Attributes atts) throws SAXException;
	protected abstract void handleEnd(String nodeName) throws SAXException;

}

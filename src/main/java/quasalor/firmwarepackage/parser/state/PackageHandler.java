/*
 * Handles the root element, named PACKAGE or PACKAGE2. Its recognised attributes are converted
 * through the shared builder into the package information, then the element name becomes the
 * package node's alias and every attribute is copied onto that node. Any other element name is
 * ignored, and end elements need no work.
 */
package quasalor.firmwarepackage.parser.state;

import quasalor.firmwarepackage.FirmwarePackageException;
import quasalor.firmwarepackage.information.MutablePackageInformation;
import quasalor.firmwarepackage.node.FirmwarePackageNode;
import quasalor.firmwarepackage.parser.ParserException;
import quasalor.firmwarepackage.parser.mechanic.NodeBuilder;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

class PackageHandler extends StateHandler {

	public PackageHandler(MutablePackageInformation info, FirmwarePackageNode pack, NodeBuilder builder) {
		super(info, pack, builder);
	}

	private void processPackageNode(String nodeName, Attributes atts) throws SAXException {
		node.setAlias(nodeName);

		try {
			for (int i = 0; i < atts.getLength(); i++) {
				node.addAttribute(atts.getQName(i), atts.getValue(i));
			}
		} catch (FirmwarePackageException e) {
			// Wraps the node's exception so it can leave through the SAX callback.
			throw new SAXException(e);
		}
	}

	private void processPackage(Attributes atts) throws ParserException {
		for (int i = 0; i < atts.getLength(); i++) {
			String alias = atts.getQName(i);
			// Unrecognised attribute names have no effect here, though processPackageNode still
			// copies them onto the node.
			switch (alias) {
			case "name":
				info.setName(builder.convertValue(alias, atts.getValue(i)));
				break;
			case "version":
				info.setVersion(builder.convertValue(alias, atts.getValue(i)));
				break;
			case "companyStr":
				info.setCompany(builder.convertValue(alias, atts.getValue(i)));
				break;
			case "descriptionStr":
				info.setDescription(builder.convertValue(alias, atts.getValue(i)));
				break;
			case "createdby":
				info.setCreatedBy(builder.convertValue(alias, atts.getValue(i)));
				break;
			case "date":
				info.setDate(builder.convertValue(alias, atts.getValue(i)));
				break;
			}
		}
	}

	@Override
	public void handleStart(String nodeName, Attributes atts) throws SAXException {
		try {
			switch (nodeName) {
			case "PACKAGE":
				// Conversion runs first, so a failing value stops before the node gets its alias
				// or attributes.
				processPackage(atts);
				processPackageNode(nodeName, atts);
				break;
			case "PACKAGE2":
				processPackage(atts);
				processPackageNode(nodeName, atts);
				break;
			}
		} catch (ParserException e) {
			// Tags the error with the element being parsed before rethrowing it.
			e.setNodeName(nodeName);
			throw e;
		}
	}

	@Override
	public void handleEnd(String nodeName) throws SAXException {
		// Nothing to do here.
	}

	@Override
	public void stateEntered(String nodeName, State state) { }

	@Override
	public void stateExited() { }

}

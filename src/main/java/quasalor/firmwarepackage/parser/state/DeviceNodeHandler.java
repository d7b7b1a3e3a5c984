/*
 * Builds the node tree of the DEVICE element whose name matches the requested device name,
 * ignoring case, and skips the content of other devices. current follows the element nesting: each
 * start inside the chosen device descends into the node createNode returns, and each end climbs to
 * its parent.
 */
package quasalor.firmwarepackage.parser.state;

import quasalor.firmwarepackage.FirmwarePackageException;
import quasalor.firmwarepackage.information.MutablePackageInformation;
import quasalor.firmwarepackage.node.FirmwarePackageNode;
import quasalor.firmwarepackage.parser.ParserException;
import quasalor.firmwarepackage.parser.mechanic.NodeBuilder;
import quasalor.firmwarepackage.parser.mechanic.Templates;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

class DeviceNodeHandler extends StateHandler {
	private FirmwarePackageNode current;
	private String deviceName;
	private boolean process = false;

	public DeviceNodeHandler(MutablePackageInformation info, FirmwarePackageNode pack, String deviceName,
			NodeBuilder builder) {
		super(info, pack, builder);
		this.deviceName = deviceName;
	}

	/**
	 * Reads the name attribute, falling back through the template chain when the node lacks it.
	 */
	private String findDeviceName(FirmwarePackageNode node) throws SAXException {
		try {
			return builder.resolveValue("name", node.getAttribute("name").getSetupValue());
		} catch (FirmwarePackageException e) {
			// template?
			String templateId = Templates.getTemplateID(node);
			if (templateId == null) {
				throw new SAXException(e);
			}
			return findDeviceName(builder.getTemplateNode(templateId));
		}
	}

	// state machine methods
	@Override
	public void stateEntered(String nodeName, State state) {
		current = node;
	}

	@Override
	public void handleStart(String nodeName, Attributes atts) throws SAXException {
		try {
			switch (nodeName) {
			case "DEVICE":
				// process only the device with the requested name
				String deviceName = null;
				String templateId = atts.getValue("_template_id");
				if (templateId != null) {
					deviceName = findDeviceName(builder.getTemplateNode(templateId));
				} else {
					deviceName = builder.convertValue(atts, "name");
				}
				// Compares against the field, since the local variable shadows it; a device that
				// does not match leaves process false, so its children are skipped.
				if (this.deviceName.equalsIgnoreCase(deviceName)) {
					current = builder.createNode(nodeName, atts, current);
					process = true;
				}
				break;

			default:
				if (process) {
					current = builder.createNode(nodeName, atts, current);
				}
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
		case "DEVICE":
			process = false;
			// After a device ends, current stays null until the state is entered again.
			current = null;
			break;

		default:
			if (process) {
				// Climbs from the node createNode returned, which may be a merged sibling with the
				// same parent, so the position stays right after merging.
				current = current.getParent();
			}
			break;
		}
	}

	@Override
	public void stateExited() {}
}

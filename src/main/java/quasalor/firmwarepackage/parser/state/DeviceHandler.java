/*
 * Feeds the elements of a device section to a DeviceInformationParser chosen by the first DEVICE
 * element with a recognised type. Plain elements become one packet of resolved attributes.
 * Elements that name a template are walked through the template chain and the template's children,
 * and each child is reported with its own start and end. While no parser exists, handleStart and
 * handleEnd do nothing.
 */
package quasalor.firmwarepackage.parser.state;

import quasalor.firmwarepackage.FirmwarePackageException;
import quasalor.firmwarepackage.information.MutablePackageInformation;
import quasalor.firmwarepackage.node.FirmwarePackageNode;
import quasalor.firmwarepackage.parser.ParserException;
import quasalor.firmwarepackage.parser.mechanic.NodeBuilder;
import quasalor.firmwarepackage.parser.mechanic.Templates;
import quasalor.firmwarepackage.parser.state.device.DeviceInformationPacket;
import quasalor.firmwarepackage.parser.state.device.DeviceInformationParser;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

class DeviceHandler extends StateHandler {
	private DeviceInformationParser parser;

	public DeviceHandler(MutablePackageInformation info, FirmwarePackageNode pack, NodeBuilder builder) {
		super(info, pack, builder);
		parser = null;
	}

	/**
	 * Takes the device attribute from the node or, when the node has none, from the template it
	 * names, following the chain until one provides it.
	 */
	private String findDeviceType(FirmwarePackageNode node) throws SAXException {
		try {
			return builder.resolveValue("device", node.getAttribute("device").getSetupValue());
		} catch (FirmwarePackageException e) {
			// template?
			String templateId = Templates.getTemplateID(node);
			if (templateId == null) {
				throw new SAXException(e);
			}
			return findDeviceType(builder.getTemplateNode(templateId));
		}
	}

	private void createParser(String deviceType) {
		// Type names match case-insensitively; EXEC and SBC share a parser, and unrecognised types
		// leave no parser.
		if (deviceType == null) {
			parser = null;
		} else if (deviceType.equalsIgnoreCase("STM32")) {
			parser = DeviceInformationParser.createForSTM32(info);
		} else if (deviceType.equalsIgnoreCase("AM18XX")) {
			parser = DeviceInformationParser.createForAM18XX(info);
		} else if (deviceType.equalsIgnoreCase("EXEC") || deviceType.equalsIgnoreCase("SBC")) {
			parser = DeviceInformationParser.createForExec(info);
		} else if (deviceType.equalsIgnoreCase("REMOTE")) {
			parser = DeviceInformationParser.createForRemote(info);
		} else {
			parser = null;
		}
	}

	private DeviceInformationPacket createPacket(String nodeName, Attributes atts, FirmwarePackageNode node,
			DeviceInformationPacket superNodePacket) throws SAXException {
		try {
			// init
			if (superNodePacket == null) {
				// A packet is created only when none is passed in; calls along a template chain
				// pass theirs on and add to it.
				superNodePacket = new DeviceInformationPacket();
				superNodePacket.setNodeName(nodeName);

				// get id
				String nodeId = null;
				if (atts != null) {
					// An explicit _id attribute takes precedence over the node's ID.
					nodeId = atts.getValue("_id");
				}
				if (nodeId == null && node != null) {
					nodeId = node.getID();
				}
				superNodePacket.setNodeId(nodeId);
			}

			// save attributes
			for (int i = 0; atts != null && i < atts.getLength(); ++i) {
				// Element attributes go in before the node's, so the packet holds the element's
				// values first and then each template's in chain order.
				String alias = atts.getQName(i);
				superNodePacket.addAttribute(alias, builder.convertValue(alias, atts.getValue(i)));
			}

			// save attributes of super node
			for (int i = 0; node != null && i < node.getAttributeCount(); ++i) {
				String alias = node.getAttribute(i).getAlias();
				superNodePacket.addAttribute(alias,
						builder.resolveValue(alias, node.getAttribute(i).getSetupValue()));
			}
		} catch (FirmwarePackageException e) {
			throw new SAXException(e);
		}

		// result
		return superNodePacket;
	}

	private void processNode(String nodeName, Attributes atts, FirmwarePackageNode node,
			DeviceInformationPacket superNodePacket) throws SAXException {
		try {
			// Needs a scope already pushed, since addAll writes to the top one.
			builder.addAllVariables(node);

			// template?
			String templateId = Templates.getTemplateID(node);
			// A template that names another template is processed with that parent template, so
			// nodeStart fires once, at the end of the chain, with all attributes collected.
			if (templateId != null) {
				// process node
				processNode(nodeName, null, builder.getTemplateNode(templateId),
						createPacket(nodeName, atts, node, superNodePacket));
			} else {
				// start node
				if (parser.nodeStart(nodeName)) {
					parser.nodeContent(createPacket(nodeName, atts, node, superNodePacket));
				}
			}

			// process child nodes
			for (int i = 0; i < node.getNodeCount(); ++i) {
				// enter node
				builder.pushVariables(null);

				// process node
				FirmwarePackageNode child = node.getNode(i);
				// Template children have no SAX events of their own, so their start and end are
				// reported here, each within its own variable scope.
				processNode(child.getAlias(), null, child, null);

				// end node
				parser.nodeEnd(child.getAlias());

				// leave node
				builder.popVariables();
			}
		} catch (FirmwarePackageException e) {
			throw new SAXException(e);
		}
	}

	private void processNode(String nodeName, Attributes atts) throws SAXException {
		// start node
		if (!parser.nodeStart(nodeName)) {
			return;
		}

		parser.nodeContent(createPacket(nodeName, atts, null, null));
	}

	// state machine methods

	@Override
	public void stateEntered(String nodeName, State state) {
		// Re-entering the state drops any earlier parser so the next DEVICE chooses it anew.
		parser = null;
	}

	@Override
	protected void handleStart(String nodeName, Attributes atts) throws SAXException {
		try {
			switch (nodeName) {
			case "DEVICE":
				// Once a parser exists, nested or later DEVICE elements keep it.
				if (parser == null) {
					// createDevice
					String deviceType = null;
					String templateId = atts.getValue("_template_id");
					if (templateId != null) {
						deviceType = findDeviceType(builder.getTemplateNode(templateId));
					} else {
						deviceType = builder.convertValue(atts, "device");
					}
					createParser(deviceType);
				}
				break;
			}

			// The DEVICE element itself is also passed to the parser.
			if (parser != null) {
				String templateId = atts.getValue("_template_id");
				if (templateId != null) {
					processNode(nodeName, atts, builder.getTemplateNode(templateId), null);
				} else {
					processNode(nodeName, atts);
				}
			}
		} catch (ParserException e) {
			e.setNodeName(nodeName);
			throw e;
		}
	}

	@Override
	protected void handleEnd(String nodeName) throws SAXException {
		if (parser != null) {
			parser.nodeEnd(nodeName);
		}
	}

	@Override
	public void stateExited() {

	}
}

package quasalor.firmwarepackage.parser.state.device;

import java.util.HashMap;

/**
 * The name, id and attributes of one DEVICE element, gathered by DeviceHandler along its template
 * chain and handed to a DeviceInformationParser.
 */
public class DeviceInformationPacket {
	private String nodeName;
	private String nodeId;
	private HashMap<String, String> attributes = new HashMap<String, String>();

	public String getNodeName() {
		return nodeName;
	}

	public void setNodeName(String nodeName) {
		this.nodeName = nodeName;
	}

	public String getNodeId() {
		return nodeId;
	}

	public void setNodeId(String nodeId) {
		this.nodeId = nodeId;
	}

	/**
	 * The first value added for an alias is kept, so the element's own attributes win over those
	 * of its templates.
	 */
	public void addAttribute(String alias, String value) {
		attributes.putIfAbsent(alias, value);
	}

	/**
	 * Returns null for an alias that was never added.
	 */
	public String getAttribute(String alias) {
		return attributes.get(alias);
	}
}

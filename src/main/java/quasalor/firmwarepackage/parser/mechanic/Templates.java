/*
 * Keeps template nodes by ID and reads the template ID attribute that links a node to one of them.
 * getTemplateID turns the lookup exception into null, while get throws for an unregistered ID.
 */
package quasalor.firmwarepackage.parser.mechanic;

import java.util.HashMap;

import quasalor.firmwarepackage.FirmwarePackageException;
import quasalor.firmwarepackage.node.FirmwarePackageNode;

public class Templates {
	// public static methods and attributes

	public static final String ATTRIBUTE_TEMPLATE_ID = "_template_id";

	public static String getTemplateID(FirmwarePackageNode node) {
		try {
			return node.getAttribute(ATTRIBUTE_TEMPLATE_ID).getSetupValue();
		} catch (FirmwarePackageException e) {
			return null;
		}
	}

	// data members

	private HashMap<String, FirmwarePackageNode> templates = new HashMap<>();

	// public methods

	public boolean contains(String id) {
		return templates.containsKey(id);
	}

	public boolean isCustomizedNode(FirmwarePackageNode node) {
		String templateId = getTemplateID(node);
		return templateId != null && contains(templateId);
	}

	/**
	 * Walks up the parent chain recursively and returns true at the first ancestor that names a
	 * registered template.
	 */
	public boolean hasCustomizedParent(FirmwarePackageNode node) {
		if (node.getParent() == null) {
			return false;
		}

		if (isCustomizedNode(node.getParent())) {
			return true;
		}
		return hasCustomizedParent(node.getParent());
	}

	public void put(String id, FirmwarePackageNode node) {
		// A null node removes the entry instead of storing null.
		if (node == null) {
			templates.remove(id);
		} else {
			templates.put(id, node);
		}
	}

	public FirmwarePackageNode get(String id) throws FirmwarePackageException {
		if (!contains(id)) {
			throw new FirmwarePackageException("Template not found: " + id);
		}
		return templates.get(id);
	}
}

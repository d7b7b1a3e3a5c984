/*
 * Builds FirmwarePackageNode trees from SAX elements, resolving "$name" values from a scoped
 * Variables stack, expanding elements that name a template held in the Templates registry, and
 * folding an element into another sibling with the same non-empty ID. createTemplateNode fills the
 * registry with unresolved attributes, and createNode later draws on it. Expansion and merging
 * call Variables.addAll, which writes into the top scope, so a scope must already be pushed before
 * they run.
 */
package quasalor.firmwarepackage.parser.mechanic;

import quasalor.firmwarepackage.FirmwarePackageException;
import quasalor.firmwarepackage.attribute.FirmwarePackageAttribute;
import quasalor.firmwarepackage.node.FirmwarePackageNode;
import quasalor.firmwarepackage.parser.ParserException;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class NodeBuilder {
	private Variables vars;
	private Templates templates;

	public NodeBuilder() {
		vars = new Variables();
		templates = new Templates();
	}

	public void addAllVariables(FirmwarePackageNode node) {
		vars.addAll(node);
	}

	public void pushVariables(Attributes atts) {
		vars.push(atts);
	}

	public void popVariables() {
		vars.pop();
	}

	/**
	 * Wraps the exception for an unknown template ID in a SAXException so SAX callbacks can
	 * propagate it.
	 */
	public FirmwarePackageNode getTemplateNode(String templateId) throws SAXException {
		try {
			return templates.get(templateId);
		} catch (FirmwarePackageException e) {
			throw new SAXException(e);
		}
	}

	/**
	 * A value without a leading "$" comes back unchanged; an undefined variable raises a
	 * ParserException naming the attribute.
	 */
	public String resolveValue(String alias, String value) throws ParserException {
		String resolvedValue = vars.processAttribute(value);
		if (resolvedValue == null) {
			throw new ParserException("Cannot resolve value \"" + value + "\"", alias);
		}
		return resolvedValue;
	}

	public String convertValue(String alias, String value) throws ParserException {
		// The throw-away attribute with an empty alias only serves to obtain the setup value of
		// the raw string before variables are resolved.
		return resolveValue(alias, FirmwarePackageAttribute.createAttributeAnyway("", value, null).getSetupValue());
	}

	public String convertValue(Attributes atts, String alias) throws ParserException {
		String value = atts.getValue(alias);
		if (value == null) {
			throw new ParserException("Attribute not found", alias);
		}

		return convertValue(alias, value);
	}

	/**
	 * Returns the node that finally stands for the element, which may be a template expansion or
	 * an existing sibling it was merged into, so callers should continue from the returned node.
	 */
	public FirmwarePackageNode createNode(String nodeName, Attributes atts, FirmwarePackageNode parent)
			throws SAXException {
		// init
		FirmwarePackageNode node = null;
		try {
			// copy element name + attributes
			node = parent == null ? new FirmwarePackageNode(nodeName) : parent.addNode(nodeName);
			for (int i = 0; i < atts.getLength(); ++i) {
				String alias = atts.getQName(i);
				String generator = atts.getValue(i);

				// parse, convert and save
				String defaultValue = FirmwarePackageAttribute.parseDefaultValue(generator);
				String resolvedValue = vars.processAttribute(defaultValue);
				if (resolvedValue == null) {
					throw new ParserException("Cannot resolve value \"" + defaultValue + "\"", alias);
				}
				node.addAttribute(alias, FirmwarePackageAttribute.replaceDefaultValue(generator, resolvedValue));
			}

			// insert template
			FirmwarePackageNode templateNode = getNodeForTemplate(node);
			if (templateNode != null) {
				if (parent != null) {
					parent.removeNode(node);
					parent.addNode(templateNode);
				}
				node = templateNode;
			}

			// merging node
			FirmwarePackageNode mergeNode = getNodeForMerge(node, parent);
			if (mergeNode != null) {
				if (parent != null) {
					parent.removeNode(node);
				}
				mergeNode(node, mergeNode);
				node = mergeNode;
			}
		} catch (FirmwarePackageException e) {
			throw new SAXException(e);
		}

		return node;
	}

	/**
	 * Template attributes stay unresolved so that variables are resolved at each use; only an
	 * element created without a parent is registered, under its ID, replacing any earlier template
	 * with that ID.
	 */
	public FirmwarePackageNode createTemplateNode(String nodeName, Attributes atts, FirmwarePackageNode parent)
			throws SAXException {
		// init
		FirmwarePackageNode node = null;
		try {
			// copy element name + attributes
			node = parent == null ? new FirmwarePackageNode(nodeName) : parent.addNode(nodeName);
			for (int i = 0; i < atts.getLength(); ++i) {
				node.addAttribute(
						FirmwarePackageAttribute.createAttribute(atts.getQName(i), atts.getValue(i), null));
			}

			// set template
			if (parent == null) {
				templates.put(node.getID(), node);
			}
		} catch (FirmwarePackageException e) {
			throw new SAXException(e);
		}

		return node;
	}

	// private methods

	private FirmwarePackageNode getNodeForMerge(FirmwarePackageNode node, FirmwarePackageNode parent)
			throws FirmwarePackageException {
		if (parent == null) {
			return null;
		}

		String id = node.getID();
		FirmwarePackageNode mergeNode = null;
		// An empty ID disables merging, and the equals check skips the node itself.
		for (int i = 0; !id.isEmpty() && mergeNode == null && i < parent.getNodeCount(); ++i) {
			if (id.equals(parent.getNode(i).getID()) && !node.equals(parent.getNode(i))) {
				mergeNode = parent.getNode(i);
			}
		}

		return mergeNode;
	}

	private FirmwarePackageNode getNodeForTemplate(FirmwarePackageNode node)
			throws FirmwarePackageException, ParserException {
		String templateId = Templates.getTemplateID(node);
		if (templateId == null) {
			return null;
		}

		FirmwarePackageNode templateNode = templates.get(templateId);
		// The expansion starts empty with the element's alias; template content is merged in
		// first, then the template's attributes and finally the element's own attributes are
		// copied.
		FirmwarePackageNode expanded = new FirmwarePackageNode(node.getAlias());
		expandTemplate(templateNode, expanded);
		hardCopyAttributes(templateNode, expanded, true);
		hardCopyAttributes(node, expanded, true);

		return expanded;
	}

	private void hardCopyAttributes(FirmwarePackageNode source, FirmwarePackageNode destination,
			boolean resolveVariables) throws FirmwarePackageException, ParserException {
		for (int i = 0; i < source.getAttributeCount(); ++i) {
			FirmwarePackageAttribute attr = source.getAttribute(i);
			if (!attr.getAlias().equals(Templates.ATTRIBUTE_TEMPLATE_ID)) {
				createAttributeCopy(attr, destination, resolveVariables);
			}
		}
	}

	private void softCopyAttributes(FirmwarePackageNode source, FirmwarePackageNode destination,
			boolean resolveVariables) throws FirmwarePackageException, ParserException {
		for (int i = 0; i < source.getAttributeCount(); ++i) {
			FirmwarePackageAttribute attr = source.getAttribute(i);
			if (!attr.getAlias().equals(Templates.ATTRIBUTE_TEMPLATE_ID)) {
				try {
					// getAttribute throws for an absent alias, so only attributes the destination
					// lacks are copied.
					destination.getAttribute(attr.getAlias());
				} catch (FirmwarePackageException e) {
					createAttributeCopy(attr, destination, resolveVariables);
				}
			}
		}
	}

	private void createAttributeCopy(FirmwarePackageAttribute attr, FirmwarePackageNode destination,
			boolean resolveVariables) throws FirmwarePackageException, ParserException {
		String alias = attr.getAlias();
		String generator = attr.getOutputString();

		if (resolveVariables) {
			String defaultValue = FirmwarePackageAttribute.parseDefaultValue(generator);
			String resolvedValue = vars.processAttribute(defaultValue);
			if (resolvedValue == null) {
				throw new ParserException("Cannot resolve value \"" + defaultValue + "\"", alias);
			}
			destination.addAttribute(alias, FirmwarePackageAttribute.replaceDefaultValue(generator, resolvedValue));
		} else {
			destination.addAttribute(alias, generator);
		}
	}

	private void mergeNode(FirmwarePackageNode source, FirmwarePackageNode destination)
			throws FirmwarePackageException, ParserException {
		// Variables.addAll skips names that are already defined, so declarations seen earlier win
		// over those of these nodes.
		vars.addAll(source);
		vars.addAll(destination);

		// copy/replace attributes
		softCopyAttributes(source, destination, true);

		// copy/merge child nodes
		for (int i = 0; i < source.getNodeCount(); ++i) {
			FirmwarePackageNode child = getNodeForMerge(source.getNode(i), destination);
			if (child == null) {
				child = destination.addNode(source.getNode(i).getAlias());
			}

			// A fresh empty scope per child keeps variables declared in one child out of its
			// siblings.
			vars.push(null);
			mergeNode(source.getNode(i), child);
			vars.pop();
		}
	}

	private void expandTemplate(FirmwarePackageNode template, FirmwarePackageNode expanded)
			throws FirmwarePackageException, ParserException {
		vars.addAll(template);
		vars.addAll(expanded);

		// inherit
		String templateId = Templates.getTemplateID(template);
		// An inheriting template expands its parent template first and hard-copies both attribute
		// sets before its own attributes and children are merged in.
		if (templateId != null) {
			FirmwarePackageNode superTemplate = templates.get(templateId);
			expandTemplate(superTemplate, expanded);
			hardCopyAttributes(superTemplate, expanded, true);
			hardCopyAttributes(template, expanded, true);
		}

		// copy/merge attributes
		softCopyAttributes(template, expanded, true);

		// copy/merge child nodes
		for (int i = 0; i < template.getNodeCount(); ++i) {
			FirmwarePackageNode child = getNodeForMerge(template.getNode(i), expanded);
			if (child == null) {
				child = expanded.addNode(template.getNode(i).getAlias());
			}

			vars.push(null);
			expandTemplate(template.getNode(i), child);
			vars.pop();
		}
	}
}

/*
 * Callbacks a FirmwarePackageNode sends after a child node or attribute is added or removed, or
 * after it is renamed; the first argument is the node that fired.
 */
package quasalor.firmwarepackage.node;

import quasalor.firmwarepackage.attribute.FirmwarePackageAttribute;

public interface NodeChangeListener
{
	public void nodeAdded(FirmwarePackageNode parent, FirmwarePackageNode newNode);
	public void nodeRemoved(FirmwarePackageNode parent, FirmwarePackageNode oldNode);
	public void attributeAdded(FirmwarePackageNode parent, FirmwarePackageAttribute newAttribute);
	public void attributeRemoved(FirmwarePackageNode parent, FirmwarePackageAttribute oldAttribute);
	public void nodeRenamed(FirmwarePackageNode node, String oldName);
}

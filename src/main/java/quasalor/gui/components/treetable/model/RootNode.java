/*
 * Serves as the tree model's root in place of the package's top node: its own child list holds
 * that node's children, followed by one LoadableNode placeholder per device listed in the package
 * information. Attribute calls go straight to the package's top node. loadNode swaps a placeholder
 * for the DEVICE node under the package root whose name attribute matches. addNode and removeNode
 * act both on the package root and on this node's own list, keeping the two in step.
 */
package quasalor.gui.components.treetable.model;

import quasalor.firmwarepackage.FirmwarePackage;
import quasalor.firmwarepackage.FirmwarePackageException;
import quasalor.firmwarepackage.attribute.FirmwarePackageAttribute;
import quasalor.firmwarepackage.node.FirmwarePackageNode;

class RootNode extends FirmwarePackageNode {

    private FirmwarePackageNode root;

    public RootNode(FirmwarePackage pack) throws FirmwarePackageException {
        super("PACKAGE");
        // The package root is taken as the parent of the general node; without one, construction
        // fails.
        root = pack.getGeneral().getParent();
        if (root == null) {
            throw new FirmwarePackageException();
        }

        // Add operation nodes.
        for (int i = 0; i < root.getNodeCount(); i++) {
            nodes.add(root.getNode(i));
        }

        // Add loadable node (devices).
        for (int i = 0; i < pack.getInformation().getDeviceCount(); i++) {
            String loadId = pack.getInformation().getDevice(i).getName();
            String description = pack.getInformation().getDevice(i).getDescription();
            // Placeholders get the package root as parent, which QuasalorXMLModel.getParent maps
            // back to this wrapper.
            LoadableNode node = new LoadableNode("DEVICE", loadId, description, root);

            nodes.add(node);
        }
    }

    public FirmwarePackageNode getRoot() {
        return root;
    }

    /**
     * Load a loadable node (device).
     * 
     * @param loadable Loadable node (device) to load.
     */
    public void loadNode(LoadableNode loadable) {
        // The position is kept so the device node goes back at the same spot; a placeholder at 4
        // is replaced at 4. If no device matches, the placeholder is removed and nothing takes its
        // place.
        int index = nodes.indexOf(loadable);
        if (index < 0) {
            return;
        }

        nodes.remove(loadable);
        try {
            FirmwarePackageNode node = getDevice(loadable.getLoadId());
            nodes.add(index, node);
        } catch (FirmwarePackageException e) {
            // Ignore
        }
    }

    /**
     * Get device node by device name.
     * 
     * @param deviceName The name of the device to get.
     * @return Firmware package device node.
     * @throws FirmwarePackageException If no device has the given name.
     */
    private FirmwarePackageNode getDevice(String deviceName) throws FirmwarePackageException {
        for (int i = 0; i < root.getNodeCount(); i++) {
            FirmwarePackageNode node = root.getNode(i);

            // Names match without regard to case; a DEVICE node with no name attribute is skipped,
            // and if none matches the method throws.
            if (node.getAlias().equalsIgnoreCase("DEVICE")) {
                try {
                    if (!node.getAttribute("name").getSetupValue().equalsIgnoreCase(deviceName)) {
                        continue;
                    }
                    return node;
                } catch (FirmwarePackageException e) {
                    // Ignore.
                }
            }
        }
        throw new FirmwarePackageException();
    }

    @Override
    public FirmwarePackageNode getParent() {
        // The wrapper reports the package root's own parent, so it sits where the package root
        // would.
        return root.getParent();
    }

    @Override
    public FirmwarePackageAttribute addAttribute(FirmwarePackageAttribute attribute) {
        return root.addAttribute(attribute);
    }

    @Override
    public FirmwarePackageAttribute removeAttribute(FirmwarePackageAttribute attribute) throws FirmwarePackageException {
        return root.removeAttribute(attribute);
    }

    @Override
    public int getAttributeCount() {
        return root.getAttributeCount();
    }

    @Override
    public FirmwarePackageAttribute getAttribute(int index) throws FirmwarePackageException {
        return root.getAttribute(index);
    }

    @Override
    public FirmwarePackageNode addNode(FirmwarePackageNode node) {
        // The node is added to both lists, and the returned node comes from this node's own list.
        root.addNode(node);
        return super.addNode(node);
    }

    @Override
    public FirmwarePackageNode removeNode(FirmwarePackageNode node) throws FirmwarePackageException {
        try {
            // A failure here is ignored, so nodes found only in this node's list, such as device
            // placeholders, can still be removed; the result and any exception come from that
            // list.
            root.removeNode(node);
        } catch (FirmwarePackageException e) {
            // Ignore.
        }
        return super.removeNode(node);
    }
}

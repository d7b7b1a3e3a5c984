package quasalor.gui.components.treetable.model;

import quasalor.firmwarepackage.FirmwarePackageException;
import quasalor.firmwarepackage.attribute.FirmwarePackageAttribute;
import quasalor.firmwarepackage.node.FirmwarePackageNode;

/**
 * Loadable node representation inside the quasalor XML model.
 */
class LoadableNode extends FirmwarePackageNode {

    /**
     * Loadable node constructor which mimics other node
     * 
     * @param alias Node name.
     * @param loadId Id used to load the node.
     * @param description Node description.
     * @param parent Parent node.
     */
    public LoadableNode(String alias, String loadId, String description, FirmwarePackageNode parent) {
        // A placeholder for a device not yet loaded, shown as a normal node until
        // QuasalorXMLModel.loadNode replaces it.
        super(alias, parent);
        attributes.add(FirmwarePackageAttribute.createAttributeAnyway("loadId", loadId, this));
        // "description" is the attribute CombinedData reads as the row text, so placeholders show
        // the device description.
        attributes.add(FirmwarePackageAttribute.createAttributeAnyway("description", description, this));
    }

    /**
     * Get internal firmware package id.
     * 
     * @return Firmware package id.
     */
    public String getLoadId() {
        try {
            // Reads the default value, not the setup value. Returns null if the attribute is
            // missing.
            return getAttribute("loadId").getDefaultValue();
        } catch (FirmwarePackageException e) {
            return null;
        }
    }
}

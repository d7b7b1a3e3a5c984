package quasalor.firmwarepackage;

import java.util.ArrayList;

import quasalor.firmwarepackage.attribute.AttributeChangeListener;
import quasalor.firmwarepackage.attribute.FirmwarePackageAttribute;
import quasalor.firmwarepackage.node.FirmwarePackageNode;
import quasalor.firmwarepackage.node.NodeChangeListener;

/**
 * This is a default change listener that forwards events to the registered
 * listeners.
 *
 */
public final class DefaultChangeListener implements NodeChangeListener,
        AttributeChangeListener {
    /**
     * ArrayList keeps registration order, and events reach listeners in that order.
     */
    private ArrayList<NodeChangeListener> nodeListeners;
    private ArrayList<AttributeChangeListener> attributeListeners;

    /**
     * Package-private, so only code in this package, such as FirmwarePackage, creates one.
     */
    DefaultChangeListener() {
        nodeListeners = new ArrayList<NodeChangeListener>();
        attributeListeners = new ArrayList<AttributeChangeListener>();
    }

    /**
     * Adds a new node change event listener.
     *
     * @param listener The listener to add.
     */
    public void addNodeListener(NodeChangeListener listener) {
        // Duplicates are detected with equals, so a listener added twice still gets each event
        // once.
        if (!nodeListeners.contains(listener))
            nodeListeners.add(listener);
    }

    /**
     * Removes a node change event listener.
     *
     * @param listener The listener to remove.
     */
    public void removeNodeListener(NodeChangeListener listener) {
        // Removing a listener that was never added changes nothing.
        nodeListeners.remove(listener);
    }

    /**
     * Removes all node change event listeners.
     */
    public void removeAllNodeListener() {
        nodeListeners.clear();
    }

    /**
     * Adds a new attribute change event listener.
     *
     * @param listener The listener to add.
     */
    public void addAttributeListener(AttributeChangeListener listener) {
        if (!attributeListeners.contains(listener))
            attributeListeners.add(listener);
    }

    /**
     * Removes an attribute change event listener.
     *
     * @param listener The listener to remove.
     */
    public void removeAttributeListener(AttributeChangeListener listener) {
        attributeListeners.remove(listener);
    }

    /**
     * Removes all attribute change event listeners.
     */
    public void removeAllAttributeListener() {
        attributeListeners.clear();
    }

    /**
     * Node added event.
     *
     * @param node    The node to which the new node was added.
     * @param newNode The added node that generated the event.
     */
    @Override
    public void nodeAdded(FirmwarePackageNode node, FirmwarePackageNode newNode) {
        // If a callback adds or removes a listener during this loop, the ArrayList iterator throws
        // ConcurrentModificationException. An exception from one listener stops delivery to the
        // rest.
        for (NodeChangeListener nodeChangeListener : nodeListeners)
            nodeChangeListener.nodeAdded(node, newNode);
    }

    /**
     * Node removed event.
     *
     * @param node    The node from which the node was removed.
     * @param oldNode The removed node.
     */
    @Override
    public void nodeRemoved(FirmwarePackageNode node,
                            FirmwarePackageNode oldNode) {
        for (NodeChangeListener nodeChangeListener : nodeListeners)
            nodeChangeListener.nodeRemoved(node, oldNode);
    }

    /**
     * Attribute added event.
     *
     * @param node         The node to which the new attribute was added.
     * @param newAttribute The added attribute that generated the event.
     */
    @Override
    public void attributeAdded(FirmwarePackageNode node,
                               FirmwarePackageAttribute newAttribute) {
        // Attribute add and remove are delivered to node listeners, not attribute listeners.
        for (NodeChangeListener nodeChangeListener : nodeListeners)
            nodeChangeListener.attributeAdded(node, newAttribute);
    }

    /**
     * Attribute removed event.
     *
     * @param node         The node from which the attribute was removed.
     * @param oldAttribute The removed attribute.
     */
    @Override
    public void attributeRemoved(FirmwarePackageNode node,
                                 FirmwarePackageAttribute oldAttribute) {
        for (NodeChangeListener nodeChangeListener : nodeListeners)
            nodeChangeListener.attributeRemoved(node, oldAttribute);
    }

    /**
     * Node renamed event.
     *
     * @param node    The node that was renamed.
     * @param oldName The name it was renamed from.
     */
    @Override
    public void nodeRenamed(FirmwarePackageNode node, String oldName) {
        for (NodeChangeListener nodeChangeListener : nodeListeners)
            nodeChangeListener.nodeRenamed(node, oldName);
    }

    /**
     * Alias set event.
     *
     * @param attribute The attribute on which the alias was set.
     * @param oldAlias  The old alias of the attribute.
     */
    @Override
    public void aliasSet(FirmwarePackageAttribute attribute, String oldAlias) {
        // Alias and value events go only to attribute listeners.
        for (AttributeChangeListener attributeChangeListener : attributeListeners)
            attributeChangeListener.aliasSet(attribute, oldAlias);
    }

    /**
     * Value set event.
     *
     * @param attribute The attribute on which the value was set.
     * @param oldValue  The old value of the attribute.
     */
    @Override
    public void valueSet(FirmwarePackageAttribute attribute, String oldValue) {
        for (AttributeChangeListener attributeChangeListener : attributeListeners)
            attributeChangeListener.valueSet(attribute, oldValue);
    }

    /**
     * Value changed event.
     *
     * @param attribute The attribute on which the value was changed.
     * @param oldValue  The old value of the attribute.
     */
    @Override
    public void valueChanged(FirmwarePackageAttribute attribute, String oldValue) {
        // valueSet and valueChanged are forwarded as separate events, each to the same attribute
        // listener list.
        for (AttributeChangeListener attributeChangeListener : attributeListeners)
            attributeChangeListener.valueChanged(attribute, oldValue);
    }
}

package quasalor.firmwarepackage;

import quasalor.firmwarepackage.attribute.FirmwarePackageAttribute;
import quasalor.firmwarepackage.node.FirmwarePackageNode;

/**
 * Exception used to identify attribute and node retrieving fails in the
 * firmware package.
 *
 */
public class FirmwarePackageException extends Exception {
    /**
     * Message used by the no-argument constructor.
     */
    private static final String MESSAGE = "Node or attribute is missing.";

    private FirmwarePackageNode node;
    private FirmwarePackageAttribute attribute;

    /**
     * Use default message.
     */
    public FirmwarePackageException() {
        super(MESSAGE);

        // A null node and attribute mean the exception carries a message only.
        this.node = null;
        this.attribute = null;
    }

    /**
     * Use custom message.
     */
    public FirmwarePackageException(String msg) {
        super(msg);

        this.node = null;
        this.attribute = null;
    }

    /**
     * Use default error message and set node.
     */
    public FirmwarePackageException(FirmwarePackageNode node, String msg) {
        // node must not be null, since its path is part of the message: "Syntax error at " + path
        // + ": " + msg + ".".
        super("Syntax error at " + node.getPath() + ": " + msg + ".");

        this.node = node;
        this.attribute = null;
    }

    /**
     * Use default error message and set node and attribute.
     */
    public FirmwarePackageException(FirmwarePackageNode node,
                                    FirmwarePackageAttribute attribute, String msg) {
        // Both node and attribute must be non-null. The attribute alias is joined to the node path
        // with a dot.
        super("Syntax error at " + node.getPath() + "."
                + attribute.getAlias() + ": " + msg + ".");

        this.node = node;
        this.attribute = attribute;
    }

    /**
     * Gets the node that generated the exception.
     *
     * @return The node that caused the exception.
     */
    public FirmwarePackageNode getNode() {
        return node;
    }

    /**
     * Gets the attribute that generated the exception.
     *
     * @return The attribute that caused the exception.
     */
    public FirmwarePackageAttribute getAttribute() {
        return attribute;
    }
}

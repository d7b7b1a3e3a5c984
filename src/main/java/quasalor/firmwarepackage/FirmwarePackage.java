package quasalor.firmwarepackage;

import java.io.IOException;
import java.io.InputStream;

import quasalor.firmwarepackage.attribute.AttributeChangeListener;
import quasalor.firmwarepackage.attribute.FirmwarePackageAttribute;
import quasalor.firmwarepackage.information.DeviceInformation;
import quasalor.firmwarepackage.information.PackageInformation;
import quasalor.firmwarepackage.node.FirmwarePackageNode;
import quasalor.firmwarepackage.node.NodeChangeListener;
import quasalor.firmwarepackage.parser.PackageParser;
import quasalor.firmwarepackage.source.Source;

import org.xml.sax.SAXException;

/**
 * This is the structure that represents the whole firmware package.
 *
 */
public class FirmwarePackage {
    /**
     * After each parse call the parser holds the result, which is then read through getInformation
     * and getNode.
     */
    protected PackageParser parser;
    protected Source source;
    protected PackageInformation info;
    protected FirmwarePackageNode root;
    /**
     * The same forwarder is passed to every parse call. Listener changes made on the package go
     * through it.
     */
    protected DefaultChangeListener listener;

    /**
     * Creates a new firmware package using the specified parser object.
     */
    public FirmwarePackage(PackageParser parser) {
        this.parser = parser;
        listener = new DefaultChangeListener();
    }

    /**
     * Returns the package information.
     */
    public PackageInformation getInformation() {
        return info;
    }

    /**
     * Returns true if the source is opened.
     */
    public boolean isOpen() {
        // Tracks only the source. isLoaded reports parse state independently.
        return source != null;
    }

    /**
     * Open the given source of the package.
     *
     * @param source
     * @throws IOException
     */
    public void open(Source source) throws IOException {
        // Any previously opened source is closed before the new one replaces it.
        close();
        source.open();
        this.source = source;
    }

    /**
     * Close the source. The source is set to null afterwards and no longer
     * usable.
     */
    public void close() {
        if (source != null)
            source.close();
        // Cleared even when nothing was open, so a repeated close does nothing.
        source = null;
    }

    /**
     * Returns true if the package file is loaded and ready to use.
     */
    public boolean isLoaded() {
        // close does not clear info or root, so a package can be loaded while no longer open.
        return info != null && root != null;
    }

    /**
     * Reads the opened file and parses the general contents storing the
     * information in this class.
     */
    public void processConfigFile() throws SAXException, IOException,
            FirmwarePackageException {
        InputStream is = null;
        try {
            is = source.readConfiguration();
            // Requires an open source. Each call reads the configuration from its start.
            parser.parseGeneral(is, source.getPath(), listener);
            info = parser.getInformation();

            // The parsed general content is attached under a new "/" root that replaces the
            // previous root.
            root = new FirmwarePackageNode("/").addNode(parser.getNode());

            // References are subscribed only after the tree is assembled. A reference that cannot
            // be resolved throws FirmwarePackageException.
            subscribeReferences(root);

        } finally {
            // The configuration stream is closed even when parsing throws.
            if (is != null)
                is.close();
        }
    }

    /**
     * Gives access to the GENERAL package node.
     */
    public FirmwarePackageNode getGeneral() throws FirmwarePackageException {
        return root.getNode("GENERAL");
    }

    /**
     * Gives access to the FILES package node.
     */
    public FirmwarePackageNode getFiles() throws FirmwarePackageException {
        return root.getNode("FILES");
    }

    /**
     * Gives access to the TASKS package node.
     */
    public FirmwarePackageNode getTasks() throws FirmwarePackageException {
        return root.getNode("TASKS");
    }

    /**
     * Gives access to a FPC device node by the given name.
     *
     * @param name The device name of the wanted device node.
     * @return The device node.
     * @throws SAXException
     * @throws IOException
     * @throws FirmwarePackageException
     */
    public DeviceTree getDevice(String name) throws SAXException, IOException,
            FirmwarePackageException {
        // A device already parsed into the tree is returned without parsing it again. Its name
        // attribute is matched with the same wildcard rules.
        for (int i = 0; i < root.getNodeCount(); i++) {
            FirmwarePackageNode node = root.getNode(i);
            if (node.getAlias().toUpperCase().startsWith("DEVICE")) {
                if (matchDeviceNames(name, node.getAttribute("name").getValueAsString()))
                    return new DeviceTree(node);
            }
        }

        String deviceId = null;
        // Otherwise the first device in the package information that matches is used. Its exact
        // name, not the pattern, is passed to the parser.
        for (int i = 0; i < info.getDeviceCount(); i++) {
            DeviceInformation device = info.getDevice(i);

            if (matchDeviceNames(name, device.getName())) {
                deviceId = device.getName();
                break;
            }
        }
        // An unknown device name returns null rather than throwing.
        if (deviceId == null)
            return null;

        InputStream is = null;
        try {
            is = source.readConfiguration();
            parser.parseDevice(is, source.getPath(), deviceId, listener);
            FirmwarePackageNode deviceNode = parser.getNode();

            // After this, the next lookup for the same name is answered by the first loop.
            root.addNode(deviceNode);

            // The whole tree is rescanned from root, so attributes of earlier nodes have
            // subscribeReferences called again.
            subscribeReferences(root);

            return new DeviceTree(deviceNode);

        } finally {
            if (is != null)
                is.close();
        }
    }

    /**
     * Lists the file paths in the source, optionally including directories.
     */
    public String[] getFileNames(boolean raw) throws IOException {
        return source.getFileList(raw);
    }

    /**
     * Gives file from the source file by the given path.
     */
    public byte[] getFile(String filename) throws IOException {
        return source.readFileByteArray(filename);
    }

    /**
     * Adds a new node change event listener to this package.
     *
     * @param listener The listener to add.
     */
    public void addNodeListener(NodeChangeListener listener) {
        this.listener.addNodeListener(listener);
    }

    /**
     * Removes a node change event listener from this package.
     *
     * @param listener The listener to remove.
     */
    public void removeNodeListener(NodeChangeListener listener) {
        this.listener.removeNodeListener(listener);
    }

    /**
     * Removes all node change event listener from this package.
     */
    public void removeAllNodeListener() {
        listener.removeAllNodeListener();
    }

    /**
     * Adds a new attribute change event listener to this package.
     *
     * @param listener The listener to add.
     */
    public void addAttributeListener(AttributeChangeListener listener) {
        this.listener.addAttributeListener(listener);
    }

    /**
     * Removes an attribute change event listener from this package.
     *
     * @param listener The listener to remove.
     */
    public void removeAttributeListener(AttributeChangeListener listener) {
        this.listener.removeAttributeListener(listener);
    }

    /**
     * Removes all attribute change event listener from this package.
     */
    public void removeAllAttributeListener() {
        listener.removeAllAttributeListener();
    }

    /**
     * Matches two device names. The two names must have the same length, if their chars are different, then at least one has to be a '*'.
     *
     * @param name  The name to match
     * @param match The name to match against the first
     * @return True, if the lengths are the same and chars are matching.
     */
    public static boolean matchDeviceNames(String name, String match) {
        // null never matches, not even another null.
        if (name == null || match == null)
            return false;

        name = name.toLowerCase();
        match = match.toLowerCase();

        if (name.length() != match.length())
            return false;

        // Matching ignores case. A '*' on either side matches exactly one character, so "ab*d"
        // matches "ABcd" but not "abcde".
        for (int i = 0; i < name.length(); i++)
            if (match.charAt(i) != '*' && name.charAt(i) != '*'
                    && name.charAt(i) != match.charAt(i))
                return false;

        return true;
    }

    /**
     * Subscribes the references of each attribute in the given node and all
     * of its child nodes.
     *
     * @param node    The node to scan for attributes.
     * @throws FirmwarePackageException If a reference cannot be found.
     */
    protected static void subscribeReferences(FirmwarePackageNode node)
            throws FirmwarePackageException {
        // A node's own attributes are handled first, then its children depth first in order.
        for (int i = 0; i < node.getAttributeCount(); i++) {
            FirmwarePackageAttribute attr = node.getAttribute(i);
            if (attr.hasReferences())
                attr.subscribeReferences();
        }

        for (int i = 0; i < node.getNodeCount(); i++)
            subscribeReferences(node.getNode(i));
    }
}

package quasalor.upbsw.tcpdaemon.client.fwpackage;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.util.ArrayList;
import java.util.HashMap;

import quasalor.firmwarepackage.DeviceTree;
import quasalor.firmwarepackage.FirmwarePackage;
import quasalor.firmwarepackage.FirmwarePackageException;
import quasalor.firmwarepackage.attribute.AttributeChangeListener;
import quasalor.firmwarepackage.attribute.FirmwarePackageAttribute;
import quasalor.firmwarepackage.information.DeviceInformation;
import quasalor.firmwarepackage.node.FirmwarePackageNode;
import quasalor.firmwarepackage.node.NodeChangeListener;
import quasalor.firmwarepackage.source.Source;
import quasalor.protocol.client.lw3.QuasalorProtocolClient;
import quasalor.protocol.client.lw3.Path;
import quasalor.protocol.client.lw3.command.Command;
import quasalor.protocol.client.lw3.exception.InvalidResponseException;
import quasalor.protocol.client.lw3.exception.UnexpectedResponseException;

import org.xml.sax.SAXException;

/**
 * TCP based implementation for {@link FirmwarePackage}.
 */
public class TCPFirmwarePackage extends FirmwarePackage {
    /**
     * Path where package is opened.
     */
    private static final Path PATH_BASE = new Path("/CLIENTS");
    private static final String PATH_PACKAGE = "PACKAGE";
    private static final String METH_ADD_NODE = "addNode";
    private static final String METH_ADD_ATTR = "addAttribute";
    private static final String METH_REM_NODE = "removeNode";
    private static final String METH_REM_ATTR = "removeAttribute";
    private static final String METH_REN_NODE = "renameNode";
    private static final String METH_REN_ATTR = "renameAttribute";

    /**
     * Current package full path.
     */
    private Path packPath;

    /**
     * Node listener to notify on all actions for given node.
     */
    private FirmwarePackageChangeHandler changeHandler;

    /**
     * Constructs {@link TCPFirmwarePackage}.
     *
     * @param clientName
     *            Name of client to use as a package location.
     */
    public TCPFirmwarePackage(String clientName) {
        // initialize base
        super(null);

        // create package path
        this.packPath = PATH_BASE.getChildNode(clientName).getChildNode(PATH_PACKAGE);

        // create node listener
        this.changeHandler = new FirmwarePackageChangeHandler();

        // add change listener
        addNodeListener(this.changeHandler);
        addAttributeListener(this.changeHandler);
    }

    /**
     * Get current client user is working on.
     *
     * @return Current {@link QuasalorProtocolClient} or <code>null</code>.
     */
    private QuasalorProtocolClient getClient() {
        return (this.source == null) ? null : ((TCPSource) this.source).getClient();
    }

    /**
     * Get {@link Path} of a given {@link FirmwarePackageNode}.
     *
     * @param node
     *            Node to get path for.
     * @return Path of node.
     */
    public Path getNodePath(FirmwarePackageNode node) {
        return this.changeHandler.getNodePath(node);
    }

    /**
     * Open firmware package file.
     *
     * @see quasalor.firmwarepackage.FirmwarePackage#open(quasalor.firmwarepackage.source.Source)
     */
    @Override
    public void open(Source source) throws IOException {
        // check if source if tcp
        if (!(source instanceof TCPSource)) {
            throw new IOException("Incompatible source provided.");
        }

        // call base if everything is ok
        super.open(source);
    }

    /**
     * Process configuration file.
     *
     * @see quasalor.firmwarepackage.FirmwarePackage#processConfigFile()
     */
    @Override
    public void processConfigFile() throws IOException, FirmwarePackageException {
        // notify node listener to stop responding
        this.changeHandler.setIsProcessing(true);

        // do parsing
        TCPParser parser = null;
        try {
            // create parser
            parser = new TCPParser();

            // do parsing
            parser.parseGeneral(getClient(), this.packPath, this.listener);
        } catch (InterruptedException e) {
            this.changeHandler.setIsProcessing(false);
            Thread.currentThread().interrupt();
            throw new InterruptedIOException(e.getMessage());
        } catch (InvalidResponseException | UnexpectedResponseException e) {
            this.changeHandler.setIsProcessing(false);
            throw new IOException(e);
        }

        // get parser results
        this.info = parser.getInformation();
        this.root = new FirmwarePackageNode("/").addNode(parser.getNode());

        // subscribe node and all of its childs
        subscribeReferences(this.root);

        // add aliases to listener
        this.changeHandler.addAliases(parser.getAliases());

        // set false after parsing
        this.changeHandler.setIsProcessing(false);
    }

    /**
     * Return all files that the package has.
     *
     * @param includeDirs
     *            Includes directories in output, defaults to false.
     * @throws IOException
     *             If an error occurred on GetFileNames
     * @see quasalor.firmwarepackage.FirmwarePackage#getFileNames(boolean)
     */
    @Override
    public String[] getFileNames(boolean includeDirs) throws IOException {
        ArrayList<String> ret = new ArrayList<>();

        // get original
        for (int i = 0; i < this.info.getFileCount(); i++) {
            // get current
            String item = this.info.getFile(i).getFile();

            // avoid null
            if (item != null) {
                // add extra dir if needed
                if (includeDirs) {
                    String[] dirs = getDirs(item);
                    for (int j = 0; j < dirs.length; j++) {
                        if (!ret.contains(dirs[j])) {
                            ret.add(dirs[j]);
                        }
                    }
                }

                ret.add(item);
            }
        }

        // return
        return ret.toArray(new String[0]);
    }

    /**
     * Return all directory names that file is suposed to be in.
     *
     * @param file
     *            File name.
     * @return String array with directory names.
     */
    private String[] getDirs(String file) {
        // declare output
        ArrayList<String> dirs = new ArrayList<>();

        // parse string
        for (int end = file.indexOf("/"); end > 0; end = file.indexOf("/", end + 1)) {
            dirs.add(file.substring(0, end) + "/");
        }

        // return
        return dirs.toArray(new String[0]);
    }

    /**
     * Get device tree from package.
     *
     * @param name
     *            Device name or upgrade name to return.
     * @return Returns generated {@link DeviceTree} or null if could not find.
     * @throws SAXException
     *             on SAXError
     * @throws IOException
     *             on IOError
     * @throws FirmwarePackageException
     *             on PackageError
     */
    @Override
    public DeviceTree getDevice(String name) throws SAXException, IOException, FirmwarePackageException {
        // check if its already loaded
        for (int i = 0; i < this.root.getNodeCount(); i++) {
            // get current node
            FirmwarePackageNode node = this.root.getNode(i);

            // only device nodes
            if (!node.getAlias().toUpperCase().startsWith("DEVICE")) {
                continue;
            }

            // try to match device name
            if (!matchDeviceNames(name, node.getAttribute("name").getValueAsString())) {
                continue;
            }

            // return
            return new DeviceTree(node);
        }

        // get device name
        String deviceId = null;
        for (int i = 0; i < this.info.getDeviceCount(); i++) {
            DeviceInformation device = this.info.getDevice(i);

            // check if current device matches
            if (!matchDeviceNames(name, device.getName())) {
                continue;
            }

            // set device id
            deviceId = device.getName();

            // break
            break;
        }

        // if it could not be found
        if (deviceId == null) {
            return null;
        }

        // notify node listener to stop responding
        this.changeHandler.setIsProcessing(true);

        // do parsing
        TCPParser parser = null;
        try {
            // create parser
            parser = new TCPParser();

            // do parsing
            parser.parseDevice(getClient(), this.packPath, deviceId, this.listener);
        } catch (InterruptedException e) {
            this.changeHandler.setIsProcessing(false);
            return null;
        } catch (InvalidResponseException | UnexpectedResponseException e) {
            this.changeHandler.setIsProcessing(false);
            throw new IOException(e);
        }

        // get parser results
        FirmwarePackageNode deviceNode = parser.getNode();
        this.root.addNode(deviceNode);

        // subscribe node and all of its childs
        subscribeReferences(this.root);

        // add aliases to listener
        this.changeHandler.addAliases(parser.getAliases());

        // set false after parsing
        this.changeHandler.setIsProcessing(false);

        // return
        return new DeviceTree(deviceNode);
    }

    /**
     * {@link NodeChangeListener} used to track changes done to nodes and report them to source.
     */
    private class FirmwarePackageChangeHandler implements NodeChangeListener, AttributeChangeListener {
        /**
         * Alias storage.<br>
         * Matches node path of node.
         */
        private HashMap<FirmwarePackageNode, String> aliases;

        /**
         * Flag to determine whether we are processing an incoming event.<br>
         * This flag is needed so that everything called on a event is not processed again.
         */
        private boolean isProcessing;

        /**
         * Constructor for {@link FirmwarePackageChangeHandler}.
         */
        public FirmwarePackageChangeHandler() {
            // init
            this.aliases = new HashMap<>();
        }

        /**
         * Add aliases to listener map.
         *
         * @param map
         *            {@link HashMap} to copy. Alias and path.
         */
        public void addAliases(HashMap<FirmwarePackageNode, String> map) {
            this.aliases.putAll(map);
        }

        /**
         * Set isProcessing flag.
         *
         * @param isProcessing
         *            Processing or not processing.
         */
        public void setIsProcessing(boolean isProcessing) {
            this.isProcessing = isProcessing;
        }

        /**
         * Send a method call to server.
         *
         * @param cmd
         *            Command to send to server.
         */
        private void sendCommand(Command cmd) {
            // get client
            QuasalorProtocolClient client = getClient();

            // if got null
            if (client == null) {
                return;
            }

            // send
            try {
                client.send(cmd);
            } catch (IOException e) {
                // nothing to do here really...
            }
        }

        /**
         * Get path of a node inside node.
         *
         * @param node
         *            Node to get path for.
         * @return Path of node.
         */
        public Path getNodePath(FirmwarePackageNode node) {
            // declare
            String path = "";
            FirmwarePackageNode temp = node;

            // while dont reached the root, add parents
            while (temp.getParent() != null) {
                // get alias from node
                String alias = this.aliases.get(temp);

                // fall back to the node's own alias if none is stored
                if (alias == null) {
                    alias = temp.getAlias();
                }

                // prepend alias to path
                path = "/" + alias + path;

                // set new temp
                temp = temp.getParent();
            }

            // add package location to front and return
            return TCPFirmwarePackage.this.packPath.getParent().getChildNode(path);
        }

        /**
         * @see quasalor.firmwarepackage.attribute.AttributeChangeListener#aliasSet(quasalor.firmwarepackage.attribute.FirmwarePackageAttribute,
         *      java.lang.String)
         */
        @Override
        public void aliasSet(FirmwarePackageAttribute attribute, String oldAlias) {
            // just return if we don't want to want to send
            if (this.isProcessing) {
                return;
            }

            // send command
            sendCommand(Command.callMethod(getNodePath(attribute.getParent()), METH_REN_ATTR, oldAlias,
                    attribute.getAlias()));
        }

        /**
         * @see quasalor.firmwarepackage.attribute.AttributeChangeListener#valueSet(quasalor.firmwarepackage.attribute.FirmwarePackageAttribute,
         *      java.lang.String)
         */
        @Override
        public void valueSet(FirmwarePackageAttribute attribute, String oldValue) {
            // just return if we don't want to want to send
            if (this.isProcessing) {
                return;
            }

            // send
            sendCommand(Command.setProperty(getNodePath(attribute.getParent()), attribute.getAlias(),
                    attribute.getValue()));
        }

        /**
         * @see quasalor.firmwarepackage.attribute.AttributeChangeListener#valueChanged(quasalor.firmwarepackage.attribute.FirmwarePackageAttribute,
         *      java.lang.String)
         */
        @Override
        public void valueChanged(FirmwarePackageAttribute attribute, String oldValue) {
        }

        /**
         * @see quasalor.firmwarepackage.node.NodeChangeListener#nodeAdded(quasalor.firmwarepackage.node.FirmwarePackageNode,
         *      quasalor.firmwarepackage.node.FirmwarePackageNode)
         */
        @Override
        public void nodeAdded(FirmwarePackageNode node, FirmwarePackageNode newNode) {
            // just return if we don't want to want to send
            if (this.isProcessing) {
                return;
            }

            // send
            sendCommand(Command.callMethod(getNodePath(node), METH_ADD_NODE, newNode.getAlias()));
        }

        /**
         * @see quasalor.firmwarepackage.node.NodeChangeListener#nodeRemoved(quasalor.firmwarepackage.node.FirmwarePackageNode,
         *      quasalor.firmwarepackage.node.FirmwarePackageNode)
         */
        @Override
        public void nodeRemoved(FirmwarePackageNode node, FirmwarePackageNode oldNode) {
            // just return if we don't want to want to send
            if (this.isProcessing) {
                return;
            }

            // send
            sendCommand(Command.callMethod(getNodePath(node), METH_REM_NODE, oldNode.getAlias()));
        }

        /**
         * @param node
         *            Node attribute added to.
         * @param newAttribute
         *            Attribute added.
         * @see quasalor.firmwarepackage.node.NodeChangeListener#attributeAdded(quasalor.firmwarepackage.node.FirmwarePackageNode,
         *      quasalor.firmwarepackage.attribute.FirmwarePackageAttribute)
         */
        @Override
        public void attributeAdded(FirmwarePackageNode node, FirmwarePackageAttribute newAttribute) {
            // just return if we don't want to want to send
            if (this.isProcessing) {
                return;
            }

            // send
            sendCommand(Command.callMethod(getNodePath(node), METH_ADD_ATTR, newAttribute.getAlias(),
                    newAttribute.getOutputString()));
        }

        /**
         * @see quasalor.firmwarepackage.node.NodeChangeListener#attributeRemoved(quasalor.firmwarepackage.node.FirmwarePackageNode,
         *      quasalor.firmwarepackage.attribute.FirmwarePackageAttribute)
         */
        @Override
        public void attributeRemoved(FirmwarePackageNode node, FirmwarePackageAttribute oldAttribute) {
            // just return if we don't want to want to send
            if (this.isProcessing) {
                return;
            }

            // send
            sendCommand(Command.callMethod(getNodePath(node), METH_REM_ATTR, oldAttribute.getAlias()));
        }

        /**
         * @see quasalor.firmwarepackage.node.NodeChangeListener#nodeRenamed(quasalor.firmwarepackage.node.FirmwarePackageNode,
         *      java.lang.String)
         */
        @Override
        public void nodeRenamed(FirmwarePackageNode node, String oldName) {
            // just return if we don't want to want to send
            if (this.isProcessing) {
                return;
            }

            // send
            sendCommand(Command.callMethod(getNodePath(node.getParent()), METH_REN_NODE, oldName, node.getAlias()));
        }
    }
}

package quasalor.upbsw.tcpdaemon.server;

import quasalor.protocol.server.lw3.tree.Node;
import quasalor.upbsw.UPBSWMain;
import quasalor.upbsw.tcpdaemon.server.bootloader.BootloaderNode;
import quasalor.upbsw.tcpdaemon.server.clients.ClientsNode;
import quasalor.upbsw.tcpdaemon.server.library.LibraryNode;
import quasalor.upbsw.tcpdaemon.server.settings.Settings;
import quasalor.upbsw.tcpdaemon.server.settings.SettingsNode;
import quasalor.utilities.JARPath;
import quasalor.utilities.Version;

/**
 * Node for the root of the tree.
 * 
 */
public class RootNode extends Node
{
    private static final String NODE_ALIAS = "/";
    private static final String PROP_APP   = "Application";
    private static final String DESC_APP   = "Name of the application";
    private static final String PROP_VER   = "Version";
    private static final String DESC_VER   = "Version of the application";
    private static final String PROP_REV   = "Revision";
    private static final String DESC_REV   = "Revision of the application";
    private static final String PROP_DIR   = "Directory";
    private static final String DESC_DIR   = "Home directory of the application";
    private static final String PROP_DEV   = "Device";
    private static final String DESC_DEV   = "Name of the device";

    private static final int POS_SETTINGS = 0;
    private static final int POS_LIBRARY = 1;
    private static final int POS_CLIENTS = 2;
    private static final int POS_BOOTLOADER = 3;

    /**
     * Initializes the root node.
     * 
     * @param options
     *            reference to the global options
     */
    RootNode(Settings options)
    {
        super(NODE_ALIAS, true);

        addNodeAt(new SettingsNode(options), POS_SETTINGS);

        addProperty(PROP_APP, "Device Updater", true).setDescription(DESC_APP);
        addProperty(PROP_VER, Version.convertVersionToString(UPBSWMain.APPLICATION_VERSION, false), true).setDescription(DESC_VER);
        addProperty(PROP_REV, UPBSWMain.APPLICATION_REVISION, true).setDescription(DESC_REV);
        addProperty(PROP_DIR, JARPath.getJARDir(), true).setDescription(DESC_DIR);
        addProperty(PROP_DEV, options.getDeviceName(), true).setDescription(DESC_DEV);
    }

    /**
     * Adds library node at the right position.
     * 
     * @param node
     *            reference to the library node
     */
    public void addLibraryNode(LibraryNode node)
    {
        addNodeAt(node, POS_LIBRARY);
    }

    /**
     * Adds clients node at the right position.
     * 
     * @param node
     *            reference to the clients node
     */
    public void addClientsNode(ClientsNode node)
    {
        addNodeAt(node, POS_CLIENTS);
    }

    /**
     * Adds bootloader node at the right position.
     * 
     * @param node
     *            reference to the bootloader node
     */
    public void addBootloaderNode(BootloaderNode node)
    {
        addNodeAt(node, POS_BOOTLOADER);
    }

}

/*
 * Builds the tree node for one connected client, named CLIENT followed by its access id, with two
 * properties: the client's IP address and the time it connected. Later calls slot a package node
 * and a remote status node into fixed child positions ahead of other children.
 */
package quasalor.upbsw.tcpdaemon.server.clients;

import java.text.SimpleDateFormat;
import java.util.Calendar;

import quasalor.protocol.server.lw3.access.AccessID;
import quasalor.protocol.server.lw3.tree.Node;
import quasalor.protocol.server.lw3.tree.Property;
import quasalor.upbsw.tcpdaemon.server.remote.RemoteStatusNode;

class ClientNode extends Node {
	public static final String NODE_ALIAS = "CLIENT";
	
	private static final String PROP_ADDR = "IpAddress";
	private static final String DESC_ADDR = "The IP address of the client";
	
	private static final String PROP_CON = "ConnectedSince";
	private static final String DESC_CON = "The time since this user is connected";
	
	/**
	 * The package node always goes at child index 0 and the remote status node right after it at
	 * index 1.
	 */
	private static final int POS_PACKAGE = 0;
	private static final int POS_DEV_STATUS = POS_PACKAGE + 1;
	
	private static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("yyyy.MM.dd HH:mm:ss");
	
	/**
	 * Initializes a ClientNode using the AccessId passed to it
	 * 
	 * @param accessId - the access id of the clinet node to be created
	 */
	public ClientNode(AccessID accessId, String address) {
		super(ClientsNode.generateClientName(accessId));
		
		Property prop = addProperty(PROP_ADDR, address, true);
		prop.setDescription(DESC_ADDR);
		
		// The time is formatted once, when the node is built, so it keeps the connect time.
		prop = addProperty(PROP_CON, DATE_FORMAT.format(Calendar.getInstance().getTime()), true);
		prop.setDescription(DESC_CON);
	}
	
	public void loadPackage(Node node) {
		// Any existing PACKAGE child is removed first, so loading again replaces it.
		removeNode("PACKAGE");
		
		addNodeAt(node, POS_PACKAGE);
	}
	
	public void connectRemote(RemoteStatusNode node) {
		removeNode("REMOTE");
		
		addNodeAt(node, POS_DEV_STATUS);
	}
}

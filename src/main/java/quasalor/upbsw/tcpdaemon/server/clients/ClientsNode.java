/*
 * Defines CLIENTS, the parent node that holds each connected client's node. It publishes whether
 * login is required and which users are available, and it exposes identify and login methods.
 * Login calls go to the LoginAction given to the constructor, which ClientList implements to
 * authorize the calling client by its access id. ClientFactory's user-list listener calls
 * updateUsers to keep both properties current.
 */
package quasalor.upbsw.tcpdaemon.server.clients;

import quasalor.protocol.server.lw3.access.AccessID;
import quasalor.protocol.server.lw3.tree.Method;
import quasalor.protocol.server.lw3.tree.MethodException;
import quasalor.protocol.server.lw3.tree.Node;
import quasalor.protocol.server.lw3.tree.Property;

/**
 * A node containing all the connected clients
 * 
 *
 */

public class ClientsNode extends Node {
	public static final String NODE_ALIAS = "CLIENTS";
	
	private static final String PROP_LOGIN_REQ = "LoginRequired";
	private static final String DESC_LOGIN_REQ = "Login is required";
	private static final String PROP_USERS = "AvailableUsers";
	private static final String DESC_USERS = "The list of available users";
	private static final String USERS_SEPARATOR = ";";

	private static final String METH_ID = "identify";
	private static final String DESC_ID = "[] Get the identifier for the current client";
	
	private static final String METH_LOGIN = "login";
	private static final String DESC_LOGIN = "[<userName>, <password>] Login using the specified credentials";
	
	/**
	 * This name is shared by the client node, the client's thread and its log messages, so all
	 * three stay in step.
	 */
	public static String generateClientName(AccessID accessId) {
		return ClientNode.NODE_ALIAS + accessId.toString();
	}
	
	/**
	 * The LoginAction action performed on a logged in client
	 * 
	 *
	 */
	interface LoginAction {
		public void actionLogin(AccessID accessId, String userName, String password) throws MethodException;
	}
	private LoginAction loginAction;
	
	/**
	 * Initializes a ClientsNode with the LoginAction object passed to it 
	 * 
	 * @param loginAction - the LoginAction object
	 */
	ClientsNode(LoginAction loginAction) {
		super(NODE_ALIAS, true);
		
		this.loginAction = loginAction;
		
		// Login starts as not required and the user list starts empty until updateUsers runs.
		Property prop = addProperty(Property.createBooleanProperty(PROP_LOGIN_REQ, false, true));
		prop.setDescription(DESC_LOGIN_REQ);
		prop = addProperty(PROP_USERS, "", true);
		prop.setDescription(DESC_USERS);
		
		addMethod(new IdentifyMehtod());
		addMethod(new LoginMethod());
	}
	
	/**
	 * Updates the login requirement and the list of available users
	 * 
	 * @param userList
	 */
	void updateUsers(String[] userList) {
		// Login is marked required exactly when the list has at least one user, so an empty array
		// gives false and an empty string.
		getProperty(PROP_LOGIN_REQ).setValue(Boolean.toString(userList.length > 0));
		
		StringBuilder sb = new StringBuilder();
		// Every name gets a trailing separator, so users a and b become "a;b;".
		for(int i = 0; i < userList.length; i++) {
			sb.append(userList[i] + USERS_SEPARATOR);
		}
		
		getProperty(PROP_USERS).setValue(sb.toString());
	}
	
	/**
	 * Returns the string representation of the AccessId corresponding to the client
	 * 
	 * 
	 */
	private class IdentifyMehtod extends Method {
		public IdentifyMehtod() {
			super(METH_ID);
		}

		@Override
		public String call(Node node, String[] args, AccessID accessId)
				throws MethodException {
			// The caller's own name comes from the access id of the connection that made the call,
			// and the arguments are ignored.
			return ClientsNode.generateClientName(accessId); 
		}

		@Override
		public String getDescription(Node node) {
			return DESC_ID;
		}
	}
	
	/**
	 * Attempts to log in using a user name and password
	 * 
	 * 
	 */
	private class LoginMethod extends Method {
		public LoginMethod() {
			super(METH_LOGIN);
		}

		@Override
		public String call(Node node, String[] args, AccessID accessId)
				throws MethodException {
			String userName;
			String password;
			
			// Zero arguments send null credentials and two send user name and password; any other
			// count, such as 1 or 3, is rejected.
			if(args.length == 0) {
				userName = null;
				password = null;
			} else if (args.length == 2){
				userName = args[0];
				password = args[1];
			} else {
				throw new MethodException("Not enough arguments!");
			}
			
			// A failed login reaches the caller as a MethodException thrown by the action, so OK
			// is returned only when it completes normally.
			loginAction.actionLogin(accessId, userName, password);
			
			return "OK";
		}

		@Override
		public String getDescription(Node node) {
			return DESC_LOGIN;
		}
	}
}

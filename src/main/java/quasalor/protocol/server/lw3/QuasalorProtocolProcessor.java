package quasalor.protocol.server.lw3;

import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import quasalor.protocol.server.lw3.access.AccessID;
import quasalor.protocol.server.lw3.access.Rights;
import quasalor.protocol.server.lw3.event.EventDispatcher;
import quasalor.protocol.server.lw3.event.EventDispatcherListener;
import quasalor.protocol.server.lw3.event.EventListener;
import quasalor.protocol.server.lw3.tree.Method;
import quasalor.protocol.server.lw3.tree.MethodException;
import quasalor.protocol.server.lw3.tree.Node;
import quasalor.protocol.server.lw3.tree.Property;

/**
 * Manages tree and processes all LW3+ commands and answers.
 * 
 */
public class QuasalorProtocolProcessor {

    /**
     * Escapement character
     */
    public static final char ESCAPE_CHAR = '\\';

    /**
     * Characters which needs to escape
     */
    public static final char[] ESCAPE = new char[] { '\\', '{', '}', '#', '%', '(', ')', '\r', '\n', '\t', };

    /**
     * Characters which are generated instead of escaped characters
     */
    public static final String[] DESCAPE = new String[] { "\\\\", "\\{", "\\}", "\\#", "\\%", "\\(", "\\)", "\\r",
            "\\n", "\\t", };

    // Regex string and pattern used to validate node,method,property names
    public static final String REGEX_PATTERN_TEXT_VALID_CHARS = "[0-9a-zA-Z_-]*";
    public static final Pattern REGEX_PATTERN_VALID_CHARS = Pattern.compile(REGEX_PATTERN_TEXT_VALID_CHARS);

    // Error types
    public static final int ERROR_UNIMPLEMENTED = 0;
    /**
     * These values appear on the wire as the "%E" number of an error reply (2 becomes "%E002"), so
     * renumbering them changes what clients receive.
     */
    public static final int ERROR_SYNTAX = 1;
    public static final int ERROR_NODE_NOT_FOUND = 2;
    public static final int ERROR_PROPERTY_NOT_FOUND = 3;
    public static final int ERROR_PROPERTY_READ_ONLY = 4;
    public static final int ERROR_PROPERTY_INVALID_VALUE = 5;
    public static final int ERROR_METHOD_NOT_FOUND = 6;
    public static final int ERROR_METHOD_SPECIFIC = 7;
    public static final int ERROR_ACCESS_DENIED = 8;

    // Possible error reply
    // ERROR_CMD_DEFAULT is used for syntax and unimplemented command errors
    // ERROR_CMD_N means a node_specific error (for example MAN command with a
    // node path argument)
    // ERROR_CMD_P means a propery_specific error (for example MAN command with
    // node.property argument
    // ERROR_CMD_M means a method_specific error (for example MAN command with
    // node:method argument
    public static final int ERROR_CMD_DEFAULT = 0;
    /**
     * Each value selects the first letter of the error reply: 'n', 'p' or 'm'; any other value
     * gives '-'.
     */
    public static final int ERROR_CMD_N = 1;
    public static final int ERROR_CMD_P = 2;
    public static final int ERROR_CMD_M = 3;

    /**
     * Converts escaped string to unescaped one.
     * 
     * @param text
     *        - escaped string
     * @return unescaped string
     */
    public static String descape(String text) {
        // Without a backslash nothing can be unescaped, so the input string itself is returned.
        if (!text.contains(Character.toString(ESCAPE_CHAR))) {
            return text;
        }

        StringBuilder sb = new StringBuilder();

        for (int i = 0; i < text.length(); i++) {
            // A backslash in the last position is copied as is. A backslash followed by a
            // character not listed in DESCAPE matches nothing, so the backslash is dropped and the
            // next character is copied on the following pass: "\x" becomes "x".
            if ((text.charAt(i) == ESCAPE_CHAR) && (i < (text.length() - 1))) {
                String desc = text.substring(i, i + 2);
                for (int j = 0; j < DESCAPE.length; j++) {
                    if (desc.equals(DESCAPE[j])) {
                        sb.append(ESCAPE[j]);
                        // Skips the second character of the two-character sequence just consumed.
                        i++;
                        break;
                    }
                }
            } else {
                sb.append(text.charAt(i));
            }
        }

        return sb.toString();
    }

    /**
     * Converts unescaped string to escaped one.
     * 
     * @param text
     *        - unescaped string
     * @return escaped string
     */
    public static String escape(String text) {
        StringBuilder sb = new StringBuilder();

        for (int i = 0; i < text.length(); i++) {
            char esc = text.charAt(i);
            boolean found = false;
            // ESCAPE and DESCAPE are parallel arrays: the character at index j is written as the
            // string at index j, so both must keep the same order and length. For example a
            // newline becomes backslash followed by 'n', and "a{b" becomes "a\{b".
            for (int j = 0; j < ESCAPE.length; j++) {
                if (esc == ESCAPE[j]) {
                    sb.append(DESCAPE[j]);
                    found = true;
                    break;
                }
            }

            if (!found) {
                sb.append(esc);
            }
        }

        return sb.toString();
    }

    /**
     * Checks the node, property or method names.
     * 
     * @param name
     *        - node, property or method name
     * @return is the given name is valid.
     */
    public static boolean validateNodeProperyMethodName(String name) {
        // matches() tests the whole name, and because the pattern ends in '*' an empty name is
        // also valid.
        Matcher m = REGEX_PATTERN_VALID_CHARS.matcher(name);
        return m.matches();
    }

    // All added data
    private Node tree;
    private EventDispatcher eventDispatcher = new EventDispatcher(new DispatcherListener());
    private boolean loginRequired = false;
    // The Allow list contain the allowed user connected to this command processor
    private ArrayList<AccessID> allowed = new ArrayList<AccessID>();

    /**
     * Constructs protocol processor with specified root.
     * 
     * @param root
     *        - root of tree manged by protocol processor
     */
    public QuasalorProtocolProcessor(Node root) {
        tree = root;
        tree.setEventDispatcherDeep(eventDispatcher);
    }

    /**
     * Returns root of tree managed by protocol processor.
     * 
     * @return root of tree manged by protocol processor.
     */
    public Node getRoot() {
        return tree;
    }

    /**
     * Returns event dispatcher.
     * 
     * @return event dispatcher.
     */
    public EventDispatcher getEventDispatcher() {
        return eventDispatcher;
    }

    /**
     * Sets if the login loginRequired (any user can use this server or any use must be logged in before)
     * 
     * @param loginRequired
     *        is the login loginRequired (any user can use this server or any use must be logged in before)
     */
    public void setLoginRequired(boolean loginRequired) {
        this.loginRequired = loginRequired;
    }

    public boolean isLoginRequired() {
        return loginRequired;
    }

    /**
     * Inserts a new user to the allowed list (logged in).
     * 
     * @param accessId
     *        specific user identification number
     */
    public void addAllowedUser(AccessID accessId) {
        // Lock on the list itself. ArrayList allows duplicates and remove() drops only one
        // occurrence, so an id added twice stays allowed after a single removal.
        synchronized (allowed) {
            allowed.add(accessId);
        }
    }

    /**
     * Removes a user from the allowed list (logged out).
     * 
     * @param accessId
     *        specific user identification number to log out
     */
    public void removeAllowedUser(AccessID accessId) {
        synchronized (allowed) {
            allowed.remove(accessId);
        }
    }

    /**
     * Processes LW3+ commands.<br>
     * Calls proper methods depends on incoming command.
     * 
     * @param line
     *        - incoming command
     * @param accessId
     *        - access level configuration
     * @param listener
     *        - user specific event listeners
     * @return LW3+ answers
     */
    public String processCommand(String line, AccessID accessId, EventListener listener) {
        String ret = "";
        String cmd;
        String arg;
        int index;

        // An empty or null line produces no answer at all rather than an error.
        if ((line == null) || line.isEmpty()) {
            return null;
        }

        // The command word ends at the first space and the rest, possibly empty, is the argument:
        // "GET /A.B" gives "GET" and "/A.B". A line without any space is a syntax error.
        index = line.indexOf(" ");
        if ((index == -1) || (index == line.length())) {
            return generateError(line, ERROR_CMD_DEFAULT, ERROR_SYNTAX, null);
        }

        cmd = line.substring(0, index);
        arg = line.substring(index + 1);

        if (cmd.equals("GET")) {
            ret += cmdGet(arg, accessId);
        } else if (cmd.equals("SET")) {
            ret += cmdSet(arg, accessId);
        } else if (cmd.equals("GETALL")) {
            ret += cmdGetAll(arg, accessId);
        } else if (cmd.equals("MAN")) {
            ret += cmdManual(arg, accessId);
        } else if (cmd.equals("CALL")) {
            ret += cmdCall(arg, accessId);
        } else if (cmd.equals("OPEN")) {
            ret += cmdOpen(arg, accessId, listener);
        } else if (cmd.equals("CLOSE")) {
            ret += cmdClose(arg, accessId, listener);
        } else {
            return generateError(line, ERROR_CMD_DEFAULT, ERROR_UNIMPLEMENTED, null);
        }

        return ret;
    }

    /**
     * Checks a sequence number in the incoming command.
     * 
     * @param line
     *        - incoming command
     * @return sequence number (or null)
     */
    public String checkSignature(String line) {
        int index;

        index = line.indexOf("#");
        // A sequence number is only recognised if '#' is at index 0 to 4, so it has at most four
        // characters: "0012#GET /" gives "0012". "#GET /" gives an empty signature, which
        // addSignature treats as none.
        if ((index == -1) || (index >= 5)) {
            return null;
        }

        return line.substring(0, index);
    }

    /**
     * Removes the sequence number from incomming command.
     * 
     * @param line
     *        - incoming command
     * @return command without sequence number
     */
    public String removeSignature(String line) {
        int index;

        index = line.indexOf("#");
        // Strips everything through the first '#' wherever it is; with no '#' indexOf returns -1
        // and the whole line is returned.
        return line.substring(index + 1);
    }

    /**
     * Adds sequence number to outcomming command.
     * 
     * @param answer
     *        - outcomming command
     * @param signature
     *        - sequence number
     * @return command with sequence number
     */
    public String addSignature(String answer, String signature) {
        if ((signature == null) || signature.isEmpty()) {
            return answer;
        }
        // The signed answer is wrapped in a block: "{0012\r\n" + answer + "}\r\n".
        return "{" + signature + "\r\n" + answer + "}\r\n";
    }

    // enable or disable event message when a property or a tree changes
    // node can be inserted to a tree or removed
    // property values can be changed
    // methods can be called

    /**
     * Disables event sending to client.
     * 
     * @param arg
     *        - command
     * @param accessId
     *        - access level configuration
     * @param listener
     *        - user specific event listeners
     * @return LW3+ answers.
     */
    private String cmdClose(String arg, AccessID accessId, EventListener listener) {
        Node node = getNode(arg);

        // Check for right to unsubscribe
        if (!checkLogin(accessId) && !checkPublic(node)) {
            return generateError(arg, ERROR_CMD_N, ERROR_ACCESS_DENIED, null);
        }
        if (node == null) {
            return generateError(arg, ERROR_CMD_N, ERROR_NODE_NOT_FOUND, null);
        }
        // Unsubscribing needs the same READ right as subscribing.
        if (!checkRights(node.getAccess(accessId), Rights.READ)) {
            return generateError(arg, ERROR_CMD_N, ERROR_ACCESS_DENIED, null);
        }

        eventDispatcher.removeChangeListener(node, listener);

        return "c- " + arg + "\r\n";
    }

    /**
     * Enables event sending to client.
     * 
     * @param arg
     *        - command
     * @param accessId
     *        - access level configuration
     * @param listener
     *        - user specific event listeners
     * @return LW3+ answers.
     */
    private String cmdOpen(String arg, AccessID accessId, EventListener listener) {
        // The client want to know the opened nodes below the empty path.
        if (arg.isEmpty()) {
            // An empty path lists this listener's subscriptions, one "o-" line each, without any
            // rights check.
            StringBuilder sb = new StringBuilder();
            String[] nodes = eventDispatcher.getSubscribedNodes(listener);
            for (String item : nodes) {
                sb.append("o- " + item + "\r\n");
            }
            return sb.toString();
        }

        Node node = getNode(arg);

        // Check for right to subscribe
        if (!checkLogin(accessId) && !checkPublic(node)) {
            return generateError(arg, ERROR_CMD_N, ERROR_ACCESS_DENIED, null);
        }
        if (node == null) {
            return generateError(arg, ERROR_CMD_N, ERROR_NODE_NOT_FOUND, null);
        }
        if (!checkRights(node.getAccess(accessId), Rights.READ)) {
            return generateError(arg, ERROR_CMD_N, ERROR_ACCESS_DENIED, null);
        }

        // Listen to node changes
        eventDispatcher.addChangeListener(node, listener);

        // Answer is the same to signal that it was successfull
        return "o- " + arg + "\r\n";
    }

    /**
     * Runs a method with optional parameters.
     * 
     * @param arg
     *        - command (path and parameters)
     * @param accessId
     *        - access level configuration
     * @return LW3+ answers.
     */
    private String cmdCall(String arg, AccessID accessId) {
        Node node;
        String path, temp, params, name, result;
        int index, index2;
        Method method;

        // Check for :
        index = arg.indexOf(":");
        // The node path is everything before the first ':'.
        if ((index == -1) || (index == arg.length())) {
            return generateError(arg, ERROR_CMD_DEFAULT, ERROR_SYNTAX, null);
        }
        path = arg.substring(0, index);
        temp = arg.substring(index + 1);

        // Check for node
        node = getNode(path);
        // As in the other commands, login and public status are checked before existence, so a
        // missing node is not revealed to a caller who is not logged in.
        if (!checkLogin(accessId) && !checkPublic(node)) {
            return generateError(arg, ERROR_CMD_M, ERROR_ACCESS_DENIED, null);
        }
        if (node == null) {
            return generateError(arg, ERROR_CMD_M, ERROR_NODE_NOT_FOUND, null);
        }
        if (!checkRights(node.getAccess(accessId), Rights.READ)) {
            return generateError(arg, ERROR_CMD_M, ERROR_ACCESS_DENIED, null);
        }

        // Check for ( )
        index = temp.indexOf("(");
        if ((index == -1) || (index == temp.length())) {
            return generateError(arg, ERROR_CMD_DEFAULT, ERROR_SYNTAX, null);
        }
        // The method name ends at the first '(' and the parameters end at the last ')', so
        // parameters may themselves contain ')'.
        name = temp.substring(0, index);

        index2 = temp.lastIndexOf(")");
        if ((index2 == -1) || (index2 < index) || (index2 == temp.length())) {
            return generateError(arg, ERROR_CMD_DEFAULT, ERROR_SYNTAX, null);
        }
        // Parameters are unescaped before being split on commas.
        params = descape(temp.substring(index + 1, index2));

        // Check method
        method = node.getMethod(name);
        if (method == null) {
            return generateError(arg, ERROR_CMD_M, ERROR_METHOD_NOT_FOUND, null);
        }
        // Calling needs READ_WRITE on the method, while MAN on a method only needs READ.
        if (!checkRights(method.getAccess(accessId), Rights.READ_WRITE)) {
            return generateError(arg, ERROR_CMD_M, ERROR_ACCESS_DENIED, null);
        }

        // Strip the parameters from the path used in the answer
        index = arg.indexOf("(");
        // From here on the echoed command ends before the first '(', so both the answer and a
        // method error omit the parameters.
        arg = arg.substring(0, index);

        try {
            // Split parameters and remove whitespace from them
            String[] pars = params.split(",", -1);
            for (int i = 0; i < pars.length; i++) {
                pars[i] = pars[i].trim();
            }

            // Call method
            result = method.call(node, pars, accessId);
            // The result is trimmed before escaping, so surrounding whitespace or line breaks
            // never reach the reply.
            return "mO " + arg + "=" + escape(result.trim()) + "\r\n";
        } catch (MethodException ex) {
            return generateError(arg, ERROR_CMD_M, ERROR_METHOD_SPECIFIC, ex.getMessage());
        }
    }

    /**
     * Sends definition of a property or method.
     * 
     * @param arg
     *        - command (path to property or method)
     * @param accessId
     *        - access level configuration
     * @return LW3+ answers.
     */
    private String cmdManual(String arg, AccessID accessId) {
        // This command can be used for property
        // It checks the dot first in a string; without a dot it is
        // parsed below as a method or node
        int index = arg.indexOf(".");
        String propertyName, path;
        Node node;
        Property prop;
        // The dot is tested first, so an argument containing both '.' and ':' is always handled as
        // a property.
        if ((index != -1) && (index < arg.length())) {
            path = arg.substring(0, index);
            propertyName = arg.substring(index + 1);

            node = getNode(path);
            // If a node do not exist do not send to the requestor if its a
            // private node
            if (!checkLogin(accessId) && !checkPublic(node)) {
                return generateError(arg, ERROR_CMD_P, ERROR_ACCESS_DENIED, null);
            }
            if (node == null) {
                return generateError(arg, ERROR_CMD_P, ERROR_NODE_NOT_FOUND, null);
            }
            if (!checkRights(node.getAccess(accessId), Rights.READ)) {
                return generateError(arg, ERROR_CMD_P, ERROR_ACCESS_DENIED, null);
            }
            prop = node.getProperty(propertyName);
            if (prop == null) {
                return generateError(arg, ERROR_CMD_P, ERROR_PROPERTY_NOT_FOUND, null);
            }
            if (!checkRights(prop.getAccess(accessId), Rights.READ)) {
                return generateError(arg, ERROR_CMD_P, ERROR_ACCESS_DENIED, null);
            }

            return "pm " + arg + " " + prop.getDescription() + "\r\n";
        }

        // Try as a method (by explicitely found the : after the nodename)
        index = arg.indexOf(":");
        // Reached only when the argument has no '.'.
        if ((index != -1) && (index < arg.length())) {
            path = arg.substring(0, index);
            String methodName = arg.substring(index + 1);

            node = getNode(path);
            // If a node do not exist do not send to the requestor if its a
            // private node
            if (!checkLogin(accessId) && !checkPublic(node)) {
                return generateError(arg, ERROR_CMD_M, ERROR_ACCESS_DENIED, null);
            }
            if (node == null) {
                return generateError(arg, ERROR_CMD_M, ERROR_NODE_NOT_FOUND, null);
            }
            if (!checkRights(node.getAccess(accessId), Rights.READ)) {
                return generateError(arg, ERROR_CMD_M, ERROR_ACCESS_DENIED, null);
            }
            Method meth = node.getMethod(methodName);
            if (meth == null) {
                return generateError(arg, ERROR_CMD_M, ERROR_METHOD_NOT_FOUND, null);
            }
            if (!checkRights(meth.getAccess(accessId), Rights.READ)) {
                return generateError(arg, ERROR_CMD_M, ERROR_ACCESS_DENIED, null);
            }

            return "mm " + arg + " " + meth.getDescription(node) + "\r\n";
        }

        // No dot and no colon so it will be processed as node
        node = getNode(arg);
        // If a node do not exist do not send to the requestor if its a private node
        if (!checkLogin(accessId) && !checkPublic(node)) {
            return generateError(arg, ERROR_CMD_N, ERROR_ACCESS_DENIED, null);
        }
        if (node == null) {
            return generateError(arg, ERROR_CMD_N, ERROR_NODE_NOT_FOUND, null);
        }
        if (!checkRights(node.getAccess(accessId), Rights.READ)) {
            return generateError(arg, ERROR_CMD_N, ERROR_ACCESS_DENIED, null);
        }

        return "nm " + arg + " " + node.getDescription() + "\r\n";
    }

    /**
     * Returns subtree of node (subnode, property, method).
     * 
     * @param arg
     *        - command (path to node)
     * @param accessId
     *        - access level configuration
     * @return LW3+ answers.
     */
    private String cmdGetAll(String arg, AccessID accessId) {
        Node node;
        Property prop;
        StringBuilder sb;
        boolean getPublicOnly;
        Node child;

        node = getNode(arg);
        // If a node do not exist do not send to the requestor if its a private node
        if (!checkLogin(accessId) && !checkPublic(node) && !checkContainsPublic(node)) {
            return generateError(arg, ERROR_CMD_N, ERROR_ACCESS_DENIED, null);
        }
        if (node == null) {
            return generateError(arg, ERROR_CMD_N, ERROR_NODE_NOT_FOUND, null);
        }
        if (!checkRights(node.getAccess(accessId), Rights.READ)) {
            return generateError(arg, ERROR_CMD_N, ERROR_ACCESS_DENIED, null);
        }

        getPublicOnly = !checkLogin(accessId) && !checkPublic(node);

        sb = new StringBuilder();

        for (int i = 0; i < node.getNodeCount(); i++) {
            child = node.getNode(i);

            // Children are skipped for such callers unless they are public or lead to public
            // content.
            if (!checkLogin(accessId) && !checkPublic(child) && !checkContainsPublic(child)) {
                continue;
            }

            sb.append("n- ");
            sb.append(arg);
            // Avoids a double slash under the root: "/" with child "A" gives "/A", "/X" with child
            // "A" gives "/X/A".
            if (!arg.equals("/")) {
                sb.append("/");
            }
            sb.append(child.getAlias());
            sb.append("\r\n");
        }

        for (int i = 0; i < node.getPropertyCount(); i++) {
            if (getPublicOnly) {
                continue;
            }

            prop = node.getProperty(i);
            if (!checkRights(prop.getAccess(accessId), Rights.READ)) {
                continue;
            }

            sb.append("p");
            // A property is listed as "pw" only for exactly READ_WRITE access, and as "pr" for any
            // other readable level.
            if (prop.getAccess(accessId) == Rights.READ_WRITE) {
                sb.append("w ");
            } else {
                sb.append("r ");
            }

            sb.append(arg);
            sb.append(".");
            sb.append(prop.getAlias());
            sb.append("=");
            sb.append(escape(prop.getValue()));
            sb.append("\r\n");
        }

        for (int i = 0; i < node.getMethodCount(); i++) {
            if (getPublicOnly) {
                continue;
            }

            Method method = node.getMethod(i);
            if (!checkRights(method.getAccess(accessId), Rights.READ)) {
                continue;
            }

            sb.append("m- ");
            sb.append(arg);
            sb.append(":");
            sb.append(method.getAlias());
            sb.append("\r\n");
        }

        return sb.toString();
    }

    /**
     * Returns definition of certain property or lists messages for property/subnode.
     * 
     * @param arg
     *        - command (path to property, subnode, property/method)
     * @param accessId
     *        - access level configuration
     * @return LW3+ answers.
     */
    private String cmdGet(String arg, AccessID accessId) {
        Node node;
        String path;
        String name;
        int index;
        Property prop;
        StringBuilder sb;
        boolean getPublicOnly;

        // Check for .
        index = arg.indexOf(".");
        if (index == arg.length()) {
            return generateError(arg, ERROR_CMD_DEFAULT, ERROR_SYNTAX, null);
        }
        // If no dot it will parsed as node
        if (index == -1) {
            node = getNode(arg);
            // If a node do not exist do not send to the requestor if its a private node
            if (!checkLogin(accessId) && !checkPublic(node) && !checkContainsPublic(node)) {
                return generateError(arg, ERROR_CMD_N, ERROR_ACCESS_DENIED, null);
            }
            if (node == null) {
                return generateError(arg, ERROR_CMD_N, ERROR_NODE_NOT_FOUND, null);
            }
            if (!checkRights(node.getAccess(accessId), Rights.READ)) {
                return generateError(arg, ERROR_CMD_N, ERROR_ACCESS_DENIED, null);
            }

            sb = new StringBuilder();

            for (int i = 0; i < node.getNodeCount(); i++) {
                Node child = node.getNode(i);

                if (!checkLogin(accessId) && !checkPublic(child) && !checkContainsPublic(child)) {
                    continue;
                }

                sb.append("n- ");
                sb.append(arg);
                if (!arg.equals("/")) {
                    sb.append("/");
                }
                sb.append(child.getAlias());
                sb.append("\r\n");
            }

            return sb.toString();
        }

        path = arg.substring(0, index);
        name = arg.substring(index + 1);

        node = getNode(path);
        if (!checkLogin(accessId) && !checkPublic(node) && !checkContainsPublic(node)) {
            return generateError(arg, ERROR_CMD_P, ERROR_ACCESS_DENIED, null);
        }
        if (node == null) {
            return generateError(arg, ERROR_CMD_P, ERROR_NODE_NOT_FOUND, null);
        }
        if (!checkRights(node.getAccess(accessId), Rights.READ)) {
            return generateError(arg, ERROR_CMD_P, ERROR_ACCESS_DENIED, null);
        }

        getPublicOnly = !checkLogin(accessId) && !checkPublic(node);

        // "*" lists every readable property and method of the node instead of a single property.
        if (name.equals("*")) {
            // In this case there are no public property related to this node
            if (getPublicOnly) {
                return "";
            }

            sb = new StringBuilder();

            for (int i = 0; i < node.getPropertyCount(); i++) {
                prop = node.getProperty(i);
                if (!checkRights(prop.getAccess(accessId), Rights.READ)) {
                    continue;
                }

                sb.append("p");
                if (prop.getAccess(accessId) == Rights.READ_WRITE) {
                    sb.append("w ");
                } else {
                    sb.append("r ");
                }

                sb.append(path);
                sb.append(".");
                sb.append(prop.getAlias());
                sb.append("=");
                sb.append(escape(prop.getValue()));
                sb.append("\r\n");
            }

            for (int i = 0; i < node.getMethodCount(); i++) {
                Method method = node.getMethod(i);
                if (!checkRights(method.getAccess(accessId), Rights.READ)) {
                    continue;
                }

                sb.append("m- ");
                sb.append(path);
                sb.append(":");
                sb.append(method.getAlias());
                sb.append("\r\n");
            }

            return sb.toString();
        }

        prop = node.getProperty(name);

        // This check comes before the existence check, so a caller limited to public content gets
        // access denied whether or not the property exists.
        if (getPublicOnly) {
            return generateError(arg, ERROR_CMD_P, ERROR_ACCESS_DENIED, null);
        }

        if (prop == null) {
            return generateError(arg, ERROR_CMD_P, ERROR_PROPERTY_NOT_FOUND, null);
        }

        if (!checkRights(prop.getAccess(accessId), Rights.READ)) {
            return generateError(arg, ERROR_CMD_P, ERROR_ACCESS_DENIED, null);
        }

        sb = new StringBuilder();
        sb.append("p");
        if (prop.getAccess(accessId) == Rights.READ_WRITE) {
            sb.append("w ");
        } else {
            sb.append("r ");
        }

        sb.append(path);
        sb.append(".");
        sb.append(prop.getAlias());
        sb.append("=");
        sb.append(escape(prop.getValue()));
        sb.append("\r\n");

        return sb.toString();
    }

    /**
     * Sets value of property.
     * 
     * @param arg
     *        - command (path to property and its value)
     * @param accessId
     *        - access level configuration
     * @return LW3+ answers.
     */
    private String cmdSet(String arg, AccessID accessId) {
        Node node;
        Property prop;
        String path, temp, name, value;
        int index;

        // Check for .
        index = arg.indexOf(".");
        // The path ends at the first '.' and the name ends at the first '=' after it, so the value
        // may contain both: "/A.B=x=1" sets B to "x=1".
        if ((index == -1) || (index == arg.length())) {
            return generateError(arg, ERROR_CMD_DEFAULT, ERROR_SYNTAX, null);
        }
        path = arg.substring(0, index);
        temp = arg.substring(index + 1);

        // Check =
        index = temp.indexOf("=");
        if ((index == -1) || (index == temp.length())) {
            return generateError(arg, ERROR_CMD_DEFAULT, ERROR_SYNTAX, null);
        }
        name = temp.substring(0, index);
        value = temp.substring(index + 1);

        node = getNode(path);
        // If a node do not exist do not send to the requestor if its a private node
        if (!checkLogin(accessId) && !checkPublic(node)) {
            return generateError(arg, ERROR_CMD_P, ERROR_ACCESS_DENIED, null);
        }
        if (node == null) {
            return generateError(arg, ERROR_CMD_P, ERROR_NODE_NOT_FOUND, null);
        }
        if (!checkRights(node.getAccess(accessId), Rights.READ)) {
            return generateError(arg, ERROR_CMD_P, ERROR_ACCESS_DENIED, null);
        }

        prop = node.getProperty(name);
        if (prop == null) {
            return generateError(arg, ERROR_CMD_P, ERROR_PROPERTY_NOT_FOUND, null);
        }

        // READ is checked before READ_WRITE so that a property the caller cannot even see answers
        // access denied, and one it can only read answers read only.
        if (!checkRights(prop.getAccess(accessId), Rights.READ)) {
            return generateError(arg, ERROR_CMD_P, ERROR_ACCESS_DENIED, null);
        }

        if (!checkRights(prop.getAccess(accessId), Rights.READ_WRITE)) {
            return generateError(arg, ERROR_CMD_P, ERROR_PROPERTY_READ_ONLY, null);
        }
        // The value is unescaped before being stored, while the answer echoes the argument as
        // received.
        if (!prop.setValue(descape(value))) {
            return generateError(arg, ERROR_CMD_P, ERROR_PROPERTY_INVALID_VALUE, null);
        }

        // A successful write is answered with "pw" and the original argument.
        return "pw " + arg + "\r\n";
    }

    /**
     * Finds specific node according to given path.
     * 
     * @param path
     *        - path to searched node
     * @return found node
     */
    public Node getNode(String path) {
        Node node;
        String[] s;
        int i;

        if ((path == null) || path.isEmpty()) {
            return null;
        }
        if (path.equals("/")) {
            return tree;
        }

        // The element before the first '/' is always skipped, so paths are taken as absolute:
        // "/A/B" splits into "", "A", "B" and walks A then B. A path with no '/', such as "A",
        // gives fewer than two elements and resolves to null.
        s = path.split("/");
        if (s.length < 2) {
            return null;
        }

        node = tree;
        // The walk stops at the first missing child, and null is returned.
        for (i = 1; (i < s.length) && (node != null); i++) {
            node = node.getNode(s[i]);
        }

        return node;
    }

    /**
     * Creates error message for certain error
     * 
     * @param line
     *        - incoming command
     * @param cmd
     *        - command type
     * @param error
     *        - specific error id
     * @param errorMsg
     *        - specific error message
     * @return error messages
     */
    private String generateError(String line, int cmd, int error, String errorMsg) {
        String formatter;

        // Prevent null pointer
        if ((line == null) || line.isEmpty()) {
            line = "<empty line>";
        }

        switch (cmd) {
        case ERROR_CMD_N:
            formatter = "n";
            break;
        case ERROR_CMD_P:
            formatter = "p";
            break;
        case ERROR_CMD_M:
            formatter = "m";
            break;
        default:
            formatter = "-";
            break;
        }

        switch (error) {
        case ERROR_UNIMPLEMENTED:
            formatter += "E %s %%E%03d : Unimplemented command\r\n";
            break;
        case ERROR_SYNTAX:
            formatter += "E %s %%E%03d : Syntax error\r\n";
            break;
        case ERROR_NODE_NOT_FOUND:
            formatter += "E %s %%E%03d : Node not found\r\n";
            break;
        case ERROR_PROPERTY_NOT_FOUND:
            formatter += "E %s %%E%03d : Property not found\r\n";
            break;
        case ERROR_PROPERTY_READ_ONLY:
            formatter += "E %s %%E%03d : Access denied, property is read only\r\n";
            break;
        case ERROR_PROPERTY_INVALID_VALUE:
            formatter += "E %s %%E%03d : Invalid value\r\n";
            break;
        case ERROR_METHOD_NOT_FOUND:
            formatter += "E %s %%E%03d : Method not found\r\n";
            break;
        case ERROR_METHOD_SPECIFIC:
            // The method-specific message is placed inside the format string, so any '%' in it is
            // doubled to keep String.format from reading it as a conversion; the echoed command is
            // passed as an argument instead and needs no such treatment.
            formatter += "E %s %%E%03d : " + (errorMsg == null ? "" : errorMsg.replace("%", "%%")) + "\r\n";
            break;
        case ERROR_ACCESS_DENIED:
            formatter += "E %s %%E%03d : Access denied\r\n";
            break;
        default:
            formatter += "E %s %%E%03d : Unknown error\r\n";
            break;
        }

        // The error number is printed as three digits after a literal "%E", so
        // ERROR_NODE_NOT_FOUND on a node command gives "nE /X %E002 : Node not found".
        return String.format(formatter, line, error);
    }

    /**
     * Compares access rights to needed one.
     * 
     * @param rights
     *        - user access rights
     * @param required
     *        - required access rights
     * @return does user has enough rights
     */
    private boolean checkRights(Rights rights, Rights required) {
        // This relies on the Rights constants being declared in increasing order of privilege,
        // since comparison uses their ordinal positions.
        return (rights.ordinal() >= required.ordinal());
    }

    /**
     * Checks if the user is logged in.
     * 
     * @param accessId
     *        - user access id
     * @return is user logged in
     */
    private boolean checkLogin(AccessID accessId) {
        // If the protocol processor do not a loginRequired its allows every request
        // If loginRequired the access id should be
        // inserted to the allowed user list
        if (!loginRequired) {
            // Without required login every caller counts as logged in, so the public checks never
            // restrict anything.
            return true;
        } else {
            // The login itself is handled outside this processor, which
            // only checks the allowed list
            synchronized (allowed) {
                if (allowed.contains(accessId)) {
                    return true;
                } else {
                    return false;
                }
            }

        }
    }

    /**
     * Checks if node is public (not hidden).
     * 
     * @param node
     *        - specific node
     * @return is node public
     */
    private boolean checkPublic(Node node) {
        // A null node counts as not public, which lets callers check visibility before checking
        // existence.
        return ((node != null) && node.isPublic());
    }

    /**
     * Checks if node contains public node or method.
     * 
     * @param node
     *        - specific node
     * @return does node contains public node or method.
     */
    private boolean checkContainsPublic(Node node) {
        return ((node != null) && node.containsPublic());
    }

    /**
     * Quasalor event dispatcher listener for subscibe and unsubscibe event.
     * 
     * 
     */
    private class DispatcherListener implements EventDispatcherListener {

        @Override
        public void pathOpened(String path) {
            // Dispatcher paths are resolved against the same tree; a path that no longer resolves
            // to a node is ignored.
            Node node = getNode(path);

            if (node != null) {
                node.nodeOpened();
            }
        }

        @Override
        public void pathClosed(String path) {
            Node node = getNode(path);

            if (node != null) {
                node.nodeClosed();
            }
        }
    }
}

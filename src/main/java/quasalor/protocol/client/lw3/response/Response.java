package quasalor.protocol.client.lw3.response;

import quasalor.protocol.client.lw3.Path;
import quasalor.protocol.client.lw3.command.Command;
import quasalor.protocol.client.lw3.exception.InvalidResponseException;
import quasalor.protocol.server.lw3.QuasalorProtocolProcessor;
import quasalor.protocol.server.lw3.access.Rights;

/**
 * Instances of this class represent a response from an API as received for a
 * command.
 *
 */
public abstract class Response {

    /**
     * Function to parse a response received from an API.
     *
     * @param response the response to parse
     * @return An instance of the proper class for the response
     * @throws InvalidResponseException thrown if the response can not be parsed
     */
    public static Response parseResponse(String response) throws InvalidResponseException {

        // An empty response is a valid empty tree, not an error. A null response throws
        // NullPointerException.
        if (response.isEmpty()) {
            return TreeResponse.EMPTY;
        }

        // Two characters are needed for the type prefix.
        if (response.length() < 2) {
            throw new InvalidResponseException("Invalid response: " + response);
        }

        // The order of the checks matters. A second letter of e, m or b wins over the first
        // letter, so "pe" is an error and "nm" is a manual. "mo" has to be checked before "[npm]."
        // would treat it as a tree.
        String type = response.substring(0, 2).toLowerCase();

        // [.]e
        if (type.matches(".e")) {
            return parseError(response);
        }

        // [.]m
        if (type.matches(".m")) {
            return parseManual(response);
        }

        // [.]b
        if (type.matches(".b")) {
            return parseBackup(response);
        }

        // mo
        if (type.equals("mo")) {
            return parseMethodOuput(response);
        }

        // o?
        if (type.matches("o.")) {
            return parseOpen(response);
        }

        // c?
        if (type.matches("c.")) {
            return parseClose(response);
        }

        // [npm]?
        if (type.matches("[npm].")) {
            return parseTree(response);
        }

        throw new InvalidResponseException("Invalid response: " + response);
    }

    private static Error parseError(String response) throws InvalidResponseException {

        // Error lines carry the command between the first space and the first '%', and the error
        // text from '%' onward. For example, "pE GET /A.b %E1 x" gives the command "GET /A.b" and
        // the error "%E1 x".
        int idxStart = response.indexOf(" ");
        int idxError = response.indexOf("%");

        if (idxStart < 0 || idxError < 0 || idxError < idxStart) {
            throw new InvalidResponseException("Invalid response: " + response);
        }

        String command = response.substring(idxStart, idxError).trim();
        String error = response.substring(idxError).trim();

        // We try find a tree response element in the command
        TreeResponse.TreeResponseElement element = null;
        // Only the text from the first '/' onward is read as an element. With no '/' the element
        // and the path stay null.
        int idxPath = command.indexOf("/");
        if (idxPath >= 0) {
            element = parseTreeElement(response, command.substring(idxPath).trim());
        }

        return new Error(element == null ? null : element.getPath(), element, command, error);
    }

    private static Manual parseManual(String response) throws InvalidResponseException {

        // Manual lines are "<type> <element> <text>". For example, "pm /A.b Some text" gives the
        // element /A.b and the manual "Some text".
        int firstSpace = response.indexOf(" ");
        int secondSpace = response.indexOf(" ", firstSpace + 1);

        if (firstSpace < 0 || secondSpace < 0 || secondSpace < firstSpace) {
            throw new InvalidResponseException("Invalid response: " + response);
        }

        String manual = response.substring(secondSpace + 1).trim();

        TreeResponse.TreeResponseElement element = parseTreeElement(response, response.substring(firstSpace + 1, secondSpace).trim());

        if (element == null) {
            throw new InvalidResponseException("Invalid response: " + response);
        }

        return new Manual(element.getPath(), element, manual);
    }

    private static MethodOutput parseMethodOuput(String response) throws InvalidResponseException {

        int firstSpace = response.indexOf(" ");
        // Method output lines are "<type> <method>[=<value>]". For example, "mO /A:f=x=y" gives
        // the method /A:f and the output "x=y".
        int firstEquals = response.indexOf("=");

        if (firstSpace < 0) {
            throw new InvalidResponseException("Invalid response: " + response);
        }

        // With no '=' after the first space the output is "" and the whole rest of the line is the
        // method path.
        boolean noResponse = (firstEquals < 0 || firstEquals < firstSpace);
        String value = (noResponse ? "" : response.substring(firstEquals + 1).trim());

        TreeResponse.TreeResponseElement element = parseTreeElement(response, response.substring(firstSpace + 1, (noResponse ? response.length() : firstEquals)).trim());

        // The path must resolve to a method; a property or node path is rejected.
        if (element == null || !(element instanceof Method)) {
            throw new InvalidResponseException("Invalid response: " + response);
        }

        return new MethodOutput(element.getPath(), (Method) element, QuasalorProtocolProcessor.descape(value));
    }

    private static Node parseOpen(String response) throws InvalidResponseException {

        // The text after the first space must be a node path. parseClose reuses this check.
        int firstSpace = response.indexOf(" ");
        if (firstSpace < 0) {
            throw new InvalidResponseException("Invalid response: " + response);
        }

        TreeResponse.TreeResponseElement element = parseTreeElement(response, response.substring(firstSpace + 1).trim());

        if (element == null || !(element instanceof Node)) {
            throw new InvalidResponseException("Invalid response: " + response);
        }

        return (Node) element;
    }

    private static Node parseClose(String response) throws InvalidResponseException {
        return parseOpen(response);
    }

    /**
     * These patterns match whole lines and are case-sensitive, unlike the lowercased type check.
     * Lines that match neither are skipped.
     */
    private static String PROPERTY_BACKUP = "^p[brw-] (/([\\w-]+)?)+\\.\\w+(=)?(.+)?$";
    private static String METHOD_BACKUP = "^m[bOF-] (/([\\w-]+)?)+:\\w+((\\(.*)(\\)))?(=)?(.+)?$";

    private static BackupResponse parseBackup(String response) throws InvalidResponseException {

        // A backup response has no path of its own.
        BackupResponse backupResponse = new BackupResponse(null);

        String[] lines = response.split("\r\n");

        for (String line : lines) {

            if (line.matches(PROPERTY_BACKUP)) {
                // Each property line is turned into a SET command. The value is descaped by
                // parseTreeElement and escaped again by setProperty.
                Property property = (Property) parseTreeElement(line, line.substring(line.indexOf(" ")).trim());
                backupResponse.addCommand(Command.setProperty(property.getPath(), property.getAlias(), property.getValue()));
            }

            if (line.matches(METHOD_BACKUP)) {
                MethodOutput methodOutput = parseMethodOuput(line);
                // Each method line is turned into a CALL command whose only argument is the
                // recorded output.
                backupResponse.addCommand(Command.callMethod(methodOutput.getPath(), methodOutput.getMethod().getAlias(), methodOutput.getOutput()));
            }
        }

        return backupResponse;
    }

    private static TreeResponse parseTree(String response) throws InvalidResponseException {

        TreeResponse ret = null;
        // Each CRLF-separated line is one element. Any bad line rejects the whole response.
        String[] lines = response.split("\r\n");

        for (String line : lines) {

            int idxStart = line.indexOf(" ");

            if (idxStart < 0) {
                throw new InvalidResponseException("Invalid response: " + response);
            }

            TreeResponse.TreeResponseElement element = parseTreeElement(line, line.substring(idxStart + 1).trim());

            if (element == null) {
                throw new InvalidResponseException("Invalid response: " + response);
            }

            // The path of the first element becomes the path of the tree response.
            if (ret == null) {
                ret = new TreeResponse(element.getPath());
            }

            ret.addElement(element);
        }

        return (ret == null ? new TreeResponse(null) : ret);
    }

    /**
     * A property is one or more '/' segments, then '.alias', then an optional '=value'. Segments
     * are word characters or '-', as the server's node names, and may be empty.
     */
    private static String PROPERTY_PATH = "^(/([\\w-]+)?)+\\.\\w+(=)?(.+)?$";
    /**
     * A method is one or more '/' segments, then ':alias', then an optional parenthesised part and
     * an optional '=value'.
     */
    private static String METHOD_PATH = "^(/([\\w-]+)?)+:\\w+((\\(.*)(\\)))?(=)?(.+)?$";

    /**
     * Parses a part of a tree response to know with which type of element (node, method or property).
     *
     * @param response The complete tree response as received from the API
     * @param part     A part of the tree response to handle (one line)
     * @return A tree response element
     * @throws InvalidResponseException Thrown when the given part does not start with a path
     */
    public static TreeResponse.TreeResponseElement parseTreeElement(String response, String part) throws InvalidResponseException {

        part = part.trim();

        // The exception message carries the whole response, not just the part.
        if (!part.startsWith("/")) {
            throw new InvalidResponseException("Invalid response: " + response);
        }

        // This is true for an '=' anywhere in the part, including one inside the value.
        boolean hasValue = part.contains("=");

        if (part.matches(PROPERTY_PATH)) {

            // Segment names cannot contain '.', so the first '.' ends the path and the first '='
            // ends the alias. For example, "/A/B.c=1.5" gives the path "/A/B", the alias "c" and
            // the value "1.5".
            String path = part.substring(0, part.indexOf("."));
            String value = (hasValue ? part.substring(part.indexOf("=") + 1) : "");
            String alias = (hasValue ? part.substring(part.indexOf(".") + 1, part.indexOf("=")) : part.substring(part.indexOf(".") + 1));

            // Rights come from the second character of the response line, not of the part. For
            // example, "pr /A.b=1" gives "r", and a 'b' in either case is mapped to "-".
            String rightString = response.substring(1, 2);
            Rights rights = Rights.parseString(rightString.equalsIgnoreCase("b") ? "-" : rightString);

            return new Property(new Path(path), alias, QuasalorProtocolProcessor.descape(value), rights);
        }

        if (part.matches(METHOD_PATH)) {

            String path = part.substring(0, part.indexOf(":"));
            // Without '=' the alias keeps any parenthesised part, so "/A:f(x)" gives "f(x)".
            String alias = (hasValue ? part.substring(part.indexOf(":") + 1, part.indexOf("=")) : part.substring(part.indexOf(":") + 1));
            return new Method(new Path(path), alias);
        }

        // Anything else is a node. Everything up to and including the last '/' is the parent path,
        // and the rest is the alias.
        int lastNodeSeparator = part.lastIndexOf("/");
        String alias = part.substring(lastNodeSeparator + 1);

        // The root "/" and paths ending in '/' get the alias "/".
        if (alias.isEmpty()) {
            alias = "/";
        }

        return new Node(new Path(part.substring(0, lastNodeSeparator + 1)), alias);
    }

    /**
     * The path for which the response was returned. This may be null, if no
     * path is available.
     */
    protected Path path;

    /**
     * Constructs a new response with a given path.
     *
     * @param path The path for the response
     */
    protected Response(Path path) {
        this.path = path;
    }

    /**
     * Gets the path for which the response was returned. This may be null, if no
     * path is available.
     *
     * @return The path of the response
     */
    public Path getPath() {
        return path;
    }
}

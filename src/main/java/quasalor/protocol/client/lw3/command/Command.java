package quasalor.protocol.client.lw3.command;

import quasalor.protocol.client.lw3.Path;
import quasalor.protocol.server.lw3.QuasalorProtocolProcessor;

/**
 * Instances of this class represent a command that can be sent to a device.
 *
 */
public class Command {

    /**
     * The signature is zero-padded to at least four digits and followed by '#'. For example, 7
     * becomes "0007#" and 12345 becomes "12345#".
     */
    private final static String SIGNATURE = "%04d#";

    private final static String CMD_GET = "GET %s\r\n";

    private final static String CMD_GETALL = "GETALL %s\r\n";

    /**
     * Joins the node path and the alias with '.', then appends the value and CRLF. Example: "SET
     * /A/B.c=1\r\n".
     */
    private final static String CMD_SET = "SET %s.%s=%s\r\n";

    private final static String CMD_MAN = "MAN %s\r\n";

    /**
     * Joins the node path and the method alias with ':' and puts the comma-separated arguments
     * inside the parentheses.
     */
    private final static String CMD_CALL = "CALL %s:%s(%s)\r\n";

    private final static String CMD_OPEN = "OPEN %s\r\n";

    private final static String CMD_CLOSE = "CLOSE %s\r\n";

    private int signature;
    private String command;

    /**
     * Creates the GET command for a node path.
     *
     * @param path The node path
     * @return A GET command instance.
     */
    public static Command getNodes(Path path) {
        String command = String.format(CMD_GET, path.toString());
        return new Command(command);
    }

    /**
     * Creates the GET command for a node path to get its properties and methods
     * aliases.
     *
     * @param path The node path
     * @return A GET command instance.
     */
    public static Command getPropertiesAndMethods(Path path) {
        // Builds the property path using the alias "*" under this node, and sends it with GET.
        String command = String.format(CMD_GET, path.getPathToProperty("*").toString());
        return new Command(command);
    }

    /**
     * Creates the GETALL command for a node path.
     *
     * @param path The node path
     * @return A GETALL command instance.
     */
    public static Command getChildren(Path path) {
        String command = String.format(CMD_GETALL, path.toString());
        return new Command(command);
    }

    /**
     * Creates the GET command for a property path. The path part is the path to
     * the node and the alias part is the alias of the property in the node.
     *
     * @param path  The path of the node
     * @param alias The alias for the property
     * @return A GET command instance.
     */
    public static Command getProperty(Path path, String alias) {
        String command = String.format(CMD_GET, path.getPathToProperty(alias).toString());
        return new Command(command);
    }

    /**
     * Creates the SET command for a property path. The path part is the path to
     * the node and the alias part is the alias of the property within the node.
     *
     * @param path  The path of the node
     * @param alias The alias for the property
     * @param value The value for the property
     * @return A SET command instance.
     */
    public static Command setProperty(Path path, String alias, String value) {
        // Only the value goes through escape; the path and the alias are inserted as given.
        String command = String.format(CMD_SET, path.toString(), alias,
                QuasalorProtocolProcessor.escape(value));
        return new Command(command);
    }

    /**
     * Creates the CALL command for a method. The path part is the path to the
     * node and the alias part is the alias of the method within the node.
     *
     * @param path  The path of the node
     * @param alias The alias for the method
     * @param args  The arguments needed for the method.
     * @return A CALL command instance.
     */
    public static Command callMethod(Path path, String alias, String... args) {
        StringBuilder sb = new StringBuilder();

        // A null or empty args array produces an empty argument list, so the command ends in "()".
        for (int i = 0; args != null && i < args.length; i++) {
            sb.append(QuasalorProtocolProcessor.escape(args[i]));

            // Commas go only between arguments. For example, "a" and "b" give "a,b" with no
            // trailing comma.
            if (i < (args.length - 1)) {
                sb.append(",");
            }
        }

        String command = String.format(CMD_CALL, path.toString(), alias, sb.toString());
        return new Command(command);
    }

    /**
     * Creates the OPEN command for a node path.
     *
     * @param path The path for the node.
     * @return A OPEN command instance.
     */
    public static Command openPath(Path path) {
        String command = String.format(CMD_OPEN, path.toString());
        return new Command(command);
    }

    /**
     * Creates the CLOSE command for a node path.
     *
     * @param path The path for the node.
     * @return A CLOSE command instance.
     */
    public static Command closePath(Path path) {
        String command = String.format(CMD_CLOSE, path.toString());
        return new Command(command);
    }

    /**
     * Creates the MAN command for a node path. The path part is the path to the
     * node and the alias part is the alias for the child node.
     *
     * @param path  The path of the node
     * @param alias The alias for the child node
     * @return A MAN command instance.
     */
    public static Command manualForNode(Path path, String alias) {
        String command = String.format(CMD_MAN, path.getChildNode(alias).toString());
        return new Command(command);
    }

    /**
     * Creates the MAN command for a property path. The path part is the path to
     * the node and the alias part is the alias for the property within the
     * node.
     *
     * @param path  The path of the node
     * @param alias The alias for the property
     * @return A MAN command instance.
     */
    public static Command manualForProperty(Path path, String alias) {
        String command = String.format(CMD_MAN, path.getPathToProperty(alias).toString());
        return new Command(command);
    }

    /**
     * Creates the MAN command for a method path. The path part is the path to
     * the node and the alias part is the alias for the method within the node.
     *
     * @param path  The path of the node
     * @param alias The alias for the method
     * @return A MAN command instance.
     */
    public static Command manualForMethod(Path path, String alias) {
        String command = String.format(CMD_MAN, path.getPathToMethod(alias).toString());
        return new Command(command);
    }

    /**
     * Creates a new command from its raw text without a signature. The public
     * static methods create the usual commands.
     */
    public Command(String command) {
        this.command = command;
        // -1 means "no signature". toString leaves out the prefix for any negative value, not just
        // -1.
        signature = -1;
    }

    /**
     * Sets a signature for the command
     *
     * @param signature The signature as number
     */
    public void setSignature(int signature) {
        this.signature = signature;
    }

    /**
     * Gets the set signature. If no signature was set -1 is returned.
     *
     * @return The commands signature
     */
    public int getSignature() {
        return signature;
    }

    /**
     * Get the command as string
     *
     * @return The command as string
     */
    @Override
    public String toString() {
        // With signature 42 this gives "0042#GET /A\r\n". Without a signature only the raw command
        // text is returned.
        return (signature >= 0 ? String.format(SIGNATURE, signature) : "") + command;
    }
}

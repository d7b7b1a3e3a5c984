package quasalor.firmwarepackage.syntax;

/**
 * Utility class used to represent which XML nodes are read only or not.
 */
public class XMLReadOnly {
    private String alias;
    private String[] exceptions;

    /**
     * Determines if the node is read-only.
     *
     * @param readOnlyArray A list of read only nodes.
     * @param alias         The node absolute path.
     *
     * @return True if the node is read-only.
     */
    public static boolean isReadOnly(XMLReadOnly[] readOnlyArray, String alias) {
        for (XMLReadOnly item: readOnlyArray) {
            if (alias.matches(item.alias)) {
                for (int i = 0; item.exceptions != null && i < item.exceptions.length; i++) {
                    if (alias.matches(item.exceptions[i]))
                        return false;
                }

                return true;
            }
        }

        return false;
    }

    /**
     * Constructs an element with the given parameters.
     *
     * @param alias The path to the node that implements this element policy. Note that the path can
     *              be with alias of children nodes (multi-nesting).
     * @param exceptions A list of exceptions to the alias, that is nodes whose path can match the
     *                   alias (instead of the alias) but that are actually editable.
     */
    public XMLReadOnly(String alias, String[] exceptions) {
        this.alias = alias;
        this.exceptions = exceptions;
    }

    /**
     * Returns the alias for this element.
     *
     * @return The alias as a string.
     */
    public String getAlias() {
        return alias;
    }

    /**
     * Returns the list of exceptions for this element.
     *
     * @return The exceptions as strings.
     */
    public String[] getExceptions() {
        return exceptions;
    }
}

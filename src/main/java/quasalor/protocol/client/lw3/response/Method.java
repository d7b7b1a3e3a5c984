package quasalor.protocol.client.lw3.response;

import quasalor.protocol.client.lw3.Path;

/**
 * Instances of this class represent a method as returned by a GETALL command
 * see {@link Command#getChildren(Path) Command.getChildren(Path)}
 *
 */
public class Method extends Response implements TreeResponse.TreeResponseElement {

    protected String alias;

    /**
     * When parsed from "/A:f(x)", alias keeps the parenthesised part, giving "f(x)".
     */
    Method(Path path, String alias) {
        super(path);
        this.alias = alias;
    }

    /**
     * Gets the alias of the method within its node. The method alias is the
     * last path element of the full path.
     *
     * @return The methods alias
     */
    public String getAlias() {
        return alias;
    }

    /**
     * Compares a method response with another object. This method is for
     * comparing method responses.
     *
     * @param obj The object to compare to. This may be null (in that case the
     *            comparison wil fail)
     * @return true if the two objects are the same
     */
    @Override
    public boolean equals(Object obj) {

        if (!(obj instanceof Method)) {
            return false;
        }

        // Two methods are equal when both the node path and the alias match. A null or non-Method
        // argument gives false.
        return path.equals(((Method) obj).path) && alias.equals(((Method) obj).alias);
    }

    /**
     * Gets the method as absolute path.
     *
     * @return The methods absolute path.
     */
    @Override
    public String toString() {
        // Joins the node path and the alias into the full method path.
        return path.getPathToMethod(alias);
    }
}

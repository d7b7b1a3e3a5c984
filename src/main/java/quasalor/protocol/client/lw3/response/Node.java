package quasalor.protocol.client.lw3.response;

import quasalor.protocol.client.lw3.Path;

/**
 * Instances of this class represent a node as returned by a GETALL command see
 * {@link Command#getChildren(Path) Command.getChildren(Path)}
 *
 */
public class Node extends Response implements TreeResponse.TreeResponseElement {

    protected String alias;

    /**
     * path is the parent path including its trailing '/', and alias is the last segment. For
     * "/A/B" that is "/A/" and "B"; for the root "/" both are "/".
     */
    Node(Path path, String alias) {
        super(path);
        this.alias = alias;
    }

    /**
     * Gets the alias of the node within its parent node. The node alias is the
     * last path element of the full path.
     *
     * @return The node alias
     */
    public String getAlias() {
        return alias;
    }

    /**
     * Compares a node response with another object. This method is for
     * comparing node responses.
     *
     * @param obj The object to compare to. This may be null (in that case the
     *            comparison wil fail)
     * @return true if the two objects are the same
     */
    @Override
    public boolean equals(Object obj) {

        if (!(obj instanceof Node)) {
            return false;
        }

        // Two nodes are equal when both the parent path and the alias match. A null or non-Node
        // argument gives false.
        return path.equals(((Node) obj).path) && alias.equals(((Node) obj).alias);
    }

    /**
     * Gets the node as absolute path.
     *
     * @return The nodes absolute path.
     */
    @Override
    public String toString() {

        // Rebuilds the full node path from the parent path and the alias.
        return path.getChildNode(alias).toString();
    }
}

package quasalor.protocol.client.lw3.response;

import quasalor.protocol.client.lw3.Path;

/**
 * Instances of this class are a manual text as returned by a MAN command see
 * {@link Command#manualForNode(path, String) Command.manualForNode(path, String)},
 * {@link Command#manualForProperty(path, String) Command.manualForProperty(path, String)} and
 * {@link Command#manualForMethod(path, String) Command.manualForMethod(path, String)}
 *
 */
public class Manual extends Response {

    protected TreeResponse.TreeResponseElement element;
    protected String manual;

    /**
     * element is parsed from the text between the first two spaces, and manual holds everything
     * after the second space.
     */
    Manual(Path path, TreeResponse.TreeResponseElement element, String manual) {
        super(path);
        this.element = element;
        this.manual = manual;
    }

    /**
     * Gets the tree response element for which the manual was returned.
     *
     * @return A tree response element instance
     */
    public TreeResponse.TreeResponseElement getElement() {
        return element;
    }

    /**
     * Gets the manual itself.
     *
     * @return The manual.
     */
    public String getManual() {
        return manual;
    }

    /**
     * Gets the response as string
     *
     * @return The response as string
     */
    @Override
    public String toString() {
        // The source part is left out when element is null.
        return manual + (element == null ? "" : " (Source: " + element.toString() + ")");
    }
}

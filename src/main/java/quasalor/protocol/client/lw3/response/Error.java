package quasalor.protocol.client.lw3.response;

import quasalor.protocol.client.lw3.Path;

/**
 * Instances of this class are errors as returned by the API. Each error has an
 * element, command and error type (status) associated with it.
 *
 */
public class Error extends Response {

    protected TreeResponse.TreeResponseElement element;
    protected String command;
    protected String error;

    /**
     * path is null when the command text contains no '/', because no element can be found then.
     */
    Error(Path path, TreeResponse.TreeResponseElement element, String command, String error) {
        super(path);
        this.element = element;
        this.command = command;
        this.error = error;
    }

    /**
     * Gets the tree response element that was the source of the error
     *
     * @return A tree response element instance
     */
    public TreeResponse.TreeResponseElement getElement() {
        return element;
    }

    /**
     * Gets the command for which the error occurred
     *
     * @return The command for which the error occurred
     */
    public String getCommand() {
        return command;
    }

    /**
     * Gets the error itself
     *
     * @return The error (%STATUS)
     */
    public String getError() {
        return error;
    }

    /**
     * Gets the response as string
     *
     * @return The response as string
     */
    @Override
    public String toString() {
        // Example: "GET /A.b %E1 text (Source: /A.b)". The source part is left out when element is
        // null.
        return command + " " + error + (element == null ? "" : " (Source: " + element.toString() + ")");
    }
}

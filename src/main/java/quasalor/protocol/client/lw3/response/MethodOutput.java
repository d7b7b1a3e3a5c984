package quasalor.protocol.client.lw3.response;

import quasalor.protocol.client.lw3.Path;

/**
 * Instances of this class represent the output of a method as returned
 * when a method is called using the CALL command see {@link Command#callMethod(Path, String, String...) Command.callMethod(Path, String, String...)}
 *
 */
public class MethodOutput extends Response {

    protected Method method;
    protected String output;

    /**
     * The parser has already descaped output. It is "" when the response carried no '='.
     */
    MethodOutput(Path path, Method method, String output) {
        super(path);
        this.method = method;
        this.output = output;
    }

    /**
     * Gets the method for which the output was returned
     *
     * @return A method instance
     */
    public Method getMethod() {
        return method;
    }

    /**
     * Gets the output of the method.
     *
     * @return The output.
     */
    public String getOutput() {
        return output;
    }

    /**
     * Gets the response as string
     *
     * @return The response as string
     */
    @Override
    public String toString() {
        // The source part is left out when method is null.
        return output + (method == null ? "" : " (Source: " + method.toString() + ")");
    }
}

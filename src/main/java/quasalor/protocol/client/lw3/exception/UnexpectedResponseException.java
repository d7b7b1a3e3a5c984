package quasalor.protocol.client.lw3.exception;

import quasalor.protocol.client.lw3.response.Response;

/**
 * An instance of this exception is thrown, when an unexpected response was received.
 * This can occur, when an other response than a ErrorResponse was expected, but no
 * ErrorResponse was returned by the API.
 *
 */
public class UnexpectedResponseException extends Exception {

    /**
     * Keeps the offending response so callers can inspect it through getResponse.
     */
    private Response rsp;

    public UnexpectedResponseException(Response rsp) {
        // The message embeds the response's toString.
        super("Unexpected response received: " + rsp);
        this.rsp = rsp;
    }

    public UnexpectedResponseException(Response rsp, String msg) {
        super(msg);
        this.rsp = rsp;
    }

    public Response getResponse() {
        return rsp;
    }
}

/*
 * Signals that the runtime cannot serve a request yet, carrying the server state and the
 * connection result that RestoServlet copies into its refusal header.
 */
package resto.web;

import resto.RestoException;
import resto.back.security.ConnectionResult;
import resto.server.ServerState;

public class ServiceUnavailableException extends RuntimeException {

    private final ServerState serverState;
    private final ConnectionResult connectionResult;

    public ServiceUnavailableException(ServerState serverState, ConnectionResult connectionResult) {
        // The message is fixed user-facing text, while the cause built by RestoException.format
        // records the state and connection result for logs.
        super("The server is currently unable to handle the request due to a temporary overload or scheduled maintenance, which will likely be alleviated after some delay.",
                RestoException.format("Could not process the request because the RMS server is not running. ServerState=%s, ConnectionResult=%s", serverState, connectionResult)
        );
        this.serverState = serverState;
        this.connectionResult = connectionResult;
    }

    public ServerState getServerState() {
        return serverState;
    }

    public ConnectionResult getConnectionResult() {
        return connectionResult;
    }

    /**
     * Fixed at 503 whatever the state or connection result; getHeader builds its text from it, for
     * example "HTTP Status 503 – Service unavailable" with an en dash.
     */
    public int getStatus() {
        return 503;
    }

    public String getHeader() {
        return String.format("HTTP Status %s \u2013 Service unavailable", getStatus());
    }
}

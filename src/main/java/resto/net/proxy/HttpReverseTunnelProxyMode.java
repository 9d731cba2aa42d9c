package resto.net.proxy;

import java.util.Arrays;

import resto.RestoException;

public enum HttpReverseTunnelProxyMode {

    /**
     * Enable reverse HTTP tunneling in server
     */
    ENABLED,

    /**
     * Reverse HTTP tunneling is disabled.
     * This mode will cause an exception on each proxy request.
     */
    DISABLED,

    /**
     * Force ignoring of reverse HTTP tunneling: requests marked for a proxy are executed directly.
     */
    FORCE_DIRECT;

    /**
     * Builds the error for a mode no branch handles, listing every constant of this enum so the
     * message shows the accepted values.
     */
    public static RestoException newUnsupportedException(HttpReverseTunnelProxyMode mode) {
        return RestoException.format("http-reverse-tunnel-proxy-mode=%s is not supported. Valid modes are: %s", mode, Arrays.deepToString(HttpReverseTunnelProxyMode.values()));
    }
}

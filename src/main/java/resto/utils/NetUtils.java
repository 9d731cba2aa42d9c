package resto.utils;

import java.net.InetAddress;
import java.net.UnknownHostException;

import org.jetbrains.annotations.NotNull;

import resto.utils.log4j.RestoLogger;

/**
 * Сетевые сведения о машине сервера.
 */
public final class NetUtils {
    private static final RestoLogger LOG = RestoLogger.getLogger();

    private NetUtils() {
    }

    /** Имя машины; "localhost", если его не удалось определить. */
    @NotNull
    public static String getLocalHostname() {
        try {
            // On UnknownHostException the failure is only logged as a warning, and "localhost" is
            // returned, so callers always get a non-null name.
            return InetAddress.getLocalHost().getHostName();
        } catch (UnknownHostException e) {
            LOG.warn.format(e, "Cannot determine local host name");
            return "localhost";
        }
    }
}

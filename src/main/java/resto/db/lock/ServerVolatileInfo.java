/*
 * Snapshot of server details that can change between runs, embedded in the lock record: client
 * address, host name, HTTP port, version and startup time. All fields except clientIpAddress are
 * final, and the full constructor is the only place values are set.
 */
package resto.db.lock;

import com.google.common.base.MoreObjects;

import java.util.Date;

import javax.persistence.Embeddable;

import org.jetbrains.annotations.Nullable;

import resto.db.ConstructorWithoutArgs;
import resto.db.DataClass;
import resto.utils.DateUtils;
import resto.utils.log4j.RestoLogger;

/**
 * Набор информации, которая может изменяться во время работы сервера
 */
@Embeddable
@DataClass
public class ServerVolatileInfo {

    private final static RestoLogger LOG = RestoLogger.getLogger();

    @Nullable
    protected String clientIpAddress;
    @Nullable
    private final String hostname;
    @Nullable
    private final Integer httpPort;
    @Nullable
    private final String serverVersion;
    @Nullable
    private final Date startupDate;

    /**
     * Persistence constructor: every field is null.
     */
    @ConstructorWithoutArgs
    protected ServerVolatileInfo() {
        this.clientIpAddress = null;
        this.hostname = null;
        this.httpPort = null;
        this.serverVersion = null;
        this.startupDate = null;
    }

    public ServerVolatileInfo(
            @Nullable final String clientIpAddress,
            @Nullable final String hostname,
            @Nullable final Integer httpPort,
            @Nullable final String serverVersion,
            @Nullable final Date startupDate) {
        this.clientIpAddress = clientIpAddress;
        this.hostname = hostname;
        this.httpPort = httpPort;
        this.serverVersion = serverVersion;
        // The startup date goes through DateUtils.copyDate, while getStartupDate returns the
        // stored object.
        this.startupDate = DateUtils.copyDate(startupDate);
    }

    @Nullable
    public String getHostname() {
        return hostname;
    }

    @Nullable
    public Integer getHttpPort() {
        return httpPort;
    }

    @Nullable
    public String getServerVersion() {
        return serverVersion;
    }

    @Nullable
    public Date getStartupDate() {
        return startupDate;
    }

    @Override
    public String toString() {
        // clientIpAddress is not printed. The startup time is printed under the key dateStartup as
        // date and time, and a null date prints as "null".
        return MoreObjects.toStringHelper(this)
                .add("hostname", hostname)
                .add("httpPort", httpPort)
                .add("serverVersion", serverVersion)
                .add("dateStartup", String.format("%tF %<tT", startupDate))
                .toString();
    }
}

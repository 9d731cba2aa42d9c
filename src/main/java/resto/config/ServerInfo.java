/*
 * Holds a snapshot of the running server, filled in by the constructor from the runtime manager,
 * the edition manager, the current version and the local host name. setProtocol is the only
 * setter. serverAddr, serverSubUrl, port and isPresent keep their field defaults.
 */
package resto.config;

import java.net.InetAddress;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.Version;
import resto.core.RestoServiceLocator;
import resto.core.RuntimeManager;
import resto.customization.EditionManager;
import resto.db.ConstructorWithoutArgs;
import resto.db.DataClass;
import resto.db.DefaultBool;
import resto.db.DefaultNull;
import resto.db.DefaultNumber;
import resto.utils.log4j.RestoLogger;

@DataClass
public class ServerInfo {
    private static final RestoLogger LOG = RestoLogger.getLogger();

    @NotNull
    private String serverName;

    @DefaultNull
    @Nullable
    private String edition;

    @NotNull
    private String version;

    @NotNull
    private String computerName;

    @DefaultNull
    @Nullable
    private String serverState;

    @DefaultNull
    @Nullable
    private String protocol;

    @DefaultNull
    @Nullable
    private String serverAddr = null;

    @DefaultNull
    @Nullable
    private String serverSubUrl = null;

    @DefaultNumber(0)
    private int port = 0;

    @DefaultBool(false)
    private boolean isPresent = false;


    @ConstructorWithoutArgs(publicInSharp = true)
    protected ServerInfo() {
        // serverName is taken from the runtime manager's company name, not from the host.
        RuntimeManager runtimeManager = RestoServiceLocator.get(RuntimeManager.class);
        this.serverName = runtimeManager.getCompanyName();
        this.edition = EditionManager.INSTANCE.getEdition();
        this.version = Version.getCurrentVersion().getShortDescription();

        // If the canonical host name cannot be resolved, computerName becomes "unknown", so this
        // @NotNull field is never left null. The exception is logged only at trace level.
        try {
            this.computerName = InetAddress.getLocalHost().getCanonicalHostName();
        } catch (Exception e) {
            if(LOG.isTraceEnabled()) {
                LOG.trace("Cannot get own hostname", e);
            }

            this.computerName = "unknown";
        }

        // The state is stored as its enum constant name, which keeps the field a plain string.
        this.serverState = runtimeManager.getState().name();
    }

    /**
     * Gives outside callers a way to build an instance, because the constructor is protected.
     */
    public static ServerInfo newInstance() {
        return new ServerInfo();
    }

    @NotNull
    public String getServerName() {
        return serverName;
    }

    @Nullable
    public String getEdition() {
        return edition;
    }

    @NotNull
    public String getVersion() {
        return version;
    }

    @NotNull
    public String getComputerName() {
        return computerName;
    }

    @Nullable
    public String getServerState() {
        return serverState;
    }

    @Nullable
    public String getProtocol() { return protocol; }

    public void setProtocol(@Nullable String protocol) { this.protocol = protocol; }

    @Nullable
    public String getServerAddr() { return serverAddr; }

    @Nullable
    public String getServerSubUrl() { return serverSubUrl; }

    public int getPort() { return port; }

    public boolean isPresent() { return isPresent; }
}

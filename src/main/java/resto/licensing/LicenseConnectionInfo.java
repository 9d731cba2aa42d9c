/*
 * Holds a read-only snapshot of one licensed connection: its module, its last access time and the
 * host, terminal and user behind it. DISPLAY_COMPARATOR orders these snapshots for display.
 */
package resto.licensing;

import java.util.Comparator;
import java.util.Objects;

import org.joda.time.DateTime;

public class LicenseConnectionInfo {
    /**
     * Null values sort before any other value in both keys. For example, entries with module ids
     * null, 2, 2 come out in that order, and the two entries for module 2 are then ordered by the
     * earlier lastAccess first.
     */
    public static final Comparator<LicenseConnectionInfo> DISPLAY_COMPARATOR = new Comparator<LicenseConnectionInfo>() {
        @Override
        public int compare(LicenseConnectionInfo o1, LicenseConnectionInfo o2) {
            // 1) по возрастанию идентификатора модуля,
            int r = Objects.compare(o1.moduleId, o2.moduleId, Comparator.nullsFirst(Comparator.naturalOrder()));
            if (r != 0)
                return r;
            // 2) по возрастанию момента последней активности
            r = Objects.compare(o1.lastAccess, o2.lastAccess, Comparator.nullsFirst(Comparator.naturalOrder()));
            return r;
        }
    };

    private final Integer moduleId;
    private final String moduleName;
    private final String moduleDisplayName;
    private final DateTime lastAccess;
    private final String hostAddress;
    private final String hostName;
    private final String terminalId;
    private final String terminalName;
    private final String userLogin;

    /**
     * Stores every argument as given, with no null checks, so any field may be null.
     */
    public LicenseConnectionInfo(Integer moduleId, String moduleName, String moduleDisplayName, DateTime lastAccess, String hostAddress, String hostName, String terminalId, String terminalName, String userLogin) {
        this.moduleId = moduleId;
        this.moduleName = moduleName;
        this.moduleDisplayName = moduleDisplayName;
        this.lastAccess = lastAccess;
        this.hostAddress = hostAddress;
        this.hostName = hostName;
        this.terminalId = terminalId;
        this.terminalName = terminalName;
        this.userLogin = userLogin;
    }

    public Integer getModuleId() {
        return moduleId;
    }

    public String getModuleName() {
        return moduleName;
    }

    public String getModuleDisplayName() {
        return moduleDisplayName;
    }

    public DateTime getLastAccess() {
        return lastAccess;
    }

    public String getHostAddress() {
        return hostAddress;
    }

    public String getHostName() {
        return hostName;
    }

    public String getTerminalId() {
        return terminalId;
    }

    public String getTerminalName() {
        return terminalName;
    }

    public String getUserLogin() {
        return userLogin;
    }
}

/*
 * Mutable record of a host's last access: when, from which IP address, module, launcher and user
 * login; the time is kept as a java.util.Date and exchanged as a Joda DateTime.
 */
package resto.licensing;

import java.util.Date;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.joda.time.DateTime;

import resto.db.DataClass;

@DataClass(convert = false)
public class HostAccessInfo {
    private Date lastAccess;
    private String ipAddress;
    private Integer moduleId;
    private String launcherId;
    private String userLogin;

    @NotNull
    public DateTime getLastAccess() {
        // Joda reads a null Date as the current time, so before setLastAccess is called this
        // returns now; each call builds a new DateTime.
        return new DateTime(lastAccess);
    }

    public void setLastAccess(@NotNull DateTime lastAccess) {
        // A null argument throws NullPointerException from toDate.
        this.lastAccess = lastAccess.toDate();
    }

    public String getIpAddress() {
        return ipAddress;
    }

    public void setIpAddress(String ipAddress) {
        this.ipAddress = ipAddress;
    }

    public Integer getModuleId() {
        return moduleId;
    }

    public void setModuleId(Integer moduleId) {
        this.moduleId = moduleId;
    }

    @Nullable
    public String getLauncherId() {
        return launcherId;
    }

    public void setLauncherId(@Nullable String launcherId) {
        this.launcherId = launcherId;
    }

    @Nullable
    public String getUserLogin() {
        return userLogin;
    }

    public void setUserLogin(@Nullable String userLogin) {
        this.userLogin = userLogin;
    }
}

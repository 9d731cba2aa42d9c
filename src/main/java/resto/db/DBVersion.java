/*
 * Persistent record of the database revision, the server version that wrote it, the user language
 * and country, and the database vendor, keyed by a server id. Hibernate reads and writes the
 * fields directly, so the getters' handling of null does not change what is stored. The revision
 * counters may be null in a loaded row, and their int getters report null as 0.
 */
package resto.db;

import javax.persistence.Id;

import org.hibernate.annotations.AccessType;
import org.hibernate.annotations.Type;
import org.jetbrains.annotations.Nullable;

import resto.Version;
import resto.db.hibernate.ComparableProperty;

@javax.persistence.Entity
@AccessType("field") // по умолчанию - property
public class DBVersion {
    /**
     * Property handle named after the revision field.
     */
    public static final ComparableProperty<Integer> REVISION = new ComparableProperty<>("revision");

    private Integer revision;
    private Integer maxRevisionWithoutDeletedEntities;
    private String serverVersion;

    private String userLanguage;
    private String userCountry;

    @Nullable
    private String dbVendor;

    @Id
    @Type(type="resto.db.hibernate.type.GuidType")
    private final Guid serverId = Guid.next();

    public DBVersion() {
        // A new record starts both counters at 0 and stores the long description of the running
        // server's version.
        maxRevisionWithoutDeletedEntities = revision = 0;
        serverVersion = Version.getCurrentVersion().getLongDescription();
    }

    public int getRevision() {
        return revision==null ? 0 : revision;
    }

    public void setRevision(int revision) {
        this.revision = revision;
    }

    public int getMaxRevisionWithoutDeletedEntities() {
        return maxRevisionWithoutDeletedEntities==null ? 0 : maxRevisionWithoutDeletedEntities;
    }

    public void setMaxRevisionWithoutDeletedEntities(int maxRevisionWithoutDeletedEntities) {
        this.maxRevisionWithoutDeletedEntities = maxRevisionWithoutDeletedEntities;
    }

    public String getServerVersion() {
        return serverVersion;
    }

    public void setServerVersion(String serverVersion) {
        this.serverVersion = serverVersion;
    }

    public String getUserLanguage() {
        return userLanguage;
    }

    public void setUserLanguage(String userLanguage) {
        this.userLanguage = userLanguage;
    }

    public String getUserCountry() {
        return userCountry;
    }

    public void setUserCountry(String userCountry) {
        this.userCountry = userCountry;
    }

    @Nullable
    public String getDbVendor() {
        return dbVendor;
    }

    public void setDbVendor(@Nullable String dbVendor) {
        this.dbVendor = dbVendor;
    }

    public Guid getServerId() {
        return serverId;
    }

    @Override
    public String toString() {
        return String.format("DBVersion{revision=%d, serverId=%s'}'", revision, serverId);
    }
}

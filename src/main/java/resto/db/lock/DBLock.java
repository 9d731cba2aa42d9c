/*
 * Persistent record of a database lock: the owning server instance id, the time of the last
 * refresh, the time after which the lock counts as invalid, and embedded snapshots of the owner's
 * changeable details and identity. Dates passed in through the full constructor or the setters go
 * through DateUtils.copyDate, while the getters return the stored Date objects as they are.
 */
package resto.db.lock;

import java.util.Date;

import org.hibernate.annotations.Type;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.db.ConstructorWithoutArgs;
import resto.db.DataClass;
import resto.db.Entity;
import resto.db.Guid;
import resto.db.PredefinedGuids;
import resto.utils.DateUtils;

/**
 * лок базы данных от других распределений
 */
@DataClass(convert = false)
public class DBLock extends Entity {

    /**
     * id экземпляра сервера который владеет локом
     */
    @Nullable
    @Type(type = "resto.db.hibernate.type.GuidType")
    private Guid instanceId;

    /**
     * время последнего обновления лока
     */
    @Nullable
    private Date timestampRefresh;

    /**
     * время после которого лок считается невалидным
     */
    @Nullable
    private Date timestampBreak;

    /**
     * Both embedded values start as empty objects, so they are non-null even when the lock is
     * built from an id alone.
     */
    @NotNull
    private ServerVolatileInfo info = new ServerVolatileInfo();
    @NotNull
    private ServerFingerPrintsInfo owner = new ServerFingerPrintsInfo();

    /**
     * Нужен для Hibernate.
     */
    @ConstructorWithoutArgs
    protected DBLock() {
    }

    /**
     * Leaves the instance id and both timestamps null.
     */
    public DBLock(@NotNull final Guid id) {
        super(id);
    }

    public DBLock(
            @NotNull final Guid id,
            @Nullable final Guid instanceId,
            @Nullable final Date timestampRefresh,
            @Nullable final Date timestampBreak,
            @NotNull final ServerVolatileInfo info,
            @NotNull final ServerFingerPrintsInfo owner) {
        super(id);
        this.instanceId = instanceId;
        // Incoming dates go through DateUtils.copyDate, as in the setters.
        this.timestampRefresh = DateUtils.copyDate(timestampRefresh);
        this.timestampBreak = DateUtils.copyDate(timestampBreak);
        this.info = info;
        this.owner = owner;
    }

    @Nullable
    public Guid getInstanceId() {
        return instanceId;
    }

    public void setInstanceId(@Nullable final Guid instanceId) {
        this.instanceId = instanceId;
    }

    @Nullable
    public Date getTimestampRefresh() {
        return timestampRefresh;
    }

    public void setTimestampRefresh(@Nullable final Date timestampRefresh) {
        this.timestampRefresh = DateUtils.copyDate(timestampRefresh);
    }

    @Nullable
    public Date getTimestampBreak() {
        return timestampBreak;
    }

    public void setTimestampBreak(@Nullable final Date timestampBreak) {
        this.timestampBreak = DateUtils.copyDate(timestampBreak);
    }

    @NotNull
    public ServerVolatileInfo getInfo() {
        return info;
    }

    public void setInfo(@NotNull final ServerVolatileInfo info) {
        this.info = info;
    }

    @NotNull
    public ServerFingerPrintsInfo getOwner() {
        return owner;
    }

    public void setOwner(@NotNull final ServerFingerPrintsInfo owner) {
        this.owner = owner;
    }

    @Override
    public String toStringOverride() {
        // The global lock prints empty brackets, and other ids are printed inside them. %tF %<tT
        // prints the refresh time as date and time from a single argument, and a null time prints
        // as "null".
        return String.format(
                "%s[%s] {refreshed on %tF %<tT by %s: %s, %s}",
                DBLock.class.getSimpleName(),
                (PredefinedGuids.DB_LOCK_GLOBAL.getId().equals(getId()) ? "" : getId()),
                timestampRefresh,
                instanceId,
                info,
                owner);
    }
}

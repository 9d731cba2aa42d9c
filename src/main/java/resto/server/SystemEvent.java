/*
 * Hibernate entity for one server lifecycle event, written straight to the database and indexed by
 * server-side time. A row holds the instance id, the server clock time, a database timestamp that
 * Hibernate only reads, the event type stored by name, free text, and two server info objects.
 * Required fields start as null: each getter throws IllegalStateException until its field is set,
 * and each setter throws IllegalArgumentException on null. Date setters pass their value through
 * DateUtils.copyDate, while getters return the field itself. The protected no-argument constructor
 * is for ORM use, so code outside it must fill every required field through the setters.
 */
package resto.server;

import java.util.Date;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;

import org.hibernate.annotations.AccessType;
import org.hibernate.annotations.Type;
import org.hibernate.validator.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.db.ConstructorWithoutArgs;
import resto.db.Guid;
import resto.db.TableIndex;
import resto.db.TableIndexes;
import resto.db.hibernate.ComparableProperty;
import resto.db.lock.ServerFingerPrintsInfo;
import resto.db.lock.ServerVolatileInfo;
import resto.utils.DateUtils;

/**
 * Системные события, имеющие место при запусках, остановках и т.п.
 * Заносятся прямо в БД.
 */
@Entity
@AccessType(value = "field")
@TableIndexes({
        // A clustered index on server time, so queries ordered or ranged by dateTimeServer follow
        // the index.
        @TableIndex(clustered = true, columnNames = "dateTimeServer")
})
public class SystemEvent extends resto.db.Entity {

    // Persisted through the custom GuidType and checked both by the Hibernate validator and by the
    // JetBrains nullness contract.
    @NotNull
    @Type(type = "resto.db.hibernate.type.GuidType")
    @org.jetbrains.annotations.NotNull
    private Guid instanceId = null;

    // метку времени ставит БД при вставке (DbLockManagerImpl), Hibernate ее только читает
    @Column(insertable = false, updatable = false)
    @Nullable
    private Date timestampDb = null;

    // Time from the server clock, as distinct from timestampDb, which the database assigns.
    @NotNull
    @org.jetbrains.annotations.NotNull
    private Date dateTimeServer = null;

    // The column length of 20 equals SystemEventType.MAX_LENGTH; the longest current name,
    // SERVER_START_FAILED, has 19 characters, so a new constant longer than 20 would not fit.
    @NotNull
    @Column(length = 20)
    @Enumerated(EnumType.STRING)
    @org.jetbrains.annotations.NotNull
    private SystemEventType eventType = null;

    // Mapped as an unbounded text column, so long messages are not cut to a varchar limit.
    @NotNull
    @Type(type = "text")
    @org.jetbrains.annotations.NotNull
    private String description = null;

    // Unlike the fields above, this one has no Hibernate validator annotation, only the JetBrains
    // nullness contract.
    @org.jetbrains.annotations.NotNull
    private ServerVolatileInfo info = null;

    @org.jetbrains.annotations.NotNull
    private ServerFingerPrintsInfo owner = null;

    // Refers to timestampDb by its property name, for comparisons on the database timestamp.
    public static final ComparableProperty<Date> TIMESTAMP_DB =
            new ComparableProperty<>("timestampDb");

    // Leaves every field null, so a fresh object fails all required getters until its setters run.
    @ConstructorWithoutArgs
    protected SystemEvent() {
        // Protect to allow ORM access only.
    }

    @org.jetbrains.annotations.NotNull
    public Guid getInstanceId() {
        Guid instanceId = this.instanceId;
        if (instanceId == null) {
            // Fails fast instead of handing a null to callers relying on the not-null contract.
            throw new IllegalStateException(String.format("@NotNull method %s.%s must not return null", "resto/server/SystemEvent", "getInstanceId"));
        }
        return instanceId;
    }

    public void setInstanceId(@org.jetbrains.annotations.NotNull Guid instanceId) {
        if (instanceId == null) {
            throw new IllegalArgumentException(String.format("Argument for @NotNull parameter '%s' of %s.%s must not be null", "instanceId", "resto/server/SystemEvent", "setInstanceId"));
        }
        this.instanceId = instanceId;
    }

    @Nullable
    public Date getTimestampDb() {
        // Stays null for an object that has not been loaded back after insert, since the database
        // fills this column.
        return timestampDb;
    }

    public void setTimestampDb(@Nullable Date timestampDb) {
        // The only setter that accepts null, matching the nullable column.
        this.timestampDb = DateUtils.copyDate(timestampDb);
    }

    @org.jetbrains.annotations.NotNull
    public Date getDateTimeServer() {
        Date dateTimeServer = this.dateTimeServer;
        if (dateTimeServer == null) {
            throw new IllegalStateException(String.format("@NotNull method %s.%s must not return null", "resto/server/SystemEvent", "getDateTimeServer"));
        }
        return dateTimeServer;
    }

    public void setDateTimeServer(@org.jetbrains.annotations.NotNull Date dateTimeServer) {
        if (dateTimeServer == null) {
            throw new IllegalArgumentException(String.format("Argument for @NotNull parameter '%s' of %s.%s must not be null", "dateTimeServer", "resto/server/SystemEvent", "setDateTimeServer"));
        }
        // Null is rejected before DateUtils.copyDate runs, so copyDate only ever sees a real date
        // here.
        this.dateTimeServer = DateUtils.copyDate(dateTimeServer);
    }

    @org.jetbrains.annotations.NotNull
    public SystemEventType getEventType() {
        SystemEventType eventType = this.eventType;
        if (eventType == null) {
            throw new IllegalStateException(String.format("@NotNull method %s.%s must not return null", "resto/server/SystemEvent", "getEventType"));
        }
        return eventType;
    }

    public void setEventType(@org.jetbrains.annotations.NotNull SystemEventType eventType) {
        if (eventType == null) {
            throw new IllegalArgumentException(String.format("Argument for @NotNull parameter '%s' of %s.%s must not be null", "eventType", "resto/server/SystemEvent", "setEventType"));
        }
        this.eventType = eventType;
    }

    @org.jetbrains.annotations.NotNull
    public String getDescription() {
        String description = this.description;
        if (description == null) {
            throw new IllegalStateException(String.format("@NotNull method %s.%s must not return null", "resto/server/SystemEvent", "getDescription"));
        }
        return description;
    }

    public void setDescription(@org.jetbrains.annotations.NotNull String description) {
        if (description == null) {
            throw new IllegalArgumentException(String.format("Argument for @NotNull parameter '%s' of %s.%s must not be null", "description", "resto/server/SystemEvent", "setDescription"));
        }
        this.description = description;
    }

    @org.jetbrains.annotations.NotNull
    public ServerVolatileInfo getInfo() {
        ServerVolatileInfo info = this.info;
        if (info == null) {
            throw new IllegalStateException(String.format("@NotNull method %s.%s must not return null", "resto/server/SystemEvent", "getInfo"));
        }
        return info;
    }

    public void setInfo(@org.jetbrains.annotations.NotNull ServerVolatileInfo info) {
        if (info == null) {
            throw new IllegalArgumentException(String.format("Argument for @NotNull parameter '%s' of %s.%s must not be null", "info", "resto/server/SystemEvent", "setInfo"));
        }
        this.info = info;
    }

    @org.jetbrains.annotations.NotNull
    public ServerFingerPrintsInfo getOwner() {
        ServerFingerPrintsInfo owner = this.owner;
        if (owner == null) {
            throw new IllegalStateException(String.format("@NotNull method %s.%s must not return null", "resto/server/SystemEvent", "getOwner"));
        }
        return owner;
    }

    public void setOwner(@org.jetbrains.annotations.NotNull ServerFingerPrintsInfo owner) {
        if (owner == null) {
            throw new IllegalArgumentException(String.format("Argument for @NotNull parameter '%s' of %s.%s must not be null", "owner", "resto/server/SystemEvent", "setOwner"));
        }
        this.owner = owner;
    }
}

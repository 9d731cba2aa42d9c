/*
 * Holds one department's synchronization state as a root-cached persisted entity: a status, the
 * last send and receive dates and errors, a revision range and an entity count. Every setter
 * places its assignment between updating() and update(), and new setters should keep that pair.
 * setStatus does nothing when the status is unchanged. tryReplaceStatus first filters a candidate
 * through the status priority rule. Dates pass through DateUtils.copyDate on the way in, while the
 * getters return the stored fields directly.
 */
package resto.chain.monitoring;

import java.util.Date;

import org.hibernate.validator.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.chain.corporation.DepartmentEntity;
import resto.db.ConstructorWithoutArgs;
import resto.db.DataClass;
import resto.db.DefaultNull;
import resto.db.DefaultNumber;
import resto.db.Guid;
import resto.db.PersistedEntity;
import resto.db.RootCachedEntity;
import resto.db.Updatable;
import resto.db.loaders.PersistedEntityLoader;
import resto.utils.DateUtils;
import resto.utils.log4j.RestoLogger;

@RootCachedEntity(
    /** Loader создает сущность с нулевыми аттрибутами */
    loader = PersistedEntityLoader.class
)
@DataClass
public class SynchroEntity extends PersistedEntity {
    private static final RestoLogger LOG = RestoLogger.getLogger();

    /**
     * Required. SyncroEntityDao uses it as the index key, and setStatus reads it for its trace
     * message.
     */
    @Updatable
    @NotNull
    @org.jetbrains.annotations.NotNull
    private DepartmentEntity department;

    @Updatable
    @NotNull
    @org.jetbrains.annotations.NotNull
    private SynchroEntityStatus status;

    /**
     * Stays null until a send is recorded; SyncroEntityDao creates new entries with both dates
     * null.
     */
    @Updatable
    @Nullable
    private Date lastSendDate;

    @Updatable
    @Nullable
    private Date lastReceiveDate;

    /**
     * The constructor does not take this value, so a new entity starts with null here and in
     * lastReceiveError.
     */
    @DefaultNull
    @Nullable
    private String lastSendError;

    @DefaultNull
    @Nullable
    private String lastReceiveError;

    /**
     * The constructor does not set the revision bounds or the entity count, so they start at 0;
     * the setters store any int as given.
     */
    @DefaultNumber(0)
    private int revisionFrom;

    @DefaultNumber(0)
    private int revisionTo;

    @DefaultNumber(0)
    private int entitiesCount;

    /** Конструктор требуется для Entity */
    @ConstructorWithoutArgs
    protected SynchroEntity() {
    }

    /**
     * Takes the required department and status; the errors, revisions and count keep their
     * defaults.
     */
    public SynchroEntity(
            Guid id,
            @org.jetbrains.annotations.NotNull DepartmentEntity department,
            @org.jetbrains.annotations.NotNull SynchroEntityStatus status,
            @Nullable Date lastSendDate,
            @Nullable Date lastReceiveDate) {
        super(id);
        this.department = department;
        this.status = status;
        this.lastSendDate = DateUtils.copyDate(lastSendDate);
        this.lastReceiveDate = DateUtils.copyDate(lastReceiveDate);
    }

    @org.jetbrains.annotations.NotNull
    public DepartmentEntity getDepartment() {
        return department;
    }

    public void setDepartment(@org.jetbrains.annotations.NotNull DepartmentEntity department) {
        updating();
        this.department = department;
        update();
    }

    @org.jetbrains.annotations.NotNull
    public SynchroEntityStatus getStatus() {
        return status;
    }

    public void setStatus(@org.jetbrains.annotations.NotNull SynchroEntityStatus status) {
        // Enum identity check: an equal status skips the logging and both update calls, leaving
        // the entity untouched.
        if (this.status != status) {
            // The guard keeps the format arguments, including department.getName(), from being
            // evaluated when trace logging is off.
            if (LOG.isTraceEnabled()) {
                LOG.trace.format("changing '%s' status from %s to %s", department.getName(), this.status, status);
            }
            updating();
            this.status = status;
            update();
        }
    }

    public void tryReplaceStatus(@org.jetbrains.annotations.NotNull SynchroEntityStatus newStatus) {
        // SynchroEntityStatus.tryReplaceWith lets the candidate win when its priority is at least
        // the current one. Example: a current FAILED (1) with candidate NODATA (0) stays FAILED. A
        // current SUCCESS (0) with FORCED (1) becomes FORCED. SUCCESS with NODATA, both priority
        // 0, becomes NODATA.
        setStatus(status.tryReplaceWith(newStatus));
    }

    @Nullable
    public Date getLastSendDate() {
        return lastSendDate;
    }

    public void setLastSendDate(Date lastSendDate) {
        updating();
        this.lastSendDate = DateUtils.copyDate(lastSendDate);
        update();
    }

    @Nullable
    public Date getLastReceiveDate() {
        return lastReceiveDate;
    }

    public void setLastReceiveDate(Date lastReceiveDate) {
        updating();
        this.lastReceiveDate = DateUtils.copyDate(lastReceiveDate);
        update();
    }

    @Nullable
    public String getLastReceiveError() {
        return lastReceiveError;
    }

    public void setLastReceiveError(@Nullable String lastReceiveError) {
        updating();
        this.lastReceiveError = lastReceiveError;
        update();
    }

    @Nullable
    public String getLastSendError() {
        return lastSendError;
    }

    public void setLastSendError(@Nullable String lastSendError) {
        updating();
        this.lastSendError = lastSendError;
        update();
    }

    public int getRevisionFrom() {
        return revisionFrom;
    }

    public void setRevisionFrom(int revisionFrom) {
        updating();
        this.revisionFrom = revisionFrom;
        update();
    }

    public int getRevisionTo() {
        return revisionTo;
    }

    public void setRevisionTo(int revisionTo) {
        updating();
        this.revisionTo = revisionTo;
        update();
    }

    public int getEntitiesCount() {
        return entitiesCount;
    }

    public void setEntitiesCount(int entitiesCount) {
        updating();
        this.entitiesCount = entitiesCount;
        update();
    }
}

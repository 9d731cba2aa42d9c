/*
 * Persists and caches one terminal's data-exchange record: its reported version, last activity,
 * the date and revision of its entity update, the outcome and timing of queue imports, the pending
 * queue count and its currently open sessions. The terminal is fixed at construction and stored
 * through ReferenceEntityType. Each setter except setCurrentSessions places its assignment between
 * the updating() and update() calls inherited from CachedEntity, and keeps that order. The session
 * list goes into a single column, serialized as XML by XMLSerializableType using the className and
 * fieldName parameters.
 */
package resto.front.upgrade.report;

import java.time.LocalDateTime;
import java.util.List;

import javax.persistence.Entity;

import org.hibernate.annotations.AccessType;
import org.hibernate.annotations.Parameter;
import org.hibernate.annotations.Type;
import org.hibernate.validator.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.db.CachedEntity;
import resto.db.ConstructorWithoutArgs;
import resto.db.Guid;
import resto.db.RootCachedEntity;
import resto.db.loaders.CachingHibernateEntityLoader;
import resto.devices.Terminal;
import resto.front.CafeSessionProperties;

/**
 * Состояние обмена данными терминала
 */
@Entity
@RootCachedEntity(loader = CachingHibernateEntityLoader.class)
@AccessType(value = "field")
public class TerminalExchangeState extends CachedEntity {

    /**
     * Final, so it can be set only in a constructor, and it never changes for a given record.
     */
    @NotNull
    @Type(type = "resto.db.hibernate.type.ReferenceEntityType")
    @org.jetbrains.annotations.NotNull
    private final Terminal terminal;

    /**
     * Stays null until a version is set.
     */
    @Nullable
    private String terminalVersion;

    /**
     * Null until the first call to setLastActivityDate. That setter takes only non-null values, so
     * once set this field cannot be cleared through it.
     */
    @Type(type="resto.db.hibernate.type.LocalDateTimeType")
    @Nullable
    private LocalDateTime lastActivityDate;

    @Type(type="resto.db.hibernate.type.LocalDateTimeType")
    @Nullable
    private LocalDateTime entitiesUpdateDate;

    /**
     * A primitive int, so it reads 0 before any revision is set.
     */
    private int entitiesUpdateRevision;

    /** Последний момент успешной загрузки */
    @Type(type="resto.db.hibernate.type.LocalDateTimeType")
    @Nullable
    private LocalDateTime queueImportSuccessDate;

    /** Последний момент импорта очереди */
    @Type(type="resto.db.hibernate.type.LocalDateTimeType")
    @Nullable
    private LocalDateTime queueImportLastDate;

    /** Сообщение об ошибке импорта */
    @Type(type = "text")
    @Nullable
    private String queueImportErrorMessage;

    /** Стектрейс ошибки импорта */
    @Type(type = "text")
    @Nullable
    private String queueImportErrorStacktrace;

    /**
     * Количество ожидающих импорта элементов очереди
     */
    @Nullable
    private Integer queuePendingCount;

    /**
     * Информация о текущих открытых сменах терминала
     */
    @Type(type = "resto.db.hibernate.type.XMLSerializableType",
            parameters = {
                    @Parameter(name = "className", value = "TerminalExchangeState"),
                    @Parameter(name = "fieldName", value = "currentSessions")})
    @Nullable
    private List<CafeSessionProperties> currentSessions;


    /**
     * Java requires the final terminal field to be assigned, so this sets it to null. The other
     * fields keep their defaults.
     */
    @ConstructorWithoutArgs
    @SuppressWarnings("unused")
    protected TerminalExchangeState() {
        terminal = null;
    }

    /**
     * Passes the id to CachedEntity and binds the record to its terminal for good.
     */
    public TerminalExchangeState(@org.jetbrains.annotations.NotNull Guid id,
            @org.jetbrains.annotations.NotNull Terminal terminal) {
        super(id);
        this.terminal = terminal;
    }

    /**
     * Returns 0 for every instance.
     */
    public int getItemsCount() {
        return 0;
    }

    @org.jetbrains.annotations.NotNull
    public Terminal getTerminal() {
        return terminal;
    }

    @Nullable
    public String getTerminalVersion() {
        return terminalVersion;
    }

    public void setTerminalVersion(@Nullable String terminalVersion) {
        // The CachedEntity updating() call comes before the change and update() comes after it.
        // Keep the assignment between them, as each bracketed setter below does.
        updating();
        this.terminalVersion = terminalVersion;
        update();
    }

    @Nullable
    public LocalDateTime getLastActivityDate() {
        return lastActivityDate;
    }

    /**
     * Accepts only a non-null date, unlike the other date setters.
     */
    public void setLastActivityDate(@org.jetbrains.annotations.NotNull LocalDateTime lastActivityDate) {
        updating();
        this.lastActivityDate = lastActivityDate;
        update();
    }

    @Nullable
    public LocalDateTime getEntitiesUpdateDate() {
        return entitiesUpdateDate;
    }

    public void setEntitiesUpdateDate(@Nullable LocalDateTime entitiesUpdateDate) {
        updating();
        this.entitiesUpdateDate = entitiesUpdateDate;
        update();
    }

    public int getEntitiesUpdateRevision() {
        return entitiesUpdateRevision;
    }

    /**
     * Stores any int, including negative values, without checking it against the current revision.
     */
    public void setEntitiesUpdateRevision(int entitiesUpdateRevision) {
        updating();
        this.entitiesUpdateRevision = entitiesUpdateRevision;
        update();
    }

    /**
     * Последний момент успешной загрузки
     */
    @Nullable
    public LocalDateTime getQueueImportSuccessDate() {
        return queueImportSuccessDate;
    }

    /**
     * Последний момент успешной загрузки
     */
    public void setQueueImportSuccessDate(@Nullable LocalDateTime queueImportSuccessDate) {
        // Same updating()/update() bracket as the other setters. A null value is allowed.
        updating();
        this.queueImportSuccessDate = queueImportSuccessDate;
        update();
    }

    /**
     * Последний момент импорта очереди
     */
    @Nullable
    public LocalDateTime getQueueImportLastDate() {
        return queueImportLastDate;
    }

    /**
     * Последний момент импорта очереди
     */
    public void setQueueImportLastDate(@Nullable LocalDateTime queueImportLastDate) {
        updating();
        this.queueImportLastDate = queueImportLastDate;
        update();
    }

    /** Сообщение об ошибке импорта */
    @Nullable
    public String getQueueImportErrorMessage() {
        return queueImportErrorMessage;
    }

    /** Сообщение об ошибке импорта */
    public void setQueueImportErrorMessage(@Nullable String queueImportErrorMessage) {
        // Stores the message text as given. Both the message and the stack trace use the "text"
        // column type.
        updating();
        this.queueImportErrorMessage = queueImportErrorMessage;
        update();
    }

    /** Стектрейс ошибки импорта */
    @Nullable
    public String getQueueImportErrorStacktrace() {
        return queueImportErrorStacktrace;
    }

    /** Стектрейс ошибки импорта */
    public void setQueueImportErrorStacktrace(@Nullable String queueImportErrorStacktrace) {
        updating();
        this.queueImportErrorStacktrace = queueImportErrorStacktrace;
        update();
    }

    public @Nullable Integer getQueuePendingCount() {
        return queuePendingCount;
    }

    /** Количество ожидающих импорта элементов очереди */
    public void setQueuePendingCount(@Nullable Integer queuePendingCount) {
        // Null is allowed and is stored as is, distinct from a count of 0.
        updating();
        this.queuePendingCount = queuePendingCount;
        update();
    }

    @Nullable
    public List<CafeSessionProperties> getCurrentSessions() {
        return currentSessions;
    }

    /**
     * Assigns the list directly, without the updating()/update() bracket the other setters use,
     * and keeps the caller's list itself.
     */
    public void setCurrentSessions(@Nullable List<CafeSessionProperties> currentSessions) {
        this.currentSessions = currentSessions;
    }

    @Override
    protected String toStringOverride() {
        // Appends only the terminal and the last queue import date to the base CachedEntity text.
        return String.format("%s {terminal=%s, queueImportLastDate=%s}", super.toStringOverride(), terminal, queueImportLastDate);
    }
}

/*
 * Persists and caches a terminal's upgrade readiness: a status value, the time the state was
 * received, an optional target version, a settings revision and a list of check results. The
 * status is stored as its enum name in a column sized by TerminalUpgradeStatus.MAX_LENGTH, and
 * that enum rejects any constant name longer than the limit when the enum is initialized. The
 * check results go into one column, serialized as XML. Unlike TerminalExchangeState, the setters
 * here assign their values directly, with no updating()/update() calls. The only constructor is
 * the protected no-arg one.
 */
package resto.front.upgrade.report;

import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;

import org.hibernate.annotations.AccessType;
import org.hibernate.annotations.Parameter;
import org.hibernate.annotations.Type;
import org.hibernate.validator.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.db.CachedEntity;
import resto.db.ConstructorWithoutArgs;
import resto.db.RootCachedEntity;
import resto.db.loaders.CachingHibernateEntityLoader;
import resto.devices.Terminal;
import resto.utils.collect.CollectionsUtil;
import resto.watchdog.CheckResult;

@Entity
@AccessType(value = "field")
@RootCachedEntity(loader = CachingHibernateEntityLoader.class)
public class TerminalUpgradeState extends CachedEntity {

    /**
     * Final and stored through ReferenceEntityType. Only the no-arg constructor assigns it, and
     * that constructor sets it to null.
     */
    @NotNull
    @Type(type = "resto.db.hibernate.type.ReferenceEntityType")
    @org.jetbrains.annotations.NotNull
    private final Terminal terminal;

    /** Статус обновления терминала */
    @Column(length = TerminalUpgradeStatus.MAX_LENGTH)
    @Enumerated(EnumType.STRING)
    @NotNull
    @org.jetbrains.annotations.NotNull
    private TerminalUpgradeStatus status;

    /** Дата получения состояния */
    @Type(type = "resto.db.hibernate.type.LocalDateTimeType")
    @NotNull
    @org.jetbrains.annotations.NotNull
    private LocalDateTime dateReceived;

    /** Целевая версия обновления */
    @Nullable
    private String targetVersion;

    /** Ревизия настроек */
    private int revisionSettings;

    /**
     * Результаты проверок
     */
    @Type(type = "resto.db.hibernate.type.XMLSerializableType",
            parameters = {
                    @Parameter(name = "className", value = "TerminalUpgradeState"),
                    @Parameter(name = "fieldName", value = "checkResults")})
    @NotNull
    @org.jetbrains.annotations.NotNull
    private List<CheckResult> checkResults = new ArrayList<>();

    /**
     * Sets the three non-null fields to null. The field initializer still gives checkResults an
     * empty ArrayList, and revisionSettings starts at 0.
     */
    @ConstructorWithoutArgs
    @SuppressWarnings("unused")
    protected TerminalUpgradeState() {
        terminal = null;
        dateReceived = null;
        status = null;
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

    @org.jetbrains.annotations.NotNull
    public TerminalUpgradeStatus getStatus() {
        return status;
    }

    /**
     * Assigns the status without a null check. Any non-null value fits the column, because the
     * enum caps its names at MAX_LENGTH.
     */
    public void setStatus(@org.jetbrains.annotations.NotNull TerminalUpgradeStatus status) {
        this.status = status;
    }

    @org.jetbrains.annotations.NotNull
    public LocalDateTime getDateReceived() {
        return dateReceived;
    }

    public void setDateReceived(@org.jetbrains.annotations.NotNull LocalDateTime dateReceived) {
        this.dateReceived = dateReceived;
    }

    @Nullable
    public String getTargetVersion() {
        return targetVersion;
    }

    public void setTargetVersion(@Nullable String targetVersion) {
        this.targetVersion = targetVersion;
    }

    public int getRevisionSettings() {
        return revisionSettings;
    }

    public void setRevisionSettings(int revisionSettings) {
        this.revisionSettings = revisionSettings;
    }

    @org.jetbrains.annotations.NotNull
    public List<CheckResult> getCheckResults() {
        // Returns the held list itself, so adding results to it changes this entity.
        return checkResults;
    }

    public void setCheckResults(@org.jetbrains.annotations.NotNull List<CheckResult> checkResults) {
        // Keeps the caller's list rather than a copy, and replaces the initial empty list.
        this.checkResults = checkResults;
    }

    @Override
    protected String toStringOverride() {
        // Logs only the count of check results, taken through CollectionsUtil.tryGetSize, rather
        // than their contents.
        return String.format("%s {%s, terminal=%s, checkResults=%d, dateReceived=%s}",
                super.toStringOverride(), status, terminal, CollectionsUtil.tryGetSize(checkResults), dateReceived);
    }
}

/*
 * Holds the persisted upgrade settings: which version to upgrade to, the time window, the expected
 * duration, the download interval, the files to download and the quorum rules. Every setter places
 * its assignment between updating() and update(). validate reports interval and range errors to a
 * ValidationInfo without changing any field. isTargetVersionMatches decides whether a given
 * Version is the one these settings aim at.
 */
package resto.front.upgrade.settings;

import java.time.LocalDateTime;

import org.hibernate.validator.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.Version;
import resto.db.ConstructorWithoutArgs;
import resto.db.Guid;
import resto.db.PersistedEntity;
import resto.db.RootCachedEntity;
import resto.db.Updatable;
import resto.db.loaders.PersistedEntityLoader;
import resto.server.VersionPart;
import resto.utils.time.LocalTimeInterval;
import resto.validate.Validatable;
import resto.validate.ValidationInfo;

@RootCachedEntity(loader = PersistedEntityLoader.class)
public class ServerUpgradeSettings extends PersistedEntity implements Validatable {
    /**
     * Версия, на которую сервер переключится (в формате Version.fromLongDescription).
     * NULL = подходит любая версия.
     */
    @Updatable
    @Nullable
    private String targetVersion;
    /** Интервал [dateTimeFrom, dateTimeTo): обе границы заданы, либо обе null */
    @Updatable
    @Nullable
    private LocalDateTime dateTimeFrom;
    /**
     * Must be null exactly when dateTimeFrom is null; validate flags one bound set without the
     * other. A value equal to dateTimeFrom passes and gives an empty half-open interval.
     */
    @Updatable
    @Nullable
    private LocalDateTime dateTimeTo;
    /** Время на обновление в секундах */
    @Updatable
    private int expectedServerUpgradeDurationSeconds;
    /**
     * Nullable and not checked by validate; the downloads field below starts as an empty batch
     * rather than null.
     */
    @Updatable
    @Nullable
    private LocalTimeInterval downloadInterval;
    /** Файлы для загрузки */
    @Updatable
    @NotNull
    @org.jetbrains.annotations.NotNull
    private FileDownloadBatch downloads = new FileDownloadBatch();
    /** Процент проголосовавших серверов, который считается кворумом (0..100). */
    @Updatable
    private int quorumPercentCommon;
    /** Считать раб.место || сервер просроченным и проголосовшим, если он был не в сети N дней */
    @Updatable
    private int quorumIgnoreOfflineDays;
    /** Считать сервер проголосовшим, если он был в сети хоть раз за X секунд */
    @Updatable
    private int quorumRequireOnlineSeconds;

    /**
     * Leaves every field at its default: null references, zero ints and an empty downloads batch,
     * so quorumPercentCommon starts at 0, which validate accepts.
     */
    @ConstructorWithoutArgs
    protected ServerUpgradeSettings() {
    }

    public ServerUpgradeSettings(Guid id) {
        super(id);
    }

    @Override
    public void validate(@org.jetbrains.annotations.NotNull ValidationInfo info) {
        // XOR is true when exactly one bound is null; for example, from set and to null reports an
        // error, while both null or both set pass this check.
        if (dateTimeFrom == null ^ dateTimeTo == null) {
            info.error(String.format("Interval [dateTimeFrom, dateTimeTo) must be finite or null: [%s, %s)", dateTimeFrom, dateTimeTo));
        }
        if (dateTimeFrom != null && dateTimeTo != null) {
            // Only a strictly later start fails; a start equal to the end is accepted.
            if (dateTimeFrom.isAfter(dateTimeTo)) {
                info.error(String.format("dateTimeFrom must be before dateTimeTo: [%s, %s)", dateTimeFrom, dateTimeTo));
            }
        }
        // Both bounds are inclusive: 0 and 100 pass, while -1 or 101 reports an error. The other
        // int fields get no range check here.
        if (quorumPercentCommon < 0 || quorumPercentCommon > 100) {
            info.error(String.format("quorumPercentCommon must be in range [0..100]: %d", quorumPercentCommon));
        }
    }

    public boolean isTargetVersionMatches(@org.jetbrains.annotations.NotNull Version version) {
        if (targetVersion == null) {
            return true;
        }
        // The string is parsed on every call; validate neither parses nor checks it.
        Version theTargetVersion = Version.fromLongDescription(targetVersion);
        // Matches if the versions are equal down to the TIMESTAMP part, or if the target's build
        // time is zero millis and they are equal down to REVISION. Because && binds tighter than
        // ||, the zero check guards only the second comparison. For example, a target with build
        // time 0 matches any version with the same revision, whatever its timestamp.
        return theTargetVersion.compareTo(version, VersionPart.TIMESTAMP) == 0
                // версия без timestamp сравнивается только до ревизии
                || theTargetVersion.getBuildTime().getMillis() == 0
                && theTargetVersion.compareTo(version, VersionPart.REVISION) == 0;
    }

    @Nullable
    public String getTargetVersion() {
        return targetVersion;
    }

    /**
     * Each setter calls updating() before and update() after the assignment; keep that order in
     * new setters so the change sits between the two calls.
     */
    public void setTargetVersion(@Nullable String targetVersion) {
        updating();
        this.targetVersion = targetVersion;
        update();
    }

    @Nullable
    public LocalDateTime getDateTimeFrom() {
        return dateTimeFrom;
    }

    public void setDateTimeFrom(@Nullable LocalDateTime dateTimeFrom) {
        updating();
        this.dateTimeFrom = dateTimeFrom;
        update();
    }

    @Nullable
    public LocalDateTime getDateTimeTo() {
        return dateTimeTo;
    }

    public void setDateTimeTo(@Nullable LocalDateTime dateTimeTo) {
        updating();
        this.dateTimeTo = dateTimeTo;
        update();
    }

    public int getExpectedServerUpgradeDurationSeconds() {
        return expectedServerUpgradeDurationSeconds;
    }

    public void setExpectedServerUpgradeDurationSeconds(int expectedServerUpgradeDurationSeconds) {
        updating();
        this.expectedServerUpgradeDurationSeconds = expectedServerUpgradeDurationSeconds;
        update();
    }

    @Nullable
    public LocalTimeInterval getDownloadInterval() {
        return downloadInterval;
    }

    public void setDownloadInterval(@Nullable LocalTimeInterval downloadInterval) {
        updating();
        this.downloadInterval = downloadInterval;
        update();
    }

    @org.jetbrains.annotations.NotNull
    public FileDownloadBatch getDownloads() { return downloads; }

    /**
     * Replaces the whole batch; changes made through getDownloads().getFiles() alter the current
     * batch without passing through updating() and update().
     */
    public void setDownloads(@org.jetbrains.annotations.NotNull FileDownloadBatch downloads) {
        updating();
        this.downloads = downloads;
        update();
    }

    public int getQuorumPercentCommon() {
        return quorumPercentCommon;
    }

    public void setQuorumPercentCommon(int quorumPercentCommon) {
        updating();
        this.quorumPercentCommon = quorumPercentCommon;
        update();
    }

    public int getQuorumIgnoreOfflineDays() {
        return quorumIgnoreOfflineDays;
    }

    public void setQuorumIgnoreOfflineDays(int quorumIgnoreOfflineDays) {
        updating();
        this.quorumIgnoreOfflineDays = quorumIgnoreOfflineDays;
        update();
    }

    public int getQuorumRequireOnlineSeconds() {
        return quorumRequireOnlineSeconds;
    }

    public void setQuorumRequireOnlineSeconds(int quorumRequireOnlineSeconds) {
        updating();
        this.quorumRequireOnlineSeconds = quorumRequireOnlineSeconds;
        update();
    }

    @Override
    protected String toStringOverride() {
        // Only the version, the time window and the downloads appear; the duration, download
        // interval and quorum fields are omitted.
        return String.format("%s {targetVersion=%s, dateTime=%s..%s, %s}", super.toStringOverride(), targetVersion, dateTimeFrom, dateTimeTo, downloads);
    }
}

package resto.db.maintenance.backup.settings;

import com.google.common.collect.Ordering;

import java.io.File;
import java.util.Date;

import org.jetbrains.annotations.Nullable;

import resto.db.DataClassEntityField;
import resto.db.maintenance.backup.DatabaseBackupType;
import resto.utils.DateUtils;

/**
 * Состояние инкрементального резервного копирования: каталог резервных копий и даты последних копий каждого типа.
 */
@DataClassEntityField
public class IncrementalBackupState {
    /** Путь к каталогу резервных копий */
    private String backupDirectoryPath;
    /** Дата и время последней полной резервной копии */
    @Nullable
    private Date fullBackupDate;
    /** Дата и время последней разностной резервной копии */
    @Nullable
    private Date lastDiffBackupDate;
    /** Дата и время последней log-резервной копии */
    @Nullable
    private Date lastLogBackupDate;

    public IncrementalBackupState() {
        super();
    }

    public IncrementalBackupState(String backupDirectoryPath) {
        super();
        this.backupDirectoryPath = backupDirectoryPath;
    }

    @Nullable
    public File getBackupDirectory() {
        return (backupDirectoryPath != null) ? new File(backupDirectoryPath) : null;
    }

    public String getBackupDirectoryPath() {
        return backupDirectoryPath;
    }

    public void setBackupDirectoryPath(String backupDirectoryPath) {
        this.backupDirectoryPath = backupDirectoryPath;
    }

    /** @return дата/время последней полной резервной копии */
    @Nullable
    public Date getFullBackupDate() {
        return fullBackupDate;
    }

    public void setFullBackupDate(@Nullable Date fullBackupDate) {
        // The date is stored as a copy, so later changes to the caller's Date object do not change
        // this state.
        this.fullBackupDate = DateUtils.copyDate(fullBackupDate);
    }

    /** @return дата/время последней разностной резервной копии или null если полной копии еще не было */
    @Nullable
    public Date getLastDiffBackupDate() {
        if (fullBackupDate == null)
            return null;
        // A full backup newer than the last differential one takes its place, because nullsFirst
        // treats a missing differential date as the oldest value.
        return Ordering.natural().nullsFirst().max(fullBackupDate, lastDiffBackupDate);
    }

    public void setLastDiffBackupDate(@Nullable Date lastDiffBackupDate) {
        this.lastDiffBackupDate = DateUtils.copyDate(lastDiffBackupDate);
    }

    /** @return дата/время журнальной резервной копии или null если полной копии еще не было */
    @Nullable
    public Date getLastLogBackupDate() {
        // This value builds on the differential date, which already includes the full backup date.
        // The result is the newest of the full, differential and log dates, or null if there has
        // been no full backup yet.
        Date lastFullOrIncrementalBackup = getLastDiffBackupDate ();
        if (lastFullOrIncrementalBackup == null)
            return null;
        return Ordering.natural().nullsFirst().max(lastFullOrIncrementalBackup, lastLogBackupDate);
    }

    public void setLastLogBackupDate(@Nullable Date lastLogBackupDate) {
        this.lastLogBackupDate = DateUtils.copyDate(lastLogBackupDate);
    }

    /** Обновляет дату резервного копирования нужного типа */
    public void updateLastBackupDate(Date backupDate, DatabaseBackupType backupType) {
        // LOG_TAIL backups are recorded in the same field as LOG backups. Any other backup type is
        // ignored.
        switch (backupType) {
            case DATABASE:
                setFullBackupDate(backupDate);
                break;
            case DATABASE_DIFFERENTIAL:
                setLastDiffBackupDate(backupDate);
                break;
            case LOG:
            case LOG_TAIL:
                setLastLogBackupDate(backupDate);
                break;
        }
    }

    /** Возвращает дату самого свежего резервного копирования нужного типа */
    @Nullable
    public Date getLastBackupDate(DatabaseBackupType backupType) {
        switch (backupType) {
            case DATABASE:
                return getFullBackupDate();
            case DATABASE_DIFFERENTIAL:
                return getLastDiffBackupDate();
            case LOG:
            case LOG_TAIL:
                return getLastLogBackupDate();
            // Backup types not listed here have no recorded date.
            default:
                return null;
        }
    }
}

/*
 * Persisted database-maintenance settings, stored as an entity field: the incremental backup
 * schedule and chain state, how many backups to keep, whether to rebuild indexes and clear logs,
 * and when events were last purged. The older timer-style fields (schedule, backupTime, dayOfWeek)
 * keep their defaults and deprecated accessors beside the incremental ones. Plain getters and
 * setters are the only access, and none of them checks the values it receives.
 */
package resto.db.maintenance;

import java.util.Date;

import org.jetbrains.annotations.NotNull;

import resto.db.DataClassEntityField;
import resto.db.DefaultBool;
import resto.db.DefaultNull;
import resto.db.ObsoleteFields;
import resto.db.OldName;
import resto.db.maintenance.backup.settings.IncrementalBackupSchedule;
import resto.db.maintenance.backup.settings.IncrementalBackupState;
import resto.utils.DateUtils;
import resto.utils.DayTime;

@DataClassEntityField
@ObsoleteFields({
    "eventsDaysToStore"
})
public class BackupSettings {
    /** Настройки расписания инкрементальных бэкапов */
    @DefaultNull
    private IncrementalBackupSchedule backupSchedule = new IncrementalBackupSchedule();

    /** Текущее состояние цепочки инкрементальных бэкапов */
    @DefaultNull
    private IncrementalBackupState backupState = new IncrementalBackupState();

    // Null until a purge time is set. The setter passes the date through DateUtils.copyDate before
    // storing it, and the getter returns the stored reference.
    @DefaultNull
    private Date lastEventsPurge;

    // The deprecated timer fields default to a daily backup at 08:00, with dayOfWeek at 0.
    @Deprecated
    private BackupTimerSchedule schedule = BackupTimerSchedule.ONE_PER_DAY;

    @Deprecated
    private DayTime backupTime = DayTime.parse("08:00");

    @OldName("DayOfWeek")
    @Deprecated
    private int dayOfWeek = 0;

    /**
     * Количество сохранённых бэкапов.
     */
    private int numberOfBackups = 5;

    // Index rebuilding defaults to on and log clearing to off. Only clearLogs carries
    // @DefaultBool(false).
    private boolean rebuildIndexes = true;

    @DefaultBool(false)
    private boolean clearLogs = false;

    @Deprecated
    public BackupTimerSchedule getSchedule() {
        return schedule;
    }

    @Deprecated
    public void setSchedule(BackupTimerSchedule schedule) {
        this.schedule = schedule;
    }

    @Deprecated
    public DayTime getBackupTime() {
        return backupTime;
    }

    @Deprecated
    public void setBackupTime(DayTime backupTime) {
        this.backupTime = backupTime;
    }

    @Deprecated
    public int getDayOfWeek() {
        return dayOfWeek;
    }

    @Deprecated
    public void setDayOfWeek(int dayOfWeek) {
        this.dayOfWeek = dayOfWeek;
    }

    // There is no range check, so a zero or negative count is stored exactly as given.
    public int getNumberOfBackups() {
        return numberOfBackups;
    }

    public void setNumberOfBackups(int numberOfBackups) {
        this.numberOfBackups = numberOfBackups;
    }

    public boolean isRebuildIndexes() {
        return rebuildIndexes;
    }

    public void setRebuildIndexes(boolean rebuildIndexes) {
        this.rebuildIndexes = rebuildIndexes;
    }

    public boolean isClearLogs() {
        return clearLogs;
    }

    public void setClearLogs(boolean clearLogs) {
        this.clearLogs = clearLogs;
    }

    public IncrementalBackupSchedule getBackupSchedule() {
        return backupSchedule;
    }

    // Both incremental objects start non-null, but their setters store whatever they receive.
    public void setBackupSchedule(IncrementalBackupSchedule backupSchedule) {
        this.backupSchedule = backupSchedule;
    }

    public @NotNull IncrementalBackupState getBackupState() {
        return backupState;
    }

    public void setBackupState(@NotNull IncrementalBackupState backupState) {
        this.backupState = backupState;
    }

    public Date getLastEventsPurge() {
        return lastEventsPurge;
    }

    public void setLastEventsPurge(Date lastEventsPurge) {
        this.lastEventsPurge = DateUtils.copyDate(lastEventsPurge);
    }
}

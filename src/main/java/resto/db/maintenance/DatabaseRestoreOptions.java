/*
 * Options for restoring from a backup: whether a restore may go ahead without tail logs (off by
 * default) and whether differential backups are used (on by default). Both are plain flags with no
 * checks.
 */
package resto.db.maintenance;

/** Класс настроек для восстановления из backup */
public class DatabaseRestoreOptions {

    private boolean allowRestoreWithoutTailLogs = false;

    // Использовать ли для восстановления разностные бэкапы
    private boolean useDifferentialBackup = true;

    public boolean isAllowRestoreWithoutTailLogs() {
        return allowRestoreWithoutTailLogs;
    }

    public void setAllowRestoreWithoutTailLogs(boolean allowRestoreWithoutTailLogs) {
        this.allowRestoreWithoutTailLogs = allowRestoreWithoutTailLogs;
    }

    public boolean isUseDifferentialBackup() {
        return useDifferentialBackup;
    }

    public void setUseDifferentialBackup(boolean useDifferentialBackup) {
        this.useDifferentialBackup = useDifferentialBackup;
    }
}

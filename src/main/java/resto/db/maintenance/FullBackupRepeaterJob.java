/*
 * Catches up on automatic full database backups. When autobackups are on and the schedule enables
 * full backups, it asks DatabaseTasksTimer to start a full backup at once in two cases. One is
 * when no full backup date is recorded and no automatic backup exists; the other is when the next
 * full backup, computed from the last one, is already past. It does nothing before the runtime has
 * started, without backup settings, or while a backup maintenance task is running.
 */
package resto.db.maintenance;

import java.util.Collections;
import java.util.Date;
import java.util.Map;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;

import resto.core.RestoServiceLocator;
import resto.core.RuntimeManager;
import resto.core.threadpool.BackgroundTaskTracker;
import resto.db.DatabaseTasksTimer;
import resto.db.maintenance.backup.DatabaseBackupType;
import resto.db.mssql.SqlBackupHelper;
import resto.util.schedule.TrackedScheduledJob;
import resto.utils.DateUtils;

public class FullBackupRepeaterJob extends TrackedScheduledJob
{
    private static final Logger LOG;

    public FullBackupRepeaterJob(@NotNull final BackgroundTaskTracker tracker) {
        super(tracker);
    }

    public void execute() {
        // Skips every run until the runtime reports it has started.
        if (!RestoServiceLocator.get(RuntimeManager.class).isStarted()) {
            return;
        }
        if (!SqlBackupHelper.isEnableAutobackups()) {
            return;
        }
        final BackupSettings backupSettings = SqlBackupHelper.getBackupSettings();
        if (backupSettings == null) {
            return;
        }
        if (backupSettings.getBackupSchedule() != null && backupSettings.getBackupSchedule().isFullBackupEnabled()) {
            // The running task type comes from DbMaintenanceTasks without taking its lock; a
            // backup in progress means a catch-up would only queue behind it.
            if (DbMaintenanceTasks.getTaskType() == DBMaintenanceTaskType.BACKUP) {
                return;
            }
            final Date fullBackupDate = backupSettings.getBackupState().getFullBackupDate();
            // With no recorded full backup date, only the list of automatic backups decides: if
            // any exist the job returns without scheduling.
            if (fullBackupDate == null) {
                final Map<String, DBBackupInfo> autoBackupsList = DbBackupCreator.getBackupsList(Collections.singletonList(BackupMode.AUTOMATIC));
                if (autoBackupsList.isEmpty()) {
                    if (FullBackupRepeaterJob.LOG.isInfoEnabled()) {
                        FullBackupRepeaterJob.LOG.info("No auto backup in directory. Run task for creating one.");
                    }
                    DatabaseTasksTimer.INSTANCE.scheduleNextBackupNow(DatabaseBackupType.DATABASE, false);
                }
                return;
            }
            // Example: if the last full backup was on day one and the schedule puts the next on
            // day two, a run on day three finds that date past and starts a backup now.
            final Date nextFullBackupDate = backupSettings.getBackupSchedule().getNextBackupSchedule(DatabaseBackupType.DATABASE, fullBackupDate);
            // A null next date, or one not yet reached, leaves the schedule alone.
            if (nextFullBackupDate != null && DateUtils.isBefore(nextFullBackupDate, new Date())) {
                if (FullBackupRepeaterJob.LOG.isInfoEnabled()) {
                    FullBackupRepeaterJob.LOG.info("Scheduled auto backup was not running. Run task for creating one.");
                }
                DatabaseTasksTimer.INSTANCE.scheduleNextBackupNow(DatabaseBackupType.DATABASE, false);
            }
        }
    }

    static {
        LOG = Logger.getLogger(FullBackupRepeaterJob.class);
    }
}

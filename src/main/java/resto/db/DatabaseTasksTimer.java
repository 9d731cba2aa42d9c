package resto.db;

import java.util.Date;
import java.util.Objects;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.TimeoutException;

import org.javatuples.Pair;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.joda.time.DateTime;

import resto.RestoProperties;
import resto.back.accounting.dao.TransactionsBalanceInitializer;
import resto.core.RestoServiceLocator;
import resto.core.TrackedTimerTask;
import resto.db.cleaning.events.EventsCleaner;
import resto.db.cleaning.images.SavedImageCleaner;
import resto.db.maintenance.BackupSettings;
import resto.db.maintenance.DbMaintenanceTasks;
import resto.db.maintenance.backup.DatabaseBackupType;
import resto.db.maintenance.backup.settings.IncrementalBackupSchedule;
import resto.db.mssql.SqlBackupHelper;
import resto.utils.log4j.RestoLogger;

/**
 * Singleton that schedules automatic backups, cleaning of obsolete data, transaction summarization
 * and courier-track purging on a single daemon Timer.
 */
public class DatabaseTasksTimer {

    private static final RestoLogger LOG = RestoLogger.getLogger();

    public static final DatabaseTasksTimer INSTANCE = new DatabaseTasksTimer();

    /** Максимальное время ожидания завершения задачи по обслуживанию БД перед запуском задачи на резервное копирование */
    public static final long DB_MAINTENANCE_WAIT_TIMEOUT = 60 * 60 * 1000L; // 1 hour

    /** Интервал построения саммарных транзакци в днях*/
    public static final int SUMMARIZE_TRANSACTIONS_INTERVAL = 7;

    /** Интервал удаления треков курьиров в днях */
    public static final int PURGE_COURIER_TRACKS_INTERVAL = 1;


    @Nullable
    private Timer timer;

    private final BackupTaskSchedule backupSchedule = new BackupTaskSchedule();

    // default value
    private boolean isScheduledBackupAtStart = false;

    public void scheduleBackupAtStart() {
        isScheduledBackupAtStart = true;
    }

    public void start() {
        if (isAutobackupEnabled()) {
            LOG.info("Starting database backup task");
            final String backupType = RestoServiceLocator.get(RestoProperties.class).getBackupAfterIndexRebuild();
            // A start-up backup is only scheduled when the configured type is not "NONE"; valueOf
            // throws if the type is not a DatabaseBackupType name. On this path, cleaning waits
            // for the backup task, whose flag is true.
            if (isScheduledBackupAtStart && !Objects.equals("NONE", backupType)) {
                // Запускаем задачу на резервное копирование через фиксированное короткое время
                backupSchedule.scheduleTask(new BackupTask(DatabaseBackupType.valueOf(backupType), true),
                        new Date(System.currentTimeMillis() + 3 * 60 * 1000L));
            } else {
                // при включённой настройке автобэкапа запускаем таймеры операций очистки
                // неактуальных данных после регулярной задачи на резервное копирование
                if (!scheduleNextBackup(true)) {
                    // запускаем таймеры операций очистки неактуальных данных при старте сервера, если
                    // следующая резервная копия не запланирована
                    EventsCleaner.getSingleton().executeOnServerStart();
                    // Without a scheduled backup to trigger it afterwards, cleaning runs straight
                    // away at start-up.
                    SavedImageCleaner.getSingleton().executeOnServerStart();
                }
            }
        } else {
            // запускаем таймеры операций очистки неактуальных данных при старте сервера, если
            // настройка автобэкапа выключена
            EventsCleaner.getSingleton().executeOnServerStart();
            SavedImageCleaner.getSingleton().executeOnServerStart();
        }
        // запускаем прочие задачи обслуживания БД, только если РМС запущена не в режиме "только чтение"
        if (RestoServiceLocator.get(RestoProperties.class).isDbWriteEnabled()) {
            LOG.info("Starting other database task threads");
            // планируем пересчёт саммаризации транзакций
            this.scheduleNextAccSummsPrecalculation();
            // Runs the first shrink synchronously on the calling thread; the task then schedules
            // the daily repeats itself.
            this.runAndScheduleLocationShrink();
        } else {
            LOG.info("Not starting other database task threads: read only mode");
        }
    }

    public void stop() {
        LOG.info("Stopping database backup timer");
        clearTimer();
    }

    /**
     * Запланировать следующую автоматическую резервную копию
     *
     * @param cleanEventsAfterBackup включить запуск задачи по очистке данных после ресервной копии
     * @return <b>true</b>, если следующая задача была запланирована (возможно, старая задача
     * была отменена); <b>false</b>, если следующая задача не запланирована (например, автобэкап выключен)
     */
    public boolean scheduleNextBackup(boolean cleanEventsAfterBackup) {
        // Every null along the settings chain means "nothing scheduled" and makes the method
        // return false without touching the existing task.
        if (!isAutobackupEnabled()) {
            return false;
        }

        final BackupSettings backupSettings = SqlBackupHelper.getBackupSettings();
        if (backupSettings == null) {
            return false;
        }

        final IncrementalBackupSchedule incrementalBackupSchedule = backupSettings.getBackupSchedule();
        if (incrementalBackupSchedule == null) {
            return false;
        }

        final Pair<DatabaseBackupType, Date> nextBackupSchedule =
                incrementalBackupSchedule.getNextBackupSchedule(backupSettings.getBackupState());
        if (nextBackupSchedule == null) {
            return false;
        }

        // Replaces any previously scheduled backup, so only one backup task is ever pending.
        backupSchedule.scheduleTask(
                new BackupTask(nextBackupSchedule.getValue0() , cleanEventsAfterBackup),
                nextBackupSchedule.getValue1());

        return true;
    }

    /**
     * Запланировать внеочередную автоматическую резервную копию БД (на основе регулярной или управляемую вручную)
     * @param backupType тип резервной копии
     * @param cleanEventsAfterBackup включить запуск задачи по очистке данных после резервной копии
     */
    public void scheduleNextBackupNow(DatabaseBackupType backupType, boolean cleanEventsAfterBackup) {
        if (!isAutobackupEnabled()) {
            return;
        }
         // Runs three minutes from now and replaces the pending regular backup; that backup is
         // scheduled again once this one finishes.
         backupSchedule.scheduleTask(new BackupTask(backupType , cleanEventsAfterBackup), new Date(System.currentTimeMillis() + 3 * 60 * 1000L));
    }

    // задача автоматического резервного копирования БД
    private class BackupTask extends TrackedTimerTask {

        private final DatabaseBackupType backupType;
        private final boolean runCleaningTasksAfterBackup;

        public BackupTask(DatabaseBackupType backupType, boolean runCleaningTasksAfterBackup) {
            this.backupType = backupType;
            this.runCleaningTasksAfterBackup = runCleaningTasksAfterBackup;
        }

        public void execute() {
            // Checked again at run time, because autobackup may have been switched off after the
            // task was scheduled.
            if (!DatabaseTasksTimer.isAutobackupEnabled()) {
                return;
            }
            LOG.info(String.format("Run backup task %s", this));
            final BackupSettings backupSettings = SqlBackupHelper.getBackupSettings();
            if (backupSettings == null) {
                return;
            }
            // Stays false when there is a timeout, an interruption or any other failure, so
            // cleaning runs only after a successful backup.
            boolean backupSucceeded = false; // флаг, указывающий были ли задачи обслуживания БД выполнены без ошибок.
            try {
                final Runnable task = createDbBackupTask(backupSettings, backupType);

                // An unsupported type returns early, but the finally block still schedules the
                // next backup.
                if (task == null) {
                    LOG.warn.format("Unsupported backup type: %s", backupType);
                    return;
                }
                DbMaintenanceTasks.tryRunDbMaintenanceTask(DB_MAINTENANCE_WAIT_TIMEOUT, task);
                backupSucceeded = true;
            } catch (InterruptedException e) {
                // прервали ожидание запуска
                LOG.warn.format(e, "Backup task was interrupted: %s", this);
            } catch (TimeoutException e) {
                // перехватываем исключение по вызову tryRunDbMaintenanceTask()
                LOG.warn.format(e,
                        "Unable to start backup task: another maintenance task is running (%s): %s",
                        DbMaintenanceTasks.getTaskType(),
                        this);
            } catch (Exception e) {
                LOG.error.format(e, "Failed to execute backup task: %s", this);
            } finally {
                if (runCleaningTasksAfterBackup) {
                    if (backupSucceeded) {
                        // очистка старых событий из таблиц в БД
                        EventsCleaner.getSingleton().executeOnServerStart();
                        // операция очистки каталога образов - запускаем после операции получения резервной копии БД
                        SavedImageCleaner.getSingleton().executeOnServerStart();
                    } else {
                        LOG.warn.format("Skipping cleaning tasks on server start because the automatic backup has not succeeded.");
                    }
                }
                // запланировать следующую автоматическую резервную копию независимо от результата разовой копии
                scheduleNextBackup(false);
            }
        }

        @Nullable
        private Runnable createDbBackupTask(@NotNull BackupSettings backupSettings, DatabaseBackupType type) {
            switch (type) {
                case DATABASE: {
                    return DbMaintenanceTasks.createFullDatabaseBackupTask(backupSettings.isRebuildIndexes());
                }
                case DATABASE_DIFFERENTIAL: {
                    return DbMaintenanceTasks.createPartiallyDatabaseBackupTask();
                }
                case LOG: {
                    return DbMaintenanceTasks.createLogBackupTask();
                }
                default: {
                    return null;
                }
            }
        }

        @Override
        public String toString() {
            return "BackupTask{" +
                    "backupType=" + backupType +
                    ", runCleaningTasksAfterBackup=" + runCleaningTasksAfterBackup +
                    '}';
        }
    }

    /**
     * Reschedules itself in finally, so an exception during summarization does not stop the weekly
     * cycle.
     */
    private class CalcAccTransTask extends TimerTask {
        @Override
        public void run() {
            try {
                TransactionsBalanceInitializer.calculateSummarizedTransactions();
            } catch (RuntimeException e) {
                LOG.error.format(e, "Failed to calculate summarized transactions");
            } finally {
                scheduleNextAccSummsPrecalculation();
            }
        }
    }

    private class CourierLocationShrinkTask extends TrackedTimerTask {

        public void execute() {
            try {
                CourierShrinkHelper.shrinkCourierLocations();
            } catch (RuntimeException e) {
                LOG.error.format(e, "Failed to shrink courier locations");
            } finally {
                scheduleNextCourierLocationShrink();
            }
        }
    }


    public void scheduleNextAccSummsPrecalculation() {
        final CalcAccTransTask calcAccTransTask = new CalcAccTransTask();
        // Midnight seven days ahead, not seven times 24 hours from now; for example, a run on the
        // 3rd at 15:00 lands on the 10th at 00:00.
        final Date nextTime = new DateTime().plusDays(SUMMARIZE_TRANSACTIONS_INTERVAL).withTime(0,0,0,0).toDate();
        getTimer().schedule(calcAccTransTask, nextTime);
    }

    private void runAndScheduleLocationShrink() {
        final CourierLocationShrinkTask calcAccTransTask = new CourierLocationShrinkTask();
        calcAccTransTask.run();
    }

    public void scheduleNextCourierLocationShrink() {
        final CourierLocationShrinkTask calcAccTransTask = new CourierLocationShrinkTask();
        // The next local midnight, so a purge started at 23:59 runs again one minute later.
        final Date nextTime = new DateTime().plusDays(PURGE_COURIER_TRACKS_INTERVAL).withTime(0,0,0,0).toDate();
        getTimer().schedule(calcAccTransTask, nextTime);
    }

    /** расписание регулярных задач автоматического резервного копирование */
    private class BackupTaskSchedule {
        private BackupTask currentScheduledTask = null;
        /**
         * Synchronized, because the timer thread and external callers can reschedule at the same
         * time. Cancelling a task that has already run does nothing.
         */
        public synchronized void scheduleTask(BackupTask task, Date date) {
            if (currentScheduledTask != null) {
                currentScheduledTask.cancel();
            }
            currentScheduledTask = task;
            getTimer().schedule(task, date);
            LOG.info(String.format("Scheduled %s at %s", task, date));
        }
    }

    /**
     * Created lazily and never synchronized; after stop() a new timer is created on the next use.
     */
    private Timer getTimer() {
        if (timer == null) {
            // daemon: не запрещать VM останавливаться
            timer = new Timer("DbBackup", true);
        }
        return timer;
    }

    private void clearTimer() {
        if (timer != null) {
            // Cancelling discards every pending task, including summarization and shrinking, and
            // none of them are rescheduled automatically.
            timer.cancel();
            timer = null;
        }
    }

    /**
     * Проверяет включен или выключен автобэкап
     * @return <b>true</b> - если включен или <b>false</b> - если выключен
     */
    public static boolean isAutobackupEnabled() {
        return SqlBackupHelper.isEnableAutobackups();
    }
}

/*
 * Runs database maintenance jobs one at a time behind a single lock owned by the INSTANCE
 * singleton. The jobs are event and image cleanup, backups, log and database shrinking, a SQL
 * Server restart and index rebuilds. Static factories build each job as a Runnable. Callers hand
 * it to runDbMaintenanceTask, which waits as long as needed, or to tryRunDbMaintenanceTask, which
 * gives up after a timeout in milliseconds. The jobs wrap their work in onStart and onStop, which
 * publish the current task type and drive the background task tracker. onStop sits in a finally
 * block, so the type goes back to NOTHING even when the work throws. Backup jobs also record their
 * last failure, or clear it on success, so other code can read it later.
 */
package resto.db.maintenance;

import java.sql.Connection;
import java.util.Date;
import java.util.Objects;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.DisplayableException;
import resto.RestoException;
import resto.RestoProperties;
import resto.core.RestoServiceLocator;
import resto.core.threadpool.BackgroundTaskTracker;
import resto.db.DbVendor;
import resto.db.EntityManager;
import resto.db.cleaning.events.CleanEventsSettings;
import resto.db.cleaning.events.EventsCleaner;
import resto.db.cleaning.images.SavedImageCleaner;
import resto.db.maintenance.backup.DatabaseBackupType;
import resto.db.mssql.SQLServerConnectionProperties;
import resto.db.mssql.SqlBackupHelper;
import resto.db.mssql.SqlServerHelper;
import resto.localization.generated.RestoServerErrors;
import resto.scripts.DbShrinker;
import resto.server.SystemService;
import resto.utils.DateUtils;
import resto.utils.exceptions.EnumNotImplementedException;
import resto.utils.log4j.RestoLogger;

public class DbMaintenanceTasks {
    private static final RestoLogger LOG;
    /**
     * The one shared instance; every static entry point and every job reaches the lock, task type,
     * tracker and backup errors through it.
     */
    public static final DbMaintenanceTasks INSTANCE;
    /**
     * NOTHING when idle. It is changed only by onStart and onStop from inside a running job, so
     * while a job holds the lock it names that job. getTaskType reads it without taking the lock.
     */
    private DBMaintenanceTaskType taskType;
    @Nullable
    private Throwable lastFullBackupException;
    @Nullable
    private Throwable lastBackupException;
    private BackgroundTaskTracker tracker;
    /**
     * Reentrant, so a thread that already holds it can lock it again;
     * tryRunDbMaintenanceTaskInternal depends on this.
     */
    private final Lock lock;

    public DbMaintenanceTasks() {
        this.taskType = DBMaintenanceTaskType.NOTHING;
        this.lastFullBackupException = null;
        this.lastBackupException = null;
        this.lock = new ReentrantLock();
    }

    public void setLastFullBackupException(@Nullable final Throwable lastFullBackupException) {
        this.lastFullBackupException = lastFullBackupException;
    }

    public void setLastBackupException(@Nullable final Throwable lastBackupException) {
        this.lastBackupException = lastBackupException;
    }

    /**
     * Blocks until no other maintenance job holds the lock, then runs the task on the calling
     * thread; exceptions from the task reach the caller.
     */
    public static void runDbMaintenanceTask(@NotNull final Runnable task) {
        DbMaintenanceTasks.INSTANCE.runDbMaintenanceTaskInternal(task);
    }

    /**
     * Waits at most timeout milliseconds for the lock and throws TimeoutException if another job
     * still holds it.
     */
    public static void tryRunDbMaintenanceTask(final long timeout, @NotNull final Runnable task) throws InterruptedException, TimeoutException {
        DbMaintenanceTasks.INSTANCE.tryRunDbMaintenanceTaskInternal(timeout, task);
    }

    public static DBMaintenanceTaskType getTaskType() {
        return DbMaintenanceTasks.INSTANCE.getTaskTypeInternal();
    }

    protected void setTaskType(final DBMaintenanceTaskType taskType) {
        this.taskType = taskType;
    }

    public static Runnable createCleanEventsTask(@NotNull final CleanEventsSettings cleanEventsSettings) {
        return new CleanEventsTask(cleanEventsSettings);
    }

    public static Runnable createCleanSavedImagesTask() {
        return new CleanSavedImagesTask();
    }

    public static Runnable createFullDatabaseBackupTask(final boolean isRebuildIndexes) {
        return new FullDatabaseBackupTask(isRebuildIndexes);
    }

    public static Runnable createManualFullBackupTask() {
        return new ManualFullBackupTask();
    }

    public static Runnable createPartiallyDatabaseBackupTask() {
        return new PartiallyDatabaseBackupTask();
    }

    public static Runnable createLogBackupTask() {
        return new LogBackupTask();
    }

    public static Runnable createShrinkDatabaseLogTask(final boolean runInSimpleRecoveryModel) {
        return new ShrinkDatabaseLogTask(runInSimpleRecoveryModel);
    }

    public static Runnable createShrinkDatabaseTask() {
        return new ShrinkDatabaseTask();
    }

    public static Runnable createRestartDatabaseTask() {
        return new RestartDatabaseTask();
    }

    public static Runnable createShrinkDatabaseJspTask(@NotNull final Date dateTo) {
        return new ShrinkDatabaseJspTask(dateTo);
    }

    /**
     * Passes zero for the divider, the minimum size and the soft duration limit.
     */
    public static Runnable createRebuildIndexesTaskForce(final boolean runInBulkLoggedRecoveryModel) {
        return new RebuildIndexesTask(0, 0, 0, runInBulkLoggedRecoveryModel);
    }

    /**
     * Reads the size and duration limits from RestoProperties when the task is created, not when
     * it runs. The recovery-model flag is read here and checked again in runMsSql.
     */
    public static Runnable createRebuildIndexesTaskOnStart() {
        final RestoProperties restoProperties = RestoServiceLocator.get(RestoProperties.class);
        return new RebuildIndexesTask(0, restoProperties.getDbIndexesRebuildMinSizeBytes(), restoProperties.getDbIndexesRebuildOnStartDurationLimitSoftSec(), restoProperties.isAllowChangeRecoveryModel());
    }

    public static Runnable createRebuildIndexesTaskCustom(final int divider, final int minSizeBytes, final int durationLimitSoftSec, final boolean runInBulkLoggedRecoveryModel) {
        return new RebuildIndexesTask(divider, minSizeBytes, durationLimitSoftSec, runInBulkLoggedRecoveryModel);
    }

    private void runDbMaintenanceTaskInternal(final Runnable task) {
        // The lock is taken before the try, so the finally block unlocks only a lock that was
        // actually obtained.
        this.lock.lock();
        try {
            task.run();
        }
        finally {
            this.lock.unlock();
        }
    }

    private void tryRunDbMaintenanceTaskInternal(final long timeout, @NotNull final Runnable task) throws InterruptedException, TimeoutException {
        // On success the nested call locks again, so the hold count goes to two; each level
        // unlocks once, which leaves the lock fully released.
        if (this.lock.tryLock(timeout, TimeUnit.MILLISECONDS)) {
            try {
                this.runDbMaintenanceTaskInternal(task);
            }
            finally {
                this.lock.unlock();
            }
            return;
        }
        // Example: with a timeout of 5000 and another job running for ten seconds, this throws
        // after five seconds. The message names the task type read without the lock at that
        // moment.
        throw new TimeoutException(String.format("Wait timeout exceeded (%d ms): another maintenance task is executing (%s)", timeout, getTaskType()));
    }

    private DBMaintenanceTaskType getTaskTypeInternal() {
        return this.taskType;
    }

    private boolean isInWorkInternal() {
        return this.taskType != DBMaintenanceTaskType.NOTHING;
    }

    /**
     * The tracker starts under the task type's name before the type is published; both tracker
     * arguments are that name.
     */
    protected static void onStart(final DBMaintenanceTaskType taskType) {
        DbMaintenanceTasks.INSTANCE.getTracker().startBackgroundTracking(taskType.name(), taskType.name());
        DbMaintenanceTasks.INSTANCE.setTaskType(taskType);
    }

    /**
     * Ends tracking first, then marks the instance idle.
     */
    protected static void onStop() {
        DbMaintenanceTasks.INSTANCE.getTracker().endBackgroundTracking();
        DbMaintenanceTasks.INSTANCE.setTaskType(DBMaintenanceTaskType.NOTHING);
    }

    @Nullable
    public Throwable getLastFullBackupException() {
        return this.lastFullBackupException;
    }

    @Nullable
    public Throwable getLastBackupException() {
        return this.lastBackupException;
    }

    @NotNull
    public BackgroundTaskTracker getTracker() {
        // Looked up from the service locator on first use and cached afterwards.
        if (this.tracker == null) {
            this.tracker = RestoServiceLocator.get(BackgroundTaskTracker.class);
        }
        return this.tracker;
    }

    static {
        // LOG is assigned before INSTANCE is built, so the logger already exists when anything
        // uses the instance.
        LOG = RestoLogger.getLogger();
        INSTANCE = new DbMaintenanceTasks();
    }

    // Runnable whose body may throw checked exceptions; they are rethrown unchecked.
    protected interface ThrowableTask extends Runnable
    {
        void runExc() throws Exception;

        @Override
        default void run() {
            try {
                this.runExc();
            }
            catch (Exception e) {
                throw RestoException.rethrow(e);
            }
        }
    }

    private static class CleanEventsTask implements ThrowableTask
    {
        @NotNull
        private final CleanEventsSettings cleanEventsSettings;

        /**
         * The settings are stored and passed unchanged to the EventsCleaner singleton.
         */
        public CleanEventsTask(@NotNull final CleanEventsSettings cleanEventsSettings) {
            this.cleanEventsSettings = cleanEventsSettings;
        }

        @Override
        public void runExc() {
            try {
                onStart(DBMaintenanceTaskType.CLEAREVENTS);
                EventsCleaner.getSingleton().execute(cleanEventsSettings);
            }
            finally {
                onStop();
            }
        }
    }

    private static class CleanSavedImagesTask implements ThrowableTask
    {
        @Override
        public void runExc() {
            try {
                onStart(DBMaintenanceTaskType.CLEARSAVEDIMAGE);
                SavedImageCleaner.getSingleton().doCleaning();
            }
            finally {
                onStop();
            }
        }
    }

    private static class FullDatabaseBackupTask implements ThrowableTask
    {
        /**
         * Stays false when the no-argument constructor is used.
         */
        private boolean isRebuildIndexes;

        public FullDatabaseBackupTask() {
        }

        public FullDatabaseBackupTask(final boolean isRebuildIndexes) {
            this.isRebuildIndexes = isRebuildIndexes;
        }

        @Override
        public void runExc() throws Exception {
            try {
                onStart(DBMaintenanceTaskType.BACKUP);
                SqlBackupHelper.fullAutoBackup(this.isRebuildIndexes);
                // Success clears both errors, because a fresh full backup supersedes any earlier
                // partial or log backup failure.
                DbMaintenanceTasks.INSTANCE.setLastFullBackupException(null);
                DbMaintenanceTasks.INSTANCE.setLastBackupException(null);
            }
            catch (Throwable e1) {
                // Failure records only the full-backup error and leaves the last partial or log
                // error as it was; the error is then rethrown to the caller.
                DbMaintenanceTasks.INSTANCE.setLastFullBackupException(e1);
                throw e1;
            }
            finally {
                onStop();
            }
        }
    }

    private static class ManualFullBackupTask implements ThrowableTask
    {
        @Override
        public void runExc() throws Exception {
            try {
                // The master connection is opened before onStart and closed by try-with-resources
                // before onStop. A manual backup passes no settings and records no errors.
                try (final Connection c = SQLServerConnectionProperties.getInstance().createMasterConnection()) {
                    onStart(DBMaintenanceTaskType.BACKUP);
                    SqlBackupHelper.backup(c, BackupMode.MANUAL, DatabaseBackupType.DATABASE, null);
                }
            }
            finally {
                onStop();
            }
        }
    }

    private static class PartiallyDatabaseBackupTask implements ThrowableTask
    {
        @Override
        public void runExc() throws Exception {
            // Settings are read before the try, so a failure here is not stored as
            // lastBackupException and skips onStart and onStop.
            final BackupSettings backupSettings = SqlBackupHelper.getBackupSettings();
            try {
                try (final Connection c = SQLServerConnectionProperties.getInstance().createMasterConnection()) {
                    onStart(DBMaintenanceTaskType.BACKUP);
                    // Automatic differential backup using the current backup settings.
                    SqlBackupHelper.backup(c, BackupMode.AUTOMATIC, DatabaseBackupType.DATABASE_DIFFERENTIAL, backupSettings);
                    DbMaintenanceTasks.INSTANCE.setLastBackupException(null);
                }
            }
            catch (Throwable e3) {
                DbMaintenanceTasks.INSTANCE.setLastBackupException(e3);
                throw e3;
            }
            finally {
                onStop();
            }
        }
    }

    private static class LogBackupTask implements ThrowableTask
    {
        @Override
        public void runExc() throws Exception {
            final BackupSettings backupSettings = SqlBackupHelper.getBackupSettings();
            try {
                try (final Connection c = SQLServerConnectionProperties.getInstance().createMasterConnection()) {
                    onStart(DBMaintenanceTaskType.BACKUP);
                    // Automatic transaction log backup; success and failure update
                    // lastBackupException the same way as the differential task.
                    SqlBackupHelper.backup(c, BackupMode.AUTOMATIC, DatabaseBackupType.LOG, backupSettings);
                    DbMaintenanceTasks.INSTANCE.setLastBackupException(null);
                }
            }
            catch (Throwable e3) {
                DbMaintenanceTasks.INSTANCE.setLastBackupException(e3);
                throw e3;
            }
            finally {
                onStop();
            }
        }
    }

    private static class ShrinkDatabaseLogTask implements ThrowableTask
    {
        private boolean runInSimpleRecoveryModel;

        public ShrinkDatabaseLogTask(final boolean runInSimpleRecoveryModel) {
            this.runInSimpleRecoveryModel = runInSimpleRecoveryModel;
        }

        @Override
        public void runExc() throws Exception {
            try {
                onStart(DBMaintenanceTaskType.CLEARLOG);
                // The flag is passed through to SqlBackupHelper.shrinkLog unchanged.
                SqlBackupHelper.shrinkLog(this.runInSimpleRecoveryModel);
            }
            finally {
                onStop();
            }
        }
    }

    private static class ShrinkDatabaseTask implements ThrowableTask
    {
        @Override
        public void runExc() throws Exception {
            try {
                onStart(DBMaintenanceTaskType.CLEARDB);
                SqlServerHelper.shrinkDb();
            }
            finally {
                onStop();
            }
        }
    }

    private static class RestartDatabaseTask implements ThrowableTask
    {
        @Override
        public void runExc() {
            try {
                onStart(DBMaintenanceTaskType.RESTART);
                // Stop runs before start; if stopping throws, no start is attempted, but onStop
                // still resets the task type.
                SystemService.stopSQLServer();
                SystemService.startSQLServer();
            }
            finally {
                onStop();
            }
        }
    }

    /**
     * Implements Runnable directly because its body throws no checked exceptions.
     */
    private static class ShrinkDatabaseJspTask implements Runnable
    {
        @NotNull
        private Date shrinkDate;

        public ShrinkDatabaseJspTask(@NotNull final Date shrinkDate) {
            // Copies the date so the caller changing its own Date later cannot move the shrink
            // boundary.
            this.shrinkDate = (Date)shrinkDate.clone();
        }

        @Override
        public void run() {
            try {
                onStart(DBMaintenanceTaskType.SHRINKDATABASE);
                final Date periodStartDate = RestoServiceLocator.get(EntityManager.class).getPeriodStartDate();
                // Date.after is strict. A shrink date equal to the period start passes; one a day
                // later is rejected with the period start, formatted, in the message.
                if (this.shrinkDate.after(periodStartDate)) {
                    throw DisplayableException.error(RestoServerErrors.Database_shrink_date_cant_be_later_than, new Object[] { DateUtils.DATE_FORMAT.format(periodStartDate) });
                }
                DbMaintenanceTasks.LOG.info("Shrinking database to date: " + this.shrinkDate);
                new DbShrinker(this.shrinkDate).run();
            }
            finally {
                onStop();
            }
        }
    }

    private static class RebuildIndexesTask implements ThrowableTask
    {
        /**
         * The divider, size and duration values are forwarded unchanged to SqlServerHelper on both
         * vendor paths.
         */
        private int divider;
        private int minSizeBytes;
        private int durationLimitSoftSec;
        private boolean runInBulkLoggedRecoveryModel;

        public RebuildIndexesTask(final int divider, final int minSizeBytes, final int durationLimitSoftSec, final boolean runInBulkLoggedRecoveryModel) {
            this.divider = divider;
            this.minSizeBytes = minSizeBytes;
            this.durationLimitSoftSec = durationLimitSoftSec;
            this.runInBulkLoggedRecoveryModel = runInBulkLoggedRecoveryModel;
        }

        @Override
        public void runExc() throws Exception {
            final RestoProperties restoProperties = RestoServiceLocator.get(RestoProperties.class);
            final DbVendor dbVendor = restoProperties.getDbVendor();
            // The vendor is read at run time. An unsupported vendor throws before onStart, so the
            // task type and tracker stay untouched.
            switch (dbVendor) {
                case MSSQL: {
                    this.runMsSql();
                    break;
                }
                case POSTGRES: {
                    this.runPostgreSql();
                    break;
                }
                default: {
                    throw new EnumNotImplementedException(dbVendor);
                }
            }
        }

        private void runMsSql() throws Exception {
            // Read before the connection is opened and before onStart; it may be null, which only
            // disables the surrounding backups.
            final BackupSettings backupSettings = SqlBackupHelper.getBackupSettings();
            final RestoProperties restoProperties = RestoServiceLocator.get(RestoProperties.class);
            try {
                try (final Connection c = SQLServerConnectionProperties.getInstance().createMasterConnection()) {
                    onStart(DBMaintenanceTaskType.REBUILDINDEX);
                    // In FULL recovery model the rebuild runs under BULK_LOGGED, with log backups around it when enabled
                    if (restoProperties.isAllowChangeRecoveryModel() && "FULL".equals(restoProperties.getDatabaseRecoveryModel()) && this.runInBulkLoggedRecoveryModel) {
                        // The backup before the rebuild also needs autobackups enabled and a
                        // schedule that turns on log backups.
                        if (SqlBackupHelper.isEnableAutobackups() && backupSettings != null && backupSettings.getBackupSchedule() != null && backupSettings.getBackupSchedule().isLogBackupEnabled()) {
                            SqlBackupHelper.backup(c, BackupMode.AUTOMATIC, DatabaseBackupType.LOG, backupSettings);
                        }
                        // The rebuild runs on the user database through
                        // SqlBackupHelper.runInBulkLoggedRecoveryModel, using the same master
                        // connection.
                        SqlBackupHelper.runInBulkLoggedRecoveryModel(c, SQLServerConnectionProperties.getInstance().getUserDbName(), () -> SqlServerHelper.performRebuildIndexes(this.divider, this.minSizeBytes, this.durationLimitSoftSec));
                        // "NONE" skips the backup after the rebuild. Any other value must be the
                        // exact name of a DatabaseBackupType constant for valueOf: "LOG" gives a
                        // log backup, while an unknown name throws IllegalArgumentException after
                        // the rebuild has already finished.
                        final String backupTypeAfterIndexRebuild = restoProperties.getBackupAfterIndexRebuild();
                        // The backup after the rebuild is gated on log backups being enabled, just
                        // like the one before it.
                        if (SqlBackupHelper.isEnableAutobackups() && !Objects.equals("NONE", backupTypeAfterIndexRebuild) && backupSettings != null && backupSettings.getBackupSchedule() != null && backupSettings.getBackupSchedule().isLogBackupEnabled()) {
                            SqlBackupHelper.backup(c, BackupMode.AUTOMATIC, DatabaseBackupType.valueOf(backupTypeAfterIndexRebuild), backupSettings);
                        }
                    }
                    else {
                        // The rebuild runs in the current recovery model with no backups before or
                        // after it.
                        SqlServerHelper.performRebuildIndexes(this.divider, this.minSizeBytes, this.durationLimitSoftSec);
                    }
                }
            }
            finally {
                onStop();
            }
        }

        private void runPostgreSql() {
            try {
                onStart(DBMaintenanceTaskType.REBUILDINDEX);
                // The PostgreSQL path calls performRebuildTables with the same parameters and
                // opens no master connection and changes no recovery model.
                SqlServerHelper.performRebuildTables(this.divider, this.minSizeBytes, this.durationLimitSoftSec);
            }
            finally {
                onStop();
            }
        }
    }
}

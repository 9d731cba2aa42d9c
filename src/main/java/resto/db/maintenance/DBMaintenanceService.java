/*
 * Remote service "dbmaintenance" that exposes database maintenance: backup status, settings
 * changes, backup, index, restart, log and shrink jobs, event cleaning, backup listing and a
 * statistics report. Vendor-specific calls first check isSqlServer. Off MSSQL, the job calls log a
 * warning and return, and the listing calls return an empty map. Each job is built by a
 * DbMaintenanceTasks factory and passed to runDbMaintenanceTask. The matching BackEvents
 * notification fires only after that call returns normally, so a busy or interrupted runner yields
 * a RestoException and no event.
 */
package resto.db.maintenance;

import static resto.db.maintenance.DBInfoParameter.*;

import java.io.File;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Arrays;
import java.util.Collections;
import java.util.EnumMap;
import java.util.Map;
import java.util.concurrent.TimeoutException;
import java.util.stream.Stream;

import org.jetbrains.annotations.NotNull;

import resto.RestoException;
import resto.RestoProperties;
import resto.caller.Arg;
import resto.caller.Op;
import resto.core.RestoServiceLocator;
import resto.db.DatabaseTasksTimer;
import resto.db.DbVendor;
import resto.db.EntityManager;
import resto.db.QueryBuilder;
import resto.db.cleaning.events.CleanEventsSettings;
import resto.db.cleaning.events.CleanEventsTimer;
import resto.db.hibernate.HibernateSession;
import resto.db.mssql.SQLServerConnectionProperties;
import resto.db.mssql.SqlBackupHelper;
import resto.event.BackEvents;
import resto.front.CafeSetup;
import resto.localization.LocalizationUtil;
import resto.localization.generated.RestoServerErrors;
import resto.rpc.NotTransacted;
import resto.rpc.RemoteService;
import resto.rpc.UsesDB;
import resto.utils.DateInfo;
import resto.utils.Pair;
import resto.utils.log4j.RestoLogger;

@RemoteService(name = "dbmaintenance")
public class DBMaintenanceService {

    private static final RestoLogger LOG = RestoLogger.getLogger();

    @Op(dontSendEntityUpdates = true)
    @NotTransacted
    public static boolean isAutobackupsEnabled(){
        return SqlBackupHelper.isEnableAutobackups();
    }

    @Op(dontSendEntityUpdates = true)
    @NotTransacted
    public static DbLastBackupStatus getLastBackupStatus() {
        // The first flag reports whether autobackups are enabled. The other two are true when
        // DbMaintenanceTasks has no recorded exception for the last full backup and for the last
        // backup, respectively.
        return new DbLastBackupStatus(SqlBackupHelper.isEnableAutobackups(),
                DbMaintenanceTasks.INSTANCE.getLastFullBackupException() == null,
                DbMaintenanceTasks.INSTANCE.getLastBackupException() == null);
    }

    @Op(dontSendEntityUpdates = true)
    @NotTransacted
    public static DBMaintenanceTaskType getDBMaintenanceCurrentTask() {
        return DbMaintenanceTasks.getTaskType();
    }

    @Op
    @NotTransacted
    public static void setDbMaintenanceSettings(@Arg("backupSettings") final BackupSettings backupSettings,
                                                @Arg("cleanEventsSettings") final CleanEventsSettings cleanEventsSettings){
        // Both settings are written to the cafe setup in one transaction. The rescheduling below
        // runs only after runTransacted returns, so a failed save reschedules nothing and fires no
        // event.
        RestoServiceLocator.get(EntityManager.class).runTransacted(() -> {
            CafeSetup cafeSetup = CafeSetup.getCafe();
            cafeSetup.setBackupSettings(backupSettings);
            cafeSetup.setCleanEventsSettings(cleanEventsSettings);
        });
        // перепланируем бэкап/чистку событий в соответствии с новыми настройками
        DatabaseTasksTimer.INSTANCE.scheduleNextBackup(false);
        // Event cleaning is rescheduled separately from backups. Listeners are notified only after
        // both timers have been rescheduled.
        CleanEventsTimer.getSingleton().scheduleNextCleaning();
        BackEvents.fireDbBackupSettingsChanged();
    }

    @Op
    @NotTransacted
    public static void removeBackup(@Arg("name") String fileName) {
        // Off MSSQL the call only logs and returns, so no removal event is fired.
        if (!isSqlServer()) {
            LOG.warn.format("Skipping to run DBMaintenanceService.removeBackup. This operation supported only on MSSQL");
            return;
        }
        // The removal event fires only if removeBackupInternal returns without throwing.
        DbBackupCreator.removeBackupInternal(fileName);
        BackEvents.fireDatabaseBackupRemoved(fileName);
    }

    @Op
    @NotTransacted
    public static void autoBackupNow() {
        if (!isSqlServer()) {
            LOG.warn.format("Skipping to run DBMaintenanceService.autoBackupNow. This operation supported only on MSSQL");
            return;
        }
        // A RestoException from runDbMaintenanceTask propagates and skips fireDbBackupNow.
        runDbMaintenanceTask(DbMaintenanceTasks.createFullDatabaseBackupTask(false));
        BackEvents.fireDbBackupNow();
    }

    @Op
    @NotTransacted
    public static void manualBackupNow() {
        if (!isSqlServer()) {
            LOG.warn.format("Skipping to run DBMaintenanceService.manualBackupNow. This operation supported only on MSSQL");
            return;
        }
        runDbMaintenanceTask(DbMaintenanceTasks.createManualFullBackupTask());
        BackEvents.fireDbBackupNow();
    }

    @Op
    @NotTransacted
    public static void rebuildIndexes(@Arg("runInBulkLoggedRecoveryModel") boolean runInBulkLoggedRecoveryModel) {
        if (!isSqlServer()) {
            LOG.warn.format("Skipping to run DBMaintenanceService.rebuildIndexes. This operation supported only on MSSQL");
            return;
        }
        // The flag is passed unchanged to the force variant of the rebuild task factory.
        runDbMaintenanceTask(DbMaintenanceTasks.createRebuildIndexesTaskForce(runInBulkLoggedRecoveryModel));
        BackEvents.fireDbIndexesRebuilt();
    }

    @Op
    @NotTransacted
    public static void restartDB() {
        if (!isSqlServer()) {
            LOG.warn.format("Skipping to run DBMaintenanceService.restartDB. This operation supported only on MSSQL");
            return;
        }
        runDbMaintenanceTask(DbMaintenanceTasks.createRestartDatabaseTask());
        BackEvents.fireDbRestarted();
    }

    @Op
    @NotTransacted
    public static void clearLog(@Arg("simpleRecoveryModel") boolean runInSimpleRecoveryModel) {
        if (!isSqlServer()) {
            LOG.warn.format("Skipping to run DBMaintenanceService.clearLog. This operation supported only on MSSQL");
            return;
        }
        // The recovery-model flag is passed unchanged to the shrink-log task factory.
        runDbMaintenanceTask(DbMaintenanceTasks.createShrinkDatabaseLogTask(runInSimpleRecoveryModel));
        BackEvents.fireDbLogCleared();
    }

    @Op
    @NotTransacted
    public static void clearDb() {
        if (!isSqlServer()) {
            LOG.warn.format("Skipping to run DBMaintenanceService.clearDb. This operation supported only on MSSQL");
            return;
        }
        runDbMaintenanceTask(DbMaintenanceTasks.createShrinkDatabaseTask());
        BackEvents.fireDbCleared();
    }

    @Op
    @NotTransacted
    public static void cleanEvents() {
        // Settings are read through getCopyTransacted before the task is built. There is no MSSQL
        // check here, so this job runs on any vendor.
        CleanEventsSettings cleanEventsSettings = CleanEventsSettings.getCopyTransacted();
        runDbMaintenanceTask(DbMaintenanceTasks.createCleanEventsTask(cleanEventsSettings));
        BackEvents.fireDbEventsCleaned();
    }

    @Op
    @UsesDB
    public static Map<DBInfoParameter, String> getDBInfo() {
        // Off MSSQL an empty map is returned. Otherwise the result is an EnumMap, so its entries
        // iterate in DBInfoParameter declaration order, and a key whose lookup fails is simply
        // absent.
        if (!isSqlServer()) {
            return Collections.emptyMap();
        }
        final Map<DBInfoParameter,String> map = new EnumMap<>(DBInfoParameter.class);
        try {
            // All three statements share one JDBC connection, which is closed together with them
            // at the end of this try. The per-table counts below reuse the same connection.
            try (Connection connection = HibernateSession.getJDBCConnection();
                    PreparedStatement ps1 = connection.prepareStatement("EXEC sp_spaceused");
                    PreparedStatement ps2 = connection.prepareStatement("DBCC SQLPERF (logspace)");
                    PreparedStatement ps3 = connection.prepareStatement("DBCC SHOWFILESTATS"))
            {
                // sp_spaceused returns two result sets. The first holds database_size, and
                // getMoreResults advances to the second, which holds data and index_size.
                boolean isResultSet = ps1.execute();
                if (isResultSet) {
                    ResultSet rs = ps1.getResultSet();
                    rs.next();
                    String dbFileSize = rs.getString("database_size");
                    rs.close();
                    ps1.getMoreResults();
                    rs = ps1.getResultSet();
                    rs.next();
                    String dataSize = rs.getString("data");
                    String indexesSize = rs.getString("index_size");
                    rs.close();
                    map.put(DBFILE_SIZE, dbFileSize);
                    map.put(DATA_SIZE, dataSize);
                    map.put(INDEXES_SIZE, indexesSize);
                }
                // The user database name picks this database's rows out of the server-wide output
                // of DBCC SQLPERF and DBCC SHOWFILESTATS. Names are compared case-insensitively.
                final String dbName = SQLServerConnectionProperties.getInstance().getUserDbName();
                // The log-size lookup has its own catch. Any failure stores a localized
                // permission-denied message as LOG_SIZE instead of ending the whole report.
                try {
                    isResultSet = ps2.execute();

                    if (isResultSet) {
                        ResultSet rs = ps2.getResultSet();
                        while (rs.next()) {
                            String databaseName = rs.getString("Database Name");
                            if (databaseName.equalsIgnoreCase(dbName)) {
                                    // Column 2 of the matching row is stored with a " MB" suffix
                                    // appended.
                                    map.put(LOG_SIZE, rs.getString(2) + " MB");
                            }
                        }
                    }
                } catch (Exception ex) {
                    LOG.info("Failed to retrieve database log size", ex);
                    map.put(LOG_SIZE, LocalizationUtil.getMessage(RestoServerErrors.Permission_denied));
                }

                isResultSet = ps3.execute();
                if (isResultSet) {
                    ResultSet rs = ps3.getResultSet();
                    while (rs.next()) {
                        String databasename = rs.getString("Name");
                        if (databasename.equalsIgnoreCase(dbName)) {
                            map.put(DB_FILE_NAME, rs.getString("FileName"));
                            // The first three characters of the file path are taken as the volume
                            // root, so D:\Data\db.mdf gives D:\. Free bytes divided by 1048576
                            // give whole megabytes: 5368709120 bytes becomes 5120. A path shorter
                            // than three characters throws, and the outer catch then drops all
                            // remaining entries.
                            Long freeSpace = new File(rs.getString("FileName").substring(0,3)).getFreeSpace() / (1024 * 1024);
                            map.put(DB_DISC_FREE_SPACE, freeSpace.toString() + " MB");
                        }
                    }
                    rs.close();
                }

                // Получаем данные о количестве записей для таблиц
                Stream.of(Pair.create("AccountingTransaction", TRANSACTION_COUNT),
                        Pair.create("UserActionEvent", EVENTS_COUNT)).forEach(x -> {
                    // Each table name is formatted into sp_spaceused, and column 2 of the first
                    // row is read as an int row count. If no row comes back, that key stays unset.
                    new QueryBuilder(String.format("EXEC SP_SPACEUSED '%s'", x.getFirst())).executeQuery(connection, rs -> {
                        if (rs.next()) {
                            map.put(x.getSecond(), String.valueOf(rs.getInt(2)));
                        }
                    });
                });

                // Получаем данные о свободном месте на диске бэкапов
                String backupPath = RestoServiceLocator.get(RestoProperties.class).getDbBackupPath();
                // The path is stored before the free-space lookup. File.getFreeSpace returns 0 for
                // a path that names no partition, so a missing backup directory reports 0 MB
                // instead of failing.
                map.put(BACKUP_PATH, backupPath);
                long freeSpace = new File(backupPath).getFreeSpace() / 1024 / 1024;
                map.put(BACKUP_DISC_FREE_SPACE, freeSpace +  " MB");
            }
        } catch (Throwable th) {
            // Any failure here, including a Throwable from the queries above, is only logged. The
            // caller receives whatever entries were added before the failure.
            LOG.warn.format(th, "ERROR");
        }
        return map;
    }

    @Op
    @NotTransacted
    public static Map<String, DBBackupInfo> getBackupsList() {
        if (!isSqlServer()) {
            return Collections.emptyMap();
        }
        // Every BackupMode value is passed, so both manual and automatic backups are listed.
        return DbBackupCreator.getBackupsList(Arrays.asList(BackupMode.values()));
    }

    @UsesDB(write = true)
    public synchronized static void shrinkDatabase(@Arg("shrinkDate") DateInfo shrinkDate) {
        runDbMaintenanceTask(DbMaintenanceTasks.createShrinkDatabaseJspTask(shrinkDate.toDate()));
    }

    private static void runDbMaintenanceTask(@NotNull Runnable task) {
        try {
            // InterruptedException and TimeoutException are rethrown as RestoException. The
            // timeout message names the task type that getTaskType reports at that moment as
            // running.
            DbMaintenanceTasks.tryRunDbMaintenanceTask(10000, task);
        } catch (InterruptedException e) {
            throw RestoException.wrap(e).format("Task %s was interrupted", task);
        } catch (TimeoutException e) {
            throw RestoException.wrap(e)
                    .format("Failed to execute task %s. The server is busy: %s task is executing",
                            task, DbMaintenanceTasks.getTaskType());
        }
    }

    private static boolean isSqlServer() {
        // The vendor is read from RestoProperties on every call and is not cached.
        return RestoServiceLocator.get(RestoProperties.class).getDbVendor() == DbVendor.MSSQL;
    }
}

/*
 * Runs SQL Server maintenance that depends on a database's recovery model: reading it from
 * sys.databases, changing it with ALTER DATABASE, and wrapping work so it runs under a temporary
 * model before the model from the properties is put back. The public wrappers route through
 * runInReducedRecoveryModel, which switches the model, runs the work, restores the configured
 * model and then re-checks what the database actually reports. fullAutoBackup and shrinkLog open a
 * master connection and sequence an optional log backup, then either an index rebuild under
 * BULK_LOGGED followed by a full backup, or a CHECKPOINT followed by a log-file shrink. Every
 * backup goes through backup(), which also prunes old files for automatic runs.
 */
package resto.db.mssql;

import java.sql.Connection;
import java.util.Objects;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.RestoException;
import resto.RestoProperties;
import resto.core.RestoServiceLocator;
import resto.db.DbVendor;
import resto.db.QueryBuilder;
import resto.db.maintenance.BackupMode;
import resto.db.maintenance.BackupSettings;
import resto.db.maintenance.DBFileType;
import resto.db.maintenance.DbBackupCreator;
import resto.db.maintenance.backup.DatabaseBackupType;
import resto.event.BackEvents;
import resto.front.CafeSetup;
import resto.utils.log4j.RestoLogger;

public class SqlBackupHelper {
    private static final RestoLogger LOG = RestoLogger.getLogger();

    /**
     *
     * Returns db recovery model from system settings
     *
     * */
    @NotNull
    public static String getDbRecoveryModel(
        @NotNull Connection connection, @NotNull String databaseName
    ) {
        // Rejected up front for other vendors because the query reads sys.databases, a SQL Server
        // catalog view.
        if (SqlServerHelper.getDbVendor() != DbVendor.MSSQL)
            throw RestoException.format("Failed to getDbRecoveryModel. This operation supported only on MSSQL.");

        // The database name is a bound parameter, and the single value returned is the model text,
        // such as SIMPLE, FULL or BULK_LOGGED.
        String recoveryModel = (String) new QueryBuilder(
                "SELECT recovery_model_desc \n" +
                        "  FROM sys.databases       \n" +
                        " WHERE name = ?            \n",
                databaseName
        ).uniqueResult(connection, null);

        // A null here means no database matched the name; throwing keeps the @NotNull result that
        // callers compare with exact string equality.
        if (recoveryModel == null)
            throw RestoException.format("Unable to determine recovery model of database: [%s]", databaseName);

        return recoveryModel;
    }

    /**
     *
     * Returns db recovery model from properties
     *
     * */
    @NotNull
    public static String getPropertiesRecoveryModel() {
        return RestoServiceLocator.get(RestoProperties.class).getDatabaseRecoveryModel();
    }

    public static boolean isDbInSimpleRecoveryModel(
        @NotNull Connection connection, @NotNull String databaseName
    ) {
        return "SIMPLE".equals(getDbRecoveryModel(connection, databaseName));
    }

    public static boolean isDbInFullRecoveryModel(
            @NotNull Connection connection, @NotNull String databaseName
    ) {
        return "FULL".equals(getDbRecoveryModel(connection, databaseName));
    }

    /**
     *
     * Sets recovery model for database
     *
     * */
    public static void setRecoveryModel(
        @NotNull Connection connection,
        @NotNull String databaseName,
        @NotNull String recoveryModel
    ) {
        if (SqlServerHelper.getDbVendor() != DbVendor.MSSQL)
            throw RestoException.format("Failed to setRecoveryModel. This operation supported only on MSSQL.");

        // When the property forbids changes this only logs and returns without error, so callers
        // cannot assume the model actually changed.
        if (RestoServiceLocator.get(RestoProperties.class).isAllowChangeRecoveryModel()) {
            LOG.info(String.format("Setting recovery model of database [%s] to %s", databaseName, recoveryModel));
            // The name is placed inside square brackets and the model text is inserted as given;
            // with NO_WAIT, SQL Server fails the statement instead of waiting if it cannot
            // complete at once.
            new QueryBuilder(
                    String.format("ALTER DATABASE [%s]   SET RECOVERY %s  WITH NO_WAIT", databaseName, recoveryModel)
            ).execute(connection);
        } else {
            LOG.info(String.format(
                "Skip change recovery model to %s because allow-change-change-model = false", recoveryModel
            ));
        }
    }

    /**
     *
     * Executes runnable method in simple recovery model
     *
     * */
    public static void runInSimpleRecoveryModel(
        @NotNull Connection c, @NotNull String databaseName, @NotNull Runnable runnable
    ) {
        // A database already in SIMPLE runs the work directly, with no switch and no restore
        // afterwards.
        if ("SIMPLE".equals(getDbRecoveryModel(c, databaseName))) {
            runnable.run();
        } else {
            runInReducedRecoveryModel(c, databaseName, runnable, "SIMPLE");
        }
    }

    /**
     *
     * Executes runnable method in bulk logged recovery model
     *
     * */
    public static void runInBulkLoggedRecoveryModel(
            @NotNull Connection c, @NotNull String databaseName, @NotNull Runnable runnable
    ) {
        // Only FULL is lowered to BULK_LOGGED; a database in SIMPLE or BULK_LOGGED runs the work
        // unchanged.
        if ("FULL".equals(getDbRecoveryModel(c, databaseName))) {
            runInReducedRecoveryModel(c, databaseName, runnable, "BULK_LOGGED");
        } else {
            runnable.run();
        }
    }

    /**
     *
     * Executes runnable method in reduced recovery model:
     * - Switches to recovery model specified by recoveryModel parameter
     * - Runs runnable.run(); method
     * - Switches to db-recovery-model mssql property value
     *
     * */
    private static void runInReducedRecoveryModel(
        @NotNull Connection c,
        @NotNull String databaseName,
        @NotNull Runnable runnable,
        @NotNull String recoveryModel
    ) {
        final String runnableName = runnable.toString();
        // Either disabled property falls back to running the work in the current model, so the
        // work is never skipped, only left unswitched.
        if (!RestoServiceLocator.get(RestoProperties.class).isDbAlterDatabaseEnabled()) {
            LOG.info(String.format(
                "Could not to run %s in %s recovery model because \"db-alter-database\" property is set to false. " +
                    "It will run in current recovery model.",
                runnableName,
                recoveryModel
            ));
            runnable.run();
            return;
        }
        if (!RestoServiceLocator.get(RestoProperties.class).isAllowChangeRecoveryModel()) {
            LOG.info(String.format(
                "Could not to run %s in %s recovery model because \"allow-change-recovery-model\" property is set to false. " +
                    "It will run in current recovery model.",
                runnableName,
                recoveryModel
            ));
            runnable.run();
            return;
        }
        // The outer finally makes the final consistency check run whether the work, the switch or
        // the restore failed.
        try {
            Exception restoringRecoveryModelException = null;
            try {
                setRecoveryModel(c, databaseName, recoveryModel);
                runnable.run();
            } finally {
                try {
                    // The restore target is the model from the properties, not the one the
                    // database had before the switch; for example a FULL database with FULL
                    // configured goes FULL, BULK_LOGGED, FULL.
                    setRecoveryModel(c, databaseName, getPropertiesRecoveryModel());
                } catch (Exception e) {
                    // The restore error is held rather than thrown inside finally, so an exception
                    // from the work is not replaced by it; when the work succeeded, the held error
                    // is wrapped and thrown just below.
                    restoringRecoveryModelException = e;
                }
            }
            if (restoringRecoveryModelException != null)
                throw RestoException.wrap(restoringRecoveryModelException).format(
                    "Failed to return database %s recovery model from %s to %s",
                    databaseName, recoveryModel, getPropertiesRecoveryModel()
                );

        } finally {
            // The model is re-read from the database and set again if it differs from the
            // configuration; an exception thrown here replaces any exception already propagating.
            String dbRecoveryModel = getDbRecoveryModel(c, databaseName);
            String propertiesRecoveryModel = getPropertiesRecoveryModel();
            if (!Objects.equals(dbRecoveryModel, propertiesRecoveryModel)) {
                LOG.warn.format(
                    "Database recovery model (%s) not equals with db-recovery-model (%s). " +
                    "Trying to set database recovery model to %s.",
                    dbRecoveryModel, propertiesRecoveryModel, propertiesRecoveryModel
                );
                setRecoveryModel(c, databaseName, propertiesRecoveryModel);
            }
        }
    }

    /**
     * Unlike isEnableAutobackups, this excludes only POSTGRES, using the vendor that
     * SqlServerHelper reports rather than the one in the properties.
     */
    public static boolean isAutobackupEnabled() {
        // если используется PostgreSQL - бекапы автоматически не делаем
        if (SqlServerHelper.getDbVendor() == DbVendor.POSTGRES)
            return false;
        else
            return RestoServiceLocator.get(RestoProperties.class).isEnableAutobackups();
    }

    @Nullable
    public static BackupSettings getBackupSettings() {
        // May be null; backup() and DbBackupCreator accept null settings.
        return CafeSetup.getCafe().getBackupSettings();
    }

    /**
     * True only when the vendor in the properties is MSSQL and the autobackup property is on.
     */
    public static boolean isEnableAutobackups() {
        return RestoServiceLocator.get(RestoProperties.class).getDbVendor() == DbVendor.MSSQL &&
            RestoServiceLocator.get(RestoProperties.class).isEnableAutobackups();
    }

    public static void fullAutoBackup(boolean isRebuildIndexes) throws Exception {
        if (SqlServerHelper.getDbVendor() != DbVendor.MSSQL) {
            LOG.warn.format("Unable to run fullAutoBackup. This operation supported only on MSSQL");
            return;
        }
        RestoProperties restoProperties = RestoServiceLocator.get(RestoProperties.class);
        if (!isEnableAutobackups()) {
            LOG.warn.format("Unable to make full autobackup because enable-autobackups=false");
            return;
        }

        String dbName = SQLServerConnectionProperties.getInstance().getUserDbName();
        BackupSettings backupSettings = getBackupSettings();
        // One master connection serves the log backup, the rebuild and the full backup, and
        // try-with-resources closes it.
        try(Connection c = SQLServerConnectionProperties.getInstance().createMasterConnection()) {
            // The extra log backup needs settings, a schedule and isLogBackupEnabled, which in
            // turn needs a base date plus non-zero full and log intervals.
            if (isRebuildIndexes) {
                // Дополнительно бэкапим лог перед ребилдом индексов, если журнальный бэкап включен
                if ((backupSettings != null)
                    && (backupSettings.getBackupSchedule() != null)
                    && (backupSettings.getBackupSchedule().isLogBackupEnabled()))
                    backup(c, BackupMode.AUTOMATIC, DatabaseBackupType.LOG, backupSettings);

                // Ребилдим индексы перед бэкапом
                runInBulkLoggedRecoveryModel(
                    c,
                    dbName,
                    () -> SqlServerHelper.performRebuildIndexes(
                        restoProperties.getDbIndexesRebuildCycleLength(),
                        restoProperties.getDbIndexesRebuildMinSizeBytes(),
                        restoProperties.getDbIndexesRebuildCycleDurationLimitSoftSec()
                    )
                );

                // The event fires only after the rebuild returns normally; an exception skips it
                // and also skips the full backup below.
                BackEvents.fireDbIndexesAutoRebuilt();
            } else {
                LOG.debug("Not performing indexes rebuild: it is disabled in iikoOffice");
            }
            // Делаем полный бэкап
            backup(c, BackupMode.AUTOMATIC, DatabaseBackupType.DATABASE, backupSettings);
        }
    }

    /**
     * The backup is performed in the caller's session on the given connection, so the caller keeps
     * ownership of that connection.
     */
    public static void backup(Connection c, BackupMode mode, DatabaseBackupType backupType, @Nullable BackupSettings backupSettings) throws Exception {

        DbBackupCreator dbBackupCreator = new DbBackupCreator(backupType, mode, backupSettings, c);
        dbBackupCreator.performBackupInCurrentSession();

        // Old backups are removed only for automatic runs and only after the new backup completed
        // without throwing.
        if(mode == BackupMode.AUTOMATIC) {
            DbBackupCreator.removeOldBackups();
        }
    }

    /**
     * The flag controls both the pre-shrink log backup and whether the shrink runs under SIMPLE.
     */
    public static void shrinkLog(boolean runInSimpleRecoveryModel) throws Exception {
        if (SqlServerHelper.getDbVendor() != DbVendor.MSSQL) {
            LOG.warn.format("Unable to run shrinkLog. This operation supported only on MSSQL");
            return;
        }

        String databaseName = SQLServerConnectionProperties.getInstance().getUserDbName();
        try(Connection con = SQLServerConnectionProperties.getInstance().createMasterConnection()) {
            // Any failure of the log backup, including errors, is logged and swallowed so the
            // shrink still goes ahead.
            try {
                if (runInSimpleRecoveryModel) {
                    LOG.info(String.format("Backing up database %s transaction log", databaseName));
                    backup(con, BackupMode.AUTOMATIC, DatabaseBackupType.LOG, getBackupSettings());
                }
            } catch (Throwable e) {
                LOG.error.format(e, "Failed to backup database log before shrink. Trying to shrink log without backup");
            }
            // The master connection is switched to the user database so CHECKPOINT and the
            // log-file lookup act on that database.
            new QueryBuilder(String.format("USE [%s]       \n", databaseName)).execute(con);
            LOG.info(String.format("Checkpoint database %s", databaseName));
            new QueryBuilder(
                "CHECKPOINT     \n"
            ).execute(con);
            if (runInSimpleRecoveryModel) {
                // The lambda reuses the same connection, so the recovery-model switch, the
                // file-name lookup and the shrink all run in one session.
                runInSimpleRecoveryModel(
                    con,
                    databaseName,
                    () -> SqlServerHelper.dbccShrinkFile(con, SqlServerHelper.getFileName(DBFileType.LOG, con))
                );
            } else {
                // Without the flag the log file is shrunk under whatever recovery model the
                // database already has.
                SqlServerHelper.dbccShrinkFile(con, SqlServerHelper.getFileName(DBFileType.LOG, con));
            }
        }
    }
}

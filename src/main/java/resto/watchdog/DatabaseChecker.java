/*
 * Checks the database on each watchdog run through a new monitoring connection, either renewing
 * the global database lock or running a trivial query, depending on a property. A lock held by
 * another instance yields FATAL and fires a system event once per distinct intruder. When the
 * connection works and the database is not PostgreSQL, the last backup failures and the recovery
 * model are checked next and turned into warnings. Exceptions are decoded into a database error
 * code that decides the severity, with connection loss and deadlocks tolerated for 20 seconds
 * after the last success. Schema, suspect and full-log errors are also collected in a set that
 * callers can read.
 */
package resto.watchdog;

import java.sql.Connection;
import java.sql.SQLException;
import java.time.Duration;
import java.util.EnumSet;
import java.util.Objects;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.datasource.SingleConnectionDataSource;

import resto.RestoException;
import resto.RestoProperties;
import resto.core.RestoServiceLocator;
import resto.db.DBUtil;
import resto.db.Guid;
import resto.db.PredefinedGuids;
import resto.db.QueryBuilder;
import resto.db.hibernate.HibernateUtil;
import resto.db.lock.DBLock;
import resto.db.lock.DbLockManager;
import resto.db.lock.DbLockStolenException;
import resto.db.maintenance.DBMaintenanceService;
import resto.db.maintenance.DBMaintenanceTaskType;
import resto.db.maintenance.DatabaseErrorCode;
import resto.db.maintenance.DbMaintenanceTasks;
import resto.db.mssql.SQLServerConnectionProperties;
import resto.db.mssql.SqlBackupHelper;
import resto.localization.LocalizationUtil;
import resto.localization.generated.RestoServerResources;
import resto.server.SystemEventType;
import resto.utils.log4j.RestoLogger;

/**
 * Проверка подключения к СУБД.
 *
 */
public class DatabaseChecker extends AbstractWatchDogChecker {

    private static final RestoLogger LOG = RestoLogger.getLogger();

    /**
     * Used only when the global lock is disabled; any successful answer proves the connection
     * works.
     */
    private static final QueryBuilder CHECK_DB_STATE_QUERY = new QueryBuilder("SELECT 1");
    /**
     * Only ever grows here; schema, suspect and full-log errors are added, and nothing in this
     * class removes them.
     */
    private final Set<DatabaseErrorCode> errorSet = EnumSet.noneOf(DatabaseErrorCode.class);
    @NotNull
    private final RestoProperties restoProperties;
    @NotNull
    private final DbLockManager dbLockManager;
    @Nullable  // экземпляр, захвативший лок, о котором уже издано системное событие
    private Guid intruderInstanceId;
    /**
     * Starts at construction time, so failures in the first 20 seconds of this checker's life are
     * also treated as recent.
     */
    private long lastSuccessfulConnectNanos = System.nanoTime();

    public DatabaseChecker(@NotNull RestoProperties restoProperties, @NotNull DbLockManager dbLockManager,
                           boolean canRunWhileStarting) {
        this.restoProperties = restoProperties;
        this.dbLockManager = dbLockManager;
        this.canRunWhileStarting = canRunWhileStarting;
    }

    @Override
    public CheckResult performCheck() {
        // The try-with-resources closes the monitoring connection after every check, including on
        // exceptions.
        try (Connection connection = SQLServerConnectionProperties.getInstance().createUserMonitoringConnection()) {
            // Running the callback through JdbcTemplate turns SQLExceptions from the query into
            // Spring runtime exceptions, which the RuntimeException branch below catches and
            // unwraps with getCauseOfType.
            JdbcTemplate jdbc = new JdbcTemplate(new SingleConnectionDataSource(connection, false));
            CheckResult result = jdbc.execute((Connection conn) -> {
                CheckResult retResult = CheckResult.SUCCESS;
                try {
                    // выполняем простейший запрос для проверки соединения
                    if (restoProperties.isDbGlobalLockEnabled()) {
                        // A lock held elsewhere surfaces as DbLockStolenException; a non-null
                        // break timestamp is only logged and the check still succeeds.
                        DBLock existingDbLock = dbLockManager.renewLock(conn, PredefinedGuids.DB_LOCK_GLOBAL.getId());
                        if (existingDbLock.getTimestampBreak() != null)
                            LOG.warn.format("Another server tries to connect to db");
                    } else
                        CHECK_DB_STATE_QUERY.execute(conn);
                    // удачно подключились
                    lastSuccessfulConnectNanos = System.nanoTime();
                } catch (DbLockStolenException e) {
                    // удачно подключились, но что-то с локом
                    LOG.fatal.stacktrace(e);
                    // The exception may carry no details about the current holder, so the message
                    // is built either with four nulls or from the holder's host, port, path and
                    // startup date.
                    final DBLock existingLock = e.getExistingDbLock();
                    if (existingLock == null) {
                        String description = LocalizationUtil.getMessage(RestoServerResources.WATCHDOG_DB_LOCK_STOLEN, null, null, null, null);
                        retResult = new CheckResult(ProblemSeverity.FATAL, description);
                        // Fires the event only when moving from a known intruder to an unknown
                        // holder; since the field starts null, an unknown holder seen first gives
                        // FATAL without an event.
                        if (intruderInstanceId != null) {
                            intruderInstanceId = null;
                            dbLockManager.fireSystemEvent(SystemEventType.WATCHDOG_DB_LOCK, description);
                        }
                    } else {
                        String description = LocalizationUtil.getMessage(RestoServerResources.WATCHDOG_DB_LOCK_STOLEN,
                                existingLock.getInfo().getHostname(),
                                String.valueOf(existingLock.getInfo().getHttpPort()),
                                existingLock.getOwner().getInstallationPath(),
                                existingLock.getInfo().getStartupDate());
                        retResult = new CheckResult(ProblemSeverity.FATAL, description);
                        // Fires one event per distinct intruder instance; repeated checks against
                        // the same holder return FATAL without firing again.
                        if (!Objects.equals(intruderInstanceId, existingLock.getInstanceId())) {
                            intruderInstanceId = existingLock.getInstanceId();
                            dbLockManager.fireSystemEvent(SystemEventType.WATCHDOG_DB_LOCK, description);
                        }
                    }
                }
                return retResult;
            });
            // Any lock failure returns here, skipping the backup and recovery model checks.
            if (!CheckResult.SUCCESS.equals(result))
                return result;

            // все, у нас другая СУБД, соответственно больше ничего не делаем
            if (DBUtil.isPostgreSQL(connection)) {
                // Backup and recovery model checks below are skipped for PostgreSQL, and the
                // successful result is returned.
                return result;
            }

            // A failed full backup takes precedence, so a failed regular backup is reported only
            // when the last full backup succeeded.
            Throwable lastFullBackupException = DbMaintenanceTasks.INSTANCE.getLastFullBackupException();
            if (lastFullBackupException != null) {
                result = new CheckResult(ProblemSeverity.WARNING,
                        LocalizationUtil.getMessage(RestoServerResources.WATCHDOG_DB_LAST_BACKUP_FAILED,
                                RestoException.getCauseOfType(lastFullBackupException, SQLException.class)));
            } else {
                Throwable lastBackupException = DbMaintenanceTasks.INSTANCE.getLastBackupException();
                if (lastBackupException != null) {
                    result = new CheckResult(ProblemSeverity.WARNING,
                            LocalizationUtil.getMessage(RestoServerResources.WATCHDOG_DB_LAST_BACKUP_FAILED,
                                    RestoException.getCauseOfType(lastBackupException, SQLException.class)));
                } else if (DBMaintenanceService.getDBMaintenanceCurrentTask() == DBMaintenanceTaskType.NOTHING) {
                    // This local variable shadows the injected field and is fetched from the
                    // service locator.
                    RestoProperties restoProperties = RestoServiceLocator.get(RestoProperties.class);
                    if (restoProperties.isAllowChangeRecoveryModel()) {
                        String dbms = SQLServerConnectionProperties.getInstance().getUserDbName();
                        String dbRecoveryModel = SqlBackupHelper.getDbRecoveryModel(connection, dbms);
                        String restoRecoveryModel = SqlBackupHelper.getPropertiesRecoveryModel();
                        // Objects.equals also treats two null models as equal and one null as a
                        // mismatch, which yields a warning.
                        if (!Objects.equals(dbRecoveryModel, restoRecoveryModel)) {
                            result = new CheckResult(ProblemSeverity.WARNING,
                                    LocalizationUtil.getMessage(RestoServerResources.WATCHDOG_BAD_DB_RECOVERY_MODEL, dbRecoveryModel, restoRecoveryModel));
                        }
                    }
                }
            }

            return result;
        } catch (SQLException | RuntimeException e) {
            // Without an SQLException in the cause chain, the details message is empty and the
            // logged SQLState is null.
            SQLException sqlEx = RestoException.getCauseOfType(e, SQLException.class);
            String sqlExMessage = sqlEx == null ? "" : sqlEx.getMessage();
            String sqlState = sqlEx == null ? null : sqlEx.getSQLState();
            // Measured with nanoTime, so wall-clock changes do not affect the 20-second grace
            // period.
            Duration difference = Duration.ofNanos(System.nanoTime() - lastSuccessfulConnectNanos);
            LOG.warn(String.format("SQLException when perform check (SQLState: %s, since last success: %d s)", sqlState, difference.getSeconds()), e);

            // Schema, suspect and full-log errors are FATAL and recorded in errorSet; any other
            // code is a WARNING and is not recorded.
            DatabaseErrorCode errorCode = HibernateUtil.decodeDatabaseError(e);
            switch (errorCode) {
                case DB_SCHEMA_ERROR:
                    errorSet.add(DatabaseErrorCode.DB_SCHEMA_ERROR);
                    return new CheckResult(ProblemSeverity.FATAL, LocalizationUtil.getMessage(RestoServerResources.WATCHDOG_DB_ERROR,
                            LocalizationUtil.getEnumName(errorCode)) + "\n" + LocalizationUtil.getMessage(RestoServerResources.WATCHDOG_DBSYNC_DETAILS, sqlExMessage));
                case DB_DEADLOCK_OCCURRED:
                case DB_NO_CONNECTION:
                    // Example: last success 12 s ago returns SUCCESS; 25 s ago returns a WARNING
                    // with the error code and SQL message.
                    if (difference.toMillis() < 20_000) {
                        // недавно было успешное подключение - пока не считаем это проблемой
                        return CheckResult.SUCCESS;
                    }
                    return new CheckResult(ProblemSeverity.WARNING, LocalizationUtil.getMessage(RestoServerResources.WATCHDOG_DBSYNC_ERROR_CODE,
                            LocalizationUtil.getEnumName(errorCode)) + "\n" + LocalizationUtil.getMessage(RestoServerResources.WATCHDOG_DBSYNC_DETAILS, sqlExMessage));
                case DB_SUSPECT:
                    errorSet.add(DatabaseErrorCode.DB_SUSPECT);
                    return new CheckResult(ProblemSeverity.FATAL, LocalizationUtil.getMessage(RestoServerResources.WATCHDOG_DB_SUSPECT_CANT_RESTORE));
                case DB_LOG_IS_FULL:
                    errorSet.add(DatabaseErrorCode.DB_LOG_IS_FULL);
                    return new CheckResult(ProblemSeverity.FATAL, LocalizationUtil.getMessage(RestoServerResources.WATCHDOG_DB_TRANSACTION_LOG_IS_FULL));
                default:
                    return new CheckResult(ProblemSeverity.WARNING, LocalizationUtil.getMessage(RestoServerResources.WATCHDOG_DBSYNC_ERROR_CODE,
                            LocalizationUtil.getEnumName(errorCode)) + "\n" + LocalizationUtil.getMessage(RestoServerResources.WATCHDOG_DBSYNC_DETAILS, sqlExMessage));
            }
        }
    }

    /**
     * Returns the live set itself, so callers see later additions and share this mutable instance.
     */
    public Set<DatabaseErrorCode> getErrorSet() {
        return errorSet;
    }

}

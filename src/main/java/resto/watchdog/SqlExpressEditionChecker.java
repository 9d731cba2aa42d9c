/*
 * Warns as a SQL Server Express database nears the edition's data size limit. On the first check,
 * under a lock, it reads the server version. For an MSSQL vendor whose version text names Express,
 * it picks the byte limit by release year, derives warning and critical sizes from configured fill
 * percents and fixes a start date for growth estimates. Later checks measure the used data file
 * size through a monitoring connection; from the warning size up they return a warning with an
 * estimate of days left, and past the critical size a fatal result.
 */
package resto.watchdog;

import com.google.common.base.Joiner;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Date;
import java.util.Locale;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.RestoException;
import resto.RestoProperties;
import resto.back.sales.ItemSaleEvent;
import resto.db.DbVendor;
import resto.db.hibernate.HibernateSession;
import resto.db.hibernate.HibernateUtil;
import resto.db.mssql.SQLServerConnectionProperties;
import resto.db.mssql.SqlServerHelper;
import resto.db.upgrade.DatabaseInfo;
import resto.localization.LocalizationUtil;
import resto.localization.generated.RestoServerResources;
import resto.utils.DateUtils;
import resto.utils.FileUtil;
import resto.utils.log4j.RestoLogger;

/**
 * Класс проверки ограничений экспрессной версии mssql.
 */
public class SqlExpressEditionChecker extends AbstractWatchDogChecker {
    private static final RestoLogger LOG = RestoLogger.getLogger();

    private static final long DEFAULT_EXPRESS_DATA_LIMIT = 10737418240L;
    private static final long MSSQL2005_EXPRESS_DATA_LIMIT = 4294967296L;
    private static final long MSSQL2008_EXPRESS_DATA_LIMIT = 4294967296L;
    private static final long MSSQL2008R2_EXPRESS_DATA_LIMIT = 10737418240L;
    private static final long MSSQL2012_EXPRESS_DATA_LIMIT = 10737418240L;
    private static final long MSSQL2014_EXPRESS_DATA_LIMIT = 10737418240L;
    private static final long MSSQL2016_EXPRESS_DATA_LIMIT = 10737418240L;
    
    /**
     * Set at the end of init only on the MSSQL path; a failed or non-MSSQL init leaves it false,
     * so init is attempted again on the next check.
     */
    private boolean initialized = false;
    /**
     * True only when the version text names an Express edition; sizes are measured only when this
     * and initialized are both true.
     */
    private boolean enabled = false;
    private String dbVendorVersion = null;

    /**
     * Point from which database growth is measured; the days elapsed since it scale the
     * remaining-life estimate.
     */
    private Date systemStartupDate = null;
    private long maxDatabaseSize;
    private long criticalDatabaseSize;
    private long warningDatabaseSize;

    @NotNull
    private final RestoProperties restoProperties;
    /**
     * Guards the lazy init, the size check and getDbVendorVersion, so concurrent checks cannot
     * initialize twice or read half-set limits.
     */
    private final Object monitor = new Object();

    public SqlExpressEditionChecker(@NotNull RestoProperties restoProperties, boolean canRunWhileStarting) {
        this.restoProperties = restoProperties;
        this.canRunWhileStarting = canRunWhileStarting;
    }

    @Override
    public CheckResult performCheck() {
        synchronized (monitor) {
            if (!initialized) {
                try {
                    init();
                } catch (RuntimeException e) {
                    // Only SQLException-caused failures are swallowed; initialized stays false and
                    // the method goes on to return SUCCESS.
                    if (RestoException.hasCauseOfType(e, SQLException.class)) {
                        LOG.warn.format(e, "Cannot connect to database to check express edition constraints");
                    } else {
                        throw e;
                    }
                }
            }
            if (initialized && enabled) {
                // The helper's figure is multiplied by 1024 * 1024 before it is compared with the
                // limits, so it is treated as MiB and compared in bytes; the monitoring connection
                // is closed by try-with-resources.
                long databaseSize = 1024 * 1024 * HibernateSession.exec(() -> {

                    final SQLServerConnectionProperties sqlProperties = SQLServerConnectionProperties.getInstance();
                    try (final Connection connection = sqlProperties.createUserMonitoringConnection()) {
                        final String dbName = sqlProperties.getUserDbName();
                        return SqlServerHelper.getUsedDatabaseDataFileSize(connection, dbName);
                    }
                });
                if (databaseSize >= this.warningDatabaseSize) {
                    // подсчитываем сколько приблизительно осталось работать такой базе
                    long freeSize = this.maxDatabaseSize - databaseSize;  // сколько еще можно записать в базу
                    // Linear extrapolation of growth since systemStartupDate: with a 1000 MiB
                    // limit, 800 MiB used and 40 days elapsed, free is 200 MiB and 200 * 40 / 800
                    // gives 10 days.
                    long estimatedLifeDays = (freeSize * getElapsedDays()) / databaseSize;  // сколько дней пройдет пока место закончится
                    // Critical uses a strict comparison while warning uses >=, so a size exactly
                    // at the critical level is still only a warning.
                    boolean critical = databaseSize > this.criticalDatabaseSize;
                    String messageRestrictions = LocalizationUtil.getMessage(RestoServerResources.WATCHDOG_SQLEXPRESS_RESTRICTIONS, FileUtil.formatSizeAsMegabytes(maxDatabaseSize));
                    String dbSizeStr = FileUtil.formatSizeAsMegabytes(databaseSize);

                    return generateResult(estimatedLifeDays, critical, messageRestrictions, dbSizeStr);
                }
            }
        }
        return CheckResult.SUCCESS;
    }

    /**
     * A critical result drops the days estimate and carries only the restriction text and the size
     * error; otherwise restriction, size warning and estimated days are joined with single spaces.
     */
    private CheckResult generateResult(long estimatedLifeDays, boolean critical, String messageRestrictions, String dbSizeStr) {

        if (critical) {
            return new CheckResult(ProblemSeverity.FATAL, Joiner.on(" ").join(
                    messageRestrictions,
                    LocalizationUtil.getMessage(RestoServerResources.WATCHDOG_SQLEXPRESS_MAX_DBSIZE_ERROR, dbSizeStr)));
        } else {
            return new CheckResult(ProblemSeverity.WARNING, Joiner.on(" ").join(
                    messageRestrictions,
                    LocalizationUtil.getMessage(RestoServerResources.WATCHDOG_SQLEXPRESS_DBSIZE_WARNING, dbSizeStr),
                    LocalizationUtil.getMessage(RestoServerResources.WATCHDOG_SQLEXPRESS_ESTIMATED_LIFEDAYS, estimatedLifeDays)));
        }
    }

    private int getElapsedDays() {
        return DateUtils.getDaysBetween(this.systemStartupDate, new Date());
    }

    private void init() {
        // The version is read before the vendor test, so getDbVendorVersion can return a value
        // even when the vendor is not MSSQL.
        HibernateSession.exec(() -> {
            dbVendorVersion = SqlServerHelper.getServerVersion();
        });

        if (restoProperties.getDbVendor() != DbVendor.MSSQL) {
            return;
        }

        HibernateSession.exec(() -> {

            String version = dbVendorVersion.toUpperCase(Locale.ROOT);
            if (LOG.isDebugEnabled())
                LOG.debug(String.format("Database version: %s", version));
            if (version.contains("EXPRESS EDITION")) {
                // для неопознанных версий express будем применять ограничения высокой версии express
                if (version.contains("2016")) {
                    this.maxDatabaseSize = MSSQL2016_EXPRESS_DATA_LIMIT;
                } else if (version.contains("2014")) {
                    this.maxDatabaseSize = MSSQL2014_EXPRESS_DATA_LIMIT;
                } else if (version.contains("2012")) {
                    this.maxDatabaseSize = MSSQL2012_EXPRESS_DATA_LIMIT;
                } else if (version.contains("2008 R2")) {
                    // An R2 version string reaches this branch before the plain 2008 test, which
                    // also excludes R2, so it always gets the R2 limit.
                    this.maxDatabaseSize = MSSQL2008R2_EXPRESS_DATA_LIMIT;
                } else if (version.contains("2008") && !version.contains("R2")) {
                    this.maxDatabaseSize = MSSQL2008_EXPRESS_DATA_LIMIT;
                } else if (version.contains("2005")) {
                    this.maxDatabaseSize = MSSQL2005_EXPRESS_DATA_LIMIT;
                } else {
                    this.maxDatabaseSize = DEFAULT_EXPRESS_DATA_LIMIT;
                }
                this.enabled = true;
                this.systemStartupDate = defineSystemStartupDate();
                int warningPercent = restoProperties.getDbSqlExpressWarningFillPercent();
                int fatalPercent = restoProperties.getDbSqlExpressFatalFillPercent();
                // Multiplying before dividing keeps precision: with 80 and 95 percent, the warning
                // size is limit * 80 / 100 and the critical size is limit * 95 / 100.
                this.warningDatabaseSize = this.maxDatabaseSize * warningPercent / 100L;
                this.criticalDatabaseSize = this.maxDatabaseSize * fatalPercent / 100L;

                // Percents above 100 are only logged, and the sizes derived from them, which
                // exceed the limit, are used as computed.
                if (warningPercent > 100)
                    LOG.error.format("Database warning fill percent is too high: %s", warningPercent);
                if (fatalPercent > 100)
                    LOG.error.format("Database fatal fill percent is too high: %s", fatalPercent);
            }
            if (enabled && LOG.isDebugEnabled()) {
                LOG.debug(String.format("Express edition database size checker enabled, warning level %s%% (%s MiB), fatal level %s%% (%s MiB)",
                        restoProperties.getDbSqlExpressWarningFillPercent(),
                        FileUtil.formatSizeAsMegabytes(this.warningDatabaseSize),
                        restoProperties.getDbSqlExpressFatalFillPercent(),
                        FileUtil.formatSizeAsMegabytes(this.criticalDatabaseSize)));
            } else {
                LOG.debug("Express edition database size checker disabled");
            }
        });
        initialized = true;
    }


    @NotNull
    private Date defineSystemStartupDate() {
        // Falls back from the earliest item sale date to the database creation date and finally to
        // the current time, so the result is never null.
        Date firstSaleDate = tryGetFirstSaleDate();
        if (firstSaleDate != null) {
            return firstSaleDate;
        }

        Date dbCreatedDate = tryGetDBCreationDate();
        if (dbCreatedDate != null) {
            return dbCreatedDate;
        }

        return new Date();
    }

    @Nullable
    private Date tryGetFirstSaleDate() {
        Date firstSaleDate = null;
        try {
            // Any runtime failure in the min query is logged and treated as no sales, which moves
            // on to the creation date.
            firstSaleDate = HibernateUtil.fetch(ItemSaleEvent.class, null, ItemSaleEvent.DATE.typedMin());
        } catch (RuntimeException e) {
            LOG.warn.format(e, "Failed to get date of system's first usage from sales.");
        }
        return firstSaleDate;
    }

    @Nullable
    private Date tryGetDBCreationDate() {
        Date dbCreatedDate = null;
        try {
            final String userName = SQLServerConnectionProperties.getInstance().getUserDbName();
            // Only RestoException is caught here; other runtime exceptions propagate out of init
            // to the handler in performCheck.
            dbCreatedDate = new DatabaseInfo(userName, HibernateSession.getJDBCConnection()).getCreateDate();
        } catch (RestoException e) {
            LOG.error.format(e, "Failed to get date of database creation.");
        }
        return dbCreatedDate;
    }


    @Nullable
    public String getDbVendorVersion() {
        synchronized (monitor) {
            return dbVendorVersion;
        }
    }
}

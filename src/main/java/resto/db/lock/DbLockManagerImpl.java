/*
 * Coordinates exclusive use of a database by server instances through rows of a DBLock table, and
 * records lifecycle events in a SystemEvent table. initialize creates or checks both tables and
 * then builds the owner fingerprint, so it must run before acquireLock, which writes that
 * fingerprint into the lock row. acquireLock takes a row that is free, already ours, stale, left
 * unrefreshed after a break request, or (when enabled) matching our fingerprint; otherwise it
 * stamps a break request and throws with the shortest expected wait. The holder calls renewLock
 * periodically to refresh the row and clear pending break requests, and releaseLock clears the
 * holder. fetchExistingLock stores the database clock in a shared field that acquireLock and
 * renewLock read right after each fetch.
 */
package resto.db.lock;

import java.net.InetAddress;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.NavigableMap;
import java.util.Objects;
import java.util.TreeMap;
import java.util.concurrent.atomic.AtomicReference;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.Err;
import resto.RestoEnvironment;
import resto.RestoException;
import resto.RestoProperties;
import resto.Version;
import resto.db.DBUtil;
import resto.db.Guid;
import resto.db.PredefinedGuids;
import resto.db.QueryBuilder;
import resto.db.StatementProcessor;
import resto.db.mssql.SQLServerConnectionProperties;
import resto.db.upgrade.FillFactorGroup;
import resto.net.NetSettingsRetriever;
import resto.server.SystemEventType;
import resto.utils.DateUtils;
import resto.utils.Pair;
import resto.utils.log4j.RestoLogger;

/**
 * Keeps this instance's identity in memory and writes it into lock rows and events. No method
 * synchronizes on the fields, and timestampNow is overwritten by every successful fetch, so each
 * elapsed-time calculation depends on the fetch made just before it.
 */
public class DbLockManagerImpl implements DbLockManager {
    private static final RestoLogger LOG = RestoLogger.getLogger();
    private final RestoProperties restoProperties;
    /**
     * Database CURRENT_TIMESTAMP read by the last fetchExistingLock that found a row; elapsed
     * times are computed against it so that both sides of each difference come from the database
     * clock. It stays null until the first successful fetch and is left unchanged when a fetch
     * finds no row.
     */
    private @Nullable Date timestampNow = null;
    /**
     * This instance's id; acquireLock writes it into instanceId, and the renew and release updates
     * match only rows carrying it.
     */
    private @Nullable Guid instanceId;
    /**
     * Holder id we last started breaking; acquireLock compares against it so the start-history log
     * and the DB_LOCK_BREAKING event happen once per distinct holder rather than on every failed
     * retry.
     */
    private @Nullable Guid instanceIdToBreak;
    /**
     * Host, port, version and start time written into lock rows and events; the client address is
     * null here because the database fills that column from the connection itself.
     */
    private @NotNull ServerVolatileInfo info;
    /**
     * Placeholder fingerprint until initialize replaces it; acquireLock and fireSystemEvent write
     * whatever value is current, so calling them before initialize stores the placeholder.
     */
    private @NotNull ServerFingerPrintsInfo owner = new ServerFingerPrintsInfo();

    /**
     * Collects identity without touching the database, so the object can be built before any
     * connection exists.
     */
    public DbLockManagerImpl(@NotNull RestoProperties restoProperties,
                             @NotNull RestoEnvironment restoEnvironment,
                             @NotNull NetSettingsRetriever netSettingsRetriever) {
        this.restoProperties = restoProperties;
        // Copied once; every later SQL statement compares against this value.
        instanceId = restoEnvironment.getInstanceId();

        // construct server info
        String tomcatHostname;
        // The canonical host name may need a name lookup, which can fail on a misconfigured
        // machine.
        try {
            tomcatHostname = InetAddress.getLocalHost().getCanonicalHostName();
        } catch(Exception e) {
            if(LOG.isTraceEnabled())
                LOG.trace("Cannot get own hostname", e);
            // A failed lookup is only traced and replaced by a fixed text, so it does not abort
            // construction.
            tomcatHostname = "unknown";
        }
        // Takes the port from the first net setting; outside Tomcat (console tools) there is none, and 0 is stored.
        List<Pair<String, Integer>> netSettings = netSettingsRetriever.getNetSettings();
        // Example: settings [("http", 8080), ("https", 8443)] give 8080; an empty list gives 0.
        int tomcatHttpPort = netSettings.isEmpty() ? 0 : netSettings.get(0).getSecondStrict();
        // The first argument is the client address, left null because acquireLock and
        // fireSystemEvent let the database supply it.
        info = new ServerVolatileInfo(null, 
                tomcatHostname, 
                tomcatHttpPort,
                Version.getCurrentVersion().getLongDescription(),
                restoEnvironment.getStartTimeMillis());
    }

    /**
     * Table checks run first; if either throws, the exception propagates and owner keeps its
     * placeholder value.
     */
    @Override
    public void initialize(@NotNull Connection connection) {
        // create table if required
        ensureLockTableValidImpl(connection);
        ensureSystemEventTableValid(connection);

        // Built after the tables are confirmed, from data that needs no database query.
        owner = ServerFingerPrintsInfo.newInfoWithoutDb();
    }

    /**
     * DBLock is created only when absent and an existing table is never altered. The columns array
     * must stay in step with the create list below and with the SELECT and UPDATE statements; a
     * table lacking any listed column is rejected with RMS_40864_1 instead of being repaired.
     */
    private void ensureLockTableValidImpl(@NotNull Connection connection) {
        // Column type names depend on the connected database dialect, so the same definitions work
        // on both supported servers.
        String stringType = DBUtil.getCharTypeName(connection);
        String guidType = DBUtil.getGuidTypeName(connection);
        String dateTimeType = DBUtil.getDateTimeTypeName(connection);
        String timestampType = DBUtil.getTimestampTypeName(connection);
        String[] columns = { "id", "instanceId", "timestampRefresh", "timestampBreak", "info_clientIpAddress",
                "info_hostname", "info_httpPort", "info_serverVersion", "info_startupDate", "owner_crmId",
                "owner_hwId", "owner_dbId", "owner_installationPath" };
        if(DBUtil.tableExists(connection, "DBLock")) {
            if(!DBUtil.columnsExist(connection, "DBLock", columns)) {
                // Не нужно пытаться понижать версию
                throw RestoException.code(Err.RMS_40864_1).format(
                        "Table DBLock is missing or it missing required columns. Please do not try to downgrade database, it is NOT supported. Ensure you connecting only ONE instance of iikoServer to specified database.");
            }
        } else {
            LOG.warn.format("Recreating lock table: DBLock");
            // Every column except id is nullable; a row whose instanceId is null counts as free in
            // acquireLock.
            DBUtil.createOrAlterTable(connection, "DBLock", new Pair[] {
                    Pair.create("id", guidType + " not null"), 
                    Pair.create("instanceId", guidType),
                    Pair.create("timestampRefresh", timestampType),
                    Pair.create("timestampBreak", timestampType),
                    Pair.create("info_clientIpAddress", stringType), 
                    Pair.create("info_hostname", stringType),
                    Pair.create("info_httpPort", "int"),
                    Pair.create("info_serverVersion", stringType),
                    Pair.create("info_startupDate", dateTimeType),
                    Pair.create("owner_crmId", stringType),
                    Pair.create("owner_hwId", stringType),
                    Pair.create("owner_dbId", guidType),
                    Pair.create("owner_installationPath", stringType)
                });
            // Primary key on id keeps at most one row per lock id at the database level;
            // fetchExistingLock still checks for a second row.
            DBUtil.updateColumnsPK(connection, "DBLock",
                FillFactorGroup.DEFAULT.getValue(),
                Collections.singletonList(
                   Pair.create("id", guidType + " not null")
                ));
        }
    }

    /**
     * Unlike DBLock, SystemEvent is created or altered on every initialize, so new columns appear
     * without a separate migration, after which legacy columns are removed.
     */
    private void ensureSystemEventTableValid(@NotNull Connection connection) {
        String stringType = DBUtil.getCharTypeName(connection);
        // The 20-character column holds the SystemEventType name written by fireSystemEvent.
        String stringType20 = DBUtil.getCharTypeName(connection, 20);
        String textType = DBUtil.getTextTypeName(connection);
        String guidType = DBUtil.getGuidTypeName(connection);
        String dateTimeType = DBUtil.getDateTimeTypeName(connection);
        String timestampType = DBUtil.getTimestampTypeName(connection);
        DBUtil.createOrAlterTable(connection, "SystemEvent", new Pair[] {
                Pair.create("id", guidType + " not null"), 
                Pair.create("instanceId", guidType + " not null"),
                Pair.create("timestampDb", timestampType + " not null"),
                Pair.create("dateTimeServer", dateTimeType + " not null"),
                Pair.create("eventType", stringType20 + " not null"),
                Pair.create("description", textType + " not null"), 
                Pair.create("info_clientIpAddress", stringType),
                Pair.create("info_hostname", stringType),
                Pair.create("info_httpPort", "int"),
                Pair.create("info_serverVersion", stringType),
                Pair.create("info_startupDate", dateTimeType),
                Pair.create("owner_crmId", stringType),
                Pair.create("owner_hwId", stringType),
                Pair.create("owner_dbId", guidType),
                Pair.create("owner_installationPath", stringType)
            });
        // Indices that use the date or revision columns are dropped first so the column drops that
        // follow are not blocked by them.
        DBUtil.dropAffectedIndices(connection, "SystemEvent", new String[] { "date", "revision" });
        // Each drop is conditional, so repeated initialization on an already cleaned table changes
        // nothing.
        DBUtil.dropColumnIfExists(connection, "SystemEvent", "date"); // deprecated
        DBUtil.dropColumnIfExists(connection, "SystemEvent", "department"); // deprecated
        DBUtil.dropColumnIfExists(connection, "SystemEvent", "lastModifyNode"); // deprecated
        DBUtil.dropColumnIfExists(connection, "SystemEvent", "revision"); // deprecated
        DBUtil.dropColumnIfExists(connection, "SystemEvent", "severity"); // deprecated
        DBUtil.dropColumnIfExists(connection, "SystemEvent", "type"); // deprecated
    }

    /**
     * Reads the row for lockId together with the database time in one SELECT and returns null when
     * there is none. As a side effect it sets timestampNow from that same row, which callers rely
     * on immediately afterwards.
     */
    @Override
    @Nullable
    public DBLock fetchExistingLock(@NotNull Connection connection, 
                                    @NotNull Guid lockId) throws SQLException, RestoException {
        // A local variable cannot be assigned inside the result-set lambda, so the reference
        // serves as a mutable holder.
        AtomicReference<DBLock> dbLock = new AtomicReference<>(); 
        
        //language=SQL
        String timestampRefreshClause = String.format(  "     , %s timestampRefresh\n", 
                DBUtil.getTimestampAsDateTimeSelectClause(connection, "timestampRefresh"));
        //language=SQL
        String timestampBreakClause = String.format(    "     , %s timestampBreak\n",
                DBUtil.getTimestampAsDateTimeSelectClause(connection, "timestampBreak"));
        // CURRENT_TIMESTAMP is evaluated by the database in the same statement, giving a "now"
        // comparable to the stored timestamps without relying on the local clock.
        String query = 
                //language=SQL
                  "SELECT id                                                                  \n"
                + "     , instanceId                                                          \n"
                + timestampRefreshClause
                + timestampBreakClause
                + "     , info_clientIpAddress                                                \n"
                + "     , info_hostname                                                       \n"
                + "     , info_httpPort                                                       \n"
                + "     , info_serverVersion                                                  \n"
                + "     , info_startupDate                                                    \n"
                + "     , owner_crmId                                                         \n"
                + "     , owner_hwId                                                          \n"
                + "     , owner_dbId                                                          \n"
                + "     , owner_installationPath                                              \n"
                + "     , CURRENT_TIMESTAMP timestampNow                                      \n"
                + "  FROM DBLock                                                              \n"
                + " WHERE id = ?                                                              \n"
                + ";                                                                          \n"
        ;
        // The monitoring timeout bounds how long a blocked or slow lock query can hang.
        new QueryBuilder(query, lockId)
                .with(StatementProcessor.setQueryTimeout(restoProperties.getDbMonitoringQueryTimeoutSec()))
                .executeQuery(connection, resultSet -> {
                    // No row: null is returned and timestampNow keeps its previous value.
                    if (!resultSet.next()) {
                        dbLock.set(null);
                        return;
                    }
                    // Only id is required to be non-null; every other field can be null, for
                    // example on a row just inserted by acquireLock with only its id.
                    dbLock.set(new DBLock(
                            Objects.requireNonNull(DBUtil.getGuid(resultSet, "id", connection)),
                            DBUtil.getGuid(resultSet, "instanceId", connection),
                            resultSet.getTimestamp("timestampRefresh"),
                            resultSet.getTimestamp("timestampBreak"),
                            new ServerVolatileInfo(
                                    resultSet.getString("info_clientIpAddress"),
                                    resultSet.getString("info_hostname"),
                                    resultSet.getInt("info_httpPort"),
                                    resultSet.getString("info_serverVersion"),
                                    resultSet.getTimestamp("info_startupDate")),
                            ServerFingerPrintsInfo.loadedInfo(
                                    resultSet.getString("owner_crmId"),
                                    resultSet.getString("owner_hwId"),
                                    DBUtil.getGuid(resultSet, "owner_dbId", connection),
                                    resultSet.getString("owner_installationPath")))
                    );
                    // Taken from the same row, so it matches the instant the lock fields were
                    // read.
                    timestampNow = resultSet.getTimestamp("timestampNow");
                    // A second row is logged with RMS_40864_2 and a stack trace, but the first row
                    // is still returned instead of failing.
                    if(resultSet.next()) {
                        RestoException re = RestoException.code(Err.RMS_40864_2).format("Too many lock entries with id: %s", lockId);
                        LOG.error.stacktrace(re);
                    }
        });
        return dbLock.get();
    }

    /**
     * Returns the row as it stands after a successful conditional UPDATE, creating the row first
     * if needed; on failure it may stamp a break request and then throws RMS_40864_5 describing
     * the shortest expected wait.
     */
    @Override
    @NotNull
    public DBLock acquireLock(@NotNull Connection connection, 
                              @NotNull Guid lockId) throws SQLException, RestoException {
        // This fetch also sets timestampNow, which the wait estimates in the failure branch use.
        DBLock existingDbLock = fetchExistingLock(connection, lockId);
        if(existingDbLock == null) {
            // добавляем id, остальные реквизиты будут обновлены ниже
            //language=SQL
            String query =
                      "INSERT INTO DBLock (id) VALUES (?)";
            // The inserted row has null instanceId and timestamps, so the first WHERE branch of
            // the update below matches it.
            new QueryBuilder(query, lockId)
                    .with(StatementProcessor.setQueryTimeout(restoProperties.getDbMonitoringQueryTimeoutSec()))
                    .executeUpdate(connection);
            // Re-read to obtain a full DBLock and timestampNow; a missing row here throws
            // RMS_40864_3.
            existingDbLock = fetchExistingLock(connection, lockId);
            if(existingDbLock == null) {
                throw RestoException.code(Err.RMS_40864_3).format("Lock not found after insert: %s", lockId);
            }
        }
        LOG.info(String.format("Trying to acquire lock for db. Existing: %s", existingDbLock));
        
        // обновляем до каких-то значений
        int dbLockStaleTimeoutSec = restoProperties.getDbLockStaleTimeoutSec();
        int dbLockBreakTimeoutSec = restoProperties.getDbLockBreakTimeoutSec();
        //language=SQL
        String query = DBUtil.isPostgreSQL(connection) ? 
                  "UPDATE DBLock                                                                                  \n"
                + "   SET instanceId = ?                                                                          \n"
                + "     , timestampRefresh = CURRENT_TIMESTAMP                                                    \n"
                + "     , timestampBreak = NULL                                                                   \n"
                + "     , info_clientIpAddress = host(inet_client_addr())::varchar(255)                           \n"
                + "     , info_hostname = ?                                                                       \n"
                + "     , info_httpPort = ?                                                                       \n"
                + "     , info_serverVersion = ?                                                                  \n"
                + "     , info_startupDate = ?                                                                    \n"
                + "     , owner_crmId = ?                                                                         \n"
                + "     , owner_hwId = ?                                                                          \n"
                + "     , owner_dbId = ?                                                                          \n"
                + "     , owner_installationPath = ?                                                              \n"
                + " WHERE id = ?                                                                                  \n"
                + "   AND ((instanceId IS NULL OR instanceId = ?)                                                 \n"
                + "    -- stale lock (hours ago):                                                                 \n"
                + "    OR ? > 0                                                                                   \n"
                + "   AND timestampRefresh < CURRENT_TIMESTAMP - CAST(? || ' seconds' AS INTERVAL)                \n"
                + "    -- lock not renewed after we touch it:                                                     \n"
                + "    OR ? > 0                                                                                   \n"
                + "   AND timestampRefresh < timestampBreak                                                       \n"
                + "   AND timestampBreak < CURRENT_TIMESTAMP - CAST(? || ' seconds' AS INTERVAL)                  \n"
                + "    -- most likely our 'own' stale lock                                                        \n"
                + "    OR CAST(? AS int) > 0                                                                      \n"
                + "   AND (owner_crmId IS NULL OR owner_crmId = ?)                                                \n"
                + "   AND (owner_hwId IS NULL OR owner_hwId = ?)                                                  \n"
                + "   AND (owner_dbId IS NULL OR owner_dbId = ?)                                                  \n"
                + "   AND (owner_installationPath IS NULL OR owner_installationPath = ?)                          \n"
                + "       )                                                                                       \n"
                + ";                                                                                              \n"
                :   
                  "UPDATE DBLock                                                                                  \n"
                + "   SET instanceId = ?                                                                          \n"
                + "     , timestampRefresh = SYSDATETIMEOFFSET()                                                  \n"
                + "     , timestampBreak = NULL                                                                   \n"
                + "     , info_clientIpAddress = CONVERT(varchar(255), CONNECTIONPROPERTY('client_net_address'))  \n"
                + "     , info_hostname = ?                                                                       \n"
                + "     , info_httpPort = ?                                                                       \n"
                + "     , info_serverVersion = ?                                                                  \n"
                + "     , info_startupDate = ?                                                                    \n"
                + "     , owner_crmId = ?                                                                         \n"
                + "     , owner_hwId = ?                                                                          \n"
                + "     , owner_dbId = ?                                                                          \n"
                + "     , owner_installationPath = ?                                                              \n"
                + " WHERE id = ?                                                                                  \n"
                + "   AND ((instanceId IS NULL OR instanceId = ?)                                                 \n"
                + "    -- stale lock (hours ago):                                                                 \n"
                + "    OR ? > 0                                                                                   \n"
                + "   AND timestampRefresh < DATEADD(second, -?, SYSDATETIMEOFFSET())                             \n"
                + "    -- lock not renewed after we touch it:                                                     \n"
                + "    OR ? > 0                                                                                   \n"
                + "   AND timestampRefresh < timestampBreak                                                       \n"
                + "   AND timestampBreak < DATEADD(second, -?, SYSDATETIMEOFFSET())                               \n"
                + "    -- most likely our 'own' stale lock                                                        \n"
                + "    OR CAST(? AS int) > 0                                                                      \n"
                + "   AND (owner_crmId IS NULL OR owner_crmId = ?)                                                \n"
                + "   AND (owner_hwId IS NULL OR owner_hwId = ?)                                                  \n"
                + "   AND (owner_dbId IS NULL OR owner_dbId = ?)                                                  \n"
                + "   AND (owner_installationPath IS NULL OR owner_installationPath = ?)                          \n"
                + "       )                                                                                       \n"
                + ";                                                                                              \n"
                ;
        // Twenty parameters in placeholder order: nine SET values, id, instanceId, the stale
        // timeout twice, the break timeout twice, the own-fingerprint flag (true casts to 1), then
        // four fingerprint fields. Reordering either list silently binds wrong values.
        int updated = new QueryBuilder(query, 
                instanceId, info.getHostname(), info.getHttpPort(), info.getServerVersion(), info.getStartupDate(), 
                owner.getCrmId(), owner.getHwId(), owner.getDbId(), owner.getInstallationPath(), lockId,
                instanceId,
                dbLockStaleTimeoutSec, dbLockStaleTimeoutSec,
                dbLockBreakTimeoutSec, dbLockBreakTimeoutSec,
                restoProperties.isDbLockBreakOwnWithNoWait(), 
                owner.getCrmId(), owner.getHwId(), owner.getDbId(), owner.getInstallationPath())
                .with(StatementProcessor.setQueryTimeout(restoProperties.getDbMonitoringQueryTimeoutSec()))
                .executeUpdate(connection);
        // One row updated means this instance now holds the lock, since id is unique.
        if(updated == 1) {
            // Re-reads the updated row, which also refreshes timestampNow.
            DBLock acquiredLock = fetchExistingLock(connection, lockId);
            // Compares the holder seen before the update with us: equal means a renewal, otherwise
            // a takeover.
            if(Objects.equals(existingDbLock.getInstanceId(), instanceId)) {
                LOG.info(String.format("Lock already acquired for db.   Renewed: %s", acquiredLock));
            } else {
                LOG.info(String.format("Successfully acquired lock for db.  New: %s", acquiredLock));
                // fire events only when lock changed from not us to us
                if(lockId.equals(PredefinedGuids.DB_LOCK_GLOBAL.getId())) {
                    fireSystemEvent(SystemEventType.DB_LOCK_ACQUIRED);
                }
            }
            // The null check comes after logging, so the log line is written even when the row
            // vanished.
            if(acquiredLock == null) {
                throw RestoException.code(Err.RMS_40864_4).format("Lock not found after update: %s", lockId);
            }
            return acquiredLock;
        } else {
            // Keyed by seconds to wait, so firstEntry is the shortest wait; if both waits are
            // equal the later break message replaces the stale one.
            NavigableMap<Long, String> waitMessages = new TreeMap<>();
            if (dbLockStaleTimeoutSec > 0) {
                Date timestampRefresh = existingDbLock.getTimestampRefresh();
                // Example: stale timeout 300 and now minus refresh of 125400 ms gives 125400 /
                // 1000 = 125, so 300 - 125 = 175 seconds. Long.MAX_VALUE stands for an unknown
                // time.
                long waitToStale = (timestampRefresh == null || timestampNow == null) ? Long.MAX_VALUE
                        : dbLockStaleTimeoutSec - (timestampNow.getTime() - timestampRefresh.getTime()) / DateUtils.MILLIS_PER_SECOND;
                waitMessages.put(waitToStale, waitToStale == Long.MAX_VALUE ? 
                        "waiting until lock explicitly released"
                        : String.format("waiting %ds until lock expired (db-lock-stale-timeout-sec=%d)", 
                        waitToStale, dbLockStaleTimeoutSec));
            }
            if(dbLockBreakTimeoutSec > 0) {
                // Runs only when the holder differs from the one last targeted, so retries against
                // the same holder log and fire once.
                if(!Objects.equals(instanceIdToBreak, existingDbLock.getInstanceId())) {
                    instanceIdToBreak = existingDbLock.getInstanceId();
                    // Dumps recent server starts to help identify which installation holds the
                    // lock.
                    logLastServerStartingEvents(connection);
                    fireSystemEvent(SystemEventType.DB_LOCK_BREAKING);
                }
                //language=SQL
                String nowFunction = DBUtil.getTimestampNowFunction(connection);
                // Stamps a break request only when none is pending or the previous one predates
                // the holder's latest refresh; a pending request keeps its time, so retries do not
                // restart the countdown.
                query =   "UPDATE DBLock                                \n"
                        + "   SET timestampBreak = " + nowFunction + "  \n"
                        + " WHERE id = ?                                \n"
                        + "   AND (timestampBreak IS NULL               \n"
                        + "     OR timestampBreak < timestampRefresh    \n"
                        + "       )                                     \n"
                        + ";\n"
                ;
                updated = new QueryBuilder(query, lockId)
                        .with(StatementProcessor.setQueryTimeout(restoProperties.getDbMonitoringQueryTimeoutSec()))
                        .executeUpdate(connection);
                // When just stamped, the break time is approximated by timestampNow from the
                // earlier fetch, giving the full timeout; otherwise the existing stamp is used.
                // Example: break timeout 60 and a stamp 20 s old gives 60 - 20 = 40 seconds.
                Date timestampBreak = (updated == 1) ? timestampNow : existingDbLock.getTimestampBreak();
                long waitToBreak = (timestampBreak == null || timestampNow == null) ? Long.MAX_VALUE
                        : dbLockBreakTimeoutSec - (timestampNow.getTime() - timestampBreak.getTime()) / DateUtils.MILLIS_PER_SECOND;
                waitMessages.put(waitToBreak, waitToBreak == Long.MAX_VALUE ? 
                        "waiting until lock explicitly released"
                        : String.format("waiting %ds for lock refresh (db-lock-break-timeout-sec=%d)", 
                        waitToBreak, dbLockBreakTimeoutSec));
            }
            // The wait text is null when both timeouts are disabled, as the map is then empty.
            throw RestoException.code(Err.RMS_40864_5).format(
                    "Cannot acquire lock: database is locked by another instance of iikoServer %s: %s",
                    waitMessages.firstEntry() == null ? null : waitMessages.firstEntry().getValue(), existingDbLock);
        }
    }

    /**
     * Confirms this instance holds the row and writes only when a break request is pending or the
     * refresh interval has elapsed, so frequent calls usually cost a single SELECT.
     */
    @Override
    @NotNull
    public DBLock renewLock(@NotNull Connection connection, 
                            @NotNull Guid lockId) throws SQLException, DbLockStolenException {
        DBLock existingDbLock = fetchExistingLock(connection, lockId);
        // No row at all is reported as stolen with no lock attached.
        if(existingDbLock == null)
            throw new DbLockStolenException(null, null);
        // Any other holder, including null after a release, is reported as stolen together with
        // the row read.
        if(!Objects.equals(existingDbLock.getInstanceId(), instanceId))
            throw new DbLockStolenException(existingDbLock, null);

        Date timestampBreak = existingDbLock.getTimestampBreak();
        Date timestampRefresh = existingDbLock.getTimestampRefresh();
        int refreshInterval = restoProperties.getDbLockRefreshIntervalSec();
        // && binds tighter than ||: a pending break alone forces a write; otherwise all remaining
        // conditions must hold. Example: interval 30 and last refresh 45 s ago by the database
        // clock gives 30 < 45, so the row is refreshed; at exactly 30 s it is not.
        if(timestampBreak != null
                || timestampNow != null && timestampRefresh != null
                && refreshInterval > 0
                && refreshInterval < (timestampNow.getTime() - timestampRefresh.getTime()) / DateUtils.MILLIS_PER_SECOND) {
            if(timestampBreak == null) {
                LOG.info(String.format("Renewing db lock (refresh interval elapsed): %s", lockId));
            } else {
                LOG.info(String.format("Renewing db lock (break attempt detected): %s", lockId));
            }
            //language=SQL
            String nowFunction = DBUtil.getTimestampNowFunction(connection);
            // Clearing timestampBreak answers the break request, so another instance's break
            // branch stops matching; the instanceId condition keeps a row taken over since the
            // fetch from being refreshed.
            String query =
                      "UPDATE DBLock                                  \n"
                    + "   SET timestampRefresh = " + nowFunction + "  \n"
                    + "     , timestampBreak = NULL                   \n"
                    + " WHERE id = ?                                  \n"
                    + "   AND instanceId = ?                          \n"
                    + ";\n"
            ;
            int updated = new QueryBuilder(query, lockId, instanceId)
                    .with(StatementProcessor.setQueryTimeout(restoProperties.getDbMonitoringQueryTimeoutSec()))
                    .executeUpdate(connection);
            if(updated == 1) {
                // success
            } else {
                // Zero rows means another instance took the row between the fetch and this update.
                throw new DbLockStolenException(null, RestoException.code(Err.RMS_40864_8).format("Failed to renew lock: %d rows affected", updated));
            }
        }
        // Returns the row as read before the update, so its refresh and break timestamps are the
        // pre-renewal values.
        return existingDbLock;
    }

    /**
     * Leaves the row in place with a null holder, which acquireLock treats as free; a release by a
     * non-holder, including a second release, throws DbLockStolenException.
     */
    @Override
    public void releaseLock(@NotNull Connection connection, 
                            @NotNull Guid lockId) throws SQLException, DbLockStolenException {
        //language=SQL
        String nowFunction = DBUtil.getTimestampNowFunction(connection);
        String query =
                  "UPDATE DBLock                                  \n"
                + "   SET instanceId = NULL                       \n"
                + "     , timestampRefresh = " + nowFunction + "  \n"
                + "     , timestampBreak = NULL                   \n"
                + " WHERE id = ?                                  \n"
                + "   AND instanceId = ?                          \n"
                + ";\n"
        ;
        // Matching on instanceId ensures only the current holder can clear the row.
        int updated = new QueryBuilder(query, lockId, instanceId)
                .with(StatementProcessor.setQueryTimeout(restoProperties.getDbMonitoringQueryTimeoutSec()))
                .executeUpdate(connection);
        if(updated == 1) {
            // success
        } else {
            throw new DbLockStolenException(null, RestoException.code(Err.RMS_40864_9).format("Failed to release lock: %d rows affected", updated));
        }
    }

    /**
     * Saves the event through its own monitoring connection.
     */
    @Override
    public void fireSystemEvent(@NotNull SystemEventType type, 
                                @NotNull String description) {
        // The connection is closed by the try-with-resources whether the insert succeeds or not,
        // and SQL or runtime failures are caught below, so event logging does not propagate errors
        // to lock handling.
        try(Connection connection = SQLServerConnectionProperties
                .getInstance(restoProperties)
                .createUserMonitoringConnection()) {
            String query;
            // Only start events are deduplicated, and only against the newest event of any type,
            // so another event recorded in between lets the next start be saved.
            if (type == SystemEventType.SERVER_STARTING) {
                // не будем сохранять событие если предыдущее тоже старт нашего SE
                //language=SQL
                query = DBUtil.isPostgreSQL(connection) ?
                        "SELECT CAST(instanceId AS varchar(255)) FROM SystemEvent ORDER BY timestampDb DESC LIMIT 1;" :
                          "SELECT TOP 1 CAST(instanceId AS varchar(255)) FROM SystemEvent ORDER BY timestampDb DESC";
                // The id is selected as text and parsed here, giving a Guid comparable with
                // instanceId.
                Guid savedInstanceId = Guid.parseUUID((String) new QueryBuilder(query).uniqueResult(connection, null));
                if(Objects.equals(savedInstanceId, instanceId)) {
                    LOG.info(String.format("System event skipped: %s: %s (Instance %s started %tF %<tT)", type, description, instanceId, info.getStartupDate()));
                    return;
                }
            }
            // Two values come from database functions, the timestampDb time and the client
            // address, while dateTimeServer is bound from the local clock, so both clocks are
            // recorded.
            query = 
                          "INSERT INTO SystemEvent(                                                     \n"
                        + "            id                                                               \n"
                        + "          , instanceId                                                       \n"
                        + "          , timestampDb                                                      \n"
                        + "          , dateTimeServer                                                   \n"
                        + "          , eventType                                                        \n"
                        + "          , description                                                      \n"
                        + "          , info_clientIpAddress                                             \n"
                        + "          , info_hostname                                                    \n"
                        + "          , info_httpPort                                                    \n"
                        + "          , info_serverVersion                                               \n"
                        + "          , info_startupDate                                                 \n"
                        + "          , owner_crmId                                                      \n"
                        + "          , owner_hwId                                                       \n"
                        + "          , owner_dbId                                                       \n"
                        + "          , owner_installationPath                                           \n"
                        + "          )                                                                  \n"
                        + "     VALUES (?, ?                                                            \n"
                        + "          , " + DBUtil.getTimestampNowFunction(connection) + "               \n"
                        + "          , ?, ?, ?                                                          \n"
                        + "          , " + DBUtil.getClientIpAsStringFunction(connection) + "           \n"
                        + "          , ?, ?, ?, ?                                                       \n"
                        + "          , ?, ?, ?, ?                                                       \n"
                        + "          );                                                                 \n";
            // Thirteen parameters in placeholder order: id, instanceId, local time, type name,
            // description, four server fields, four fingerprint fields.
            new QueryBuilder(query, 
                    Guid.next(), instanceId,
                    new Date(), type.name(), description,
                    info.getHostname(), info.getHttpPort(), info.getServerVersion(), info.getStartupDate(),
                    owner.getCrmId(), owner.getHwId(), owner.getDbId(), owner.getInstallationPath())
                    .with(StatementProcessor.setQueryTimeout(restoProperties.getDbMonitoringQueryTimeoutSec()))
                    .executeUpdate(connection);
            LOG.info(String.format("System event saved: %s: %s (Instance %s started %tF %<tT)", type, description, instanceId, info.getStartupDate()));
        } catch (SQLException | RuntimeException e) {
            // Logged as a warning with the exception attached; the caller continues as if the
            // event were saved.
            LOG.warn.format(e, "System event not saved: %s: %s (Instance %s started %tF %<tT)", type, description, instanceId, info.getStartupDate());
        }
    }

    /**
     * Logs up to ten newest SERVER_STARTING events as a fixed-width table; acquireLock calls it
     * once per holder it starts to break. Runtime failures are only logged.
     */
    private void logLastServerStartingEvents(@NotNull Connection connection) {
        try {
            StringBuilder sb = new StringBuilder();
            // Header column widths line up with the format string used for each row below.
            sb.append("                     timestampDb  info_clientIpAddress     info_hostname:info_httpPort         info_serverVersion     info_startupDate  owner_installationPath");
            sb.append(System.lineSeparator());
            // Converts the stored timestamp so getTimestamp below can read it as a date-time.
            String timestampDbClause = DBUtil.getTimestampAsDateTimeSelectClause(connection, "timestampDb");
            //language=SQL
            String query =
                  "     SELECT " + DBUtil.getTopClauseOrEmpty(connection, 10) + "               \n"
                + "            " + timestampDbClause + " timestampDb                            \n"
                + "          , info_clientIpAddress                                             \n"
                + "          , info_hostname                                                    \n"
                + "          , info_httpPort                                                    \n"
                + "          , info_serverVersion                                               \n"
                + "          , info_startupDate                                                 \n"
                + "          , owner_installationPath                                           \n"
                + "       FROM SystemEvent                                                      \n"
                + "      WHERE eventType = 'SERVER_STARTING'                                    \n"
                + "   ORDER BY timestampDb DESC                                                 \n"
                + DBUtil.getLimitClauseOrEmpty(connection, 10) + ";\n"
                ;
            new QueryBuilder(query)
                    .executeQuery(connection, result -> {
                        while(result.next()) {
                            // %tF %<tT prints the date and then the time from the same argument;
                            // host and port are joined so they fill a single column.
                            sb.append(String.format("SystemEvent: %tF %<tT  %20s  %30s  %25s  %tF %<tT  %s",
                                    result.getTimestamp("timestampDb"),
                                    result.getString("info_clientIpAddress"),
                                    result.getString("info_hostname") + ":" + result.getInt("info_httpPort"),
                                    result.getString("info_serverVersion"),
                                    result.getTimestamp("info_startupDate"),
                                    result.getString("owner_installationPath")));
                            sb.append(System.lineSeparator());
                        }
                    });
            LOG.warn.format("Last server starting system events:%n%s", sb);
        } catch (RuntimeException e) {
            LOG.warn.format(e, "Cannot load server starting events");
        }
    }
}

/*
 * Creates or upgrades the server's database at start-up. It makes sure the database exists,
 * creating, attaching or restoring it where it can, takes a global lock, and checks the database's
 * edition and version. It then runs pending upgrade scripts and applies the schema changes
 * Hibernate generates. createOrUpgradeDatabase drives the sequence: initializeDbAndUpgradeScripts
 * retries until the database and script lists load, then come early data scripts, table creation
 * or schema update, revision, locale and vendor fixes, subclass scripts, deferred drops, views and
 * an optional index rebuild. Instance state links the steps: the executed and pending script
 * lists, freshDBCreated, and the skipped statements that execute collects for logSkippedDdls.
 */
package resto.db.upgrade;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.collect.Lists;
import com.google.common.collect.Multimap;

import java.io.File;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Set;
import java.util.TreeSet;
import java.util.stream.Collectors;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.hibernate.dialect.Dialect;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.springframework.dao.TransientDataAccessResourceException;
import org.springframework.jdbc.BadSqlGrammarException;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.datasource.SingleConnectionDataSource;

import resto.RestoException;
import resto.RestoProperties;
import resto.Version;
import resto.back.accounting.dao.TransactionsSumSessionInitializer;
import resto.core.RestoServiceLocator;
import resto.core.RuntimeManager;
import resto.customization.EditionManager;
import resto.db.DBUtil;
import resto.db.DatabaseTasksTimer;
import resto.db.DbVendor;
import resto.db.PersistedEntity;
import resto.db.PredefinedGuids;
import resto.db.QueryBuilder;
import resto.db.RestoTemp;
import resto.db.hibernate.HibernateConfiguration;
import resto.db.hibernate.HibernateSession;
import resto.db.jdbc.JdbcTableMetadata;
import resto.db.lock.DbLockManager;
import resto.db.maintenance.DBMaintenanceService;
import resto.db.maintenance.DbMaintenanceTasks;
import resto.db.metadata.ClassesRegistry;
import resto.db.mssql.EntityViewGenerator;
import resto.db.mssql.SQLServerConnectionProperties;
import resto.db.mssql.SqlBackupHelper;
import resto.db.mssql.SqlServerHelper;
import resto.db.revisions.RevisionDao;
import resto.localization.DbLocaleAccessor;
import resto.localization.LocaleAccessor;
import resto.localization.LocaleMismatchException;
import resto.server.SystemEventType;
import resto.server.VersionPart;
import resto.utils.Exceptions;
import resto.utils.FileUtil;
import resto.utils.Pair;
import resto.utils.ShutdownLogHelper;
import resto.utils.log4j.RestoLogger;

import static java.lang.String.format;
import static resto.RestoException.rethrow;
import static resto.db.DBUtil.columnExists;
import static resto.db.DBUtil.tableExists;
import static resto.db.DbVendor.MSSQL;
import static resto.db.mssql.SQLServerConnectionProperties.getInstance;
import static resto.db.mssql.SqlBackupHelper.isAutobackupEnabled;
import static resto.db.mssql.SqlBackupHelper.setRecoveryModel;
import static resto.db.mssql.SqlServerHelper.disableAutoClose;
import static resto.db.mssql.SqlServerHelper.disableAutoShrink;
import static resto.db.mssql.SqlServerHelper.enableReadCommittedSnapshot;
import static resto.db.mssql.SqlServerHelper.getDbVendor;
import static resto.db.upgrade.EditionType.CHAIN;
import static resto.db.upgrade.EditionType.REPLICATING_RMS_NEW_OR_UNKNOWN;
import static resto.db.upgrade.EditionType.REPLICATING_RMS_REGISTERED;
import static resto.db.upgrade.EditionType.REPLICATING_RMS_UNREGISTERED;
import static resto.db.upgrade.EditionType.STANDALONE_RMS;
import static resto.db.upgrade.IndexesHelper.getIndexesUpgradeScript;

/**
 * Subclasses supply the script phases that run after schema init and after server initialization.
 * This base class keeps per-run state that initializeUpgradeScripts fills and does not reset.
 */
public abstract class UpgradeManager {

    private static final RestoLogger LOG = RestoLogger.getLogger();
    /**
     * The same name is used to create the table and to exempt it from the custom-table warning in
     * logCustomTables.
     */
    private static final String UPGRADE_SCRIPTS_TABLE_NAME = "UpgradeScripts";

    private final UpgradeScriptsConfiguration upgradeScriptsConfiguration;
    /**
     * Script ids read back from the UpgradeScripts table; it is a List, so each contains check is
     * a linear scan.
     */
    private final List<String> executedScripts;
    /**
     * Configured scripts whose id is not in executedScripts, kept in configuration order;
     * isUpgradeNeeded is simply "this list is not empty".
     */
    private final List<UpgradeScript> notExecutedScripts;
    /**
     * Statements that execute did not run because a skip setting matched; a LinkedHashSet keeps
     * their order and drops repeats across the several executeSchemaChangeScripts calls.
     */
    private final Collection<DdlInfo> skippedDdls;
    /**
     * Stays null when the configuration has no migration script, and then upgradeDbIfNeedZeroStep
     * skips the migrate step.
     */
    private UpgradeScript migrationScript;
    private final HibernateConfiguration hibernateConfiguration;
    private final RevisionDao revisionDao;
    @NotNull
    private final DbLockManager dbLockManager;
    /**
     * Set by createDBIfNotExists. It is true only when createAndInitializeDatabase reported a new
     * or still-empty database, which makes the later steps build the full schema and mark every
     * script as done.
     */
    private boolean freshDBCreated;

    protected UpgradeManager(UpgradeScriptsConfiguration upgradeScriptsConfiguration,
                             HibernateConfiguration hibernateConfiguration,
                             RevisionDao revisionDao, @NotNull DbLockManager dbLockManager) {
        executedScripts = new ArrayList<>();
        notExecutedScripts = new ArrayList<>();
        skippedDdls = new LinkedHashSet<>();
        this.upgradeScriptsConfiguration = upgradeScriptsConfiguration;
        this.hibernateConfiguration = hibernateConfiguration;
        this.revisionDao = revisionDao;
        this.dbLockManager = dbLockManager;
    }

    /**
     * Compares only chain versus non-chain. Registered, unregistered, standalone and unknown RMS
     * all pass for a non-chain server. A null edition, meaning no entity table or no
     * ServerInstance row, skips the check.
     */
    private static void checkDbEdition(Connection connection) {
        String dbEditionName = getEditionFromDB(connection);
        if (dbEditionName != null) {
            final boolean isChainInDb = CHAIN.getEditionName().equals(dbEditionName);
            if (isChainInDb != (EditionManager.getInstance().current().isChain())) {
                throw RestoException.format("Edition of running server does not matches database. " +
                                "Server resto.properties: edition=%s (%s) but database is %s",
                        EditionManager.getInstance().current().getId(),
                        EditionManager.getInstance().current().getProductName(), dbEditionName);
            }
        }
    }

    @Nullable
    private static String getEditionFromDB(Connection connection) {
        // A database without the entity table has no server data yet, so no edition can be read.
        if (!DBUtil.tableExists(connection, "entity")) {
            return null;
        }
        // The CASE branches are tried in order and the first match wins. For example, a ServerNode
        // with chain=true yields the chain name even if the instance is also registered. The LEFT
        // JOIN still returns a row when the current node is missing; node fields are then null and
        // fall through to later branches.
        final String editionSql;
        if (DBUtil.isPostgreSQL(connection)) {
            // On PostgreSQL, xpath returns an array, so [1] takes the first text node before
            // casting to varchar for the comparison.
            editionSql =
                    "   SELECT CASE WHEN (xpath('(/r/chain)[1]/text()', ServerNode.xml::xml))[1]::varchar = 'true'          \n" +
                    "                    THEN '%s'                                                                          \n" +
                    "               WHEN (xpath('(/r/registered)[1]/text()', ServerInstance.xml::xml))[1]::varchar = 'true' \n" +
                    "                    THEN '%s'                                                                          \n" +
                    "               WHEN (xpath('(/r/chainNode)[1]/text()', ServerInstance.xml::xml))[1]::varchar > ''      \n" +
                    "                    THEN '%s'                                                                          \n" +
                    "               WHEN (xpath('(/r/rmsDepartment)[1]/text()', ServerNode.xml::xml))[1]::varchar > ''      \n" +
                    "                    THEN '%s'                                                                          \n" +
                    "               ELSE '%s'                                                                               \n" +
                    "           END serverType                                                                              \n" +
                    "     FROM entity ServerInstance                                                                        \n" +
                    "LEFT JOIN entity ServerNode                                                                            \n" +
                    "       ON (ServerNode.type = 'ServerNode'                                                              \n" +
                    "      AND (xpath('(/r/currentNode)[1]/text()', ServerInstance.xml::xml))[1]::varchar =                 \n" +
                    "          ServerNode.id::varchar)                                                                      \n" +
                    "    WHERE ServerInstance.type = 'ServerInstance'                                                       \n";
        } else {
            // On SQL Server, the stored xml column is cast to XML and read with .value() on the
            // same paths, keeping the branch order identical to the PostgreSQL query.
            editionSql =
                    "   SELECT CASE WHEN CAST(ServerNode.\"xml\" AS XML).value('(/r/chain)[1]', 'varchar(max)') = 'true'          \n" +
                    "                    THEN '%s'                                                                                \n" +
                    "               WHEN CAST(ServerInstance.\"xml\" AS XML).value('(/r/registered)[1]', 'varchar(max)') = 'true' \n" +
                    "                    THEN '%s'                                                                                \n" +
                    "               WHEN CAST(ServerInstance.\"xml\" AS XML).value('(/r/chainNode)[1]', 'varchar(max)') > ''      \n" +
                    "                    THEN '%s'                                                                                \n" +
                    "               WHEN CAST(ServerNode.\"xml\" AS XML).value('(/r/rmsDepartment)[1]', 'varchar(max)') > ''      \n" +
                    "                    THEN '%s'                                                                                \n" +
                    "               ELSE '%s'                                                                                     \n" +
                    "           END serverType                                                                                    \n" +
                    "     FROM entity ServerInstance                                                                              \n" +
                    "LEFT JOIN entity ServerNode                                                                                  \n" +
                    "       ON (ServerNode.type = 'ServerNode'                                                                    \n" +
                    "      AND CAST(ServerInstance.\"xml\" AS XML).value('(/r/currentNode)[1]', 'varchar(max)') =                 \n" +
                    "          CAST(ServerNode.id AS varchar(max)))                                                               \n" +
                    "    WHERE ServerInstance.type = 'ServerInstance'                                                             \n";
        }
        LOG.debug.format("Determining edition of this db...");
        // The five placeholders are filled in CASE-branch order: chain, registered, unregistered,
        // standalone, and new-or-unknown for the ELSE branch.
        final List<Object[]> result = DBUtil.executeQuery(connection,
                String.format(editionSql, CHAIN.getEditionName(), REPLICATING_RMS_REGISTERED.getEditionName(),
                        REPLICATING_RMS_UNREGISTERED.getEditionName(), STANDALONE_RMS.getEditionName(),
                        REPLICATING_RMS_NEW_OR_UNKNOWN.getEditionName()));
        // Only the first ServerInstance row counts; no row gives null, which callers treat as "no
        // edition known".
        return result.isEmpty() ? null : result.get(0)[0].toString();
    }

    @VisibleForTesting
    public static void initializeFunctionsIfNeeded(Connection connection) {
        boolean dbAlter = RestoServiceLocator.get(RestoProperties.class).isDbAlterDatabaseEnabled();
        if (!dbAlter) {
            return;
        }
        if (DBUtil.isPostgreSQL(connection)) {
            LOG.debug("Ensuring availability of extension \"uuid-ossp\"...");
            DBUtil.execute(connection, "CREATE EXTENSION IF NOT EXISTS \"uuid-ossp\"");
            LOG.debug("Ensuring availability of extension \"pgstattuple\"...");
            DBUtil.execute(connection, "CREATE EXTENSION IF NOT EXISTS \"pgstattuple\"");
        }
    }

    /**
     * Runs even when creating extensions is not allowed. A missing function then fails here with
     * an SQL error, which initializeDbAndUpgradeScripts handles like a connection error (retry or
     * abort). pgstattuple is probed only when indexes are rebuilt on start.
     */
    private static void checkFunctionsIfNeeded(Connection connection) {
        if (DBUtil.isPostgreSQL(connection)) {
            LOG.debug("Checking functions for Postgres...");
            DBUtil.execute(connection, "SELECT uuid_generate_v4()");
            if (RestoServiceLocator.get(RestoProperties.class).isDbIndexesRebuildOnStart()) {
                DBUtil.execute(connection, "SELECT approx_tuple_len FROM pgstattuple_approx('pg_catalog.pg_proc');");
            } else {
                LOG.debug("Skipping check for pgstattuple: not used");
            }
        }
    }


    /**
     * Loads the executed and pending script lists. In writable mode it first ensures the
     * bookkeeping table exists and clears the temp table. In read-only mode the UpgradeScripts
     * table must already exist, or the select below fails.
     */
    private void initializeUpgradeScripts(Connection connection) {
        boolean dbWrite = RestoServiceLocator.get(RestoProperties.class).isDbWriteEnabled();
        if (dbWrite) {
            // The default fill factor is applied to the primary key of the bookkeeping table on
            // both vendors.
            final int fillFactor = FillFactorGroup.DEFAULT.getValue();
            if (DBUtil.isPostgreSQL(connection)) {
                DBUtil.createOrAlterTable(connection, UPGRADE_SCRIPTS_TABLE_NAME, new Pair[]{
                        Pair.create("executedscript", format("character varying(100) primary key with (fillfactor = %d)", fillFactor)),
                        Pair.create("executiondate", "timestamp without time zone"),
                        Pair.create("buildnumber", "character varying(100)"),
                });
            } else {
                DBUtil.createOrAlterTable(connection, UPGRADE_SCRIPTS_TABLE_NAME, new Pair[]{
                        Pair.create("ExecutedScript", format("varchar(100) primary key with (fillfactor = %d)", fillFactor)),
                        Pair.create("ExecutionDate", "datetime"),
                        Pair.create("BuildNumber", "varchar(100)"),
                });
            }
            // Rows left in the temp table from an earlier run are deleted on every writable start.
            clearTempTable(connection);
        }

        // Ids must be unique before they are compared with the stored ids, because matching is by
        // id only.
        upgradeScriptsConfiguration.validateIdUniqueness();
        // A fresh database gets every configured script recorded as executed, so the read below
        // finds all ids, notExecutedScripts stays empty, and no data script runs against the newly
        // built schema.
        if (freshDBCreated && dbWrite) {
            for (UpgradeScript upgradeScript : upgradeScriptsConfiguration.getUpgradeScripts()) {
                insertScriptInfo(connection, upgradeScript);
            }
        }

        // This read also runs in read-only mode, where the ids only feed the pending check in
        // createOrUpgradeDatabase.
        final List<String> scriptIds =
                new QueryBuilder("SELECT ExecutedScript FROM UpgradeScripts")
                        .selectResultList(connection);
        executedScripts.addAll(scriptIds);

        // Stored ids that no longer match any configured script are ignored; only configured
        // scripts can become pending.
        for (UpgradeScript script : upgradeScriptsConfiguration.getUpgradeScripts()) {
            if (!executedScripts.contains(script.getId())) {
                notExecutedScripts.add(script);
            }
        }

        migrationScript = upgradeScriptsConfiguration.getMigrationScript();
    }

    /**
     * Runs only when the temp table exists; an SQL error deletes nothing further and is rethrown
     * as RestoException.
     */
    private static void clearTempTable(Connection connection) {
        if (DBUtil.tableExists(connection, RestoTemp.TABLE_NAME)) {
            try (final PreparedStatement ps = connection.prepareStatement(format("DELETE FROM %s", RestoTemp.TABLE_NAME))) {
                ps.execute();
            } catch (SQLException e) {
                throw RestoException.rethrow(e);
            }
        }
    }

    public boolean isFreshDBCreated() {
        return freshDBCreated;
    }

    /**
     * The order matters. Data scripts for the old schema run before the schema update. Drops run
     * only after the subclass scripts. Views and index rebuild come last, on the final schema.
     * Each phase opens its own auto-commit connection.
     */
    public void createOrUpgradeDatabase() {

        initializeDbAndUpgradeScripts();

        final RestoProperties properties = RestoServiceLocator.get(RestoProperties.class);
        // In read-only mode, pending scripts are fatal; otherwise nothing is written and the
        // method returns.
        if (!properties.isDbWriteEnabled()) {
            if (isUpgradeNeeded()) {
                throw RestoException.format("Database needs upgrade but we are in read only mode! Pending scripts: %s",
                        notExecutedScripts);
            }
            LOG.info("There are no pending upgrade scripts. Skipping rest of database upgrade: we are in read-only mode.");
            return;
        }

        // A backup is taken only when scripts are pending and both auto-backup and the
        // backup-before-upgrade property are on. Any failure aborts the whole upgrade.
        if (isUpgradeNeeded() && isAutobackupEnabled() && properties.isDbBackupBeforeUpgrade()) {
            try {
                LOG.info("Performing db backup before upgrade");
                DBMaintenanceService.manualBackupNow();
            } catch (Exception e) {
                throw RestoException.wrap(e).format("Failed to backup database");
            }
        }

        LOG.debug("runUpgradeScriptsAfterDbInit");
        // Runs before any schema DDL, so these scripts see the schema as it was before this start.
        runUpgradeScriptsAfterDbInit();

        final boolean autoupgradeDb = properties.isAutoupgradeDb();
        final List<DdlInfo> dropScripts = new ArrayList<>();

        try (final Connection connection = createAutoCommitConnection()) {
            // A fresh database gets its whole schema generated from the mappings; no drop list is
            // requested, so dropScripts stays empty.
            if (freshDBCreated) {
                createTables(connection);
            }
            else {
                // Disabling autoupgrade only logs an error. The schema is still updated when
                // scripts are pending, and unused indexes are then not dropped.
                if (!autoupgradeDb) {
                    LOG.error.stacktrace(RestoException.format("Database schema upgrade is disabled! " +
                            "Please remove option autoupgrade-db=false from your resto.properties or replace it " +
                            "with db-skip-create-indexes, db-skip-delete-indexes as required"));
                }
                if (autoupgradeDb || isUpgradeNeeded()) {
                    if (autoupgradeDb && RestoServiceLocator.get(RestoProperties.class).isDbCreateIndexes()) {
                        dropUnusedIndexes(connection);
                    }
                    // Drop statements are collected, not run, and are executed only after
                    // runUpgradeScriptsAfterSchemaInit, so scripts in that phase still see the
                    // columns and tables about to be removed.
                    dropScripts.addAll(updateHibernateSchema(connection));

                    new TransactionsSumSessionInitializer().calculateSummarizedTransactions();

                }
            }
        } catch (SQLException e) {
            throw RestoException.rethrow(e);
        }
        // Runs for both fresh and upgraded databases, inside a Hibernate session rather than the
        // raw connection above.
        HibernateSession.exec(() -> revisionDao.initDbVersion());

        DbLocaleAccessor dbLocaleAccessor = RestoServiceLocator.get(DbLocaleAccessor.class);
        dbLocaleAccessor.updateDbLocaleIfEmpty();

        updateDbVendorIfNecessary();

        LOG.debug("runUpgradeScriptsAfterSchemaInit");
        runUpgradeScriptsAfterSchemaInit();

        // A second connection is needed because the first one was closed before the subclass
        // scripts ran.
        try (final Connection conn = createAutoCommitConnection()) {
            if (autoupgradeDb) {
                dropUnusedDatabaseSchema(conn, dropScripts);
            }
            if (properties.isDbGenerateViews()) {
                generateEntityViews(conn);
            }
        } catch (SQLException e) {
            throw new RuntimeException(e);
        }

        // The rebuild runs as a maintenance task after all schema work, so it also covers indexes
        // just created.
        if (properties.isDbIndexesRebuildOnStart()) {
            LOG.debug("Rebuilding indexes on server start...");
            DbMaintenanceTasks.runDbMaintenanceTask(DbMaintenanceTasks.createRebuildIndexesTaskOnStart());
        }
    }

    /**
     * The caller owns the returned connection and must close it. If enabling auto-commit fails,
     * the connection is closed here before the error is rethrown, so it does not leak.
     */
    private static Connection createAutoCommitConnection() {
        final Connection connection = getInstance().createUserConnection();
        try {
            connection.setAutoCommit(true);
            return connection;
        } catch (Throwable e) {
            DBUtil.close(connection);
            throw rethrow(e);
        }
    }

    /**
     * Loops until the database exists and the script lists load. Each failed pass sleeps
     * RECONNECT_PERIOD_MS when reconnect-at-startup is on, or aborts when it is off. assertWorking
     * and the interrupt check sit outside the try, so their failure ends the loop instead of being
     * retried.
     */
    private void initializeDbAndUpgradeScripts() {
        while (true) {
            RuntimeManager runtimeManager = RestoServiceLocator.get(RuntimeManager.class);
            runtimeManager.assertWorking();
            // Thread.interrupted also clears the flag; the exception thrown here carries the
            // interruption instead.
            if (Thread.interrupted()) {
                throw RestoException.format("Cannot connect: thread interrupted");
            }

            try {
                createDBIfNotExists();
                try (final Connection connection = createAutoCommitConnection()) {
                    checkDbEdition(connection);
                    initializeFunctionsIfNeeded(connection);
                    checkFunctionsIfNeeded(connection);
                    initializeUpgradeScripts(connection);
                }
                break;
            } catch (LocaleMismatchException e) {
                throw RestoException.rethrow(e);
            } catch (Exception e) {
                if (RestoServiceLocator.get(RestoProperties.class).isReconnectAtStartup()) {
                    tryToSleepBeforeReconnect(e);
                } else {
                    throw RestoException.wrap(e).format("Database connection error." +
                            " Retrying is disabled: trying-to-connect-at-startup=false");
                }
            }
        }
    }

    /**
     * Delay between start-up connection attempts; 5000 ms gives 12 attempts per minute.
     */
    public static final int RECONNECT_PERIOD_MS = 5000;

    /**
     * Logs the cause with the delay, then sleeps. An interrupt during the sleep becomes a
     * RestoException, which propagates out of the retry loop.
     */
    private void tryToSleepBeforeReconnect(Throwable e) {
        try {
            LOG.warn.format(e, "Database connection error. Next try in %d ms.", RECONNECT_PERIOD_MS);
            Thread.sleep(RECONNECT_PERIOD_MS);
        } catch (InterruptedException e1) {
            throw RestoException.wrap(e1).format("Interrupted");
        }
    }

    /**
     * getIndexesUpgradeScript fills the passed list with drop statements for indexes not present
     * in the mappings; only that list is used here. More than 10 drops are also warned about, but
     * still executed.
     */
    private void dropUnusedIndexes(@NotNull Connection connection) {
        final Dialect dialect = Dialect.getDialect(hibernateConfiguration.getConfiguration().getProperties());

        final List<DdlInfo> dropScripts = Lists.newArrayList();

        getIndexesUpgradeScript(
                hibernateConfiguration.getMappings(),
                hibernateConfiguration.getTableMappings(),
                hibernateConfiguration.getTableFillFactors(), dialect, connection,
                RestoServiceLocator.get(RestoProperties.class).isDbForceApplicationDefinedFillfactor(),
                dropScripts);

        if (!dropScripts.isEmpty()) {
            LOG.info("Dropping unused indexes");
            if (dropScripts.size() > 10) {
                LOG.warn.format("Large count of unused indexes: %d", dropScripts.size());
            }
            executeSchemaChangeScripts(connection, dropScripts);
        }
    }

    private void createTables(@NotNull Connection connection) {
        LOG.info("Creating hibernate database schema");
        // Passing null as the drop list asks only for create statements, which suits an empty
        // database.
        final List<DdlInfo> sqlDdls = hibernateConfiguration.generateUpdateScript(connection, null);
        executeSchemaChangeScripts(connection, sqlDdls);
    }

    /**
     * Runs the generated create and alter statements right away, but returns the drop statements
     * unexecuted for the caller to apply later. If only drops were found, it logs "Updating" and
     * runs an empty list.
     */
    public List<DdlInfo> updateHibernateSchema(@NotNull Connection connection) {
        List<DdlInfo> dropScripts = Lists.newArrayList();

        final List<DdlInfo> updateScripts = hibernateConfiguration.generateUpdateScript(
                connection,
                dropScripts);
        if (updateScripts.isEmpty() && dropScripts.isEmpty()) {
            LOG.info("Database schema is already up-to-date, nothing was found to update");
        } else {
            LOG.info("Updating database schema");
            executeSchemaChangeScripts(connection, updateScripts);
        }

        return dropScripts;
    }

    /**
     * Runs the drop statements deferred by updateHibernateSchema; an empty list only logs.
     */
    private void dropUnusedDatabaseSchema(@NotNull Connection connection, List<DdlInfo> dropScripts) {
        if (dropScripts.isEmpty()) {
            LOG.info("Database schema does not contain unused elements, nothing was found to drop");
        } else {
            LOG.info("Dropping unused database elements");
            executeSchemaChangeScripts(connection, dropScripts);
        }
    }

    /**
     * Generates one view per registered PersistedEntity subclass, using the configured vendor
     * dialect, and runs them through the same masking and logging as other DDL.
     */
    private void generateEntityViews(Connection connection){
        final ClassesRegistry classesRegistry = RestoServiceLocator.get(ClassesRegistry.class);
        final Set<Class<? extends PersistedEntity>> persistedEntityClasses = classesRegistry.getSubClasses(PersistedEntity.class);
        final Dialect dialect = RestoServiceLocator.get(RestoProperties.class).getDbVendorDialect();
        List<DdlInfo> viewsScripts = new EntityViewGenerator(dialect, persistedEntityClasses).generateViews();
        executeSchemaChangeScripts(connection, viewsScripts);
    }

    /**
     * Central DDL runner. It fires a schema event with the statement count, maps each statement to
     * its skip reason, and may run the batch under the BULK_LOGGED recovery model. Statements run
     * through a JdbcTemplate bound to the caller's connection.
     */
    private void executeSchemaChangeScripts(Connection connection, List<DdlInfo> ddlSQLs) {
        dbLockManager.fireSystemEvent(SystemEventType.DB_UPGRADE_SCHEMA,
                String.format("Executing schema change statements: %d total", ddlSQLs.size()));
        SingleConnectionDataSource dataSource = new SingleConnectionDataSource(connection, false);
        JdbcTemplate template = new JdbcTemplate(dataSource);

        final RestoProperties restoProperties = RestoServiceLocator.get(RestoProperties.class);
        boolean switchToBulkLogged = false;
        List<Pair<DdlInfo, String>> ddlsToMask = mapDdlsToMask(ddlSQLs);
        // Switching is considered only on SQL Server, with index creation on, the database in FULL
        // recovery, altering and recovery-model changes allowed, and at least one statement not
        // masked.
        if (!DBUtil.isPostgreSQL(connection) && restoProperties.isDbCreateIndexes() &&
                "FULL".equals(SqlBackupHelper.getDbRecoveryModel(connection, getInstance().getUserDbName()))
                && restoProperties.isDbAlterDatabaseEnabled() &&
                restoProperties.isAllowChangeRecoveryModel() &&
                ddlsToMask.stream().map(Pair::getSecond).anyMatch(Objects::isNull)) {
            final Set<String> bigTableNames = new LinkedHashSet<>(Arrays.asList(
                "orderpaymentevent", "itemsaleevent", "accountingtransaction", "usereventattribute"
            ));
            // Switches only if an unmasked statement targets one of the big tables. For example,
            // an index on itemsaleevent triggers it; statements only on other tables, or masked
            // ones on itemsaleevent, do not.
            switchToBulkLogged = ddlsToMask.stream()
                    .filter(pair -> pair.getSecond() == null)
                    .map(pair -> pair.getFirstStrict().getTableName())
                    .filter(Objects::nonNull)
                    .anyMatch(bigTableNames::contains);
        }

        // After the batch runs in bulk-logged mode, a backup is scheduled for start-up.
        if (switchToBulkLogged) {
            SqlBackupHelper.runInBulkLoggedRecoveryModel(connection, getInstance().getUserDbName(),
                    () -> execute(template, ddlsToMask));
            DatabaseTasksTimer.INSTANCE.scheduleBackupAtStart();
        } else {
            execute(template, ddlsToMask);
        }
    }

    @NotNull
    private static List<Pair<DdlInfo, String>> mapDdlsToMask(@NotNull List<DdlInfo> ddlSQLs) {
        final List<Pair<DdlInfo, String>> ddlsToMask = new ArrayList<>(ddlSQLs.size());

        boolean createIndexes = RestoServiceLocator.get(RestoProperties.class).isDbCreateIndexes();
        List<String> skipCreate = RestoServiceLocator.get(RestoProperties.class).getDbSkipCreateIndexes();
        List<String> skipDelete = RestoServiceLocator.get(RestoProperties.class).getDbSkipDeleteIndexes();
        ddlSQLs.forEach(ddlInfo -> ddlsToMask.add(Pair.create(
            ddlInfo,
            ddlInfo.matchesAny(createIndexes, skipCreate, skipDelete)
        )));
        return ddlsToMask;
    }

    /**
     * Runs the unmasked statements in order and records masked ones in skippedDdls. The counter is
     * 1-based for the "(001/012)" log format. deletedIndexNames remembers indexes dropped in this
     * call so a later constraint drop on the same name may fail without aborting.
     */
    private void execute(@NotNull JdbcTemplate template, @NotNull List<Pair<DdlInfo, String>> ddlsToMask) {
        final Set<String> deletedIndexNames = new LinkedHashSet<>();
        int index = 0;
        for (Pair<DdlInfo, String> ddlEntry : ddlsToMask) {
            index++;

            DdlInfo ddlInfo = ddlEntry.getFirstStrict();
            String ddlSQL = ddlInfo.getDdl();

            if (ddlEntry.getSecond() == null) {
                LOG.info.format("Executing schema change statement (%03d/%03d): %s", index, ddlsToMask.size(), ddlSQL);
                // Checked before every statement, so a long batch stops between statements rather
                // than at the end.
                RestoServiceLocator.get(RuntimeManager.class).assertWorking();
                try {
                    template.update(ddlSQL);
                    if (ddlInfo.isDropIndex()) {
                        deletedIndexNames.add(ddlInfo.getIndexName());
                    }
                } catch (BadSqlGrammarException e) {
                    final String message = e.getMessage().toLowerCase(Locale.ROOT);
                    if (message.contains("boolean")) {
                        tryConvertFieldToBoolean(template, e);
                    } else {
                        throw RestoException.rethrow(e);
                    }
                } catch (TransientDataAccessResourceException e) {
                    // Tolerated only when the error says " is not a constraint" for a "drop
                    // constraint" statement, or when the index was already dropped earlier in this
                    // call. Every other transient error is rethrown and stops the batch.
                    if (!(e.getMessage().toLowerCase(Locale.ROOT).contains(" is not a constraint") &&
                            ddlSQL.toLowerCase(Locale.ROOT).contains("drop constraint")) &&
                            !deletedIndexNames.contains(ddlInfo.getIndexName())) {
                        throw RestoException.rethrow(e);
                    } else {
                        LOG.warn.format(e, "Cannot drop constraint. Following schema change statements may fail");
                    }
                } catch (Exception e) {
                    // an index backing a constraint has to be dropped as a constraint
                    if (e.getMessage().toLowerCase(Locale.ROOT).contains("an explicit drop index is not allowed on index")) {
                        // Retries the drop as ALTER TABLE ... DROP CONSTRAINT; only a
                        // "table.index" target can be converted.
                        tryDropConstraint(template, ddlSQL, e);
                    } else {
                        throw RestoException.rethrow(e);
                    }
                }
            } else {
                LOG.info.format("NOT executing schema change statement (%03d/%03d) (matches '%s'): %s",
                        index, ddlsToMask.size(), ddlEntry.getSecond(), ddlSQL);
                skippedDdls.add(ddlInfo);
            }
        }
    }

    /**
     * Takes the text after "drop index" and splits it on the dot. For example, "DROP INDEX
     * orders.ix_a" becomes "ALTER TABLE orders DROP CONSTRAINT ix_a" after toSafeCase. Any other
     * shape rethrows the original exception wrapped.
     */
    private static void tryDropConstraint(JdbcTemplate template, String ddlSQL, Exception e) {
        final int dropIndex = ddlSQL.toLowerCase(Locale.ROOT).indexOf("drop index");
        String tableAndIndexName = DBUtil.toSafeCase(ddlSQL.substring(dropIndex + "drop index".length()).trim());
        final String[] split = tableAndIndexName.split("\\.");
        if (split.length == 2) {
            LOG.info.format("Trying to drop constraint %s", tableAndIndexName);
            template.execute("ALTER TABLE " + split[0] + " DROP CONSTRAINT " + split[1]);
        } else {
            throw new RuntimeException(e);
        }
    }

    /**
     * Relies on the failed statement being split by single spaces, with the table as token 2 and
     * the column as token 5. For example, "alter table orders alter column paid type boolean"
     * gives orders and paid. The default is dropped first, then 0 becomes false, 1 becomes true
     * and null stays null; any other value also ends up NULL, since the CASE has no ELSE.
     */
    private static void tryConvertFieldToBoolean(JdbcTemplate template, BadSqlGrammarException e) {
        final String sql = e.getSql();
        final String[] parts = sql.split(" ");
        final String tableName = parts[2];
        final String columnName = parts[5];
        LOG.info.format("Trying to convert int to boolean for %s.%s", tableName, columnName);
        String dropDefault = String.format("ALTER TABLE %s ALTER %s DROP DEFAULT",
                tableName, columnName);
        LOG.debug.format("Drop default value statement: %s", dropDefault);
        template.update(dropDefault);
        final String convertSql = String.format("ALTER TABLE %s ALTER %s TYPE BOOL " +
                        "USING CASE WHEN %s = 0 THEN FALSE WHEN %s = 1 THEN TRUE " +
                        "WHEN %s IS NULL THEN NULL END",
                tableName, columnName, columnName, columnName, columnName);
        LOG.debug.format("Convert values statement: %s", convertSql);
        template.update(convertSql);
    }

    /**
     * Prints all skipped statements as one script a user can run by hand. Each statement is
     * followed by the vendor's batch separator, including the last one. Vendors other than SQL
     * Server and PostgreSQL throw.
     */
    public void logSkippedDdls() {
        if (!skippedDdls.isEmpty()) {
            final String delimiter;
            switch(RestoServiceLocator.get(RestoProperties.class).getDbVendor()) {
                case MSSQL:
                    delimiter = format(";%nGO%n");
                    break;
                case POSTGRES:
                    delimiter = format(";%nCOMMIT;%n");
                    break;
                default:
                    throw RestoException.format("DbVendor not supported: %s", RestoServiceLocator.get(RestoProperties.class).getDbVendor());
            }
            final String sqls = skippedDdls.stream()
                    .map(DdlInfo::getDdl)
                    .collect(Collectors.joining(delimiter, "", delimiter));
            // With index creation on, skips come from the explicit skip lists, so an info notice
            // is enough. Otherwise a warning is logged together with an exception that carries the
            // full script.
            if (RestoServiceLocator.get(RestoProperties.class).isDbCreateIndexes()) {
                LOG.info.format("NOTICE: %d schema change statements were not executed due to your settings: " +
                        "db-skip-create-indexes=%s, db-skip-delete-indexes=%s%n%n%s",
                        skippedDdls.size(), RestoServiceLocator.get(RestoProperties.class).getDbSkipCreateIndexes(),
                        RestoServiceLocator.get(RestoProperties.class).getDbSkipDeleteIndexes(), sqls);
            } else {
                final String notExecutedFormat = "WARNING: %d schema change statements were NOT executed due to your settings: " +
                        "db-create-indexes=false%s";
                final String explanation = format("It may affect (ruin) performance of RestoServer. " +
                        "Please replace this option with explicit lists of your custom indexes%n" +
                        "using new properties: db-skip-create-indexes, db-skip-delete-indexes, " +
                        "or simply remove it.");
                // The exception message fills the trailing %s with the explanation, the SQL
                // script, and the short warning repeated. The log line itself passes an empty
                // string, so it stays one short sentence.
                final RestoException e = RestoException.format(notExecutedFormat, skippedDdls.size(),
                        format(".%n%s%n%n%s%n%s.%n%s", explanation, sqls,
                                format(notExecutedFormat, skippedDdls.size(), ""), explanation));
                LOG.warn.format(e, notExecutedFormat, skippedDdls.size(), "");
            }
        }
    }

    /**
     * Warns about each existing user table that is neither mapped nor one of the three extra
     * names, and whose parent tables, if any, include no declared table. For example, a table
     * whose parent is a mapped table is not reported.
     */
    public void logCustomTables() {
        try (Connection connection = createAutoCommitConnection()) {
            Set<String> declaredTableNamesLowerCased = new TreeSet<>(
                    hibernateConfiguration.getTableMappings().keySet());
            declaredTableNamesLowerCased.add(DBUtil.toSafeCase(UPGRADE_SCRIPTS_TABLE_NAME));
            declaredTableNamesLowerCased.add(DBUtil.toSafeCase("DBLock"));
            declaredTableNamesLowerCased.add(DBUtil.toSafeCase("QueryRewriteRule"));

            final Multimap<String, String> allParentTableNames = DBUtil.getTablesParents(connection);

            for (JdbcTableMetadata existingTable : DBUtil.getExistingUserTables(connection)) {
                final String tableName = StringUtils.trimToEmpty(existingTable.getTable());
                Collection<String> parentTableNamesLowerCased = allParentTableNames.get(tableName);
                // An empty parent list becomes null so the condition below treats "no parents"
                // separately from "parents, none declared"; parent names are lowercased before
                // comparison.
                parentTableNamesLowerCased = CollectionUtils.isEmpty(parentTableNamesLowerCased) ? null : parentTableNamesLowerCased.stream()
                        .map(String::toLowerCase).collect(Collectors.toList());
                if (!declaredTableNamesLowerCased.contains(DBUtil.toSafeCase(tableName)) &&
                        (parentTableNamesLowerCased == null ||
                                Collections.disjoint(declaredTableNamesLowerCased, parentTableNamesLowerCased))) {
                    LOG.warn.format("WARNING: database contains custom/old/backup table: %s %s.%s",
                            existingTable.getType(), existingTable.getSchema(), existingTable.getTable());
                }
            }

        } catch (SQLException e) {
            throw rethrow(e);
        }
    }

    @SuppressWarnings("WeakerAccess")
    protected void runUpgradeScriptsAfterDbInit() {
        LOG.debug("runUpgradeScriptsAfterDbInit");
        upgradeDbIfNeedZeroStep();
    }

    /**
     * Called by createOrUpgradeDatabase after the schema update and version, locale and vendor
     * fixes, but before unused elements are dropped.
     */
    protected abstract void runUpgradeScriptsAfterSchemaInit();

    /**
     * Not called from this class; callers invoke it once the server is initialized.
     */
    public abstract void runUpgradeScriptsAfterServerInitialization();

    /**
     * Must run before initializeUpgradeScripts, which reads the freshDBCreated flag set here.
     */
    public void createDBIfNotExists() {
        final RestoProperties restoProperties = RestoServiceLocator.get(RestoProperties.class);
        final DbVendor dbVendor = restoProperties.getDbVendor();
        final String userConnectionUrl = restoProperties.getDbUserConnectionUrl();

        freshDBCreated = createAndInitializeDBIfNotExists(dbVendor.getDbName(userConnectionUrl));
    }

    public boolean isUpgradeNeeded() {
        return !notExecutedScripts.isEmpty();
    }

    @SuppressWarnings("WeakerAccess")
    protected void clearNotExecutedScripts() {
        notExecutedScripts.clear();
    }

    /**
     * Stores the script id with the current time and the running build's internal version; a
     * repeated id would violate the primary key.
     */
    protected void insertScriptInfo(Connection connection, UpgradeScript script) {
        final String query = "insert into UpgradeScripts (executedscript, executiondate, buildnumber) " +
                "values (?, ?, ?)";
        DBUtil.prepareAndExecute(connection, query, script.getId(), new Date(),
                Version.getCurrentVersion().getInternalVersion());
    }

    /**
     * Throws when any configured script was neither run nor recorded, listing the pending scripts.
     */
    public void assertDatabaseIsUpToDate() {
        if (!notExecutedScripts.isEmpty())
            throw Exceptions.illegalState("Some upgrade scripts were not executed: %s", notExecutedScripts);
    }

    /**
     * Does nothing unless scripts are pending. It warns when the edition is new-or-unknown, runs
     * the migration script if one is configured, and then runs every pending script. Each run
     * script except OldUpgradeScript instances is recorded through the script's own context
     * connection. notExecutedScripts is not emptied here.
     */
    protected void upgradeDbIfNeedZeroStep() {
        if (isUpgradeNeeded()) {
            try(final Connection connection = createAutoCommitConnection()) {
                final String editionName = getEditionFromDB(connection);
                if (REPLICATING_RMS_NEW_OR_UNKNOWN.getEditionName().equals(editionName)) {
                    LOG.warn.stacktrace(RestoException.format("Trying to upgrade database in state %s." +
                            " If upgrade fails, you should backup and delete database and start over again",
                            REPLICATING_RMS_NEW_OR_UNKNOWN.getEditionName()));
                }
            } catch (SQLException e) {
                throw RestoException.rethrow(e);
            }

            if (migrationScript != null) {
                migrateData(new DefaultUpgradeScriptRunner("migrateStep"));
            }

            dbLockManager.fireSystemEvent(SystemEventType.DB_UPGRADE_SCRIPTS,
                            format("Executing upgrade scripts: %d total", notExecutedScripts.size()));

            upgradeData(new DefaultUpgradeScriptRunner("defaultStep") {
                @Override
                protected void afterScriptExecuted(UpgradeScript upgradeScript, UpgradeScriptContext context) {
                    super.afterScriptExecuted(upgradeScript, context);

                    if (!(upgradeScript instanceof OldUpgradeScript)) {
                        insertScriptInfo(context.getConnection(), upgradeScript);
                    }
                }
            });
        }
    }

    /**
     * Writes the configured vendor name into DBVersion when it is missing or different; the name
     * is formatted directly into the SQL text, and only a non-zero update count is logged.
     */
    private void updateDbVendorIfNecessary() {
        final String currentDbVendor = RestoServiceLocator.get(RestoProperties.class).getDbVendor().getName();
        try (final Connection connection = createAutoCommitConnection()) {
            final int updateCount = DBUtil.execute(connection, format("UPDATE DBVersion SET dbVendor = '%s' " +
                    "WHERE dbVendor is null OR dbVendor != '%s'", currentDbVendor, currentDbVendor));
            if (updateCount > 0) {
                LOG.info.format("dbVendor was saved in DBVersion: %s", currentDbVendor);
            }
        } catch (SQLException e) {
            throw RestoException.rethrow(e);
        }
    }

    @SuppressWarnings("WeakerAccess")
    protected void migrateData(@NotNull UpgradeScriptRunner upgradeScriptRunner) {
        upgradeScriptRunner.runScripts(Lists.newArrayList(migrationScript));
    }

    protected void upgradeData(@NotNull UpgradeScriptRunner upgradeScriptRunner) {
        upgradeScriptRunner.runScripts(notExecutedScripts);
    }

    /**
     * Returns true only when a new database was created, or an existing or attached one proved
     * empty. An existing non-empty database is locked, version-checked and configured, and returns
     * false. The locale is checked only in the false case. Every failure is rethrown as
     * RestoException.
     */
    public boolean createAndInitializeDBIfNotExists(String databaseName) {
        final SQLServerConnectionProperties props = getInstance();
        try (Connection masterConnection = props.createMasterConnection()) {
            LOG.info.format("Resto database url: %s", DbVendor.getMaskedUrl(props.getUserConnectionUrl()));

            boolean dbExists = SqlServerHelper.dbExists(masterConnection, databaseName);
            LOG.info.format("SQL Server database found: %s", dbExists);
            final boolean ret;
            if (dbExists && !isEmptyDatabase(masterConnection, databaseName)) {
                lockDatabase(props);
                validateAndUpdateVersion(props);

                setupDatabaseProperties(masterConnection, databaseName);
                ret = false;
            } else {
                if (dbExists) {
                    LOG.info.format("Found empty database %s", databaseName);
                }

                if (!RestoServiceLocator.get(RestoProperties.class).isNewDbEnabled()) {
                    throw RestoException.format("Database not found and new-db-enabled=false. Url: %s",
                            DbVendor.getMaskedUrl(props.getUserConnectionUrl()));
                }

                // Created before locking because the lock tables live in the user database, which
                // may not exist until this call.
                ret = createAndInitializeDatabase(databaseName, masterConnection, dbExists);

                lockDatabase(props);

                setupDatabaseProperties(masterConnection, databaseName);
            }
            if (!ret) {
                LocaleAccessor localeAccessor = RestoServiceLocator.get(LocaleAccessor.class);
                localeAccessor.checkLocale();
            }

            return ret;
        } catch (Exception e) {
            throw RestoException.rethrow(e);
        }
    }

    /**
     * Takes the global lock over a monitoring connection, which is closed right after. It
     * registers a shutdown listener that releases the lock on a new connection; shutdown errors
     * are only logged. With locking disabled, it only warns.
     */
    public void lockDatabase(SQLServerConnectionProperties props) {
        if (RestoServiceLocator.get(RestoProperties.class).isDbGlobalLockEnabled()) {
            try(Connection connection = props.createUserMonitoringConnection()) {
                dbLockManager.initialize(connection);

                dbLockManager.fireSystemEvent(SystemEventType.SERVER_STARTING);
                dbLockManager.acquireLock(connection, PredefinedGuids.DB_LOCK_GLOBAL.getId());
            } catch (SQLException e) {
                throw RestoException.rethrow(e);
            }

            RestoServiceLocator.get(RuntimeManager.class).addShutdownListener(() -> {
                try (Connection monitoringConnection = props.createUserMonitoringConnection()) {
                    ShutdownLogHelper.logShutdown("Releasing global lock to db");
                    dbLockManager.releaseLock(monitoringConnection, PredefinedGuids.DB_LOCK_GLOBAL.getId());
                    dbLockManager.fireSystemEvent(SystemEventType.SERVER_STOPPED);
                } catch (Exception e) {
                    ShutdownLogHelper.logShutdown(e.toString());
                }
            });
        } else {
            LOG.warn.format("Global db locking disabled: db-global-lock-enabled=false");
        }
    }

    /**
     * Checks the stored server version against this build, then overwrites it with the current
     * long description before any upgrade runs. A missing table or column only warns. A null
     * stored version also warns, but is still replaced.
     */
    public static void validateAndUpdateVersion(SQLServerConnectionProperties props) {
        try (final Connection userConnection = props.createUserConnection()) {
            if (!tableExists(userConnection, "DBVersion") || !columnExists(userConnection, "DBVersion", "serverVersion")) {
                LOG.warn.format("DBVersion.serverVersion not found in database");
            } else {
                final String oldVersion = new QueryBuilder("SELECT serverVersion FROM DBVersion")
                        .uniqueResult(userConnection, null);
                if (oldVersion == null) {
                    LOG.warn.format("DBVersion object not found in database");
                } else {
                    LOG.debug.format("Version found in db: %s", oldVersion);
                    validateOldVersion(oldVersion);
                }

                final String currentVersion = Version.getCurrentVersion().getLongDescription();
                if (!currentVersion.equals(oldVersion)) {
                    LOG.info.format("Updating database version to current before upgrading database: %s to %s", oldVersion, currentVersion);
                    new QueryBuilder("UPDATE DBVersion SET serverVersion = ?", currentVersion)
                            .executeUpdate(userConnection);
                }
            }
        } catch (SQLException e) {
            throw RestoException.rethrow(e);
        }
    }

    /**
     * A null or malformed stored version is only warned about. A newer database always fails. A
     * database behind at the MINOR part fails unless allow-upgrade-to-next-release-version is on.
     */
    private static void validateOldVersion(@Nullable String dbVersionLong) {
        final Version currentVersion = Version.getCurrentVersion();
        if (dbVersionLong == null || !Version.isValidLongDescription(dbVersionLong)) {
            LOG.warn.stacktrace(RestoException.format("Ignoring empty or malformed version of the database: '%s'",
                    dbVersionLong));
        } else {
            final Version dbVersion = Version.fromLongDescription(dbVersionLong);
            if (dbVersion.compareTo(currentVersion) > 0) {
                throw RestoException.format("Version of the database: %s is higher than current version of the server: %s",
                        dbVersionLong, currentVersion.getLongDescription());
            }
            if (!RestoServiceLocator.get(RestoProperties.class).isAllowUpgradeToNextReleaseVersion() &&
                    dbVersion.compareTo(currentVersion, VersionPart.MINOR) < 0) {
                throw RestoException.format("Version of the database: %s is at least one release behind current version of the server: %s, " +
                        "and you have disabled database upgrade with allow-upgrade-to-next-release-version=false",
                        dbVersionLong, currentVersion.getLongDescription());
            }
        }
    }

    /**
     * On SQL Server only, it first tries to reuse local files: attach when both MDF and LDF exist,
     * or restore the demo backup. Either returns isEmptyDatabase. Otherwise it creates the
     * database unless it already exists, and returns true.
     */
    public static boolean createAndInitializeDatabase(String databaseName, Connection masterConnection,
                                                      boolean dbExists) {
        final File mdfPath, ldfPath;
        final RestoProperties restoProperties = RestoServiceLocator.get(RestoProperties.class);
        mdfPath = getMDFFile(databaseName);
        ldfPath = getLDFFile(databaseName);

        if (RestoServiceLocator.get(RestoProperties.class).getDbVendor() == MSSQL) {
            boolean mssqlLocal = isDatabaseLocal(restoProperties);

            if (mssqlLocal) {
                if (!dbExists) {
                    final String dbDataPath = restoProperties.getDbdataPath();
                    if (dbDataPath != null) {
                        FileUtil.checkedMakeDir(new File(dbDataPath));

                        // A lone MDF or LDF is renamed instead of attached, which leaves its
                        // original name free for the new database files.
                        if ((mdfPath != null && mdfPath.exists()) ||
                                (ldfPath != null && ldfPath.exists())) {
                            if (mdfPath != null && mdfPath.exists()) {
                                if (ldfPath != null && ldfPath.exists()) {
                                    //normal situation
                                    LOG.info.format("Found MDF and LDF files, attaching database");
                                    SqlServerHelper.attachDatabase(
                                            masterConnection, databaseName, mdfPath, ldfPath);
                                    return isEmptyDatabase(masterConnection, databaseName);
                                } else {
                                    LOG.warn.format("MDF file exists, but LDF not found, renaming first one");
                                    FileUtil.renameFileToSomeNew(mdfPath, mdfPath);
                                }
                            } else if (ldfPath != null) {
                                LOG.warn.format("LDF file exists, but MDF not found, renaming first one");
                                FileUtil.renameFileToSomeNew(ldfPath, ldfPath);
                            }
                        }
                    } else {
                        LOG.info.format("property dbdata-path is null, not attempting to attach existing MDF/LDF files");
                    }
                }
            } else {
                if (!dbExists) {
                    LOG.info.format("We are connecting to remote database server");
                    if (mdfPath != null && mdfPath.exists()) {
                        LOG.warn.format("Ignoring existing local MDF file: %s", mdfPath);
                    }
                    if (ldfPath != null && ldfPath.exists()) {
                        LOG.warn.format("Ignoring existing local LDF file: %s", ldfPath);
                    }
                }
            }

            // The demo backup is re-extracted when it is missing or older than the zip, judged by
            // lastModified.
            final File databaseZipFile = getDemoDatabaseZipFile();
            final File databaseBakFile = getDemoDatabaseBakFile(databaseName);
            if (restoProperties.isDemoDbEnabled() && databaseZipFile.exists() && databaseBakFile != null) {
                LOG.info.format("Found demo database zip file: %s", databaseZipFile);
                if (databaseBakFile.exists() &&
                        databaseBakFile.lastModified() >= databaseZipFile.lastModified()) {
                    LOG.info.format("Demo database bak file already exists, will not unzip");
                } else {
                    if (databaseBakFile.exists()) {
                        LOG.info.format("Demo database bak file is out of date");
                    }
                    FileUtil.unpackZipOrGZip(databaseZipFile, databaseBakFile);
                }
            } else {
                LOG.info.format("Demo database zip file not found: %s", databaseZipFile);
            }

            // A restore needs the demo setting plus both target file paths and the backup file;
            // remote hosts are tried anyway with a warning.
            if (restoProperties.isDemoDbEnabled() && mdfPath != null && ldfPath != null &&
                    databaseBakFile != null && databaseBakFile.exists()) {
                LOG.info.format("Found demo database bak file: %s", databaseBakFile);
                if (!mssqlLocal) {
                    LOG.warn.format("Trying to restore database bak file on remote host. " +
                            "Please, copy bak file to MSSQL server host if this operation fails.");
                }
                SqlServerHelper.restoreDemoDatabaseBak(masterConnection, databaseName, databaseBakFile, mdfPath, ldfPath);
                return isEmptyDatabase(masterConnection, databaseName);
            } else {
                LOG.info.format("Demo database bak file not found: %s", databaseBakFile);
            }
        }

        // An existing empty database is kept as is and still counts as fresh.
        if (!dbExists) {
            SqlServerHelper.createNewDatabase(masterConnection, databaseName, mdfPath, ldfPath);
        }

        return true;
    }

    public static boolean isDatabaseLocal(RestoProperties restoProperties) {
        return restoProperties.getDbUserConnectionUrl().toLowerCase(Locale.ROOT).replaceAll(" ", "")
                .contains("namedpipe=true") ||
                "localhost".equals(restoProperties.getSqlserverHost()) ||
                "127.0.0.1".equals(restoProperties.getSqlserverHost());
    }

    /**
     * When the entity table exists, empty means it has no rows, even if other tables exist.
     * Otherwise empty means the table count is zero. PostgreSQL counts public tables through a
     * user connection; SQL Server switches the master connection to the database with USE and
     * counts there.
     */
    public static boolean isEmptyDatabase(Connection masterConnection, String databaseName) {
        LOG.info.format("SQL Server database found: %s", databaseName);

        Number count;
        final boolean postgreSQL = DBUtil.isPostgreSQL(masterConnection);
        if (postgreSQL){
            final QueryBuilder query = new QueryBuilder("SELECT COUNT(*) FROM information_schema.tables WHERE " +
                    "table_catalog = ? AND table_schema = 'public'", databaseName);
            try (Connection userConnection = getInstance().createUserConnection()) {
                count = query.uniqueResult(userConnection, 0L);
            } catch (SQLException e) {
                throw RestoException.rethrow(e);
            }
        } else {
            final QueryBuilder query = new QueryBuilder(format("USE [%s]; SELECT COUNT(*) FROM information_schema.tables", databaseName));
            count = query.uniqueResult(masterConnection, 0L);
        }

        try (Connection userConnection = getInstance().createUserConnection()) {
            if (tableExists(userConnection, "entity")) {
                final Number countEntity = new QueryBuilder("SELECT COUNT(*) FROM entity").
                        uniqueResult(userConnection, 0L);
                return countEntity.longValue() == 0L;
            }
        } catch (SQLException e) {
            throw RestoException.rethrow(e);
        }

        return count.longValue() == 0L;
    }

    @Nullable
    public static File getDemoDatabaseBakFile(String databaseName) {
        final String bakPath = RestoServiceLocator.get(RestoProperties.class).getDemoDbBakPath();
        if(bakPath != null) {
            return new File(bakPath);
        }
        return getDBFile(RestoServiceLocator.get(RestoProperties.class).getDbdataPath(), databaseName + ".bak");
    }

    @Nullable
    private static File getLDFFile(@NotNull String databaseName) {
        return getDBFile(RestoServiceLocator.get(RestoProperties.class).getDblogPath(), databaseName + "_log.ldf");
    }

    @Nullable
    private static File getMDFFile(@NotNull String databaseName) {
        return getDBFile(RestoServiceLocator.get(RestoProperties.class).getDbdataPath(), databaseName + ".mdf");
    }

    /**
     * Always returns a File; whether it exists is checked by the caller.
     */
    public static File getDemoDatabaseZipFile() {
        return new File(RestoServiceLocator.get(RestoProperties.class).getDemoDbZipPath());
    }

    /**
     * Does nothing when altering the database is not allowed. On SQL Server it enables
     * read-committed snapshot, turns off auto-shrink and auto-close, and sets the configured
     * recovery model only when changing it is allowed. PostgreSQL and other vendors are skipped
     * with a log line.
     */
    public static void setupDatabaseProperties(Connection masterConnection, String databaseName) {
        final RestoProperties properties = RestoServiceLocator.get(RestoProperties.class);

        if (!properties.isDbAlterDatabaseEnabled()) {
            LOG.info.format("Skipping setup database properties (db-alter-database=false)");
            return;
        }

        DbVendor dbVendor = getDbVendor();
        switch (dbVendor) {
            case MSSQL:
                enableReadCommittedSnapshot(masterConnection, databaseName);
                disableAutoShrink(masterConnection, databaseName);
                disableAutoClose(masterConnection, databaseName);

                if (!properties.isAllowChangeRecoveryModel()) {
                    LOG.info.format("Skipping restore recovery model to %s (allow-change-recovery-model=false)",
                            databaseName);
                    return;
                }
                setRecoveryModel(masterConnection, databaseName, properties.getDatabaseRecoveryModel());
                break;
            case POSTGRES:
                LOG.info.format("Skipping run setupDatabaseProperties on db vendor '%s'", dbVendor);
                break;
            default:
                LOG.warn.format("Skipping run setupDatabaseProperties on not fully supported db vendor '%s'", dbVendor);
                break;
        }
    }

    /**
     * A null directory yields null, which callers check before use. The path is joined with '/'
     * and resolved against the working directory.
     */
    @Nullable
    private static File getDBFile(String dataDir, String fileName) {

        if (dataDir == null) {
            return null;
        }

        File file = new File(dataDir + '/' + fileName);
        file = file.getAbsoluteFile();
        if (!file.isAbsolute()) {
            throw Exceptions.illegalState("Cannot get absolute path for %s", file);
        }
        return file;
    }

}

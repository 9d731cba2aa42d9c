/*
 * Runs one upgrade script on its own user connection, preparing the tables named in the script's
 * @AcceleratedUpgrade annotations first and putting their indexes back afterwards.
 * runWithContextCreation opens a manual-commit connection, builds a context and hands it to the
 * processor. run then calls beforeScriptExecuted, the script itself and afterScriptExecuted, in
 * that order. The context's affected-index list and per-table options are cleared and filled by
 * beforeScriptExecuted and read by the later phases, so they describe only the current script. If
 * the script throws, the recorded index changes are rolled back and restored before the original
 * exception is rethrown.
 */
package resto.db.upgrade;

import com.google.common.collect.ImmutableSet;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;

import resto.RestoException;
import resto.RestoProperties;
import resto.core.RestoServiceLocator;
import resto.db.DBUtil;
import resto.db.ResultProcessor;
import resto.db.mssql.SQLServerConnectionProperties;
import resto.db.upgrade.annotations.AcceleratedUpgrade;
import resto.db.upgrade.helpers.AcceleratedUpgradesHelper;
import resto.db.upgrade.helpers.AffectedIndexes;
import resto.db.upgrade.properties.RestoUpgradeProperties;
import resto.db.upgrade.properties.UpgradeOptions;
import resto.utils.collect.CollectionsUtil;
import resto.utils.log4j.RestoLogger;

public class DefaultUpgradeScriptRunner extends UpgradeScriptRunner {

    private static final RestoLogger LOG = RestoLogger.getLogger();

    /**
     * The step name becomes the step description that the base runner logs for every script.
     */
    protected DefaultUpgradeScriptRunner(String stepName) {
        super(stepName);
    }

    @Override
    public void runWithContextCreation(ResultProcessor<UpgradeScriptContext> processor) throws Exception {
        // Try-with-resources closes the connection whether the processor succeeds or throws; a
        // processor exception skips the commit below.
        try (final Connection connection = SQLServerConnectionProperties.getInstance().createUserConnection())
        {
            RestoProperties restoProperties = RestoServiceLocator.get(RestoProperties.class);
            connection.setTransactionIsolation(restoProperties.getDbUpgradeIsolationLevel());
            // With auto-commit off, the script's work forms one transaction that is committed at
            // the end, apart from the explicit DBUtil.commit points in the upgrade phases.
            connection.setAutoCommit(false);
            UpgradeScriptContext context = createContext(connection);
            processor.process(context);
            // JDBC commit is invalid in auto-commit mode, so the mode is checked in case the
            // processor switched it back on.
            if (!connection.getAutoCommit()) {
                connection.commit();
            }
        }
    }

    @Override
    public final void run(final UpgradeScript upgradeScript, final UpgradeScriptContext context) throws Exception {
        // run is final, so subclasses can only hook in through beforeScriptExecuted and
        // afterScriptExecuted.
        try {
            beforeScriptExecuted(upgradeScript, context);
            upgradeScript.runUpgradeScript();
        } catch (Exception e) {
            // If no indexes were affected by accelerated upgrades, then rethrow as is
            if (context.getAffectedIndexes().isEmpty())
                throw e;

            // Restore indexes affected by the upgrade
            AffectedIndexes affectedIndexes = context.getAffectedIndexes();
            // The failed script's uncommitted work is rolled back first. Every recorded index
            // change, both created and removed, is then restored under the script's id and
            // committed on its own.
            try {
                Connection conn = context.getConnection();
                DBUtil.rollback(conn);
                AcceleratedUpgradesHelper.restoreIndexes(conn, affectedIndexes, upgradeScript.getId());
                DBUtil.commit(conn);
            } catch (Exception ex) {
                // A restore failure is attached to the script's exception as suppressed, so the
                // script's error is still the one thrown. The log lists the indexes to fix by
                // hand.
                e.addSuppressed(ex);
                logErrorOnIndexesRestoring(affectedIndexes.getCreatedIndexes(), affectedIndexes.getRemovedIndexes());
            }
            throw e;
        }
        // This runs only after the script succeeds; because it is outside the try, its failures
        // bypass the index restoration above.
        afterScriptExecuted(upgradeScript, context);
    }

    protected void beforeScriptExecuted(final UpgradeScript upgradeScript, final UpgradeScriptContext context) throws SQLException {
        // Clearing first keeps entries from an earlier run on this context out of this script's
        // index list and options.
        context.getAffectedIndexes().clear();
        context.getOptions().clear();
        // Becomes true when any processed table's options do not ask for a single transaction.
        boolean multiTransactions = false;
        final Connection conn = context.getConnection();
        // getAnnotationsByType also unpacks repeated annotations, so one script can declare
        // several tables.
        AcceleratedUpgrade[] annotations = upgradeScript.getClass().getAnnotationsByType(AcceleratedUpgrade.class);
        // Throws before any database work if a table is declared twice within the same updater
        // kind.
        assertNoDuplicateTables(annotations, upgradeScript);
        for (AcceleratedUpgrade annotation : annotations) {
            //check only table updaters (skip column updaters)
            if (!annotation.columnsUpdater()) {
                // test table name
                if (!DBUtil.tableExists(conn, annotation.table())) {
                    LOG.warn.format("Table name declared in @%s annotation does not exist. Table name: %s, script: %s",
                            AcceleratedUpgrade.class.getSimpleName(), annotation.table(), upgradeScript.getId());
                    // A missing table only produces a warning; the script still runs with the
                    // remaining tables.
                    continue;
                }
                final boolean isPostgres = DBUtil.isPostgreSQL(conn);
                final UpgradeOptions options =
                        RestoServiceLocator.get(RestoUpgradeProperties.class)
                                .getUpgradeOptions(upgradeScript.getId(), annotation.table(), isPostgres, false);
                // Options are stored per table in a one-entry map under a null key, and
                // afterScriptExecuted scans that map's values. Collections.singletonMap accepts
                // the null key.
                context.getOptions().put(annotation.table(), Collections.singletonMap(null, options));
                multiTransactions |= !options.isSingleTransaction();

                // Read-only tables skip the log line and the fill-factor change but still go
                // through optimizeIndexes.
                if (!annotation.readOnly()) {
                    LOG.info.format("Updating table %s with %s...", annotation.table(), options);
                }
                if (isPostgres && !annotation.readOnly()) {
                    AcceleratedUpgradesHelper.setMaxFillFactorForPostgres(
                            conn, annotation.table(), options.getMaxFillFactor());
                }
                final AffectedIndexes affectedIndexes =
                        AcceleratedUpgradesHelper.optimizeIndexes(conn, annotation, upgradeScript.getId(), options);
                context.getAffectedIndexes().add(affectedIndexes);
            }
        }
        // The index changes are committed before the script runs only when some table allows
        // several transactions. For example, with tables A (single transaction) and B (not), the
        // changes are committed here. If every table asks for a single transaction, the changes
        // stay in the script's transaction.
        if (!context.getAffectedIndexes().isEmpty() && multiTransactions) {
            DBUtil.commit(conn);
        }
    }

    protected void afterScriptExecuted(final UpgradeScript upgradeScript, final UpgradeScriptContext context) {
        // Collects the tables whose options set restoreIndexes. For example, options {ORDERS:
        // restoreIndexes=true, ITEMS: false} give {ORDERS}.
        Set<String> tables = context.getOptions().entrySet()
                .stream()
                .filter(entry -> entry.getValue().entrySet()
                        .stream()
                        .anyMatch(entry2 -> entry2.getValue().isRestoreIndexes()))
                .map(Map.Entry::getKey)
                .collect(Collectors.toSet());
        // filter all affected indexes to include only indexes from tables
        // for which options "restoreIndexes=true" has been set in the config
        AffectedIndexes affectedIndexes = getAffectedIndexesForTables(context.getAffectedIndexes(), tables);
        // only the removed indexes are recreated
        affectedIndexes = new AffectedIndexes(affectedIndexes.getRemovedIndexes(), new HashMap<>());
        try {
            final Connection conn = context.getConnection();
            AcceleratedUpgradesHelper.restoreIndexes(conn, affectedIndexes, upgradeScript.getId());
            DBUtil.commit(conn);
        } catch (Exception e) {
            // The manual-fix list is logged and the exception rethrown, so the change statistics
            // below are neither logged nor reset.
            logErrorOnIndexesRestoring(affectedIndexes.getCreatedIndexes(), affectedIndexes.getRemovedIndexes());
            throw e;
        }
        // Statistics are logged and reset under the script id only after the restore has been
        // committed.
        context.getXmlDao().logAndResetChangesStatistics(upgradeScript.getId());
    }

    /**
     * The check runs in two passes, so a table may appear once as a columns updater and once as a
     * table updater without counting as a duplicate.
     */
    private static void assertNoDuplicateTables(@NotNull AcceleratedUpgrade[] annotations, @NotNull UpgradeScript upgradeScript) {
        assertNoDuplicateTables(annotations, upgradeScript, true);
        assertNoDuplicateTables(annotations, upgradeScript, false);
    }

    private static void assertNoDuplicateTables(@NotNull AcceleratedUpgrade[] annotations, @NotNull UpgradeScript upgradeScript,
                                                boolean columnsUpdater)
    {
        // Names are grouped in upper case. For example, "Orders" and "ORDERS" on two table
        // updaters fall into the group "ORDERS", which has two entries and is reported.
        List<String> duplicateTables =
                Arrays.stream(annotations)
                        .filter(annotation -> annotation.columnsUpdater() == columnsUpdater)
                        .collect(Collectors.groupingBy(annotation -> annotation.table().toUpperCase()))
                        .entrySet().stream()
                        .filter(entry -> entry.getValue().size() > 1)
                        .map(Map.Entry::getKey)
                        .collect(Collectors.toList());
        if (!duplicateTables.isEmpty()) {
            throw RestoException.format("Duplicate table names found in @%s annotation. Script: %s, columnsUpdater: %s, duplicate tables: %s",
                    AcceleratedUpgrade.class.getSimpleName(), upgradeScript.getId(), columnsUpdater, duplicateTables);
        }
    }

    /**
     * The first argument fills the "to be removed manually" slot and the second fills the "to be
     * created manually" slot.
     */
    private static void logErrorOnIndexesRestoring(@NotNull Map<IndexDescription, String> createdIndexes,
                                                   @NotNull Map<IndexDescription, String> removedIndexes) {
        LOG.error.format("Upgrade script has changed indexes, but the changes cannot be undo automatically.%n"
                + "The following indexes to be removed manually:%n%s%n"
                + "The following indexes to be created manually:%n%s",
                IndexesHelper.indexesMapToString(createdIndexes), IndexesHelper.indexesMapToString(removedIndexes));
    }

    /**
     * Keeps an index only when its table is in the given set. Table names are compared with
     * String::compareToIgnoreCase through CollectionsUtil.containsAll, so "orders" matches
     * "ORDERS".
     */
    private static AffectedIndexes getAffectedIndexesForTables(@NotNull final AffectedIndexes affectedIndexes,
                                                               @NotNull final Set<String> tables) {
        // The source entries come from a map and have distinct keys, so Collectors.toMap never
        // meets a duplicate key here.
        final Map<IndexDescription, String> filteredRemoved =
                affectedIndexes.getRemovedIndexes()
                        .entrySet()
                        .stream()
                        .filter(entry ->
                                CollectionsUtil.containsAll(tables, ImmutableSet.of(entry.getKey().getTableName()), String::compareToIgnoreCase))
                        .collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue));
        final Map<IndexDescription, String> filteredCreated =
                affectedIndexes.getCreatedIndexes()
                        .entrySet()
                        .stream()
                        .filter(entry ->
                                CollectionsUtil.containsAll(tables, ImmutableSet.of(entry.getKey().getTableName()), String::compareToIgnoreCase))
                        .collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue));
        return new AffectedIndexes(filteredRemoved, filteredCreated);
    }
}

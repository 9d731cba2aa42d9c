/*
 * Drops a table's optional indexes before a bulk upgrade script and runs recorded DDL afterwards.
 * optimizeIndexes reads the indexes declared in the Hibernate configuration and drops those that
 * belong to the annotated table, are non-unique, are non-clustered and exist in the database. It
 * records each dropped index with its create DDL in a new AffectedIndexes. restoreIndexes later
 * executes the statements from such a record, so the caller must keep the returned object between
 * the two calls.
 */
package resto.db.upgrade.helpers;

import java.sql.Connection;
import java.util.Map;

import resto.core.RestoServiceLocator;
import resto.db.DBUtil;
import resto.db.hibernate.HibernateConfiguration;
import resto.db.upgrade.IndexDescription;
import resto.db.upgrade.IndexesHelper;
import resto.db.upgrade.annotations.AcceleratedUpgrade;
import resto.db.upgrade.properties.UpgradeOptions;
import resto.utils.log4j.RestoLogger;

/**
 * Ускоренное обновление таблиц: необязательные (неуникальные некластерные) объявленные индексы
 * таблицы удаляются перед скриптом обновления и восстанавливаются после него.
 */
public final class AcceleratedUpgradesHelper {

    private static final RestoLogger LOG = RestoLogger.getLogger();

    private AcceleratedUpgradesHelper() {
    }

    /** Удаляет необязательные индексы таблицы из аннотации, если это разрешено параметрами. */
    public static AffectedIndexes optimizeIndexes(Connection connection, AcceleratedUpgrade annotation, String scriptId,
                                                  UpgradeOptions options) {
        final AffectedIndexes result = new AffectedIndexes();
        // Read-only scripts and options with index dropping disabled get an empty record, so the
        // later restore does nothing for them.
        if (annotation.readOnly() || !options.isDropIndexes()) {
            return result;
        }
        final boolean postgres = DBUtil.isPostgreSQL(connection);
        final HibernateConfiguration configuration = RestoServiceLocator.get(HibernateConfiguration.class);
        // The dialect flag goes into index discovery, and the same flag picks the DDL used to drop
        // and recreate each index.
        final Map<String, IndexDescription> declared = IndexesHelper.getDeclaredIndexes(
                configuration.getMappings(), configuration.getTableFillFactors(), postgres);
        for (IndexDescription index : declared.values()) {
            // The table name is compared ignoring case; unique and clustered indexes are never
            // dropped, and only indexes present in the database are dropped and recorded.
            if (index.getTableName().equalsIgnoreCase(annotation.table()) && !index.isUnique() && !index.isClustered()
                    && indexExists(connection, index, postgres)) {
                LOG.info.format("Script %s: dropping index %s", scriptId, index);
                DBUtil.execute(connection, index.getDropDdl(postgres));
                // The create statement is built now and stored with the index, so restore can
                // recreate it after the script without looking it up again.
                result.getRemovedIndexes().put(index, index.getCreateDdl(postgres));
            }
        }
        return result;
    }

    private static boolean indexExists(Connection connection, IndexDescription index, boolean postgres) {
        final String sql = postgres
                ? "SELECT COUNT(*) FROM pg_indexes WHERE lower(tablename) = lower(?) AND lower(indexname) = lower(?)"
                : "SELECT COUNT(*) FROM sys.indexes WHERE object_id = OBJECT_ID(?) AND name = ?";
        // COUNT(*) always returns exactly one row, so get(0) is present; the PostgreSQL query
        // compares both names in lower case, while the SQL Server query resolves the table via
        // OBJECT_ID.
        return DBUtil.executeQueryForList(connection, sql, rs -> rs.getLong(1), index.getTableName(), index.getIndexName()).get(0) > 0;
    }

    /** Восстанавливает удалённые индексы и удаляет созданные. */
    public static void restoreIndexes(Connection connection, AffectedIndexes affectedIndexes, String scriptId) {
        // Values in the created map are drop statements, so indexes created during the run are
        // dropped first, and only then are removed indexes recreated from their create statements.
        for (Map.Entry<IndexDescription, String> entry : affectedIndexes.getCreatedIndexes().entrySet()) {
            LOG.info.format("Script %s: dropping index %s", scriptId, entry.getKey());
            DBUtil.execute(connection, entry.getValue());
        }
        for (Map.Entry<IndexDescription, String> entry : affectedIndexes.getRemovedIndexes().entrySet()) {
            LOG.info.format("Script %s: restoring index %s", scriptId, entry.getKey());
            DBUtil.execute(connection, entry.getValue());
        }
    }

    /** Уменьшает fill factor таблицы PostgreSQL до maxFillFactor, чтобы обновления строк оставались на своих страницах. */
    public static void setMaxFillFactorForPostgres(Connection connection, String table, int maxFillFactor) {
        // Values of 100 or more leave the table unchanged; 90 issues "ALTER TABLE t SET
        // (fillfactor = 90)" in PostgreSQL syntax.
        if (maxFillFactor < 100) {
            DBUtil.execute(connection, "ALTER TABLE " + table + " SET (fillfactor = " + maxFillFactor + ")");
        }
    }
}

/*
 * Compares the indexes declared by TableIndexes annotations on mapped entity classes with the
 * indexes that exist in the database, and produces the DDL needed to align them.
 * getDeclaredIndexes walks each mapped class and its superclasses and builds IndexDescriptions,
 * taking fill factors from the table's group. getExistingIndexes reads fill factors from the
 * vendor's catalog and records which SQL Server tables and indexes are clustered.
 * getIndexesUpgradeScript matches the two maps by lowercased "table.index" keys. It returns the
 * CREATE statements, and it adds DROP statements to the caller's list when one is given. The
 * dialect chooses the DDL syntax, while the connection chooses the catalog query.
 */
package resto.db.upgrade;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.hibernate.cfg.Mappings;
import org.hibernate.dialect.Dialect;
import org.hibernate.dialect.PostgreSQLDialect;
import org.hibernate.mapping.PersistentClass;
import org.hibernate.mapping.Table;
import org.jetbrains.annotations.Nullable;

import resto.RestoException;
import resto.db.DBUtil;
import resto.db.TableIndex;
import resto.db.TableIndexes;

/**
 * Индексы, объявленные аннотациями {@link TableIndexes} сущностей, и их сравнение с индексами
 * в БД: какие создать и какие удалить.
 */
public final class IndexesHelper {

    private IndexesHelper() {
    }

    /** Операторы из значений словаря индексов, по одному в строке. */
    public static String indexesMapToString(Map<IndexDescription, String> indexes) {
        // Only the map's values are joined, in iteration order; the keys are ignored.
        return String.join(System.lineSeparator(), indexes.values());
    }

    /** Индексы, объявленные на классах сущностей, по ключу "таблица.индекс" в нижнем регистре. */
    public static Map<String, IndexDescription> getDeclaredIndexes(Mappings mappings, Map<String, FillFactorGroup> tableFillFactors,
                                                                   boolean postgres) {
        // LinkedHashMap keeps mapping order and the annotations' declaration order, so the
        // generated statements follow that order.
        final Map<String, IndexDescription> result = new LinkedHashMap<>();
        for (Iterator<PersistentClass> it = mappings.iterateClasses(); it.hasNext(); ) {
            final PersistentClass persistentClass = it.next();
            final String table = persistentClass.getTable().getName();
            // Tables with no entry in tableFillFactors use DEFAULT.
            final FillFactorGroup fillFactor = tableFillFactors.getOrDefault(DBUtil.toSafeCase(table), FillFactorGroup.DEFAULT);
            // The walk starts at the mapped class and climbs through its superclasses. Because of
            // putIfAbsent, the first declaration of a name wins, so a subclass overrides its
            // parents. Classes without the annotation are skipped and the walk continues.
            // inheritIndexes = false stops it after the current class's indexes.
            for (Class<?> cls = persistentClass.getMappedClass(); cls != null; cls = cls.getSuperclass()) {
                final TableIndexes indexes = cls.getAnnotation(TableIndexes.class);
                if (indexes == null) {
                    continue;
                }
                for (TableIndex index : indexes.value()) {
                    final IndexDescription description = toDescription(table, index, fillFactor.getValue(), postgres);
                    result.putIfAbsent(key(table, description.getIndexName()), description);
                }
                if (!indexes.inheritIndexes()) {
                    break;
                }
            }
        }
        return result;
    }

    private static String key(String table, String index) {
        return (table + '.' + index).toLowerCase(Locale.ROOT);
    }

    private static IndexDescription toDescription(String table, TableIndex index, int fillFactor, boolean postgres) {
        // The PostgreSQL-specific column list is used only when it is non-empty.
        final String[] columns = postgres && index.postgresColumnNames().length > 0 ? index.postgresColumnNames() : index.columnNames();
        // A default name is built from the table and the generic column names, even on PostgreSQL,
        // and every character other than a letter, digit or underscore is removed: table orders
        // with columns dept and [date] gives orders_dept_date.
        final String name = index.name().isEmpty()
                ? (table + '_' + String.join("_", index.columnNames())).replaceAll("[^A-Za-z0-9_]", "")
                : index.name();
        String filter = postgres && !index.postgresFilteringCondition().isEmpty()
                ? index.postgresFilteringCondition() : index.filteringCondition();
        try {
            // A new provider instance is created through its no-argument constructor for every
            // index, and its result replaces the chosen filter.
            filter = index.filteringConditionProvider().getDeclaredConstructor().newInstance().apply(filter);
        } catch (ReflectiveOperationException e) {
            throw RestoException.wrap(e).format("Cannot apply filtering condition provider of index %s", name);
        }
        return new IndexDescription(table, name, Arrays.asList(columns), Arrays.asList(index.includedColumnNames()),
                index.unique(), index.clustered(), filter, fillFactor);
    }

    /** Индексы в БД (кроме первичных ключей и ограничений уникальности): ключ "таблица.индекс" -> fill factor. */
    private static Map<String, Integer> getExistingIndexes(Connection connection, Set<String> tablesWithClusteredIndex) {
        final Map<String, Integer> result = new LinkedHashMap<>();
        if (DBUtil.isPostgreSQL(connection)) {
            // Reads only the current schema, and skips primary keys and any index that backs a
            // constraint.
            for (Object[] row : DBUtil.executeQueryForList(connection,
                    "SELECT c.relname, i.relname, array_to_string(i.reloptions, ',') FROM pg_index x"
                            + " JOIN pg_class c ON c.oid = x.indrelid JOIN pg_class i ON i.oid = x.indexrelid"
                            + " JOIN pg_namespace n ON n.oid = c.relnamespace"
                            + " WHERE n.nspname = current_schema() AND NOT x.indisprimary"
                            + " AND NOT EXISTS (SELECT 1 FROM pg_constraint k WHERE k.conindid = x.indexrelid)",
                    rs -> new Object[]{rs.getString(1), rs.getString(2), rs.getString(3)})) {
                // A null reloptions becomes an empty string. Given
                // fillfactor=70,deduplicate_items=off the value is 70; if no fillfactor option
                // exists, 100 is assumed.
                final String options = row[2] == null ? "" : (String) row[2];
                final int fillFactor = Arrays.stream(options.split(",")).filter(o -> o.startsWith("fillfactor="))
                        .map(o -> Integer.parseInt(o.substring("fillfactor=".length()))).findFirst().orElse(100);
                result.put(key((String) row[0], (String) row[1]), fillFactor);
            }
        } else {
            for (Object[] row : DBUtil.executeQueryForList(connection,
                    "SELECT t.name, i.name, i.fill_factor, i.type, i.is_primary_key, i.is_unique_constraint FROM sys.indexes i"
                            + " JOIN sys.tables t ON t.object_id = i.object_id WHERE i.name IS NOT NULL AND t.is_ms_shipped = 0",
                    rs -> new Object[]{rs.getString(1), rs.getString(2), rs.getInt(3), rs.getInt(4), rs.getBoolean(5), rs.getBoolean(6)})) {
                // Type 1 is a clustered index. The same set stores both the bare table name and
                // the table.index key, so it can tell whether a table has a clustered index and
                // also which index that is. Primary keys are recorded here before they are
                // filtered out below.
                if ((Integer) row[3] == 1) {
                    tablesWithClusteredIndex.add(((String) row[0]).toLowerCase(Locale.ROOT));
                    tablesWithClusteredIndex.add(key((String) row[0], (String) row[1]));
                }
                // Primary keys and unique constraints are never compared or dropped. A fill_factor
                // of 0 means the server default and is stored as 100.
                if (!(Boolean) row[4] && !(Boolean) row[5]) {
                    final int fillFactor = (Integer) row[2];
                    result.put(key((String) row[0], (String) row[1]), fillFactor == 0 ? 100 : fillFactor);
                }
            }
        }
        return result;
    }

    /**
     * Операторы создания объявленных индексов, которых нет в БД. Если dropScripts задан, в него
     * добавляются удаления индексов таблиц сущностей, которые не объявлены, а при
     * forceFillFactor - и объявленных индексов с другим fill factor (их создание - в результате).
     */
    public static List<DdlInfo> getIndexesUpgradeScript(Mappings mappings, Map<String, Table> tableMappings,
                                                        Map<String, FillFactorGroup> tableFillFactors, Dialect dialect,
                                                        Connection connection, boolean forceFillFactor,
                                                        @Nullable List<DdlInfo> dropScripts) {
        final boolean postgres = dialect instanceof PostgreSQLDialect;
        final Map<String, IndexDescription> declared = getDeclaredIndexes(mappings, tableFillFactors, postgres);
        final Set<String> tablesWithClusteredIndex = new HashSet<>();
        final Map<String, Integer> existing = getExistingIndexes(connection, tablesWithClusteredIndex);
        final List<DdlInfo> result = new ArrayList<>();
        for (Map.Entry<String, IndexDescription> entry : declared.entrySet()) {
            IndexDescription index = entry.getValue();
            final Integer existingFillFactor = existing.get(entry.getKey());
            // Refilling requires an existing index, forceFillFactor, a drop list and a different
            // fill factor. For example, an existing 100 against a declared 90 adds a DROP and then
            // recreates the index.
            final boolean refill = existingFillFactor != null && forceFillFactor && dropScripts != null
                    && existingFillFactor != index.getFillFactor();
            if (refill && dropScripts != null) {
                dropScripts.add(DdlInfo.dropIndex(index.getDropDdl(postgres), index.getTableName(), index.getIndexName()));
            }
            if (existingFillFactor == null || refill) {
                // SQL Server only: a declared clustered index on a table that already has a
                // clustered index is created as nonclustered. The exception is refilling the very
                // index that is clustered, because it is dropped first.
                if (!postgres && index.isClustered() && tablesWithClusteredIndex.contains(index.getTableName().toLowerCase(Locale.ROOT))
                        && !(refill && tablesWithClusteredIndex.contains(entry.getKey()))) {
                    // кластерный индекс у таблицы уже есть (первичный ключ): создаём некластерный
                    index = index.asNonClustered();
                }
                result.add(DdlInfo.createIndex(index.getCreateDdl(postgres), index.getTableName(), index.getIndexName()));
            }
        }
        if (dropScripts != null) {
            // Existing indexes that are not declared are dropped only when their table, taken
            // before the first dot of the lowercased key, is a key in tableMappings; indexes on
            // other tables stay.
            for (String key : existing.keySet()) {
                final String table = key.substring(0, key.indexOf('.'));
                if (!declared.containsKey(key) && tableMappings.containsKey(table)) {
                    final String index = key.substring(key.indexOf('.') + 1);
                    // The table and index names come from the lowercased key, so this DROP text
                    // uses lowercase names.
                    dropScripts.add(DdlInfo.dropIndex(postgres ? "DROP INDEX " + index : "DROP INDEX " + table + '.' + index, table, index));
                }
            }
        }
        return result;
    }
}

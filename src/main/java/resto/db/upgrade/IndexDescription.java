/*
 * Holds one table index declaration and produces its CREATE and DROP statements for SQL Server or
 * PostgreSQL. asNonClustered derives a copy used when a table already has a clustered index.
 * Identity is the table and index name, ignoring case. The other fields affect only the generated
 * SQL.
 */
package resto.db.upgrade;

import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.stream.Collectors;

import resto.db.hibernate.HibernateConfiguration;

/**
 * Описание индекса таблицы: по нему строятся операторы создания и удаления.
 */
public final class IndexDescription {

    private final String tableName;
    private final String indexName;
    private final List<String> columns;
    private final List<String> includedColumns;
    private final boolean unique;
    private final boolean clustered;
    private final String filter;
    private final int fillFactor;

    public IndexDescription(String tableName, String indexName, List<String> columns, List<String> includedColumns,
                            boolean unique, boolean clustered, String filter, int fillFactor) {
        this.tableName = tableName;
        this.indexName = indexName;
        this.columns = columns;
        this.includedColumns = includedColumns;
        this.unique = unique;
        this.clustered = clustered;
        this.filter = filter;
        this.fillFactor = fillFactor;
    }

    public String getTableName() {
        return tableName;
    }

    public String getIndexName() {
        return indexName;
    }

    public boolean isUnique() {
        return unique;
    }

    public boolean isClustered() {
        return clustered;
    }

    public int getFillFactor() {
        return fillFactor;
    }

    /** Тот же индекс, но некластерный. */
    public IndexDescription asNonClustered() {
        // Shares the same column lists and changes only the clustered flag.
        return new IndexDescription(tableName, indexName, columns, includedColumns, unique, false, filter, fillFactor);
    }

    /** Колонка с именем ключевого слова SQL (group, user) берётся в кавычки СУБД. */
    private static String quoteKeyword(String column, boolean postgres) {
        // The lookup lowercases the name, so Group and GROUP are quoted too. Table and index names
        // are never quoted this way.
        if (!HibernateConfiguration.SQL_KEYWORDS.contains(column.toLowerCase(Locale.ROOT))) {
            return column;
        }
        return postgres ? '"' + column + '"' : '[' + column + ']';
    }

    /**
     * The clause order differs by vendor: PostgreSQL puts WITH (fillfactor) before WHERE, and SQL
     * Server puts WITH (FILLFACTOR) after it. A unique clustered SQL Server index gives CREATE
     * UNIQUE CLUSTERED INDEX ix ON t (a, b) WHERE x > 0 WITH (FILLFACTOR = 90). filter must not be
     * null; an empty string omits the WHERE clause.
     */
    public String getCreateDdl(boolean postgres) {
        final StringBuilder sql = new StringBuilder("CREATE ").append(unique ? "UNIQUE " : "");
        if (!postgres) {
            sql.append(clustered ? "CLUSTERED " : "NONCLUSTERED ");
        }
        sql.append("INDEX ").append(indexName).append(" ON ").append(tableName)
                .append(" (").append(columns.stream().map(column -> quoteKeyword(column, postgres)).collect(Collectors.joining(", "))).append(')');
        if (!includedColumns.isEmpty()) {
            sql.append(" INCLUDE (").append(includedColumns.stream().map(column -> quoteKeyword(column, postgres)).collect(Collectors.joining(", "))).append(')');
        }
        if (postgres) {
            sql.append(" WITH (fillfactor = ").append(fillFactor).append(')');
        }
        if (!filter.isEmpty()) {
            sql.append(" WHERE ").append(filter);
        }
        if (!postgres) {
            sql.append(" WITH (FILLFACTOR = ").append(fillFactor).append(')');
        }
        return sql.toString();
    }

    public String getDropDdl(boolean postgres) {
        // PostgreSQL names the index alone; SQL Server uses the table.index form.
        return postgres ? "DROP INDEX " + indexName : "DROP INDEX " + tableName + '.' + indexName;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof IndexDescription)) {
            return false;
        }
        final IndexDescription that = (IndexDescription) o;
        // Columns, fill factor and the other flags are ignored, so a changed definition with the
        // same names is still equal.
        return tableName.equalsIgnoreCase(that.tableName) && indexName.equalsIgnoreCase(that.indexName);
    }

    @Override
    public int hashCode() {
        // Lowercasing both names makes the hash agree with the case-insensitive equals.
        return Objects.hash(tableName.toLowerCase(Locale.ROOT), indexName.toLowerCase(Locale.ROOT));
    }

    @Override
    public String toString() {
        return tableName + '.' + indexName;
    }
}

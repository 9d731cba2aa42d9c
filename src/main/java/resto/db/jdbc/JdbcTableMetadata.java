/*
 * Holds the schema, name and type of one table as reported by JDBC metadata, with no behaviour
 * beyond getters and toString.
 */
package resto.db.jdbc;

/**
 * Описание таблицы из метаданных JDBC ({@link java.sql.DatabaseMetaData#getTables}).
 */
public class JdbcTableMetadata {

    private final String schema;
    private final String table;
    private final String type;

    public JdbcTableMetadata(String schema, String table, String type) {
        this.schema = schema;
        this.table = table;
        this.type = type;
    }

    public String getSchema() {
        return schema;
    }

    public String getTable() {
        return table;
    }

    public String getType() {
        return type;
    }

    @Override
    public String toString() {
        // Formats as schema.table (type), e.g. "public.item (TABLE)"; a null schema prints as
        // "null".
        return schema + "." + table + " (" + type + ")";
    }
}

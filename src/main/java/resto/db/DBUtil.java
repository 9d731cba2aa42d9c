/*
 * Wraps plain JDBC for schema upkeep and ad-hoc SQL on two database dialects, choosing each type
 * name, function or clause by asking the connection whether it is PostgreSQL. Schema helpers read
 * information_schema or DatabaseMetaData using lower-cased names, then issue DDL through execute.
 * Query helpers go through executeQueryForList, which binds parameters via setParameters and
 * toJdbcValue so that entities, Guids, dates and enums reach the driver in a form it accepts.
 * SQLExceptions are passed to RestoException.rethrow, except in getExistingUserTables, the
 * ResultSet readers and setParameters, which declare them, and in close, which only logs them.
 */
package resto.db;

import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.Multimap;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.Callable;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.RestoException;
import resto.db.jdbc.JdbcTableMetadata;
import resto.utils.Pair;
import resto.utils.log4j.RestoLogger;

/**
 * Работа с базой через JDBC: определение СУБД, типы и функции под неё, выполнение SQL.
 * Значения в новые запросы передаются только параметрами.
 */
public final class DBUtil {

    private static final RestoLogger LOG = RestoLogger.getLogger();

    /** Строит значение из строки результата запроса. */
    public interface RowMapper<T> {
        /**
         * Called once per row after the cursor has already been advanced, so the mapper must read
         * the current row and must not call next itself.
         */
        T map(ResultSet resultSet) throws SQLException;
    }

    private DBUtil() {
    }

    /**
     * Each dialect helper below calls this again, so every call makes one metadata round trip. The
     * product name is matched by substring in a fixed locale, so any name containing "postgres" in
     * any letter case counts as PostgreSQL.
     */
    public static boolean isPostgreSQL(@NotNull Connection connection) {
        try {
            return connection.getMetaData().getDatabaseProductName().toLowerCase(Locale.ROOT).contains("postgres");
        } catch (SQLException e) {
            // The SQLException is passed to RestoException.rethrow and the result is thrown, so
            // callers need no throws clause. The other helpers handle errors the same way.
            throw RestoException.rethrow(e);
        }
    }

    /** Имя в нижнем регистре: так сравниваются имена таблиц и колонок обеих СУБД. */
    public static String toSafeCase(@Nullable String name) {
        // Locale.ROOT keeps lower-casing independent of the server's default locale. A null name
        // stays null instead of failing.
        return name == null ? null : name.toLowerCase(Locale.ROOT);
    }

    // ---------------------------------------------------------------- типы и функции СУБД

    public static String getCharTypeName(Connection connection) {
        // Uses a default length of 255 characters.
        return getCharTypeName(connection, 255);
    }

    public static String getCharTypeName(Connection connection, int length) {
        return (isPostgreSQL(connection) ? "character varying(" : "nvarchar(") + length + ")";
    }

    public static String getTextTypeName(Connection connection) {
        return isPostgreSQL(connection) ? "text" : "nvarchar(max)";
    }

    public static String getGuidTypeName(Connection connection) {
        return isPostgreSQL(connection) ? "uuid" : "uniqueidentifier";
    }

    public static String getDateTimeTypeName(Connection connection) {
        return isPostgreSQL(connection) ? "timestamp without time zone" : "datetime";
    }

    public static String getTimestampTypeName(Connection connection) {
        return isPostgreSQL(connection) ? "timestamp without time zone" : "datetime2";
    }

    public static String getTimestampNowFunction(Connection connection) {
        return isPostgreSQL(connection) ? "LOCALTIMESTAMP" : "SYSDATETIME()";
    }

    /** Выражение списка выборки: колонка-метка времени как дата-время, под тем же именем. */
    public static String getTimestampAsDateTimeSelectClause(Connection connection, String column) {
        return isPostgreSQL(connection) ? column : "CAST(" + column + " AS datetime)";
    }

    public static String getGuidNewIdFunction(Connection connection) {
        return isPostgreSQL(connection) ? "uuid_generate_v4()" : "NEWID()";
    }

    public static String getClientIpAsStringFunction(Connection connection) {
        return isPostgreSQL(connection)
                ? "CAST(inet_client_addr() AS varchar(48))"
                : "CAST(CONNECTIONPROPERTY('client_net_address') AS varchar(48))";
    }

    /** Выражение: число от 2 до maxValue включительно, вычисленное по значению колонки. */
    public static String getColumnToPositiveNumberSelectClause(Connection connection, String column, int maxValue) {
        // The modulus is maxValue - 1 and 2 is added to the remainder. For example, with maxValue
        // 10 the remainder of the absolute hash lies in 0..8, so the expression yields 2..10. The
        // doubled percent sign is the format escape that produces a literal SQL modulo operator.
        return isPostgreSQL(connection)
                ? String.format("(abs(hashtext(CAST(%s AS text))) %% %d + 2)", column, maxValue - 1)
                : String.format("(ABS(CAST(CHECKSUM(%s) AS bigint)) %% %d + 2)", column, maxValue - 1);
    }

    /**
     * Used together with getLimitClauseOrEmpty: for each dialect exactly one of the two is
     * non-empty. For a count of 5, a query gets either "TOP 5" after SELECT or "LIMIT 5" at its
     * end.
     */
    public static String getTopClauseOrEmpty(Connection connection, int count) {
        return isPostgreSQL(connection) ? "" : "TOP " + count;
    }

    public static String getLimitClauseOrEmpty(Connection connection, int count) {
        return isPostgreSQL(connection) ? "LIMIT " + count : "";
    }

    // ---------------------------------------------------------------- схема

    public static boolean tableExists(Connection connection, String table) {
        // Matches on the lower-cased table name and restricts the search to the connection's
        // current schema, so a table of the same name in another schema is not counted.
        String sql = "SELECT COUNT(*) FROM information_schema.tables WHERE LOWER(table_name) = ? AND table_schema = "
                + (isPostgreSQL(connection) ? "current_schema()" : "SCHEMA_NAME()");
        // COUNT(*) is read as a Number because its Java type can differ between drivers, and the
        // single result row always exists.
        return ((Number) executeQueryForList(connection, sql, rs -> rs.getObject(1), toSafeCase(table)).get(0)).intValue() > 0;
    }

    public static boolean columnExists(Connection connection, String table, String column) {
        // Both sides are lower-cased, so column names match regardless of case.
        return getColumns(connection, table).contains(toSafeCase(column));
    }

    /**
     * Fetches the column set once and stops at the first missing column. An empty array returns
     * true.
     */
    public static boolean columnsExist(Connection connection, String table, String[] columns) {
        Set<String> existing = getColumns(connection, table);
        for (String column : columns) {
            if (!existing.contains(toSafeCase(column))) {
                return false;
            }
        }
        return true;
    }

    /**
     * Checks first so that the DDL can be re-run safely. The definition is appended verbatim after
     * the column name.
     */
    public static void createColumnIfNotExists(Connection connection, String table, String column, String definition) {
        if (!columnExists(connection, table, column)) {
            LOG.info.format("Adding column %s.%s %s", table, column, definition);
            execute(connection, "ALTER TABLE " + table + " ADD " + column + " " + definition);
        }
    }

    /**
     * Skips the DDL when the column is absent, so repeated calls do nothing.
     */
    public static void dropColumnIfExists(Connection connection, String table, String column) {
        if (columnExists(connection, table, column)) {
            LOG.info.format("Dropping column %s.%s", table, column);
            execute(connection, "ALTER TABLE " + table + " DROP COLUMN " + column);
        }
    }

    /** Создаёт таблицу с колонками (имя, определение) или добавляет в существующую недостающие колонки. */
    public static void createOrAlterTable(Connection connection, String table, Pair<String, String>[] columns) {
        // A new table gets every column in the given order. An existing table only gets the
        // missing columns, and definitions of columns that already exist are left untouched.
        if (!tableExists(connection, table)) {
            StringBuilder sql = new StringBuilder("CREATE TABLE ").append(table).append(" (");
            for (int i = 0; i < columns.length; i++) {
                sql.append(i == 0 ? "" : ", ").append(columns[i].getFirst()).append(' ').append(columns[i].getSecond());
            }
            LOG.info.format("Creating table %s", table);
            execute(connection, sql.append(')').toString());
        } else {
            for (Pair<String, String> column : columns) {
                createColumnIfNotExists(connection, table, column.getFirst(), column.getSecond());
            }
        }
    }

    /** Пересоздаёт первичный ключ таблицы по данным колонкам (имя, определение), если он другой. */
    public static void updateColumnsPK(Connection connection, String table, int fillFactor, List<Pair<String, String>> pkColumns) {
        // Collects the current key columns and the constraint name. A multi-column key yields one
        // metadata row per column, all with the same PK_NAME.
        try {
            DatabaseMetaData metaData = connection.getMetaData();
            String pkName = null;
            Set<String> existingPk = new HashSet<>();
            try (ResultSet rs = metaData.getPrimaryKeys(null, null, tableNameForMetadata(connection, table))) {
                while (rs.next()) {
                    pkName = rs.getString("PK_NAME");
                    existingPk.add(toSafeCase(rs.getString("COLUMN_NAME")));
                }
            }
            Set<String> newPk = new HashSet<>();
            List<String> names = new ArrayList<>();
            for (Pair<String, String> column : pkColumns) {
                newPk.add(toSafeCase(column.getFirst()));
                names.add(column.getFirst());
            }
            // Compared as lower-cased sets, so column order and case do not matter. If the table
            // has no key and pkColumns is empty, both sets are empty and nothing is done.
            if (existingPk.equals(newPk)) {
                return;
            }
            boolean postgres = isPostgreSQL(connection);
            // The old constraint has to go before the columns can be altered and a new key added.
            // When the table has no key, pkName stays null and this step is skipped.
            if (pkName != null) {
                execute(connection, "ALTER TABLE " + table + " DROP CONSTRAINT " + pkName);
            }
            // A primary key needs non-null columns. PostgreSQL only sets NOT NULL, while the other
            // dialect rewrites each column with its full definition from the pair.
            for (Pair<String, String> column : pkColumns) {
                execute(connection, postgres
                        ? "ALTER TABLE " + table + " ALTER COLUMN " + column.getFirst() + " SET NOT NULL"
                        : "ALTER TABLE " + table + " ALTER COLUMN " + column.getFirst() + " " + column.getSecond());
            }
            LOG.info.format("Creating primary key of %s on %s", table, names);
            // The new constraint is always named PK_ plus the table name, and the fill factor uses
            // each dialect's WITH syntax.
            execute(connection, "ALTER TABLE " + table + " ADD CONSTRAINT PK_" + table + " PRIMARY KEY ("
                    + String.join(", ", names) + ") WITH (" + (postgres ? "fillfactor" : "FILLFACTOR") + " = " + fillFactor + ")");
        } catch (SQLException e) {
            throw RestoException.rethrow(e);
        }
    }

    /** Удаляет индексы таблицы (кроме первичного ключа), в которые входит любая из колонок. */
    public static void dropAffectedIndices(Connection connection, String table, String[] columns) {
        // Lower-cased so they compare with the metadata's COLUMN_NAME values.
        Set<String> columnNames = new HashSet<>();
        for (String column : columns) {
            columnNames.add(toSafeCase(column));
        }
        try {
            Set<String> indices = new HashSet<>();
            Set<String> pkNames = new HashSet<>();
            String metadataTable = tableNameForMetadata(connection, table);
            // The index that backs the primary key is reported by getIndexInfo too, so its name is
            // collected here in order to exclude it.
            try (ResultSet rs = connection.getMetaData().getPrimaryKeys(null, null, metadataTable)) {
                while (rs.next()) {
                    pkNames.add(rs.getString("PK_NAME"));
                }
            }
            // unique=false asks for all indexes, not only unique ones. A multi-column index
            // appears once per column, and the set keeps one name for each.
            try (ResultSet rs = connection.getMetaData().getIndexInfo(null, null, metadataTable, false, false)) {
                while (rs.next()) {
                    String index = rs.getString("INDEX_NAME");
                    // Rows without an index name, such as table statistics rows, are skipped.
                    if (index != null && !pkNames.contains(index) && columnNames.contains(toSafeCase(rs.getString("COLUMN_NAME")))) {
                        indices.add(index);
                    }
                }
            }
            boolean postgres = isPostgreSQL(connection);
            for (String index : indices) {
                LOG.info.format("Dropping index %s of %s", index, table);
                // PostgreSQL drops an index by its name alone, while the other dialect also needs
                // the table name.
                execute(connection, postgres ? "DROP INDEX " + index : "DROP INDEX " + index + " ON " + table);
            }
        } catch (SQLException e) {
            throw RestoException.rethrow(e);
        }
    }

    /** Наследование таблиц (PostgreSQL): таблица -> родительские таблицы. */
    public static Multimap<String, String> getTablesParents(Connection connection) {
        // Maps each child table name to its parent names; a child with several parents gets
        // several entries. On other dialects the result is empty.
        Multimap<String, String> result = ArrayListMultimap.create();
        if (isPostgreSQL(connection)) {
            executeQuery(connection, "SELECT c.relname, p.relname FROM pg_inherits i "
                    + "JOIN pg_class c ON c.oid = i.inhrelid JOIN pg_class p ON p.oid = i.inhparent", rs -> {
                while (rs.next()) {
                    result.put(rs.getString(1), rs.getString(2));
                }
            });
        }
        return result;
    }

    /** Пользовательские таблицы базы (без системных схем). */
    public static List<JdbcTableMetadata> getExistingUserTables(Connection connection) throws SQLException {
        // Unlike the other helpers, this one lets SQLException propagate to the caller.
        List<JdbcTableMetadata> result = new ArrayList<>();
        try (ResultSet rs = connection.getMetaData().getTables(connection.getCatalog(), null, "%", new String[]{"TABLE"})) {
            while (rs.next()) {
                String schema = rs.getString("TABLE_SCHEM");
                // Schemas are compared case-insensitively, and a null schema passes the filter.
                if (!"information_schema".equalsIgnoreCase(schema) && !"pg_catalog".equalsIgnoreCase(schema)
                        && !"sys".equalsIgnoreCase(schema)) {
                    result.add(new JdbcTableMetadata(schema, rs.getString("TABLE_NAME"), rs.getString("TABLE_TYPE")));
                }
            }
        }
        return result;
    }

    // ---------------------------------------------------------------- выполнение SQL

    /** Выполняет SQL без параметров; возвращает число изменённых строк. */
    public static int execute(Connection connection, String sql) {
        // getUpdateCount is -1 when the statement produced a result set or no count, so DDL
        // callers should ignore the return value.
        try (Statement statement = connection.createStatement()) {
            statement.execute(sql);
            return statement.getUpdateCount();
        } catch (SQLException e) {
            throw RestoException.rethrow(e);
        }
    }

    /**
     * Use when no row count or result is needed, for example DDL or procedures that take
     * parameters.
     */
    public static void prepareAndExecute(Connection connection, String sql, Object... params) {
        try (PreparedStatement statement = connection.prepareStatement(sql)) {
            setParameters(connection, statement, params);
            statement.execute();
        } catch (SQLException e) {
            throw RestoException.rethrow(e);
        }
    }

    /**
     * Returns the driver's affected-row count; the statement must not produce a result set.
     */
    public static int prepareAndExecuteUpdate(Connection connection, String sql, Object... params) {
        try (PreparedStatement statement = connection.prepareStatement(sql)) {
            setParameters(connection, statement, params);
            return statement.executeUpdate();
        } catch (SQLException e) {
            throw RestoException.rethrow(e);
        }
    }

    /**
     * The processor receives the cursor before its first row and must iterate it itself. Statement
     * and ResultSet are closed after it returns, so it must not keep the cursor.
     */
    public static void executeQuery(Connection connection, String sql, ResultSetProcessor processor) {
        try (Statement statement = connection.createStatement(); ResultSet rs = statement.executeQuery(sql)) {
            processor.process(rs);
        } catch (SQLException e) {
            throw RestoException.rethrow(e);
        }
    }

    /** Все строки результата как массивы значений колонок. */
    public static List<Object[]> executeQuery(Connection connection, String sql) {
        // The column count is read for each row from the result metadata, and values come back as
        // the driver's own Java types.
        return executeQueryForList(connection, sql, rs -> {
            Object[] row = new Object[rs.getMetaData().getColumnCount()];
            for (int i = 0; i < row.length; i++) {
                row[i] = rs.getObject(i + 1);
            }
            return row;
        });
    }

    /**
     * Parameters are bound positionally, so the params must match the placeholders in order. An
     * empty result gives an empty list, never null.
     */
    public static <T> List<T> executeQueryForList(Connection connection, String sql, RowMapper<T> mapper, Object... params) {
        List<T> result = new ArrayList<>();
        try (PreparedStatement statement = connection.prepareStatement(sql)) {
            setParameters(connection, statement, params);
            try (ResultSet rs = statement.executeQuery()) {
                while (rs.next()) {
                    result.add(mapper.map(rs));
                }
            }
        } catch (SQLException e) {
            throw RestoException.rethrow(e);
        }
        return result;
    }

    /** Все строки результата как отображения (имя колонки в {@link #toSafeCase} -> значение). */
    public static List<Map<String, Object>> executeQueryAndMapRows(Connection connection, String sql) {
        // A LinkedHashMap keeps the select-list order. Keys are column labels, so aliases take
        // effect. When two labels lower-case to the same key, the later column overwrites the
        // earlier one.
        return executeQueryForList(connection, sql, rs -> {
            ResultSetMetaData metaData = rs.getMetaData();
            Map<String, Object> row = new LinkedHashMap<>();
            for (int i = 1; i <= metaData.getColumnCount(); i++) {
                row.put(toSafeCase(metaData.getColumnLabel(i)), rs.getObject(i));
            }
            return row;
        });
    }

    /** Выполняет команду в режиме автофиксации и возвращает прежний режим. */
    public static <T> T callInAutoCommitMode(Connection connection, Callable<T> command) {
        // The previous mode is restored in finally even if the command fails. Any exception,
        // checked or not, is passed to RestoException.rethrow.
        try {
            boolean autoCommit = connection.getAutoCommit();
            connection.setAutoCommit(true);
            try {
                return command.call();
            } finally {
                connection.setAutoCommit(autoCommit);
            }
        } catch (Exception e) {
            throw RestoException.rethrow(e);
        }
    }

    /**
     * Needed only when auto-commit is off; failures are rethrown like the other helpers.
     */
    public static void commit(Connection connection) {
        try {
            connection.commit();
        } catch (SQLException e) {
            throw RestoException.rethrow(e);
        }
    }

    public static void rollback(Connection connection) {
        try {
            connection.rollback();
        } catch (SQLException e) {
            throw RestoException.rethrow(e);
        }
    }

    /** Закрывает соединение; ошибка закрытия только пишется в журнал. */
    public static void close(@Nullable Connection connection) {
        // A null connection is accepted so the method can be called from a finally block whatever
        // was opened.
        if (connection == null) {
            return;
        }
        try {
            connection.close();
        } catch (SQLException e) {
            LOG.warn.format(e, "Cannot close connection");
        }
    }

    // ---------------------------------------------------------------- значения

    @Nullable
    public static Guid getGuid(ResultSet resultSet, String column, Connection connection) throws SQLException {
        // The PostgreSQL driver returns uuid columns as java.util.UUID. Other drivers give a value
        // whose string form is parsed. SQL NULL gives null.
        Object value = resultSet.getObject(column);
        if (value instanceof UUID) {
            return Guid.fromUUID((UUID) value);
        }
        return value == null ? null : Guid.parseUUID(value.toString());
    }

    /**
     * getInt returns 0 for SQL NULL, so wasNull is checked to tell NULL apart from a real zero.
     */
    @Nullable
    public static Integer getInteger(ResultSet resultSet, String column) throws SQLException {
        int value = resultSet.getInt(column);
        return resultSet.wasNull() ? null : value;
    }

    /** Задаёт параметры запроса, приводя значения к типам JDBC данной СУБД. */
    static void setParameters(Connection connection, PreparedStatement statement, Object... params) throws SQLException {
        // JDBC parameter indexes start at 1, hence i + 1.
        for (int i = 0; i < params.length; i++) {
            statement.setObject(i + 1, toJdbcValue(connection, params[i]));
        }
    }

    /**
     * Converts in a fixed order. An Entity is first replaced by its id, which then goes through
     * the Guid branch, so entities can be passed as query parameters directly. Null and
     * unrecognised types are returned unchanged.
     */
    @Nullable
    private static Object toJdbcValue(Connection connection, @Nullable Object value) {
        if (value instanceof Entity) {
            value = ((Entity) value).getId();
        }
        if (value instanceof Guid) {
            // A Guid becomes a java.util.UUID for PostgreSQL's uuid type and a formatted string
            // for the other dialect.
            return isPostgreSQL(connection) ? ((Guid) value).toUUID() : ((Guid) value).format();
        }
        // java.sql.Date, Time and Timestamp are already JDBC types and pass unchanged. A plain
        // java.util.Date becomes a Timestamp with the same milliseconds.
        if (value instanceof java.util.Date && !(value instanceof java.sql.Date) && !(value instanceof Timestamp)
                && !(value instanceof java.sql.Time)) {
            return new Timestamp(((java.util.Date) value).getTime());
        }
        if (value instanceof org.joda.time.ReadableInstant) {
            return new Timestamp(((org.joda.time.ReadableInstant) value).getMillis());
        }
        // Joda's toDate interprets local values in the JVM default time zone, so the stored
        // instant depends on that zone.
        if (value instanceof org.joda.time.LocalDate) {
            return new Timestamp(((org.joda.time.LocalDate) value).toDate().getTime());
        }
        if (value instanceof org.joda.time.LocalDateTime) {
            return new Timestamp(((org.joda.time.LocalDateTime) value).toDate().getTime());
        }
        if (value instanceof java.time.LocalDate) {
            // A date-only value is sent as midnight at the start of that day.
            return Timestamp.valueOf(((java.time.LocalDate) value).atStartOfDay());
        }
        if (value instanceof java.time.LocalDateTime) {
            return Timestamp.valueOf((java.time.LocalDateTime) value);
        }
        if (value instanceof Enum) {
            // Enums are stored by constant name, so renaming a constant changes what is written
            // and matched.
            return ((Enum<?>) value).name();
        }
        return value;
    }

    /**
     * Lower-cased column names of the table in the current schema. A missing table gives an empty
     * set, so columnExists then returns false.
     */
    private static Set<String> getColumns(Connection connection, String table) {
        String sql = "SELECT column_name FROM information_schema.columns WHERE LOWER(table_name) = ? AND table_schema = "
                + (isPostgreSQL(connection) ? "current_schema()" : "SCHEMA_NAME()");
        return new HashSet<>(executeQueryForList(connection, sql, rs -> toSafeCase(rs.getString(1)), toSafeCase(table)));
    }

    /** PostgreSQL хранит имена таблиц в нижнем регистре. */
    private static String tableNameForMetadata(Connection connection, String table) {
        // Used for DatabaseMetaData lookups, which match the table name exactly. On PostgreSQL the
        // name is lower-cased because unquoted names are stored in lower case, while the other
        // dialect keeps the given name.
        return isPostgreSQL(connection) ? toSafeCase(table) : table;
    }
}

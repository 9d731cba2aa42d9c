/*
 * Runs maintenance statements against the database server for both SQL Server and PostgreSQL: it
 * creates, attaches or restores a database, switches database options and user modes, reads sizes
 * and log files, shrinks the database, and rebuilds fragmented indexes or bloated tables. Most
 * methods work on a connection the caller supplies, often to master, and choose SQL by calling
 * DBUtil.isPostgreSQL on it. getServerVersion, shrinkDb and rebuild open their own connection from
 * SQLServerConnectionProperties and close it with try-with-resources. Names and paths placed in
 * DDL text go through the three quote helpers, and other values are bound as parameters. Both
 * rebuild entry points only supply a candidate query and a statement template; the shared rebuild
 * method chooses how many candidates to run and applies the time limit.
 */
package resto.db.mssql;

import java.io.File;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;

import org.jetbrains.annotations.Nullable;

import resto.RestoException;
import resto.RestoProperties;
import resto.core.RestoServiceLocator;
import resto.db.DBUtil;
import resto.db.DbVendor;
import resto.db.maintenance.DBFileType;
import resto.utils.log4j.RestoLogger;

/**
 * Обслуживание базы на сервере БД: создание и подключение базы, режимы, сжатие, перестроение
 * индексов. Имена баз и пути файлов, которые SQL не принимает параметрами, экранируются.
 */
public final class SqlServerHelper {

    private static final RestoLogger LOG = RestoLogger.getLogger();

    /** Индексы с фрагментацией меньше этой (в процентах) не перестраиваются. */
    private static final int MIN_FRAGMENTATION_PERCENT = 30;

    private SqlServerHelper() {
    }

    /**
     * Taken from the configured RestoProperties, so no connection is opened.
     */
    public static DbVendor getDbVendor() {
        return RestoServiceLocator.get(RestoProperties.class).getDbVendor();
    }

    /** Имя в квадратных скобках для SQL Server. */
    private static String quoteName(String name) {
        // Doubling the closing bracket keeps it inside the identifier: a]b becomes [a]]b].
        return '[' + name.replace("]", "]]") + ']';
    }

    /** Имя в двойных кавычках для PostgreSQL. */
    private static String quoteIdentifier(String name) {
        // Doubling the double quote keeps it inside the identifier: my"db becomes "my""db".
        return '"' + name.replace("\"", "\"\"") + '"';
    }

    /** Строковая константа SQL. */
    private static String quoteString(String value) {
        // The N prefix makes a Unicode literal, and a doubled apostrophe stays part of the text:
        // O'Brien becomes N'O''Brien'.
        return "N'" + value.replace("'", "''") + '\'';
    }

    /** Версия сервера БД. */
    public static String getServerVersion() {
        // Opens a master connection only for this call and closes it before returning.
        try (Connection connection = SQLServerConnectionProperties.getInstance().createMasterConnection()) {
            return connection.getMetaData().getDatabaseProductName() + ' ' + connection.getMetaData().getDatabaseProductVersion();
        } catch (SQLException e) {
            throw RestoException.rethrow(e);
        }
    }

    public static boolean dbExists(Connection masterConnection, String databaseName) {
        // Each vendor lists its databases in its own catalog; the name must match exactly and is
        // bound as a parameter.
        final String sql = DBUtil.isPostgreSQL(masterConnection)
                ? "SELECT COUNT(*) FROM pg_database WHERE datname = ?"
                : "SELECT COUNT(*) FROM sys.databases WHERE name = ?";
        // COUNT(*) without GROUP BY always returns one row, so get(0) is present; any count above
        // zero means the database exists.
        return DBUtil.executeQueryForList(masterConnection, sql, rs -> rs.getLong(1), databaseName).get(0) > 0;
    }

    /** Создаёт пустую базу; файлы данных и журнала задаются для SQL Server, если известны. */
    public static void createNewDatabase(Connection masterConnection, String databaseName,
                                         @Nullable File mdfPath, @Nullable File ldfPath) {
        LOG.info.format("Creating database %s", databaseName);
        // On PostgreSQL mdfPath and ldfPath are ignored, and the server decides where the files
        // go.
        if (DBUtil.isPostgreSQL(masterConnection)) {
            DBUtil.execute(masterConnection, "CREATE DATABASE " + quoteIdentifier(databaseName));
        } else if (mdfPath == null || ldfPath == null) {
            // If either path is missing, both files go to the server's default locations.
            DBUtil.execute(masterConnection, "CREATE DATABASE " + quoteName(databaseName));
        } else {
            // The logical file names are derived from the database name: for a database named rms
            // they are rms for data and rms_log for the log.
            DBUtil.execute(masterConnection, "CREATE DATABASE " + quoteName(databaseName)
                    + " ON (NAME = " + quoteString(databaseName) + ", FILENAME = " + quoteString(mdfPath.getPath()) + ")"
                    + " LOG ON (NAME = " + quoteString(databaseName + "_log") + ", FILENAME = " + quoteString(ldfPath.getPath()) + ")");
        }
    }

    /** Подключает к SQL Server базу из существующих файлов mdf и ldf. */
    public static void attachDatabase(Connection masterConnection, String databaseName, File mdfPath, File ldfPath) {
        LOG.info.format("Attaching database %s: %s, %s", databaseName, mdfPath, ldfPath);
        // FOR ATTACH reuses the data and log already in those files instead of creating empty
        // ones.
        DBUtil.execute(masterConnection, "CREATE DATABASE " + quoteName(databaseName)
                + " ON (FILENAME = " + quoteString(mdfPath.getPath()) + "), (FILENAME = " + quoteString(ldfPath.getPath()) + ")"
                + " FOR ATTACH");
    }

    /** Восстанавливает демо-базу из bak-файла, размещая её файлы по путям mdf и ldf. */
    public static void restoreDemoDatabaseBak(Connection masterConnection, String databaseName, File bakFile,
                                              File mdfPath, File ldfPath) {
        LOG.info.format("Restoring database %s from %s", databaseName, bakFile);
        // Lists every logical file stored in the backup; a Type of L marks the log file.
        final List<String[]> files = DBUtil.executeQueryForList(masterConnection, "RESTORE FILELISTONLY FROM DISK = ?",
                rs -> new String[]{rs.getString("LogicalName"), rs.getString("Type")}, bakFile.getPath());
        // The statement has two fixed placeholders plus one MOVE pair per listed file. A backup
        // with one data file and one log file gives six parameters: name, bak path, data logical
        // name, mdf path, log logical name, ldf path. REPLACE overwrites an existing database of
        // the same name.
        final StringBuilder sql = new StringBuilder("RESTORE DATABASE ? FROM DISK = ? WITH REPLACE");
        final Object[] params = new Object[2 + files.size() * 2];
        params[0] = databaseName;
        params[1] = bakFile.getPath();
        int index = 2;
        for (String[] file : files) {
            sql.append(", MOVE ? TO ?");
            params[index++] = file[0];
            // Every file whose Type is not L is moved to mdfPath.
            params[index++] = "L".equals(file[1]) ? ldfPath.getPath() : mdfPath.getPath();
        }
        DBUtil.prepareAndExecute(masterConnection, sql.toString(), params);
    }

    public static void enableReadCommittedSnapshot(Connection masterConnection, String databaseName) {
        // anyMatch gives false when no row matches the name, so a database missing from
        // sys.databases also gets the ALTER.
        final boolean enabled = DBUtil.executeQueryForList(masterConnection,
                "SELECT is_read_committed_snapshot_on FROM sys.databases WHERE name = ?",
                rs -> rs.getBoolean(1), databaseName).stream().anyMatch(Boolean::booleanValue);
        // The ALTER runs only when the option is off, so calling this again does not roll back
        // other sessions' transactions.
        if (!enabled) {
            LOG.info.format("Enabling READ_COMMITTED_SNAPSHOT for %s", databaseName);
            // ROLLBACK IMMEDIATE rolls back other sessions' open transactions instead of waiting
            // for them; the option cannot change while they are active.
            DBUtil.execute(masterConnection, "ALTER DATABASE " + quoteName(databaseName)
                    + " SET READ_COMMITTED_SNAPSHOT ON WITH ROLLBACK IMMEDIATE");
        }
    }

    /**
     * SQL Server syntax only; unlike the user-mode methods, there is no PostgreSQL branch.
     */
    public static void disableAutoShrink(Connection masterConnection, String databaseName) {
        DBUtil.execute(masterConnection, "ALTER DATABASE " + quoteName(databaseName) + " SET AUTO_SHRINK OFF");
    }

    public static void disableAutoClose(Connection masterConnection, String databaseName) {
        DBUtil.execute(masterConnection, "ALTER DATABASE " + quoteName(databaseName) + " SET AUTO_CLOSE OFF");
    }

    /**
     * Переводит базу SQL Server в однопользовательский режим; rollbackImmediate - прервать чужие
     * транзакции. Возвращает, был ли режим включён (для PostgreSQL - нет).
     */
    public static boolean setSingleUserMode(Connection connection, String databaseName, boolean rollbackImmediate) {
        // Nothing is executed on PostgreSQL; the false result tells callers that no mode was
        // changed.
        if (DBUtil.isPostgreSQL(connection)) {
            return false;
        }
        // Without ROLLBACK IMMEDIATE the ALTER waits until other sessions leave the database.
        DBUtil.execute(connection, "ALTER DATABASE " + quoteName(databaseName) + " SET SINGLE_USER"
                + (rollbackImmediate ? " WITH ROLLBACK IMMEDIATE" : ""));
        return true;
    }

    public static void setMultiUserMode(Connection connection, String databaseName) {
        // Does nothing on PostgreSQL, matching setSingleUserMode.
        if (!DBUtil.isPostgreSQL(connection)) {
            DBUtil.execute(connection, "ALTER DATABASE " + quoteName(databaseName) + " SET MULTI_USER");
        }
    }

    /** Логическое имя файла данных или журнала текущей базы SQL Server. */
    public static String getFileName(DBFileType fileType, Connection connection) {
        // In sys.database_files, type 1 is the log and type 0 is row data. The query reads the
        // connection's current database, and if it has several files of that type the first row
        // returned is used.
        return DBUtil.executeQueryForList(connection, "SELECT name FROM sys.database_files WHERE type = ?",
                rs -> rs.getString(1), fileType == DBFileType.LOG ? 1 : 0).get(0);
    }

    public static void dbccShrinkFile(Connection connection, String fileName) {
        LOG.info.format("Shrinking file %s", fileName);
        // The logical file name is bound as a parameter.
        DBUtil.prepareAndExecute(connection, "DBCC SHRINKFILE (?)", fileName);
    }

    /** Сжимает базу сервера (для PostgreSQL - VACUUM FULL). */
    public static void shrinkDb() {
        final SQLServerConnectionProperties properties = SQLServerConnectionProperties.getInstance();
        try (Connection connection = properties.createUserConnection()) {
            // VACUUM cannot run inside a transaction block, so autocommit is switched on before
            // either branch.
            connection.setAutoCommit(true);
            if (DBUtil.isPostgreSQL(connection)) {
                DBUtil.execute(connection, "VACUUM FULL");
            } else {
                // Shrinks the database named in the connection properties, not the connection's
                // current database.
                DBUtil.prepareAndExecute(connection, "DBCC SHRINKDATABASE (?)", properties.getUserDbName());
            }
        } catch (SQLException e) {
            throw RestoException.rethrow(e);
        }
    }

    /** Файл данных базы (по соединению с master) или null, если он неизвестен. */
    @Nullable
    public static File getDatabaseDataFile(Connection masterConnection, String databaseName) {
        // The physical file path is read only from SQL Server's sys.master_files.
        if (DBUtil.isPostgreSQL(masterConnection)) {
            return null;
        }
        // DB_ID gives NULL for an unknown name, which yields no rows and therefore a null result;
        // with several data files the first row returned is used.
        final List<String> paths = DBUtil.executeQueryForList(masterConnection,
                "SELECT physical_name FROM sys.master_files WHERE database_id = DB_ID(?) AND type = 0",
                rs -> rs.getString(1), databaseName);
        return paths.isEmpty() ? null : new File(paths.get(0));
    }

    /** Занятый данными объём базы в байтах. */
    public static long getUsedDatabaseDataFileSize(Connection connection, String databaseName) {
        if (DBUtil.isPostgreSQL(connection)) {
            // pg_database_size measures the named database as a whole, including indexes.
            return DBUtil.executeQueryForList(connection, "SELECT pg_database_size(?)", rs -> rs.getLong(1), databaseName).get(0);
        }
        // This branch measures the connection's current database, not databaseName. SpaceUsed
        // counts 8 KB pages, so 1000 used pages give 8,192,000 bytes; the cast to bigint happens
        // before SUM and the multiply.
        return DBUtil.executeQueryForList(connection,
                "SELECT SUM(CAST(FILEPROPERTY(name, 'SpaceUsed') AS bigint)) * 8192 FROM sys.database_files WHERE type = 0",
                rs -> rs.getLong(1)).get(0);
    }

    /**
     * Перестраивает фрагментированные индексы SQL Server размером от minSizeBytes: за запуск -
     * самую фрагментированную 1/divider часть, прекращая после durationLimitSoftSec секунд.
     */
    public static void performRebuildIndexes(int divider, int minSizeBytes, int durationLimitSoftSec) {
        // The LIMITED scan mode reads the least data. Rows with a null index name (heaps) are
        // dropped. The two placeholders take the fragmentation threshold and then the minimum size
        // in bytes (pages × 8192). The most fragmented indexes come first, so rebuild's leading
        // share picks them.
        final String sql = "SELECT s.name, t.name, i.name FROM sys.dm_db_index_physical_stats(DB_ID(), NULL, NULL, NULL, 'LIMITED') p"
                + " JOIN sys.indexes i ON i.object_id = p.object_id AND i.index_id = p.index_id"
                + " JOIN sys.tables t ON t.object_id = p.object_id JOIN sys.schemas s ON s.schema_id = t.schema_id"
                + " WHERE i.name IS NOT NULL AND p.avg_fragmentation_in_percent >= ? AND p.page_count * 8192 >= ?"
                + " ORDER BY p.avg_fragmentation_in_percent DESC";
        // Each row holds the schema, table and index names. For example, the row dbo, Orders,
        // IX_Date produces ALTER INDEX [IX_Date] ON [dbo].[Orders] REBUILD.
        rebuild(sql, divider, durationLimitSoftSec, row -> "ALTER INDEX " + quoteName(row[2]) + " ON "
                + quoteName(row[0]) + '.' + quoteName(row[1]) + " REBUILD", MIN_FRAGMENTATION_PERCENT, minSizeBytes);
    }

    /**
     * Перестраивает таблицы PostgreSQL размером от minSizeBytes (REINDEX): за запуск - 1/divider
     * часть таблиц с наибольшей долей свободного места, прекращая после durationLimitSoftSec секунд.
     */
    public static void performRebuildTables(int divider, int minSizeBytes, int durationLimitSoftSec) {
        // The empty third column keeps the three-column row shape that rebuild reads.
        // pgstattuple_approx comes from the pgstattuple extension; tables with the largest
        // approximate free share come first.
        final String sql = "SELECT schemaname, relname, '' FROM pg_stat_user_tables"
                + " WHERE pg_total_relation_size(relid) >= ?"
                + " ORDER BY (SELECT approx_free_percent FROM pgstattuple_approx(relid)) DESC";
        // row[2] is not used; every index of the table is rebuilt.
        rebuild(sql, divider, durationLimitSoftSec, row -> "REINDEX TABLE " + quoteIdentifier(row[0]) + '.'
                + quoteIdentifier(row[1]), minSizeBytes);
    }

    /**
     * Turns one candidate row of three strings into the statement text to execute.
     */
    private interface RebuildStatement {
        String create(String[] row);
    }

    private static void rebuild(String selectSql, int divider, int durationLimitSoftSec, RebuildStatement statement, Object... params) {
        try (Connection connection = SQLServerConnectionProperties.getInstance().createUserConnection()) {
            // With autocommit on, each rebuild statement commits on its own.
            connection.setAutoCommit(true);
            final List<String[]> rows = DBUtil.executeQueryForList(connection, selectSql,
                    rs -> new String[]{rs.getString(1), rs.getString(2), rs.getString(3)}, params);
            // Ceiling division with the divider raised to at least 1: 10 candidates and divider 3
            // give (10 + 2) / 3 = 4. A divider of 0 or below takes all candidates, and no
            // candidates give 0.
            final int count = (rows.size() + Math.max(divider, 1) - 1) / Math.max(divider, 1);
            // The long literal keeps seconds × 10^9 from overflowing int. The limit is soft
            // because it is checked only before each statement: a running rebuild is never cut
            // short, so the last one can end after the deadline.
            final long deadline = System.nanoTime() + durationLimitSoftSec * 1_000_000_000L;
            LOG.info.format("Rebuilding %d of %d candidates", count, rows.size());
            for (String[] row : rows.subList(0, count)) {
                if (System.nanoTime() > deadline) {
                    LOG.info.format("Rebuild stopped: time limit of %d s exceeded", durationLimitSoftSec);
                    break;
                }
                final String sql = statement.create(row);
                LOG.info.format("Executing: %s", sql);
                DBUtil.execute(connection, sql);
            }
        } catch (SQLException e) {
            throw RestoException.rethrow(e);
        }
    }
}

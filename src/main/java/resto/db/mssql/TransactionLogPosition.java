package resto.db.mssql;

import java.sql.Connection;
import java.util.List;

import org.jetbrains.annotations.Nullable;

import resto.db.DBUtil;

/**
 * Позиция записи в журнале транзакций: LSN вставки WAL для PostgreSQL, занятый объём журнала
 * для SQL Server. Разность позиций - сколько байт журнала записано между ними.
 */
public final class TransactionLogPosition {

    /** null - позиция неизвестна. */
    @Nullable
    private final String position;

    private TransactionLogPosition(@Nullable String position) {
        this.position = position;
    }

    public static TransactionLogPosition newUnknown() {
        return new TransactionLogPosition(null);
    }

    /** Текущая позиция журнала базы соединения. */
    public static TransactionLogPosition newInserted(Connection connection) {
        // Both branches return text, so one field holds either an LSN or a byte count.
        final String sql = DBUtil.isPostgreSQL(connection)
                ? "SELECT CAST(pg_current_wal_insert_lsn() AS varchar)"
                : "SELECT CAST(used_log_space_in_bytes AS varchar(30)) FROM sys.dm_db_log_space_usage";
        final List<Object[]> rows = DBUtil.executeQuery(connection, sql);
        // No row means the position is unknown.
        return new TransactionLogPosition(rows.isEmpty() ? null : String.valueOf(rows.get(0)[0]));
    }

    public boolean isUnknown() {
        return position == null;
    }

    /** Байт журнала от start до этой позиции; -1, если одна из позиций неизвестна. */
    public long calcDifference(Connection connection, TransactionLogPosition start) {
        // -1 marks that the difference cannot be computed.
        if (isUnknown() || start.isUnknown()) {
            return -1;
        }
        if (!DBUtil.isPostgreSQL(connection)) {
            // This is the difference of used log space in bytes. For example, 5000000 - 3000000 =
            // 2000000.
            return Long.parseLong(position) - Long.parseLong(start.position);
        }
        // The server parses both LSNs and computes the byte distance between them.
        final List<Long> rows = DBUtil.executeQueryForList(connection,
                "SELECT CAST(pg_wal_lsn_diff(CAST(? AS pg_lsn), CAST(? AS pg_lsn)) AS bigint)",
                rs -> rs.getLong(1), position, start.position);
        return rows.get(0);
    }

    @Override
    public String toString() {
        return position == null ? "unknown" : position;
    }
}

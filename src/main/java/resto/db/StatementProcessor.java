/*
 * Hook that adjusts a JDBC Statement before it runs; setQueryTimeout returns one that sets a
 * timeout in seconds.
 */
package resto.db;

import java.sql.SQLException;
import java.sql.Statement;

/**
 * Настройка запроса JDBC перед выполнением.
 */
public interface StatementProcessor {

    void process(Statement statement) throws SQLException;

    static StatementProcessor setQueryTimeout(int seconds) {
        return statement -> statement.setQueryTimeout(seconds);
    }
}

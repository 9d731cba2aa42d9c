/*
 * Callback that reads a JDBC ResultSet and may throw SQLException.
 */
package resto.db;

import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * Обработчик результата запроса JDBC.
 */
public interface ResultSetProcessor {

    void process(ResultSet resultSet) throws SQLException;
}

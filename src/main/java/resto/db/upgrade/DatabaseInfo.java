/*
 * Collects details of a named database once, in the constructor, and the getters only return them.
 * On PostgreSQL, fixed values are used: id -1, a copy of DateUtils.MIN_DATE, and "n/a" for
 * recovery model and state. On any other database the values come from the matching sys.databases
 * row.
 */
package resto.db.upgrade;

import java.sql.Connection;
import java.util.Date;

import resto.db.DBUtil;
import resto.db.QueryBuilder;
import resto.utils.DateUtils;

public class DatabaseInfo {

    private String databaseName;
    private int databaseId;
    private Date createDate;
    private String recoveryModel;
    private String state;

    public DatabaseInfo(String dbName, Connection connection) {
        this.databaseName = dbName;
        if (DBUtil.isPostgreSQL(connection)) {
            databaseId = -1;
            createDate = DateUtils.copyDate(DateUtils.MIN_DATE);
            recoveryModel = "n/a";
            state = "n/a";
        }
        else {
            new QueryBuilder("select * from sys.databases where name=?", databaseName)
                    .executeQuery(
                        connection,
                        resultSet -> {
                            // Only the first matching row is read. When nothing matches,
                            // databaseId stays 0 and the other looked-up fields stay null.
                            if (resultSet.next()) {
                                databaseId = resultSet.getInt("database_id");
                                createDate = resultSet.getDate("create_date");
                                recoveryModel = resultSet.getString("recovery_model_desc");
                                state = resultSet.getString("state_desc");
                            }
                    });
        }
    }

    public int getDatabaseId() {
        return databaseId;
    }

    public Date getCreateDate() {
        return createDate;
    }

    public String getRecoveryModel() {
        return recoveryModel;
    }

    public String getDatabaseName() {
        return databaseName;
    }

    public String getState() {
        return state;
    }
}

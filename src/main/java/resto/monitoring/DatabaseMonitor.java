/*
 * Exposes the user database named in the shared SQLServerConnectionProperties instance as a JMX
 * MBean. Every member reads the database name through getDBName at call time. Members that need
 * SQL open a fresh master connection in try-with-resources, so it is closed when the call ends,
 * even on an exception. Restart and backup are handed to DBMaintenanceService, and two operations
 * always throw RestoException.
 */
package resto.monitoring;

import java.io.File;
import java.sql.Connection;
import java.sql.SQLException;

import org.springframework.jmx.export.annotation.ManagedAttribute;
import org.springframework.jmx.export.annotation.ManagedOperation;
import org.springframework.jmx.export.annotation.ManagedOperationParameter;
import org.springframework.jmx.export.annotation.ManagedOperationParameters;
import org.springframework.jmx.export.annotation.ManagedResource;

import resto.RestoException;
import resto.db.DbVendor;
import resto.db.maintenance.DBMaintenanceService;
import resto.db.mssql.SQLServerConnectionProperties;
import resto.db.mssql.SqlServerHelper;
import resto.db.upgrade.DatabaseInfo;

@ManagedResource(description = "Параметры БД")
@SuppressWarnings("UnusedDeclaration") //JMX uses reflection
public class DatabaseMonitor {
    /**
     * Read on every call rather than stored, so later changes to the connection properties are
     * seen.
     */
    private String getDBName() {
        return SQLServerConnectionProperties.getInstance().getUserDbName();
    }

    @ManagedAttribute
    public String getDatabaseName() throws SQLException {
        return getDBName();
    }

    /**
     * Get database current state.
     * @return server state
     */
    @ManagedAttribute
    public String getDatabaseState() throws SQLException {
        // Checked before any connection is opened, so PostgreSQL setups fail without touching the
        // server.
        if (SQLServerConnectionProperties.getInstance().getDbVendor() == DbVendor.POSTGRES) {
            throw RestoException.format("Not supported for PostgreSQL");
        }
        try (Connection conn = SQLServerConnectionProperties.getInstance().createMasterConnection()) {
            // The state is looked up by database name through the master connection, not through a
            // connection to the user database itself.
            return new DatabaseInfo(getDBName(), conn).getState();
        }
    }

	/**
	 * Возвращает текущий размер файла базы данных.
	 */
	@ManagedAttribute
	public long getDatabaseFileSize() throws SQLException {
		try (Connection conn = SQLServerConnectionProperties.getInstance().createMasterConnection()) {
            File databaseDataFile = SqlServerHelper.getDatabaseDataFile(conn, getDBName());
			// A data file that cannot be resolved is reported as 0 bytes, so a JMX client cannot
			// tell it apart from an empty file.
			return databaseDataFile == null ? 0L : databaseDataFile.length();
		}
	}

    /**
     * Restart the database server.
     */
	@ManagedOperation
	public void restartDatabase() {
        DBMaintenanceService.restartDB();
	}

    @ManagedOperation
    public boolean restoreDatabaseWithAllowDataLoss() {
        // Always throws, so a JMX client calling it receives the RestoException message instead of
        // a boolean.
        throw RestoException.format("Not supported since 4.2");
    }

    /**
     * Make a backup right now.
     */
    @ManagedOperation
    public void makeBackupNow() {
        DBMaintenanceService.manualBackupNow();
    }

    /**
     * Возвращает версию сервера.
     * @return версия сервера
     */
    @ManagedAttribute
    public String getSqlServerVersion() {
        return SqlServerHelper.getServerVersion();
    }

    @ManagedOperation
    public boolean isMultiUserMode() throws SQLException {
        // Always throws and never reports a mode, even though it is exposed as an operation.
        throw RestoException.format("Not supported since 4.0");
    }

    @ManagedOperation
    @ManagedOperationParameters(
        @ManagedOperationParameter(name = "rollbackImmediate", description = "Откатывать ли транзакции других пользователей")
    )
    public void setSingleUserMode(boolean rollbackImmediate) throws SQLException {
        try (Connection conn = SQLServerConnectionProperties.getInstance().createMasterConnection()) {
            // rollbackImmediate is passed through unchanged and decides whether other users'
            // transactions are rolled back.
            SqlServerHelper.setSingleUserMode(conn, getDBName(), rollbackImmediate);
        }
    }

    @ManagedOperation
    public void setMultiUserMode() throws SQLException {
        try (Connection conn = SQLServerConnectionProperties.getInstance().createMasterConnection()) {
            SqlServerHelper.setMultiUserMode(conn, getDBName());
        }
    }
}

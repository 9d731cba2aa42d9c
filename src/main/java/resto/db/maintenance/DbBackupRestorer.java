/*
 * Restores the user database from a backup over a master connection: it switches the database to
 * single-user mode, restores the multi-part backup into it, and returns multi-user mode in a
 * finally block only if the switch reported success. Any SQLException from the connection or mode
 * changes is rethrown as RestoException.
 */
package resto.db.maintenance;

import java.io.File;
import java.sql.Connection;
import java.sql.SQLException;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.RestoException;
import resto.db.maintenance.backup.MultiPartDatabaseBackup;
import resto.db.mssql.SQLServerConnectionProperties;
import resto.db.mssql.SqlServerHelper;

public class DbBackupRestorer {

    private final File backupPath;
    private final DatabaseRestoreOptions restoreOptions;

    public DbBackupRestorer(@NotNull  File backupPath, @Nullable DatabaseRestoreOptions restoreOptions) {
        this.backupPath = backupPath;
        // A null argument becomes default options, so restore always receives a non-null value.
        this.restoreOptions = restoreOptions == null ? new DatabaseRestoreOptions() : restoreOptions;
    }

    public void restoreDatabaseFromBackup()  {

        final SQLServerConnectionProperties props = SQLServerConnectionProperties.getInstance();
        try (Connection connection = props.createMasterConnection()) {
            String userDbName = props.getUserDbName();
            // The returned flag decides whether multi-user mode is restored afterwards, even when
            // restore throws.
            boolean singleUserMode = SqlServerHelper.setSingleUserMode(connection, userDbName, true);
            try {
                final MultiPartDatabaseBackup databaseBackup = new MultiPartDatabaseBackup(backupPath);
                databaseBackup.restore(userDbName, restoreOptions, connection);
            } finally {
                if(singleUserMode) {
                    SqlServerHelper.setMultiUserMode(connection, userDbName);
                }
            }

        } catch (SQLException e) {
            throw RestoException.rethrow(e);
        }
    }
}

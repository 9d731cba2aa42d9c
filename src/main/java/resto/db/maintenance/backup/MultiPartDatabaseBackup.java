/*
 * Lists, appends and restores the backup sets inside one SQL Server backup file. Sets are read
 * with RESTORE HEADERONLY into a cached list of DatabaseBackupPart objects, whose list position is
 * the FILE= number each part uses when restoring itself. Taking a backup clears that cache, so the
 * next read includes the new set. Restore first takes a tail-log backup, then rebuilds the latest
 * full / differential / log chain from the cached list and restores it in file order. The public
 * entry points synchronize on the instance because they share the cache.
 */
package resto.db.maintenance.backup;

import java.io.File;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;

import resto.DisplayableException;
import resto.RestoException;
import resto.db.DBUtil;
import resto.db.DbVendor;
import resto.db.hibernate.HibernateSession;
import resto.db.maintenance.BackupMode;
import resto.db.maintenance.DatabaseErrorCode;
import resto.db.maintenance.DatabaseRestoreOptions;
import resto.db.maintenance.backup.DatabaseBackupPart.BackupRestoreOption;
import resto.db.mssql.SQLServerConnectionProperties;
import resto.db.mssql.SqlServerHelper;
import resto.localization.LocalizationUtil;
import resto.localization.generated.RestoServerErrors;
import resto.utils.log4j.RestoLogger;

/**
 * Represents single multi part backup file from SQL Server.
 */
public class MultiPartDatabaseBackup {
	private static final RestoLogger LOG = RestoLogger.getLogger();

	private final File backupFile;
	/**
	 * Null means not yet read; once read, it holds the sets in header order, so each part's
	 * 1-based index matches its position in the file.
	 */
	private List<DatabaseBackupPart> backupParts = null;

	public MultiPartDatabaseBackup(File backupFile) {
		this.backupFile = backupFile;
	}

	public void backup(DatabaseBackupType backupType, String databaseName, Connection c) {
		backup(BackupMode.AUTOMATIC, backupType, databaseName, c);
	}

	/**
	 * Immediately performs new backup set. After this operation backup set will be
	 * added to backup file.
	 */
	public synchronized void backup(BackupMode backupMode, DatabaseBackupType backupType, String databaseName, Connection c) {
		// invalidate cached backup parts
		backupParts = null;
		DatabaseBackupPart databaseBackupPart = new DatabaseBackupPart(this);
		databaseBackupPart.setBackupMode(backupMode);
		databaseBackupPart.setType(backupType);
		databaseBackupPart.setDatabaseName(databaseName);
		// Appends a set to the file; because the cache was cleared first, the new set shows up in
		// later part listings and numbering.
		databaseBackupPart.backup(c);
	}

	/**
	 * Restores database from its backup.
	 */
	public synchronized void restore(String databaseName, DatabaseRestoreOptions restoreOptions, Connection connection) {
		// For any vendor other than MSSQL this method returns without doing anything.
		if (SqlServerHelper.getDbVendor() != DbVendor.MSSQL) {
			return;
		}

		// backup tail log, if possible
		boolean tailLogSuccess = false;
		try {
			// Uses the configured user database name rather than the databaseName argument; it
			// also clears the cache, so the tail set is listed in the loop below.
			backup(DatabaseBackupType.LOG_TAIL, SQLServerConnectionProperties.getInstance().getUserDbName(), connection);
			tailLogSuccess = true;
		} catch (Exception e) {
			LOG.error.format(e, "Tail log backup failed");
			// A failed tail backup is tolerated only when the options allow it; tailLogSuccess
			// then stays false, which makes the full backup restore with REPLACE.
			if (!restoreOptions.isAllowRestoreWithoutTailLogs()) {
				throw DisplayableException.build(e, DatabaseErrorCode.DB_ERROR, null, RestoServerErrors.FailedToBackUpTailLog);
			}
		}

		DatabaseBackupPart fullBackup = null;
		DatabaseBackupPart diffBackup = null;
		List<DatabaseBackupPart> logBackups = new ArrayList<DatabaseBackupPart>();

		// Sets are walked in file order: each full backup restarts the chain, a differential drops
		// the logs collected so far, and logs accumulate. Example: FULL, LOG, DIFF, LOG, LOG_TAIL
		// gives FULL, DIFF, LOG, LOG_TAIL with differentials enabled, or FULL, LOG, LOG, LOG_TAIL
		// without them.
		for (DatabaseBackupPart backupPart : getBackupParts(connection)) {
			if (!databaseName.equalsIgnoreCase(backupPart.getDatabaseName())) {
				continue;
			}

			switch (backupPart.getType()) {
			case DATABASE:
				fullBackup = backupPart;
				diffBackup = null;
				logBackups.clear();
				break;

			case DATABASE_DIFFERENTIAL:
				if (restoreOptions.isUseDifferentialBackup()) {
					diffBackup = backupPart;
					logBackups.clear();
				}
				break;

			case LOG:
			case LOG_TAIL:
				logBackups.add(backupPart);
				break;

			default:
				break;
			}
		}

		// If the file holds no full backup of this database, nothing is restored.
		if (fullBackup != null) {
			// we've found full backup to restore - lets restore it, apply
			// diff, if any, and then apply log files

			List<DatabaseBackupPart> restoreQueue = new ArrayList<DatabaseBackupPart>();

			restoreQueue.add(fullBackup);

			if (diffBackup != null) {
				restoreQueue.add(diffBackup);
			}

			restoreQueue.addAll(logBackups);

			DatabaseBackupPart lastSuccesfullyRestoredPart = null;
			Iterator<DatabaseBackupPart> iterator = restoreQueue.iterator();

			while (iterator.hasNext()) {
				DatabaseBackupPart backupPart = iterator.next();

				// Only the final part in the queue gets RECOVERY; every earlier part uses
				// NORECOVERY so the next part can still be applied.
				Set<BackupRestoreOption> options = createOptions(backupPart, tailLogSuccess, !iterator.hasNext());

				try {
					backupPart.restore(options, connection);
					lastSuccesfullyRestoredPart = backupPart;
				} catch (Exception e) {
					// After at least one part succeeded, the last good part is restored again with
					// RECOVERY (plus REPLACE if it is a full backup) to bring the database online,
					// and then the error is raised.
					if (lastSuccesfullyRestoredPart != null) {
						LOG.error.format(e, "Failed to restore the data from backup: %s", backupPart);

						options = createOptions(lastSuccesfullyRestoredPart, false, true);
						lastSuccesfullyRestoredPart.restore(options, connection);
						throw new RestoException(LocalizationUtil.getMessage(RestoServerErrors.DatabaseWasNotFullyRestored) + lastSuccesfullyRestoredPart, e);
					} else {
						throw RestoException.rethrow(e);
					}
				}
			}
		}
	}

	private Set<BackupRestoreOption> createOptions(DatabaseBackupPart backupPart, boolean tailLogSuccess, boolean lastBackup) {
		Set<BackupRestoreOption> options = new HashSet<DatabaseBackupPart.BackupRestoreOption>();

		options.add(lastBackup ? BackupRestoreOption.RECOVERY : BackupRestoreOption.NORECOVERY);

		// Example: a full backup that is not last, with a failed tail backup, gets {NORECOVERY,
		// REPLACE}.
		if (!tailLogSuccess && backupPart.getType() == DatabaseBackupType.DATABASE) {
			options.add(BackupRestoreOption.REPLACE);
		}

		return options;
	}

	/**
	 * Reads backup information of this backups and shows one table of
	 * all backup sets which are inside. Result will include backups of
	 * all types for any databases.
	 */
	public synchronized List<DatabaseBackupPart> getBackupParts() {
		if (backupParts == null) {

			try {
				// Borrows the open Hibernate session's connection; otherwise it opens a master
				// connection, which the finally block closes.
				Connection connection = HibernateSession.isOpened() ? HibernateSession.getJDBCConnection() : SQLServerConnectionProperties.getInstance().createMasterConnection();

				try {
					return getBackupParts(connection);
				} finally {
					if (!HibernateSession.isOpened()) {
						DBUtil.close(connection);
					}
				}
			} catch (Exception e) {
				throw RestoException.rethrow(e);
			}
		}

		return backupParts;
	}

	public synchronized List<DatabaseBackupPart> getBackupParts(Connection connection) {
		if (backupParts == null) {
			try {
				// A null connection falls back to the Hibernate session's connection; getNumber()
				// without arguments relies on this.
				if (connection == null) {
					connection = HibernateSession.getJDBCConnection();
				}
				backupParts = new ArrayList<DatabaseBackupPart>();

				// Single quotes in the path are doubled so the path stays inside the N'...'
				// literal.
				String headerStatement = "RESTORE HEADERONLY FROM DISK=N'" + StringUtils.replace(backupFile.getCanonicalPath(), "'", "''") + "'";

				DBUtil.executeQuery(connection, headerStatement, resultSet -> {
					try {
						while (resultSet.next()) {
							DatabaseBackupPart backupPart = new DatabaseBackupPart(this);

							backupPart.setBackupName(resultSet.getString("BackupName"));
							backupPart.setDatabaseName(resultSet.getString("DatabaseName"));
							backupPart.setDate(resultSet.getTimestamp("BackupFinishDate"));
							// IsForceOffline separates a tail-log set from an ordinary log set
							// with the same BackupType code.
							backupPart.setType(decodeBackupType(resultSet.getInt("BackupType"), resultSet.getBoolean("IsForceOffline")));
							backupParts.add(backupPart);
						}
					} catch (SQLException e) {
						throw RestoException.rethrow(e);
					}
				});
			} catch (Throwable e) {
				throw RestoException.rethrow(e);
			}
		}

		return backupParts;
	}

	private static DatabaseBackupType decodeBackupType(int backupType, boolean isForcedOffline) {
		switch (backupType) {
		// Full backup
		case 1:
			return DatabaseBackupType.DATABASE;

		// Transaction log
		case 2:
			return isForcedOffline ? DatabaseBackupType.LOG_TAIL : DatabaseBackupType.LOG;

		// Differential backup
		case 5:
			return DatabaseBackupType.DATABASE_DIFFERENTIAL;

		// Any other header code becomes UNSUPPORTED, which the restore loop skips.
		default:
			return DatabaseBackupType.UNSUPPORTED;
		}
	}

	/**
	 * @return the backupFile
	 */
	public File getBackupFile() {
		return backupFile;
	}
}

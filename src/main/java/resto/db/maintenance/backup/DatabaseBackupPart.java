package resto.db.maintenance.backup;

import com.google.common.base.Joiner;

import java.sql.Connection;
import java.util.Date;
import java.util.EnumSet;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;

import resto.RestoException;
import resto.db.QueryBuilder;
import resto.db.maintenance.BackupMode;
import resto.db.mssql.SQLServerConnectionProperties;
import resto.event.BackEvents;
import resto.utils.DateUtils;
import resto.utils.log4j.RestoLogger;

/**
 * This class holds all information about one backup part(backup set), which
 * is located in some multi part backup.
 * <p>
 * To add new backup part you should create instance of this class, fill proper
 * properties like date, type, database name etc. Use method {@link #backup} to
 * perform DB backup immediately.
 */
public class DatabaseBackupPart {
	private static final RestoLogger LOG = RestoLogger.getLogger();

	public enum BackupRestoreOption {
		/**
		 * Execute database recovery after restore.
		 */
		RECOVERY,

		/**
		 * Do not execute database recovery after restore.
		 */
		NORECOVERY,

		/**
		 * Overwrite existing file(s) without warning.
		 */
		REPLACE
	}

	private final MultiPartDatabaseBackup databaseBackup;
	private Date date = new Date();
	private String databaseName = SQLServerConnectionProperties.getInstance().getUserDbName();
	/**
	 * Computed once at construction from the initial databaseName and date; later calls to
	 * setDatabaseName or setDate do not change it.
	 */
	private String backupName = String.format("%s %s", databaseName, DateUtils.DATETIME_ISO_FORMAT.format(date));
	private DatabaseBackupType type = DatabaseBackupType.DATABASE;
	private BackupMode backupMode = BackupMode.AUTOMATIC;
	private Set<BackupRestoreOption> backupOptions = EnumSet.noneOf(BackupRestoreOption.class);

	public DatabaseBackupPart(MultiPartDatabaseBackup databaseBackup) {
		this.databaseBackup = databaseBackup;
	}

	/**
	 * Performs backup. Backup information(properties) are used to perform it.
	 */
	@SuppressWarnings("deprecation")
	public void backup(Connection connection) {
		try {
			// Single quotes in the file path and backup name are doubled so they stay inside the
			// N'...' literals.
			String statement = "BACKUP " + type.getType() + ' ' + getQuotedDatabaseName() + " TO DISK=N'" + StringUtils.replace(databaseBackup.getBackupFile().getCanonicalPath(), "'", "''") + "' "
					+ " WITH NAME = N'" + StringUtils.replace(backupName, "'", "''") + '\'';

			// LOG backup has no additional options.
			if (!StringUtils.isEmpty(type.getBackupOptions())) {
				// Type options come before the user options, so DIFFERENTIAL or NORECOVERY always
				// directly follows the NAME clause.
				statement += ", " + type.getBackupOptions();
			}

			if (!backupOptions.isEmpty()) {
				statement += ", " + Joiner.on(", ").join(backupOptions);
			}

			// COPY_ONLY tells SQL Server, that it is side backup that should not affect current
			// backup / recovery regime
			if (backupMode == BackupMode.MANUAL) {
				// Manual backups are marked COPY_ONLY so they do not break the log chain that
				// automatic backups rely on.
				statement += ", COPY_ONLY";
			}

			if (LOG.isDebugEnabled()) {
				LOG.debug("Executing DB backup statement: " + statement);
			}

			new QueryBuilder(statement).execute(connection);

			LOG.debug("Backup statement done.");

		} catch (Throwable e) {
			// The failure event is fired before rethrowing, so listeners see the type even though
			// the caller gets an exception.
			BackEvents.fireDbBackupEventOccurs(type, e);
			throw RestoException.rethrow(e);
		}

		// Fired only after the statement ran without throwing.
		BackEvents.fireDbBackupEventOccurs(type);
	}

	/**
	 * Restores database, based on current {@link DatabaseBackupPart}.
	 * 
	 * @param options
	 *            the options
	 */
	@SuppressWarnings("deprecation")
	public void restore(Set<BackupRestoreOption> options, Connection connection) {

		String statement = null;

		try {

			// The FILE number is the part's 1-based position among the header rows, so the part
			// must belong to this backup's cached list.
			statement = "RESTORE " + type.getType() + ' ' + getQuotedDatabaseName() + " FROM DISK=N'" + StringUtils.replace(databaseBackup.getBackupFile().getCanonicalPath(), "'", "''") + "' ";

			statement += " WITH FILE=" + getNumber(connection);

			// A null or empty option set adds no options, which leaves SQL Server's defaults in
			// effect.
			if (options != null && !options.isEmpty()) {
				statement += ", " + Joiner.on(", ").join(options);
			}

			if (LOG.isDebugEnabled()) {
				LOG.debug("Executing DB restore statement: " + statement);
			}

			new QueryBuilder(statement).execute(connection);

			LOG.debug("Restore statement done.");

		} catch (Throwable e) {
			// The message includes the statement, which is null if building it failed before the
			// first assignment.
			throw RestoException.wrap(e).format("Unable to restore database: %s", statement);
		}
	}

	/**
	 * indexOf uses identity equality here, so a part not taken from the cached list gives 0 (for
	 * example -1 + 1).
	 */
	public int getNumber(Connection connection) {
		// Backup set positions in the file start from 1
		return databaseBackup.getBackupParts(connection).indexOf(this) + 1;
	}

	public int getNumber() {
		// Passing null makes getBackupParts fall back to the Hibernate session connection when the
		// list is not cached.
		return databaseBackup.getBackupParts(null).indexOf(this) + 1;
	}

	public Date getDate() {
		return date;
	}

	public void setDate(Date date) {
		// The date is copied so later changes to the caller's Date do not alter this part.
		this.date = DateUtils.copyDate(date);
	}

	public String getBackupName() {
		return backupName;
	}

	public void setBackupName(String backupName) {
		this.backupName = backupName;
	}

	/**
	 * @return the databaseName
	 */
	public String getDatabaseName() {
		return databaseName;
	}

	/**
	 * @param databaseName
	 *            the databaseName to set
	 */
	public void setDatabaseName(String databaseName) {
		this.databaseName = databaseName;
	}

	public DatabaseBackupType getType() {
		return type;
	}

	public void setType(DatabaseBackupType type) {
		this.type = type;
	}

	/**
	 * @return the backupMode
	 */
	public BackupMode getBackupMode() {
		return backupMode;
	}

	/**
	 * @param backupMode
	 *            the backupMode to set
	 */
	public void setBackupMode(BackupMode backupMode) {
		this.backupMode = backupMode;
	}

	/**
	 * @return the backupOptions
	 */
	public Set<BackupRestoreOption> getBackupOptions() {
		return backupOptions;
	}

	/**
	 * @param backupOptions
	 *            the backupOptions to set
	 */
	public void setBackupOptions(Set<BackupRestoreOption> backupOptions) {
		this.backupOptions = backupOptions;
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();

		sb.append('#').append(getNumber()).append(": ");
		sb.append(getQuotedDatabaseName()).append('[');
		sb.append(getType()).append(';');
		sb.append(DateUtils.DATETIME_FORMAT_WITH_SECONDS.format(getDate())).append(';');
		sb.append('{').append(Joiner.on(", ").join(getBackupOptions())).append("};");
		sb.append(getBackupName()).append(']');

		return sb.toString();
	}

	public String getQuotedDatabaseName() {
		// A closing bracket is doubled inside the brackets, so "a]b" becomes "[a]]b]".
		return String.format("[%s]", StringUtils.replace(getDatabaseName(), "]", "]]"));
	}

}

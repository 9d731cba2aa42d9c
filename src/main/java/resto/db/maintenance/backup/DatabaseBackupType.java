package resto.db.maintenance.backup;

import resto.db.DataClassEntityField;

/**
 * Database backup can work with two different objects: MS SQL Database, MS SQL Database
 * transactional {@code LOG}.
 */
@DataClassEntityField
public enum DatabaseBackupType {
	/** Enum value for backup of type "Database" */
	DATABASE("DATABASE"),

	/**
	 * Enum value for differential backup of type "Database". Differential backup contains only the data that
	 * have changed since the last full database backup.
	 */
	DATABASE_DIFFERENTIAL("DATABASE", "DIFFERENTIAL"),

	/** Enum value for backup of type "Log" */
	LOG("LOG"),

	/** Tail log backup, taken with NORECOVERY and restored with RECOVERY */
	LOG_TAIL("LOG", "NORECOVERY", "RECOVERY"),

	/**
	 * A null type marks header rows whose BackupType code is not handled; such parts are skipped
	 * during restore.
	 */
	UNSUPPORTED(null);

	private String type;
	private String backupOptions;
	private String restoreOptions;

	/**
	 * Initializes DatabaseBackupType with supplied type.
	 * 
	 * @param type
	 *            type of database backup.
	 */
	private DatabaseBackupType(String type) {
		this.type = type;
	}

	/**
	 * Initializes DatabaseBackupType with supplied type and backup options.
	 * 
	 * @param type
	 *            type of database backup
	 * @param backupOptions
	 *            backup options. Can be {@code null}.
	 */
	private DatabaseBackupType(String type, String backupOptions, String restoreOptions) {
		// This form keeps separate backup and restore options, as LOG_TAIL uses NORECOVERY on
		// backup but RECOVERY on restore.
		this.type = type;
		this.backupOptions = backupOptions;
		this.restoreOptions = restoreOptions;
	}

	/**
	 * One option string serves both directions, as with DIFFERENTIAL.
	 */
	private DatabaseBackupType(String type, String backupRestoreOptions) {
		this.type = type;
		this.backupOptions = backupRestoreOptions;
		this.restoreOptions = backupRestoreOptions;
	}

	public String getType() {
		return type;
	}

	public String getBackupOptions() {
		return backupOptions;
	}

	public String getRestoreOptions() {
		return restoreOptions;
	}
}

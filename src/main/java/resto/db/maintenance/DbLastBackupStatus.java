package resto.db.maintenance;

import resto.db.DataClass;

/**
 * Класс, описывающий состояние автобэкапа.
 */
@DataClass
public class DbLastBackupStatus {

    /**
     * Включено ли автоматическое резервное копирование?
     */
    private boolean autobackupsEnabled;

    /**
     * Последнее полное резервное копирование было удачным?
     */
    private boolean lastFullBackupOK;

    /**
     * Последнее резервное копирование журнала было удачным?
     */
    private boolean lastPartLogBackupOK;

    /**
     * No-argument constructor for data-class instantiation; fields keep their false defaults.
     */
    protected DbLastBackupStatus() {

    }

    /**
     * Each flag is independent; a false value for lastPartLogBackupOK says nothing about the full
     * backup.
     */
    public DbLastBackupStatus(boolean autobackupsEnabled, boolean lastFullBackupOK, boolean lastPartLogBackupOK) {
        this.autobackupsEnabled = autobackupsEnabled;
        this.lastFullBackupOK = lastFullBackupOK;
        this.lastPartLogBackupOK = lastPartLogBackupOK;
    }

    /**
     * Включено ли автоматическое резервное копирование?
     */
    public boolean isAutobackupsEnabled() {
        return autobackupsEnabled;
    }

    /**
     * Последнее полное резервное копирование было удачным?
     */
    public boolean isLastFullBackupOK() {
        return lastFullBackupOK;
    }

    /**
     * Последнее резервное копирование журнала было удачным?
     */
    public boolean isLastPartLogBackupOK() {
        return lastPartLogBackupOK;
    }



}

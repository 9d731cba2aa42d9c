package resto.db.maintenance;

import resto.db.DataClass;

/**
 * Values of this enum are stored by name, so renaming a constant changes how existing records read
 * back.
 */
@DataClass
public enum BackupMode {
    MANUAL, // Ручные бэкапы
    AUTOMATIC // Автоматические бэкапы
};

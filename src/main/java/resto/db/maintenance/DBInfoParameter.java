/*
 * Keys of the statistics map built by DBMaintenanceService.getDBInfo. Each constant is declared
 * with a Russian display label as its constructor argument.
 */
package resto.db.maintenance;

import resto.db.DataClass;
import resto.localization.enums.LocalizableName;

@DataClass
public enum DBInfoParameter implements LocalizableName {

    DBFILE_SIZE ("Размер файла базы данных"),

    DATA_SIZE ("Размер данных"),

    INDEXES_SIZE ("Размер индексов"),

    LOG_SIZE ("Размер лог-файла"),

    DB_FILE_NAME ("Файл базы данных"),

    DB_DISC_FREE_SPACE ("Объем свободного места на диске БД"),

    TRANSACTION_COUNT ("Количество транзакций"),

    EVENTS_COUNT ("Количество событий"),

    BACKUP_PATH ("Путь до каталога бэкапов"),

    BACKUP_DISC_FREE_SPACE ("Объем свободного места на диске бэкапов");

    DBInfoParameter(String name) {

    }
}

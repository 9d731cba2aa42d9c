package resto.db.maintenance;

/**
 * Тип файла базы данных SQL Server.
 */
public enum DBFileType {
    /** Файл данных (mdf). */
    DATA,
    /** Файл журнала транзакций (ldf). */
    LOG
}

package resto.db.maintenance;

/**
 * Распознанные виды ошибок БД, которые передаются клиенту кодом ошибки.
 */
public enum DatabaseErrorCode {
    /** Не ошибка БД. */
    INTERNAL_ERROR,
    /** Прочая ошибка БД. */
    DB_ERROR,
    /** Нет соединения с сервером БД. */
    DB_NO_CONNECTION,
    /** Транзакция выбрана жертвой взаимоблокировки. */
    DB_DEADLOCK_OCCURRED,
    /** Процесс сервера БД прерван. */
    DB_PROCESS_LOST,
    /** Структура БД не соответствует ожидаемой (нет таблицы или столбца). */
    DB_SCHEMA_ERROR,
    /** База помечена как повреждённая (suspect). */
    DB_SUSPECT,
    /** Журнал транзакций переполнен. */
    DB_LOG_IS_FULL
}

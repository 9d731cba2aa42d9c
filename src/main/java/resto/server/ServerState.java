package resto.server;

/**
 * Состояние сервера.
 */
public enum ServerState {
    /** Сервер создан, запуск ещё не начинался. */
    NEW,
    /** Идёт запуск. */
    STARTING,
    /** Ожидание действующей лицензии. */
    WAITING_LICENSE,
    /** Сервер запущен. */
    STARTED_SUCCESSFULLY,
    /** Запуск не удался. */
    START_FAILED,
    /** Аварийный режим запущенного сервера. */
    EMERGENCY,
    /** Идёт остановка. */
    STOPPING,
    /** Сервер остановлен. */
    STOPPED
}

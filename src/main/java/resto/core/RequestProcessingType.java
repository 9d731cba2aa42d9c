package resto.core;

/**
 * Как обрабатывать запрос, пришедший во время запуска сервера.
 */
public enum RequestProcessingType {
    /** Обработать сразу, не дожидаясь запуска. */
    PROCESS_WHILE_STARTING,
    /** Отклонить, пока сервер запускается. */
    REJECT_WHILE_STARTING,
    /** Дождаться окончания запуска. */
    AWAIT_STARTED
}

package resto.rpc;

/**
 * Итог вызова метода сервиса.
 */
public enum ServiceResultStatus {
    /** Вызов выполнен. */
    SUCCESS,
    /** Ошибка, текст которой показывается пользователю. */
    DISPLAYABLE_ERROR,
    /** Предупреждение: пользователь может исправить данные и повторить вызов. */
    RECOVERABLE_WARNING,
    /** Внутренняя ошибка сервера. */
    SYSTEM_ERROR
}

/*
 * Persisted kinds of system event, each with a Russian label, grouped as startup, shutdown and
 * watchdog events. The constructor discards the label, so only the constant name reaches the
 * database.
 */
package resto.server;

import resto.db.DataClass;
import resto.db.hibernate.type.EnumeratedAsString;
import resto.localization.enums.LocalizableName;

/**
 * Marked as a data class and stored by constant name, which is why names must fit MAX_LENGTH.
 */
@DataClass
public enum SystemEventType implements LocalizableName, EnumeratedAsString {
    /**
     * The only constant outside the startup, shutdown and watchdog groups.
     */
    UNKNOWN("Неизвестное событие"),

    SERVER_STARTING("Начало старта сервера"),
    DB_LOCK_ACQUIRED("Подключились к БД (была свободна)"),
    DB_LOCK_BREAKING("Попытка подключения к возможно занятой БД (ждем обновления блокировки)"),
    DB_UPGRADE_SCRIPTS("Обновление БД: запуск скриптов"),
    DB_UPGRADE_SCHEMA("Обновление БД: синхронизация колонок и индексов"),
    SERVER_STARTED("Сервер успешно стартовал"),
    SERVER_START_FAILED("Ошибка старта сервера"),

    SERVER_STOPPING("Начало остановки сервера"),
    SERVER_STOPPED("Сервер остановлен, БД освобождена"),

    WATCHDOG_FATAL("Сервер перешел в аварийный режим работы"),
    WATCHDOG_DB_LOCK("Сервер перешел в аварийный режим работы: БД занята другим сервером"),
    ;

    /**
     * Must stay in step with the 20-character eventType column in SystemEvent.
     */
    public static final int MAX_LENGTH = 20;

    /**
     * The label argument is dropped and no field keeps it, so nothing in this enum returns it.
     */
    SystemEventType(String name) {
    }
}

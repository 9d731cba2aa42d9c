package resto.back.security;

import resto.db.DataClass;

/**
 * Outcome of a client connection attempt; SUCCESS is the only value meaning the connection may
 * proceed.
 */
@DataClass
public enum ConnectionResult {
    /**
     * Every value other than this one is a failure reason, distinguished so the client can show
     * the matching message.
     */
    SUCCESS,
    /**
     * Ошибка аутентификации пользователя.
     */
    AUTH_FAILED,
    /**
     * Данный терминал не зарегистрирован на сервере
     */
    TERMINAL_NOT_REGISTERED,
    /**
     * Неверная версия бэк-клиента
     */
    INCORRECT_BACK_VERSION,
    /**
     * Неверная версия сервера
     */
    INCORRECT_SERVER_VERSION,
    /**
     * Ошибка подключения к серверу.
     */
    CONNECTION_ERROR,
    /**
     * Истек срок действия лицензии.
     */
    LICENSE_EXPIRED,
    /**
     * Ожидание активации лицензии.
     * <p>
     * В отличие от {@link #LICENSE_EXPIRED}, WAITING_LICENSE - это лицензия не активированная но еще не просроченная.
     */
    WAITING_LICENSE,
    /**
     * Была возбуждена не ожидаемая системой ошибка.
     */
    INTERNAL_ERROR,
    /**
     * Не верная редакция системы. Например, авторизовался не управляющий а раб. место.
     */
    WRONG_EDITION,
    /**
     * Сервер в процессе запуска.
     */
    SERVER_STARTING_UP,
    /**
     * Происходит обновление БД.
     */
    DB_UPGRADING
}

package resto.rpc;

import org.jetbrains.annotations.NotNull;

/**
 * HTTP-заголовки удаленного вызова.
 */
public enum RPCHeaders {
    /** Результат авторизации ({@link resto.back.security.ConnectionResult}) при отказе. */
    AUTH_RESULT("X-Resto-AuthResult"),
    /** Тип клиента. */
    AUTH_TYPE("X-Resto-AuthType"),
    /** Версия клиента. */
    BACK_VERSION("X-Resto-BackVersion"),
    /** Редакция клиента. */
    EDITION("X-Resto-Edition"),
    /** Логин пользователя. */
    LOGIN("X-Resto-LoginName"),
    /** SHA1-хеш пароля пользователя. */
    PASSWORD_HASH("X-Resto-PasswordHash"),
    /** Идентификатор терминала. */
    TERMINAL_ID("X-Resto-TerminalId"),
    /** Токен терминала. */
    TERMINAL_TOKEN("X-Resto-TerminalToken"),
    /** Идентификатор пользователя, вошедшего на фронте. */
    FRONT_LOGGED_IN_USER_ID("X-Resto-FrontLoggedInUserId"),
    /** Прежнее имя заголовка {@link #FRONT_LOGGED_IN_USER_ID}. */
    FRONT_LOGINED_USER_ID("X-Resto-FrontLoginedUserId"),
    /** Идентификатор для трассировки запроса. */
    CORRELATION_ID("X-Resto-CorrelationId"),
    /** Хеш лицензии, известной клиенту. */
    LICENSE_HASH("X-Resto-LicenseHash"),
    /** Хеш состояния ограничений, известного клиенту. */
    RESTRICTIONS_STATE_HASH("X-Resto-RestrictionsStateHash");

    /**
     * Exact header text as sent. FRONT_LOGGED_IN_USER_ID and FRONT_LOGINED_USER_ID are separate
     * headers for the same value, under the current and former names.
     */
    @NotNull
    private final String name;

    RPCHeaders(@NotNull String name) {
        this.name = name;
    }

    @NotNull
    public String getName() {
        return name;
    }
}

package resto.permissions;

import resto.front.card.AuthData;

/**
 * Общий интерфейс для аутентификации и авторизации пользователей.
 */
public interface Authorizer {
    /**
     * Refusal is signalled by AuthException; some implementations return null when no user
     * applies.
     */
    AuthData authorize() throws AuthException;
}

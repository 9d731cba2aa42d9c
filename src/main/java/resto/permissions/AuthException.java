package resto.permissions;

import org.jetbrains.annotations.NotNull;

import resto.localization.LocalizationUtil;
import resto.localization.LocalizedMessages;

/**
 * Ошибка аутентификации: клиента или пользователя нельзя допустить к серверу. Это отказ в доступе,
 * поэтому сессия пробрасывает её как есть, и сервлет отвечает AUTH_FAILED.
 */
public class AuthException extends RestoSecurityException {

    /**
     * The message is used as given, without localization.
     */
    public AuthException(String message) {
        super(message);
    }

    /**
     * Сообщение — локализованная строка resId с аргументами args.
     */
    public AuthException(@NotNull LocalizedMessages resId, Object... args) {
        // The localized text is resolved once, when the exception is created.
        super(LocalizationUtil.getMessage(resId, args));
    }
}

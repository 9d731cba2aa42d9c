package resto.permissions;

import org.jetbrains.annotations.NotNull;

import resto.RestoException;
import resto.localization.LocalizationUtil;
import resto.localization.LocalizedMessages;

/**
 * Ошибка аутентификации: клиента или пользователя нельзя допустить к серверу.
 */
public class AuthException extends RestoException {

    public AuthException(String message) {
        super(message);
    }

    /**
     * Сообщение — локализованная строка resId с аргументами args.
     */
    public AuthException(@NotNull LocalizedMessages resId, Object... args) {
        super(LocalizationUtil.getMessage(resId, args));
    }
}

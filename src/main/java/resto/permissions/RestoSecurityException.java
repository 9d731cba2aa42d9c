/*
 * Base for access-denied errors. The public constructors resolve the localized message at once
 * from a resource id and arguments, and one of them also keeps an underlying cause.
 */
package resto.permissions;

import org.jetbrains.annotations.NotNull;

import resto.RestoException;
import resto.localization.LocalizationUtil;
import resto.localization.LocalizedMessages;

/**
 * Отказ в доступе: пользователь не авторизован или не имеет права на операцию.
 */
public class RestoSecurityException extends RestoException {

    /**
     * Protected so that subclasses can pass a ready, unlocalized message.
     */
    protected RestoSecurityException(String message) {
        super(message);
    }

    public RestoSecurityException(@NotNull LocalizedMessages resId, Object... args) {
        super(LocalizationUtil.getMessage(resId, args));
    }

    public RestoSecurityException(Throwable cause, @NotNull LocalizedMessages resId, Object... args) {
        super(LocalizationUtil.getMessage(resId, args), cause);
    }
}

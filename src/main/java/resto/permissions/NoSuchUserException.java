/*
 * Passes the resource id and arguments to AuthException, which resolves the localized message at
 * construction.
 */
package resto.permissions;

import org.jetbrains.annotations.NotNull;

import resto.localization.LocalizedMessages;

/**
 * Пользователь не найден или удалён.
 */
public class NoSuchUserException extends AuthException {

    public NoSuchUserException(@NotNull LocalizedMessages resId, Object... args) {
        super(resId, args);
    }
}

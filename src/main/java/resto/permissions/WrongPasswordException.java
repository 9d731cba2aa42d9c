/*
 * The message is localized from the resource id and arguments by AuthException at construction
 * time.
 */
package resto.permissions;

import org.jetbrains.annotations.NotNull;

import resto.localization.LocalizedMessages;

/**
 * Неверный пароль пользователя.
 */
public class WrongPasswordException extends AuthException {

    public WrongPasswordException(@NotNull LocalizedMessages resId, Object... args) {
        super(resId, args);
    }
}

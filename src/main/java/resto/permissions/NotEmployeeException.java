/*
 * An AuthException whose message is resolved from the given resource id and arguments when it is
 * constructed.
 */
package resto.permissions;

import org.jetbrains.annotations.NotNull;

import resto.localization.LocalizedMessages;

/**
 * Пользователь не является сотрудником.
 */
public class NotEmployeeException extends AuthException {

    public NotEmployeeException(@NotNull LocalizedMessages resId, Object... args) {
        super(resId, args);
    }
}

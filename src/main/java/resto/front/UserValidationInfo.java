/*
 * An immutable result of a user check that pairs a validation type with an optional message; both
 * fields are final and set only by constructors.
 */
package resto.front;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.db.DataClass;
import resto.db.DefaultNull;

/**
 * Результат проверки пользователя: тип результата и сообщение об ошибке.
 */
@DataClass
public class UserValidationInfo {
    @DefaultNull
    private final UserValidationType type;
    @DefaultNull
    private final String message;

    // Не удалять!
    protected UserValidationInfo() {
        // Leaves both fields null, so getType can return null here.
        this.type = null;
        this.message = null;
    }

    /**
     * Same as passing a null message, so getMessage returns null.
     */
    public UserValidationInfo(@NotNull UserValidationType type) {
        this(type, null);
    }

    public UserValidationInfo(@NotNull UserValidationType type, @Nullable String message) {
        this.type = type;
        this.message = message;
    }

    public UserValidationType getType() {
        return type;
    }

    @Nullable
    public String getMessage() {
        return message;
    }
}

package resto;

import org.jetbrains.annotations.Nullable;

/**
 * Достаёт из исключения только текст сообщения, без стектрейса.
 */
public final class WithMessageOnly {

    private WithMessageOnly() {
    }

    @Nullable
    public static String getFrom(@Nullable Throwable error) {
        // A null error gives null; the message itself may be null.
        return error == null ? null : error.getMessage();
    }
}

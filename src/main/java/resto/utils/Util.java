package resto.utils;

import org.jetbrains.annotations.Contract;
import org.jetbrains.annotations.Nullable;

/**
 * Мелкие общие функции.
 */
public final class Util {
    private Util() {
    }

    /** Значение или замена, если значение null. */
    @Contract("_, !null -> !null")
    public static <T> T guardNull(@Nullable T value, @Nullable T defaultValue) {
        // defaultValue is used only for null. Empty strings and zeros pass through unchanged.
        return value != null ? value : defaultValue;
    }

    /** Строка, обрезанная до maxLength символов; null остаётся null. */
    @Contract("null, _ -> null; !null, _ -> !null")
    public static String truncateString(@Nullable String value, int maxLength) {
        // For strings longer than maxLength, maxLength must be non-negative or substring throws.
        // Example: ("abcdef", 3) gives "abc".
        return value == null || value.length() <= maxLength ? value : value.substring(0, maxLength);
    }
}

/*
 * Recognises stored password hash formats by regular expression and turns passwords and hashes
 * into masked strings for the log.
 */
package resto.security.passwords;

import java.util.regex.Pattern;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Распознавание форматов хешей паролей и маскирование паролей для журнала.
 */
public final class PasswordUtils {

    /**
     * Exactly 40 hex digits in either case; matches() requires the whole string to fit.
     */
    private static final Pattern SHA1_PATTERN = Pattern.compile("[0-9a-fA-F]{40}");

    /**
     * Accepts $2, then an optional a, b or y, then a two-digit cost, then 53 characters from dot,
     * slash, digits and letters; the whole string must match.
     */
    private static final Pattern BCRYPT_PATTERN = Pattern.compile("\\$2[aby]?\\$\\d\\d\\$[./0-9A-Za-z]{53}");

    /** Сколько первых символов хеша остаётся видимым в журнале. */
    private static final int VISIBLE_HASH_PREFIX = 4;

    private PasswordUtils() {
    }

    public static boolean isEmptyPassword(@Nullable CharSequence password) {
        return password == null || password.length() == 0;
    }

    public static boolean isSha1(@Nullable String encodedPassword) {
        return encodedPassword != null && SHA1_PATTERN.matcher(encodedPassword).matches();
    }

    public static boolean isBCrypt(@Nullable String encodedPassword) {
        return encodedPassword != null && BCRYPT_PATTERN.matcher(encodedPassword).matches();
    }

    /** Пароль в открытом виде не пишется в журнал вовсе. */
    @NotNull
    public static String maskRawPassword(@Nullable CharSequence rawPassword) {
        // Null, empty and non-empty inputs give distinct markers, so the log still shows whether a
        // password was supplied, without showing any of it.
        return rawPassword == null ? "null" : rawPassword.length() == 0 ? "<empty>" : "***";
    }

    /** Хеш с видимыми первыми символами. */
    @NotNull
    public static String maskPasswordHash(@Nullable CharSequence passwordHash) {
        if (passwordHash == null) {
            return "null";
        }
        if (passwordHash.length() == 0) {
            return "<empty>";
        }
        // A hash of four characters or fewer is hidden entirely, since its prefix would be the
        // whole value; a 60-character hash shows its first four characters followed by ***.
        return passwordHash.length() <= VISIBLE_HASH_PREFIX
                ? "***"
                : passwordHash.subSequence(0, VISIBLE_HASH_PREFIX) + "***";
    }

    @NotNull
    public static String maskPasswordHashWithLength(@Nullable String passwordHash) {
        // For example, a 40-character SHA-1 hash becomes its first four characters, then ***, then
        // (length 40).
        return passwordHash == null
                ? "null"
                : String.format("%s (length %d)", maskPasswordHash(passwordHash), passwordHash.length());
    }
}

package resto.security.passwords;

import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;

import org.jetbrains.annotations.NotNull;

/**
 * Кэш успешных проверок паролей, чтобы не считать медленный BCrypt при каждом входе.
 * Для логина хранится последняя успешно проверенная пара (SHA-1 хеш пароля, хранимый хеш).
 */
public class PasswordsCache {

    /**
     * There is one entry per login. Each put replaces it, and nothing removes it, so the map grows
     * with the number of distinct logins.
     */
    private final Map<String, Entry> entries = new ConcurrentHashMap<>();

    /** Совпадает ли пара с последней успешной проверкой этого логина. */
    public boolean check(@NotNull String login, @NotNull String sha1PasswordHash, @NotNull String encodedPassword) {
        Entry entry = entries.get(login);
        // Both values must match, so a changed stored hash for the same login misses the cache.
        return entry != null && entry.sha1PasswordHash.equals(sha1PasswordHash) && entry.encodedPassword.equals(encodedPassword);
    }

    public void put(@NotNull String login, @NotNull String sha1PasswordHash, @NotNull String encodedPassword) {
        entries.put(login, new Entry(sha1PasswordHash, encodedPassword));
    }

    private static final class Entry {
        private final String sha1PasswordHash;
        private final String encodedPassword;

        Entry(String sha1PasswordHash, String encodedPassword) {
            this.sha1PasswordHash = Objects.requireNonNull(sha1PasswordHash);
            this.encodedPassword = Objects.requireNonNull(encodedPassword);
        }
    }
}

/*
 * Lists the initial passwords of predefined users and lets callers test whether a stored SHA-1
 * hash equals any of them. Each hash is recomputed on every call rather than cached.
 */
package resto.security.passwords;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.utils.HashUtils;

/**
 * Пароли, которые получают предопределённые пользователи новой базы.
 */
public enum DefaultPasswords {
    ADMIN("admin"),
    DELIVERY("delivery"),
    TRANSPORT("TransportUser_"),
    API_IMPORT("api_import"),
    SYSTEM_INTEGRATION("integration");

    @NotNull
    private final String raw;

    DefaultPasswords(@NotNull String raw) {
        this.raw = raw;
    }

    @NotNull
    public String getRaw() {
        return raw;
    }

    @NotNull
    public String getSha1Hash() {
        return HashUtils.sha1Hash(raw);
    }

    /** Является ли SHA-1 хеш хешем одного из паролей по умолчанию. */
    public static boolean isSha1PasswordDefault(@Nullable String sha1PasswordHash) {
        for (DefaultPasswords password : values()) {
            // The comparison ignores case, so uppercase and lowercase hex both match; a null
            // argument never matches because equalsIgnoreCase returns false for null.
            if (password.getSha1Hash().equalsIgnoreCase(sha1PasswordHash)) {
                return true;
            }
        }
        return false;
    }
}

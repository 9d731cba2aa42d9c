package resto.security.passwords;

import org.jetbrains.annotations.NotNull;

import resto.utils.HashUtils;

/**
 * Преобразования паролей для передачи на другой сервер.
 */
public final class RestoPasswordEncoderUtils {

    private RestoPasswordEncoderUtils() {
    }

    /** SHA-1 хеш пароля в открытом виде; пустой пароль остаётся пустым. */
    @NotNull
    public static String encodeRawToSha1(@NotNull String rawPassword) {
        // An empty password is returned as "" instead of being hashed, so it still reads as empty
        // downstream.
        return PasswordUtils.isEmptyPassword(rawPassword) ? "" : HashUtils.sha1Hash(rawPassword);
    }
}

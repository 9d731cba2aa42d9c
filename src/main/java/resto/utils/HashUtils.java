/*
 * Computes SHA-1 and SHA-256 digests through Commons Codec as lowercase hex text. Strings are
 * encoded as UTF-8 first, so the same text hashes the same on any platform. sha1Hash passes null
 * through; the SHA-256 methods require a value.
 */
package resto.utils;

import java.nio.charset.StandardCharsets;

import org.apache.commons.codec.digest.DigestUtils;
import org.jetbrains.annotations.Contract;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Хэши в виде шестнадцатеричной строки в нижнем регистре; строки хэшируются в UTF-8.
 */
public final class HashUtils {
    private HashUtils() {
    }

    @Contract("null -> null; !null -> !null")
    public static String sha1Hash(@Nullable String value) {
        // A SHA-1 result is 40 hex characters long, and a SHA-256 result is 64.
        return value == null ? null : DigestUtils.sha1Hex(value.getBytes(StandardCharsets.UTF_8));
    }

    @NotNull
    public static String sha256Hash(@NotNull String value) {
        return DigestUtils.sha256Hex(value.getBytes(StandardCharsets.UTF_8));
    }

    @NotNull
    public static String sha256Hash(@NotNull byte[] data) {
        return DigestUtils.sha256Hex(data);
    }
}

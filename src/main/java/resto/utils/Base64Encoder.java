package resto.utils;

import java.util.Base64;

import org.jetbrains.annotations.NotNull;

/**
 * Кодирование двоичных данных в Base64 и обратно.
 */
public final class Base64Encoder {
    private Base64Encoder() {
    }

    @NotNull
    public static String bytesToBase64String(@NotNull byte[] data) {
        // The basic encoder writes no line breaks.
        return Base64.getEncoder().encodeToString(data);
    }

    /** Декодирует Base64; переводы строк и пробелы внутри допускаются. */
    @NotNull
    public static byte[] base64StringToBytes(@NotNull String data) {
        // The MIME decoder ignores characters outside the Base64 alphabet, so line-wrapped input
        // decodes.
        return Base64.getMimeDecoder().decode(data);
    }
}

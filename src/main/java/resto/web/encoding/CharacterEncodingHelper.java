package resto.web.encoding;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.StandardCharsets;

import javax.servlet.http.HttpServletRequest;

import org.jetbrains.annotations.NotNull;

import resto.RestoException;

/**
 * Перекодирование параметров запроса, прочитанных не в той кодировке.
 */
public final class CharacterEncodingHelper {

    private CharacterEncodingHelper() {
    }

    /**
     * Строку из байтов UTF-8, прочитанных как ISO-8859-1, читает заново как UTF-8.
     * Строка с символами вне ISO-8859-1 или не образующая UTF-8 уже прочитана верно и возвращается как есть.
     */
    @NotNull
    public static String recodeWrongCharacterEncoding(@NotNull String src) {
        // A char above 0xFF cannot come from reading bytes as ISO-8859-1, so such a string is
        // already decoded and is kept.
        for (int i = 0; i < src.length(); i++) {
            if (src.charAt(i) > 0xFF) {
                return src;
            }
        }
        try {
            // ISO-8859-1 turns each char back into its byte. The strict decoder throws on invalid
            // UTF-8 instead of inserting U+FFFD. For example, "Ã©" becomes "é", and pure ASCII
            // stays the same.
            return StandardCharsets.UTF_8.newDecoder()
                    .decode(ByteBuffer.wrap(src.getBytes(StandardCharsets.ISO_8859_1)))
                    .toString();
        } catch (CharacterCodingException e) {
            return src;
        }
    }

    /**
     * Передан ли параметр name в строке запроса URL.
     */
    public static boolean isParameterFromUrl(@NotNull HttpServletRequest request, @NotNull String name) {
        final String queryString = request.getQueryString();
        if (queryString == null) {
            return false;
        }
        // Names are URL-decoded before comparing, and a pair with no '=' is a name alone.
        for (String pair : queryString.split("&")) {
            final int eq = pair.indexOf('=');
            final String paramName = eq < 0 ? pair : pair.substring(0, eq);
            try {
                if (name.equals(URLDecoder.decode(paramName, "UTF-8"))) {
                    return true;
                }
            } catch (UnsupportedEncodingException e) {
                throw RestoException.rethrow(e);
            }
        }
        return false;
    }

    public static boolean isGetMethod(@NotNull HttpServletRequest request) {
        return "GET".equalsIgnoreCase(request.getMethod());
    }
}

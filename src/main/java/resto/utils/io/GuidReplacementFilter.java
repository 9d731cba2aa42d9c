/*
 * Holds back runs of ASCII hex digits and hyphens; when any other byte arrives, the run is
 * emitted, replaced if it is a GUID, followed by that byte. Bytes are read and written as
 * ISO-8859-1, so unchanged text keeps its exact bytes.
 */
package resto.utils.io;

import java.nio.charset.StandardCharsets;
import java.util.function.Function;
import java.util.regex.Pattern;

import org.jetbrains.annotations.NotNull;

import resto.db.Guid;

/**
 * Заменяет в потоке текстовые Guid'ы: replacer получает Guid и возвращает замену или null (оставить как есть).
 */
public class GuidReplacementFilter extends ByteByByteFilter {

    private static final Pattern GUID_PATTERN =
            Pattern.compile("[0-9a-fA-F]{8}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{12}");
    private static final int GUID_LENGTH = 36;

    @NotNull
    private final Function<Object, Object> replacer;
    /** Текущая последовательность шестнадцатеричных цифр и дефисов. */
    private final StringBuilder token = new StringBuilder();

    public GuidReplacementFilter(@NotNull Function<Object, Object> replacer) {
        this.replacer = replacer;
    }

    @Override
    protected byte[] filterByte(byte b) {
        final char c = (char) (b & 0xff);
        if (c < 0x80 && (Character.digit(c, 16) >= 0 || c == '-')) {
            token.append(c);
            return EMPTY;
        }
        if (token.length() == 0) {
            oneByte[0] = b;
            return oneByte;
        }
        // Example: for the bytes "ab-12 " the run "ab-12" is held until the space, then returned
        // as "ab-12 " unchanged because it is not 36 characters long.
        final String text = replaceToken(token.toString()) + c;
        token.setLength(0);
        return text.getBytes(StandardCharsets.ISO_8859_1);
    }

    @NotNull
    private String replaceToken(@NotNull String text) {
        // The run has to be exactly a GUID: a GUID written right after "a-" gives a 38-character
        // run and is left as is.
        if (text.length() != GUID_LENGTH || !GUID_PATTERN.matcher(text).matches()) {
            return text;
        }
        final Object replacement = replacer.apply(Guid.parseUUID(text));
        // A null from the replacer keeps the original text.
        return replacement == null ? text : replacement.toString();
    }
}

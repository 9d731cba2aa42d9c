package resto.utils;

import org.jetbrains.annotations.NotNull;

/**
 * Простой текст в формате RTF.
 */
public final class RtfUtils {
    private RtfUtils() {
    }

    /** Документ RTF с текстом; переводы строк становятся абзацами, не-ASCII символы пишутся как \\uN. */
    @NotNull
    public static String toRtf(@NotNull String text) {
        // \deff0 makes font 0 the default. The trailing space ends the control word before the
        // text.
        StringBuilder rtf = new StringBuilder("{\\rtf1\\ansi\\deff0 ");
        for (char c : text.toCharArray()) {
            // Backslash and braces are RTF control characters and must be escaped.
            if (c == '\\' || c == '{' || c == '}') {
                rtf.append('\\').append(c);
            } else if (c == '\n') {
                rtf.append("\\par ");
            } else if (c == '\r') {
                // \r is dropped so that a \r\n pair yields a single paragraph break.
                continue;
            } else if (c > 127) {
                rtf.append("\\u").append((int) (short) c).append('?');
            } else {
                rtf.append(c);
            }
        }
        return rtf.append('}').toString();
    }
}

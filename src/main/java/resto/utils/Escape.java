package resto.utils;

import org.apache.commons.lang3.StringEscapeUtils;
import org.jetbrains.annotations.NotNull;

/**
 * Экранирование строк для вставки в JavaScript и в регулярные выражения.
 */
public final class Escape {
    /**
     * Only these characters get a backslash. Letters are copied as is, so a letter never turns
     * into a class such as \d.
     */
    private static final String REGEXP_SPECIAL_CHARS = "\\.[]{}()*+-?^$|";

    private Escape() {
    }

    /** Для строкового литерала JavaScript. */
    @NotNull
    public static String js(@NotNull String text) {
        return StringEscapeUtils.escapeEcmaScript(text);
    }

    /** Для буквального совпадения в регулярном выражении: обратная косая черта перед каждым спецсимволом. */
    @NotNull
    public static String regexp(@NotNull String text) {
        StringBuilder result = new StringBuilder(text.length());
        for (char c : text.toCharArray()) {
            // For example, "a.b(1)" becomes "a\.b\(1\)".
            if (REGEXP_SPECIAL_CHARS.indexOf(c) >= 0) {
                result.append('\\');
            }
            result.append(c);
        }
        return result.toString();
    }
}

/*
 * Builds IllegalArgumentException and IllegalStateException objects, with or without a message
 * made from a template and arguments, and returns them for the caller to throw.
 */
package resto.utils;

import org.jetbrains.annotations.NotNull;

/**
 * Создание стандартных исключений с сообщением по шаблону {@link String#format}.
 */
public final class Exceptions {
    private Exceptions() {
    }

    @NotNull
    public static IllegalArgumentException illegalArgument() {
        return new IllegalArgumentException();
    }

    @NotNull
    public static IllegalArgumentException illegalArgument(String format, Object... args) {
        return new IllegalArgumentException(format(format, args));
    }

    @NotNull
    public static IllegalStateException illegalState() {
        return new IllegalStateException();
    }

    @NotNull
    public static IllegalStateException illegalState(String format, Object... args) {
        return new IllegalStateException(format(format, args));
    }

    private static String format(String format, Object... args) {
        // With no arguments the template is used verbatim, so a lone percent sign, as in "100%",
        // is kept as written instead of making String.format throw.
        return args.length == 0 ? format : String.format(format, args);
    }
}

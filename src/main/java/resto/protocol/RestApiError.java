/*
 * An immutable validation error or warning, tied to an optional request field path. The back and
 * backWarn factories fix the path and severity in a Builder. Its format call then makes the error
 * with a String.format message: back("/order/items").format("must be %d or more", 1) gives an
 * ERROR with the message "must be 1 or more".
 */
package resto.protocol;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Ошибка или предупреждение валидации REST API с путем (xPath) к полю запроса.
 */
public class RestApiError {

    public enum Severity {
        ERROR,
        WARNING
    }

    @Nullable
    private final String path;
    @NotNull
    private final String message;
    @NotNull
    private final Severity severity;

    public RestApiError(@Nullable String path, @NotNull String message, @NotNull Severity severity) {
        this.path = path;
        this.message = message;
        this.severity = severity;
    }

    /**
     * Ошибка, найденная сервером, для поля по пути {@code path}.
     */
    @NotNull
    public static Builder back(@Nullable String path) {
        return new Builder(path, Severity.ERROR);
    }

    /**
     * Предупреждение сервера для поля по пути {@code path}.
     */
    @NotNull
    public static Builder backWarn(@Nullable String path) {
        return new Builder(path, Severity.WARNING);
    }

    @Nullable
    public String getPath() {
        return path;
    }

    @NotNull
    public String getMessage() {
        return message;
    }

    @NotNull
    public Severity getSeverity() {
        return severity;
    }

    @Override
    public String toString() {
        // A null path prints as the word null, for example "WARNING null: text".
        return severity + " " + path + ": " + message;
    }

    public static class Builder {
        @Nullable
        private final String path;
        @NotNull
        private final Severity severity;

        private Builder(@Nullable String path, @NotNull Severity severity) {
            this.path = path;
            this.severity = severity;
        }

        @NotNull
        public RestApiError format(@NotNull String format, Object... args) {
            // A mismatch between the format and its arguments throws from String.format here, not
            // later when the error is used.
            return new RestApiError(path, String.format(format, args), severity);
        }
    }
}

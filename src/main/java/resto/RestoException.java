/*
 * Base runtime exception carrying an optional error group, error code and user-facing description,
 * plus static helpers for cause chains, messages and stack traces. Factory methods and Builder all
 * go through formatMessage, which falls back to the raw format text rather than failing. Only the
 * protected constructor sets group and description. The constructor taking Err sets just the code,
 * from the enum name. The remaining constructors leave all three fields null.
 */
package resto;

import java.util.ArrayList;
import java.util.IllegalFormatException;
import java.util.List;

import org.apache.commons.lang3.exception.ExceptionUtils;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Базовое исключение сервера. Создаётся через {@link #format}, {@link #wrap}, {@link #code} и {@link #rethrow}.
 */
public class RestoException extends RuntimeException {

    /** Сколько символов стектрейса оставляет {@link #formatStacktraceCutOff(Throwable)}. */
    private static final int STACKTRACE_CUT_OFF_LENGTH = 10_000;

    /** Сколько строк стека каждой причины оставляет {@link #formatStackTraceShort}. */
    private static final int SHORT_STACKTRACE_DEPTH = 10;

    @Nullable
    private final ErrorGroup errorGroup;
    @Nullable
    private final String errorCode;
    @Nullable
    private final String description;

    public RestoException(String message) {
        this(message, null);
    }

    public RestoException(Throwable cause) {
        // Throwable then takes cause.toString() as the message when the cause isn't null.
        super(cause);
        this.errorGroup = null;
        this.errorCode = null;
        this.description = null;
    }

    public RestoException(String message, @Nullable Throwable cause) {
        super(message, cause);
        this.errorGroup = null;
        this.errorCode = null;
        this.description = null;
    }

    public RestoException(@Nullable Err err, @Nullable Throwable cause, @NotNull String stringFormat, Object... formatArgs) {
        super(formatMessage(stringFormat, formatArgs), cause);
        this.errorGroup = null;
        // Stores the constant's name, so codes are compared as strings, the same form
        // DisplayableException uses for its enum codes.
        this.errorCode = err == null ? null : err.name();
        this.description = null;
    }

    /**
     * @param errClass    класс кодов ошибок (коды без конкретного значения)
     * @param description текст ошибки для пользователя
     */
    protected RestoException(@NotNull Class<Err> errClass, @Nullable Throwable cause, @Nullable ErrorGroup errorGroup,
                             @Nullable String errorCode, @Nullable String description,
                             @NotNull String stringFormat, Object... formatArgs) {
        // DisplayableException passes "%s" with its details as the only argument, so a percent
        // sign inside the details is printed unchanged.
        super(formatMessage(stringFormat, formatArgs), cause);
        this.errorGroup = errorGroup;
        this.errorCode = errorCode;
        this.description = description;
    }

    @Nullable
    public ErrorGroup getErrorGroup() {
        return errorGroup;
    }

    @Nullable
    public String getErrorCode() {
        return errorCode;
    }

    @Nullable
    public String getDescription() {
        return description;
    }

    public static RestoException format(@NotNull String stringFormat, Object... formatArgs) {
        return new RestoException(null, null, stringFormat, formatArgs);
    }

    public static Builder code(@Nullable Err err) {
        // Starts a code(err).format(...) chain; the builder only carries the cause and code into
        // the constructor that takes Err.
        return new Builder(null, err);
    }

    public static Builder wrap(@Nullable Throwable cause) {
        return new Builder(cause, null);
    }

    public static Builder wrap(@Nullable Throwable cause, @Nullable Err err) {
        return new Builder(cause, err);
    }

    /**
     * Возвращает исключение для {@code throw}: непроверяемые пробрасываются как есть, остальные оборачиваются.
     */
    public static RuntimeException rethrow(@NotNull Throwable e) {
        if (e instanceof Error) {
            // Errors are thrown from inside, so this call never returns for them. Callers write
            // throw RestoException.rethrow(e) so the compiler sees the branch end.
            throw (Error) e;
        }
        if (e instanceof RuntimeException) {
            return (RuntimeException) e;
        }
        if (e instanceof InterruptedException) {
            // Catching InterruptedException cleared the thread's interrupt flag, so it is set
            // again before the exception is wrapped.
            Thread.currentThread().interrupt();
        }
        return new RestoException(e);
    }

    /** Сообщения исключения и всех его причин через разделитель. */
    public static String getAllCausesMessage(@NotNull String separator, @Nullable Throwable e) {
        return String.join(separator, getAllCausesMessages(e));
    }

    /** Сообщения исключения и всех его причин; вместо пустого сообщения берётся имя класса. */
    public static List<String> getAllCausesMessages(@Nullable Throwable e) {
        List<String> messages = new ArrayList<>();
        // getThrowableList puts the exception first, then its cause, and so on down the chain. For
        // null it gives an empty list, so the result is empty and getAllCausesMessage returns an
        // empty string.
        for (Throwable t : ExceptionUtils.getThrowableList(e)) {
            // Example: a wrapper with message "load failed" around a NullPointerException without
            // a message yields [load failed, java.lang.NullPointerException].
            messages.add(t.getMessage() != null ? t.getMessage() : t.getClass().getName());
        }
        return messages;
    }

    /** Первая в цепочке причин (включая само исключение) причина заданного типа, или null. */
    @Nullable
    public static <T extends Throwable> T getCauseOfType(@Nullable Throwable e, @NotNull Class<T> type) {
        for (Throwable t : ExceptionUtils.getThrowableList(e)) {
            // The outermost exception is checked first, so with nested matches the outermost one
            // is returned; subclasses of type match too.
            if (type.isInstance(t)) {
                return type.cast(t);
            }
        }
        return null;
    }

    public static boolean hasCauseOfType(@Nullable Throwable e, @NotNull Class<? extends Throwable> type) {
        return getCauseOfType(e, type) != null;
    }

    public static String formatStackTraceElements(@NotNull String separator, @NotNull StackTraceElement[] elements) {
        StringBuilder sb = new StringBuilder();
        for (StackTraceElement element : elements) {
            // The separator goes only between elements, so an empty array gives an empty string.
            if (sb.length() > 0) {
                sb.append(separator);
            }
            sb.append("\tat ").append(element);
        }
        return sb.toString();
    }

    /**
     * Короткий стектрейс: для исключения и каждой причины не больше {@code maxDepth} строк стека
     * (по умолчанию {@value #SHORT_STACKTRACE_DEPTH}).
     */
    public static String formatStackTraceShort(@NotNull Throwable e, @Nullable Integer maxDepth) {
        int depth = maxDepth == null ? SHORT_STACKTRACE_DEPTH : maxDepth;
        StringBuilder sb = new StringBuilder();
        for (Throwable t : ExceptionUtils.getThrowableList(e)) {
            if (sb.length() > 0) {
                sb.append("\nCaused by: ");
            }
            sb.append(t);
            StackTraceElement[] stackTrace = t.getStackTrace();
            // Example with the default depth 10 and a cause of 25 frames: ten at lines, then "...
            // 15 more". With depth 0, only each exception line and its frame count remain.
            for (int i = 0; i < stackTrace.length && i < depth; i++) {
                sb.append("\n\tat ").append(stackTrace[i]);
            }
            if (stackTrace.length > depth) {
                sb.append("\n\t... ").append(stackTrace.length - depth).append(" more");
            }
        }
        return sb.toString();
    }

    /** Полный стектрейс, обрезанный до {@value #STACKTRACE_CUT_OFF_LENGTH} символов. */
    public static String formatStacktraceCutOff(@NotNull Throwable e) {
        // ExceptionUtils.getStackTrace includes every Caused by section, so causes count toward
        // the limit.
        String stackTrace = ExceptionUtils.getStackTrace(e);
        // The text is cut at exactly 10000 characters with no marker, possibly mid-line.
        return stackTrace.length() <= STACKTRACE_CUT_OFF_LENGTH ? stackTrace : stackTrace.substring(0, STACKTRACE_CUT_OFF_LENGTH);
    }

    /** Форматирует сообщение; текст с ошибкой формата остаётся как есть, чтобы исключение всё же создалось. */
    static String formatMessage(@Nullable String stringFormat, @Nullable Object... formatArgs) {
        // With no arguments and no percent sign, the text is returned untouched. A null format or
        // a null argument array is returned as is, null included.
        if (stringFormat == null || formatArgs == null || formatArgs.length == 0 && !stringFormat.contains("%")) {
            return stringFormat;
        }
        try {
            // Example: formatMessage("100%") gets here because of the percent sign. String.format
            // throws an IllegalFormatException subclass, so "100%" is returned. An exception
            // thrown by an argument's own toString is not caught.
            return String.format(stringFormat, formatArgs);
        } catch (IllegalFormatException e) {
            return stringFormat;
        }
    }

    /** Построитель исключения с причиной и кодом. */
    public static class Builder {
        @Nullable
        private final Throwable cause;
        @Nullable
        private final Err err;

        private Builder(@Nullable Throwable cause, @Nullable Err err) {
            this.cause = cause;
            this.err = err;
        }

        public RestoException format(@NotNull String stringFormat, Object... formatArgs) {
            return new RestoException(err, cause, stringFormat, formatArgs);
        }
    }
}

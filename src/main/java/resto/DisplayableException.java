package resto;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.localization.LocalizationUtil;
import resto.localization.LocalizedMessages;

/**
 * Исключение, текст которого ({@link #getDescription()}) показывается пользователю.
 * Создаётся через {@link #error}, {@link #message} и {@link #build}.
 */
public class DisplayableException extends RestoException {

    @Nullable
    private final LocalizedMessages descriptionResId;

    private final boolean warning;

    public DisplayableException(@NotNull String description) {
        this(description, null);
    }

    public DisplayableException(@NotNull String description, @Nullable Throwable cause) {
        // The same text serves as user header and as details. There is no code, group or resource
        // id, and the exception is never a warning.
        this(Err.class, cause, null, null, null, false, description, description);
    }

    /**
     * @param descriptionHeader текст для пользователя
     * @param detailsMessage    подробности (сообщение исключения)
     */
    public DisplayableException(@NotNull Class<Err> errClass, @Nullable Throwable cause, @Nullable ErrorGroup errorGroup,
                                @Nullable String errorCode, @Nullable LocalizedMessages descriptionResId, boolean isWarning,
                                @NotNull String descriptionHeader, @Nullable String detailsMessage) {
        // Details go in as the argument of "%s", so percent signs in user text are never read as
        // format directives. Null details fall back to the header.
        super(errClass, cause, errorGroup, errorCode, descriptionHeader, "%s", detailsMessage != null ? detailsMessage : descriptionHeader);
        this.descriptionResId = descriptionResId;
        this.warning = isWarning;
    }

    @Nullable
    public LocalizedMessages getDescriptionResId() {
        return descriptionResId;
    }

    public boolean isWarning() {
        return warning;
    }

    /** Ошибка с локализованным текстом. */
    public static DisplayableException error(@NotNull LocalizedMessages resId, Object... args) {
        // Builder defaults apply: no code, not a warning, and the details equal the localized
        // text.
        return message(resId, args).cause(null);
    }

    /** Построитель ошибки с локализованным текстом. */
    public static Builder message(@NotNull LocalizedMessages resId, Object... args) {
        // The text is localized once here with args; the builder reuses it for every exception it
        // makes.
        return new Builder(resId, LocalizationUtil.getMessage(resId, args));
    }

    /**
     * @param code        код ошибки ({@link Err} или код ошибки БД)
     * @param message     подробности; если null, берётся текст для пользователя
     * @param description ресурс текста для пользователя (локализованное сообщение или перечисление)
     */
    public static DisplayableException build(@Nullable Throwable cause, @NotNull Enum<?> code, @Nullable String message,
                                             @NotNull Enum<?> description, Object... args) {
        // Only a LocalizedMessages description keeps a resource id. Any other enum gives its
        // display name, and args are not used.
        LocalizedMessages resId = description instanceof LocalizedMessages ? (LocalizedMessages) description : null;
        String text = resId != null ? LocalizationUtil.getMessage(resId, args) : LocalizationUtil.getEnumName(description);
        // Unlike the overload below, this one leaves the error group null and the warning flag
        // false.
        return new DisplayableException(Err.class, cause, null, code.name(), resId, false, text, message != null ? message : text);
    }

    /**
     * @param body         подробности для пользователя
     * @param headerResId  ресурс заголовка
     */
    public static DisplayableException build(@Nullable Throwable cause, boolean warning, @Nullable String body,
                                             @NotNull LocalizedMessages headerResId, Object... args) {
        String header = LocalizationUtil.getMessage(headerResId, args);
        // The group follows the warning flag: BACK_WARN for warnings, BACK otherwise.
        return new DisplayableException(Err.class, cause, ErrorGroup.of(warning), null, headerResId, warning, header,
                body != null ? body : header);
    }

    /**
     * Если среди причин есть DisplayableException, возвращает отображаемое исключение с его текстом
     * и исходным исключением в причине; иначе возвращает исходное исключение.
     */
    public static Throwable wrapDisplayableCauseIfPresent(@NotNull Throwable e) {
        DisplayableException displayable = getCauseOfType(e, DisplayableException.class);
        // An exception that is already displayable, or that has none in its chain, comes back
        // unchanged, so it is never wrapped in a copy of itself.
        if (displayable == null || displayable == e) {
            return e;
        }
        // The copy keeps the whole original chain as its cause. It takes text, code, group and
        // warning flag from the first displayable exception found, outermost first.
        return new DisplayableException(Err.class, e, displayable.getErrorGroup(), displayable.getErrorCode(),
                displayable.getDescriptionResId(), displayable.isWarning(), displayable.getDescription(), displayable.getMessage());
    }

    /** Построитель отображаемого исключения. */
    public static class Builder {
        @NotNull
        private final LocalizedMessages resId;
        @NotNull
        private final String description;
        @Nullable
        private String errorCode;
        @Nullable
        private String messageBody;
        private boolean warning;

        private Builder(@NotNull LocalizedMessages resId, @NotNull String description) {
            this.resId = resId;
            this.description = description;
        }

        /** Код ошибки ({@link Err} или код ошибки БД). */
        public Builder code(@NotNull Enum<?> code) {
            this.errorCode = code.name();
            return this;
        }

        /** Подробности для пользователя, показываются под основным текстом. */
        public Builder messageBody(@Nullable String messageBody) {
            this.messageBody = messageBody;
            return this;
        }

        public Builder warning(boolean warning) {
            this.warning = warning;
            return this;
        }

        public DisplayableException cause(@Nullable Throwable cause) {
            // Without a message body, the details repeat the localized description.
            return build(cause, messageBody != null ? messageBody : description);
        }

        /** Подробности для лога; текст для пользователя остаётся локализованным. */
        public DisplayableException format(@NotNull String stringFormat, Object... formatArgs) {
            String details = formatMessage(stringFormat, formatArgs);
            // Any message body comes first, then the formatted details on a new line; no cause is
            // attached.
            return build(null, messageBody != null ? messageBody + "\n" + details : details);
        }

        private DisplayableException build(@Nullable Throwable cause, @NotNull String details) {
            // The user text always stays the localized description; only the details differ
            // between cause and format.
            return new DisplayableException(Err.class, cause, ErrorGroup.of(warning), errorCode, resId, warning, description, details);
        }
    }
}

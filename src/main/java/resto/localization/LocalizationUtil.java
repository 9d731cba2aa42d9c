package resto.localization;

import org.jetbrains.annotations.NotNull;

import resto.core.RestoServiceLocator;
import resto.localization.enums.LocalizableDescription;
import resto.localization.enums.LocalizableName;
import resto.localization.enums.LocalizableShortName;

/**
 * Получение локализованных сообщений и имён перечислений в текущей локали.
 */
public final class LocalizationUtil {

    private static final String NAME = "NAME";
    /**
     * Public, unlike NAME and DESCRIPTION, so callers can build short-name ids with
     * getEnumResourceId.
     */
    public static final String SHORTNAME = "SHORTNAME";
    private static final String DESCRIPTION = "DESCRIPTION";

    private LocalizationUtil() {
    }

    public static String getMessage(@NotNull LocalizedMessages key, Object... args) {
        return getMessage(key.getResId(), args);
    }

    /**
     * @throws org.springframework.context.NoSuchMessageException если сообщения нет
     */
    public static String getMessage(@NotNull String resId, Object... args) {
        // The accessor is looked up on every call, so the service locator must be ready before any
        // message is requested.
        return RestoServiceLocator.get(RestoMessageSourceAccessor.class).getMessage(resId, args);
    }

    /**
     * Идентификатор ресурса значения перечисления: полное имя класса, имя значения и вид строки
     * (NAME, SHORTNAME, DESCRIPTION) через точку.
     */
    @NotNull
    public static String getEnumResourceId(@NotNull Enum<?> value, @NotNull String kind) {
        // getDeclaringClass keeps the enum's own class for constants with bodies. For example,
        // constant X of p.Color with kind NAME gives p.Color.X.NAME.
        return value.getDeclaringClass().getName() + '.' + value.name() + '.' + kind;
    }

    /**
     * Обычно value — перечисление с {@link LocalizableName}.
     */
    @NotNull
    public static String getEnumNameResId(@NotNull Enum<?> value) {
        return getEnumResourceId(value, NAME);
    }

    public static String getEnumName(@NotNull Enum<?> value) {
        return getMessage(getEnumNameResId(value));
    }

    /**
     * Обычно value — перечисление с {@link LocalizableShortName}.
     */
    public static String getEnumShortName(@NotNull Enum<?> value) {
        return getMessage(getEnumResourceId(value, SHORTNAME));
    }

    /**
     * Обычно value — перечисление с {@link LocalizableDescription}.
     */
    public static String getEnumDescription(@NotNull Enum<?> value) {
        return getMessage(getEnumResourceId(value, DESCRIPTION));
    }
}

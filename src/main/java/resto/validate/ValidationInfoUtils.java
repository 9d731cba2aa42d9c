package resto.validate;

import org.jetbrains.annotations.NotNull;

import resto.DisplayableException;

/**
 * Утилиты для {@link ValidationInfo}.
 */
public final class ValidationInfoUtils {

    private ValidationInfoUtils() {
    }

    /**
     * Бросить {@link DisplayableException} с текстом ошибок, если они есть.
     */
    public static void assertNoErrors(@NotNull ValidationInfo info) {
        if (info.isError()) {
            // The text is taken at throw time, and the exception is DisplayableException, not
            // ValidationException.
            throw new DisplayableException(info.getErrors());
        }
    }
}

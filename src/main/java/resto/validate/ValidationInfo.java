package resto.validate;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Накопитель ошибок валидации.
 */
public interface ValidationInfo {

    /**
     * Добавить ошибку.
     */
    void error(@NotNull String message);

    /**
     * Добавить ошибку с исключением, которое к ней привело.
     */
    void error(@NotNull String message, @Nullable Throwable cause);

    /**
     * @return есть ли ошибки
     */
    boolean isError();

    /**
     * @return текст всех ошибок, по одной на строку
     */
    @NotNull
    String getErrors();
}

package resto.validate;

import org.jetbrains.annotations.NotNull;

/**
 * Объект, проверяющий своё состояние сам (вызывается из {@link Validator}).
 */
public interface Validatable {

    /**
     * Проверить состояние объекта, ошибки записать в info.
     */
    void validate(@NotNull ValidationInfo info);
}

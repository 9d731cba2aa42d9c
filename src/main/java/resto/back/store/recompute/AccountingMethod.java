package resto.back.store.recompute;

import org.jetbrains.annotations.NotNull;

import resto.db.DataClassEntityField;
import resto.localization.enums.LocalizableName;

/**
 * Поддерживаемые на ресторане методы учета стоимости продукта.
 */
@DataClassEntityField
public enum AccountingMethod implements LocalizableName {

    /**
     * Учет стоимости по средневзвешенной цене
     */
    SLIDING_AVERAGE("Средневзвешенное скользящее"),

    /**
     * Учет стоимости по методу FIFO
     */
    FIFO("FIFO")
    ;

    AccountingMethod(@NotNull String name) {

    }

    /**
     * Вернуть метод расчета стоимости по умолчанию
     */
    public static AccountingMethod getDefault() {
        // Always returns a constant, never null.
        return SLIDING_AVERAGE;
    }
}

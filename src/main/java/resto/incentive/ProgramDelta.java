package resto.incentive;

/**
 * Kinds of difference between two program states. EQUAL means no difference, and each other
 * constant names one changed setting. Grouped constants belong to the setting named in the comment
 * above them.
 */
public enum ProgramDelta {

    EQUAL,

    ACTIVE,

    DEPARTMENTS,

    AVAILABILITY_PERIOD,

    // Вид вознаграждения
    INCENTIVE_TYPE,

    // Точки приготовления
    COOKING_PLACES,

    // Тип учета вознаграждения
    COOKING_PLACE_DISTRIBUTION_TYPE,

    // Разделы ресторана
    RESTAURANT_SECTIONS,

    // Параметры фильтрации
    FILTERING_BY_PAYMENT_TYPES,
    PAYMENT_TYPES,
    SEARCH_INFO_TYPE,
    SEARCH_INFO_ELEMENTS,

    // Базовый тип расчета
    CALCULATION_TYPE,

    // Тип вознаграждения
    COMPENSATION_TYPE,
    COMPENSATION_TYPE_FIXED_VALUE,
    REVENUE_MAP,
    REVENUE_CALCULATION_TYPE,
    REVENUE_PERIOD,
    REVENUE_PAY_ONCE,
    REVENUE_AMOUNT_TYPE_FROM,
    REVENUE_MONTH_KPI_TYPE,
    QUANTITY_PAY_ONCE,
    QUANTITY_MAP,

    // Время суток
    TIME_CONSTRAINT,
    TIME_CONSTRAINT_PERIOD,
    TIME_CONSTRAINT_TYPE,

    CONCEPTIONS;

    /**
     * True only for EQUAL, so any other constant means something changed.
     */
    public boolean isEqual() {
        return this == EQUAL;
    };

}

package resto.external.egais;

import resto.db.DataClass;

/**
 * Настроечные константы типа Integer для ЕГАИС.
 */
@DataClass
public enum EgaisIntConstants {

    /** Количество дней хранения марок по умолчанию */
    DEFAULT_MARK_KEEP_DAYS(14),
    /** Максимально допустимое количество дней хранения марок */
    MAX_MARK_KEEP_DAYS(100);


    public int getValue() {
        return value;
    }

    EgaisIntConstants(int value) {
        this.value = value;
    }

    /**
     * Fixed per constant: the default of 14 days is below the maximum of 100.
     */
    private final int value;
}

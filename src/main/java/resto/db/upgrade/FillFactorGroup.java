package resto.db.upgrade;

/**
 * Группа заполнения страниц индексов (FILLFACTOR, в процентах).
 */
public enum FillFactorGroup {
    /** Обычные таблицы. */
    DEFAULT(90),
    /** Таблицы с частыми вставками в середину индексов. */
    SPARSE(70);

    /**
     * This is the percent of each index page filled when the index is built. The rest is left free
     * for later inserts.
     */
    private final int value;

    FillFactorGroup(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}

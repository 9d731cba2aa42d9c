package resto.chain.production;

/**
 * Область очистки данных
 */
public enum ClearDateRangeType {

    /**
     * В базе данных
     */
    IN_DATABASE,

    /**
     * В оперативной памяти
     */
    IN_MEMORY,

    /**
     * Не надо ничего чистить
     */
    NOTHING

}

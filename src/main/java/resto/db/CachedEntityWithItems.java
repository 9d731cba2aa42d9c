package resto.db;

/**
 * Сущность со вложенными элементами (например, документ со строками).
 */
public interface CachedEntityWithItems {

    /** Число вложенных элементов. */
    int getItemsCount();
}

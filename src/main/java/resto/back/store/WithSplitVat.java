package resto.back.store;

import resto.db.DataClass;

/**
 * Интерфейс для объектов с раздельным учётом НДС.
 */
@DataClass
public interface WithSplitVat {
    /** @return флаг раздельного учета НДС */
    boolean isSplitVat();
}

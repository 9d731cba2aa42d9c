package resto.back.store;

import org.jetbrains.annotations.Nullable;

import resto.db.DataClass;

/**
 * Интерфейс, описывавющий продукт, который может иметь размер
 */
@DataClass
public interface WithProductSize extends WithProduct {

    /**
     * Null means the product has no size.
     */
    @Nullable
    ProductSize getProductSize();
}

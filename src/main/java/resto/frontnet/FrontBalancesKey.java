/*
 * Identifies one entry in the front sale limit lists by a product id and an optional size id. Both
 * fields are final and set only by constructors, so a key keeps its value and can serve as a hash
 * map key. Equality and the hash code both use the two ids, and a null size id counts as a value
 * of its own.
 */
package resto.frontnet;

import com.google.common.base.MoreObjects;

import java.util.Objects;

import org.hibernate.validator.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.db.ConstructorWithoutArgs;
import resto.db.ConverterProperties;
import resto.db.DataClassEntityField;
import resto.db.Guid;

/**
 * Ключ для списка доступности для продажи товаров/блюд:
 * идентификатор продукта и, при необходимости, идентификатор его размера.
 */
@DataClassEntityField
public class FrontBalancesKey {

    /**
     * Идентификатор продукта.
     */
    @NotNull
    @ConverterProperties(createSetter = false)
    @org.jetbrains.annotations.NotNull
    private final Guid productId;

    /**
     * Идентификатор размера продукта.
     */
    @ConverterProperties(createSetter = false)
    @Nullable
    private final Guid productSizeId;

    /**
     * Used where a key must be built without arguments; both ids start out null.
     */
    @ConstructorWithoutArgs
    protected FrontBalancesKey() {
        productId = null;
        productSizeId = null;
    }

    public FrontBalancesKey(@org.jetbrains.annotations.NotNull Guid productId, @Nullable Guid productSizeId) {
        this.productId = productId;
        this.productSizeId = productSizeId;
    }

    @org.jetbrains.annotations.NotNull
    public Guid getProductId() {
        return productId;
    }

    @Nullable
    public Guid getProductSizeId() {
        return productSizeId;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // Compares exact classes, so an instance of a subclass never equals a FrontBalancesKey.
        if (o == null || getClass() != o.getClass()) return false;
        FrontBalancesKey that = (FrontBalancesKey) o;
        // For example, (P, null) equals another (P, null) but not (P, S), so a product with a size
        // and the same product without one are separate entries.
        return Objects.equals(productId, that.productId) &&
                Objects.equals(productSizeId, that.productSizeId);
    }

    @Override
    public int hashCode() {
        // Hashes the same two fields that equals compares, so lookups in a HashMap find equal
        // keys.
        return Objects.hash(productId, productSizeId);
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
                .add("productId", productId)
                .add("productSizeId", productSizeId)
                .toString();
    }
}

/*
 * Immutable key that pairs a Product with an optional ProductSize. Two keys are equal only when
 * both parts are equal, so a key with a null size never matches a sized one. Keys come from the of
 * factories, either from the two parts or copied from any WithProductSize entity.
 */
package resto.back.store;

import java.util.Objects;

import org.hibernate.validator.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.db.ConstructorWithoutArgs;
import resto.db.DataClass;

@DataClass
public class ProductSizeKey implements ProductAwareKey, WithProductSize {

    @NotNull
    @org.jetbrains.annotations.NotNull
    private final Product product;

    @Nullable
    private final ProductSize productSize;

    @ConstructorWithoutArgs(publicInSharp = true)
    protected ProductSizeKey() {
        this.product = null;
        this.productSize = null;
    }

    protected ProductSizeKey(@org.jetbrains.annotations.NotNull Product product, @Nullable ProductSize productSize) {
        this.product = product;
        this.productSize = productSize;
    }

    public static ProductSizeKey of(@org.jetbrains.annotations.NotNull Product product, @Nullable ProductSize productSize) {
        return new ProductSizeKey(product, productSize);
    }

    public static ProductSizeKey of(@org.jetbrains.annotations.NotNull WithProductSize entity) {
        // Reads product and size from the entity once, and later changes to the entity do not
        // affect the key.
        return new ProductSizeKey(entity.getProduct(), entity.getProductSize());
    }

    @org.jetbrains.annotations.NotNull
    @Override
    public Product getProduct() {
        return product;
    }

    @Nullable
    @Override
    public ProductSize getProductSize() {
        return productSize;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        ProductSizeKey that = (ProductSizeKey) o;
        return Objects.equals(product, that.product) &&
                Objects.equals(productSize, that.productSize);
    }

    @Override
    public int hashCode() {
        return Objects.hash(product, productSize);
    }

    @Override
    public String toString() {
        // Prints the product with the size's short name, or with "null" when there is no size.
        return String.format("%s (%s)", product, productSize == null ? null : productSize.getShortName());
    }
}

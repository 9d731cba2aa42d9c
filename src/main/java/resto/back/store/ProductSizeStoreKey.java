/*
 * Immutable key for tracking prepared stock by store, product, size and amount factor. The
 * factories build it from explicit parts, from a stock event item whose factor is derived through
 * ProductHelper, or from a document line. The last two always leave the store null. Equality
 * compares the amount factor numerically.
 */
package resto.back.store;

import java.math.BigDecimal;
import java.util.Comparator;
import java.util.Objects;

import org.hibernate.validator.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.db.DataClass;
import resto.db.Entity;
import resto.event.StoreBase;
import resto.utils.DecimalUtils;
import resto.utils.ProductHelper;

/**
 * Класс для идентификации объектов учёта заготовок, приготовленных в разных
 * размерах.
 */

@DataClass
public class ProductSizeStoreKey implements ProductAwareKey {

    /**
     * Null store that the derived factories put into their keys, so those keys are not split by
     * store.
     */
    private static final Store IGNORING_STORE = null;

    /**
     * A null store sorts first, then the product id, then a null size before any size, then the
     * amount factor by BigDecimal compareTo, so 1 and 1.0 sort as a tie.
     */
    public static final Comparator<ProductSizeStoreKey> ID_COMPARATOR = Comparator.comparing(
                ProductSizeStoreKey::getStore, Comparator.nullsFirst(Entity.getClassIdComparator())
            ).thenComparing(
                    key -> key.getProduct().getId()
            ).thenComparing(
                    ProductSizeStoreKey::getProductSize, Comparator.nullsFirst(ProductSize.ID_COMPARATOR)
            ).thenComparing(
                    ProductSizeStoreKey::getAmountFactor
            );

    /**
     * Устанавливает, что заготовки учитываются в разрезе ЦХ или места хранения.
     */
    @Nullable
    private final Store store;

    @NotNull
    @org.jetbrains.annotations.NotNull
    private final Product product;

    /**
     * Устанавливает, что заготовки учитываются в разрезе размера приготовляемого блюда.
     */
    @Nullable
    private final ProductSize productSize;

    /**
     * Устанавливает, что заготовки учитываются в разрезе определенного количества приготовляемого блюда.
     */
    @NotNull
    @org.jetbrains.annotations.NotNull
    private final BigDecimal amountFactor;

    protected ProductSizeStoreKey() {
        this.store = null;
        this.product = null;
        this.productSize = null;
        this.amountFactor = null;
    }

    protected ProductSizeStoreKey(@Nullable Store store, @org.jetbrains.annotations.NotNull Product product, @Nullable ProductSize productSize, @org.jetbrains.annotations.NotNull BigDecimal amountFactor) {
        this.store = store;
        this.product = product;
        this.productSize = productSize;
        // Drops trailing zeros so that 2.50 is stored as 2.5; note that 100 becomes 1E+2.
        this.amountFactor = amountFactor.stripTrailingZeros();
    }

    public static ProductSizeStoreKey of(@Nullable Store store, @org.jetbrains.annotations.NotNull Product product, @Nullable ProductSize productSize, @org.jetbrains.annotations.NotNull BigDecimal amountFactor) {
        return new ProductSizeStoreKey(store, product, productSize, amountFactor);
    }

    public static ProductSizeStoreKey of(@org.jetbrains.annotations.NotNull StoreBase item, @Nullable StoreBase soldWithItem) {
        // With no main item the divisor is one, so the item's own amount is used; for example, an
        // item amount of 3 sold with 2 main dishes gives 1.5 per main dish.
        BigDecimal mainAmount = soldWithItem == null ? BigDecimal.ONE : soldWithItem.getAmount();
        // A zero main amount yields zero per main dish instead of dividing by zero.
        BigDecimal amountPerMainDish = DecimalUtils.isZero(mainAmount) ? BigDecimal.ZERO : DecimalUtils.MATH_AMOUNT_STRATEGY.divide(item.getAmount(), mainAmount);
        // The factor is looked up for the product, its size and the amount per main dish. The
        // formatted text describes both items as context for that lookup.
        BigDecimal factor = ProductHelper.getProductSizeFactor(
                item.getProduct(), item.getProductSize(),
                amountPerMainDish,
                String.format("while processing:%n%s%nsold with:%n%s", item, soldWithItem)
        );
        return of(IGNORING_STORE, item.getProduct(), item.getProductSize(), factor);
    }

    public static ProductSizeStoreKey of(ProductDocumentItem item) {
        // Only lines that support a size supply their own size and factor. Any other line gets a
        // null size and a factor of one.
        if (item instanceof ProductSizeDocumentItem) {
            ProductSizeDocumentItem sized = (ProductSizeDocumentItem) item;
            return of(IGNORING_STORE, sized.getProduct(), sized.getProductSize(), sized.getAmountFactor());
        } else {
            return of(IGNORING_STORE, item.getProduct(), ProductSizeConstants.DEFAULT_PRODUCT_SIZE, ProductSizeConstants.DEFAULT_AMOUNT_FACTOR);
        }
    }

    @Nullable
    public Store getStore() {
        return store;
    }

    @Override
    @org.jetbrains.annotations.NotNull
    public Product getProduct() {
        return product;
    }

    @Nullable
    public ProductSize getProductSize() {
        return productSize;
    }

    @org.jetbrains.annotations.NotNull
    public BigDecimal getAmountFactor() {
        return amountFactor;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        ProductSizeStoreKey that = (ProductSizeStoreKey) o;
        // The factors are compared with DecimalUtils.areEqual rather than BigDecimal.equals, which
        // also compares scale.
        return Objects.equals(store, that.store) &&
                Objects.equals(product, that.product) &&
                Objects.equals(productSize, that.productSize) &&
                DecimalUtils.areEqual(amountFactor, that.amountFactor);
    }

    @Override
    public int hashCode() {
        // Hashes the factor through DecimalUtils.hashCode to match the comparison used in equals.
        return Objects.hash(store, product, productSize, DecimalUtils.hashCode(amountFactor));
    }

    @Override
    public String toString() {
        // Each part is printed as "null" when it is absent, which covers objects from the
        // no-argument constructor.
        return String.format("%s/%s (%s) {factor: %s}",
                store == null ? null : store.getName(), product == null ? null : product.getName(), productSize == null ? null : productSize.getShortName(), amountFactor
        );
    }
}

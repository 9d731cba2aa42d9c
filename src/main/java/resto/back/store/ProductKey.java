/*
 * Immutable key that tells how alike two lines of a store operation are. It compares store,
 * product, product size, amount factor, VAT percent and split-VAT flag. Both of() factories build
 * keys with a null store: one works from a store operation line and the other from a document
 * item. The constructor strips trailing zeros from both decimals, so 1.50 and 1.5 are stored
 * alike, and equals and hashCode compare the decimals through DecimalUtils. ID_COMPARATOR orders
 * keys by store, product id, size and factor.
 */
package resto.back.store;

import java.math.BigDecimal;
import java.util.Comparator;
import java.util.Objects;

import org.hibernate.validator.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.db.Entity;
import resto.event.StoreBase;
import resto.utils.DecimalUtils;
import resto.utils.ProductHelper;

/**
 * Класс, позволяющий понять, насколько две позиции расховой операции похожи друг на друга.
 */
public class ProductKey implements ProductAwareKey {
    /**
     * Null stores and null sizes sort first; ndsPercent and splitVat take no part in this order,
     * so keys unequal by equals can still compare as zero.
     */
    public static final Comparator<ProductKey> ID_COMPARATOR = Comparator.comparing(ProductKey::getStore, Comparator.nullsFirst(Entity.getClassIdComparator()))
        .thenComparing(key -> key.getProduct().getId())
        .thenComparing(ProductKey::getProductSize, Comparator.nullsFirst(ProductSize.ID_COMPARATOR))
        .thenComparing(ProductKey::getAmountFactor);

    /**
     * Named null passed by both factories, so keys they build never distinguish stores.
     */
    private static final Store IGNORING_STORE = null;

    @Nullable
    private final Store store;

    @NotNull
    @org.jetbrains.annotations.NotNull
    private final Product product;

    @Nullable
    private final ProductSize productSize;
    @NotNull
    @org.jetbrains.annotations.NotNull
    private final BigDecimal amountFactor;
    @NotNull
    @org.jetbrains.annotations.NotNull
    private final BigDecimal ndsPercent;

    private final boolean splitVat;

    /**
     * Leaves every field null or false.
     */
    protected ProductKey() {
        this.store = null;
        this.product = null;
        this.productSize = null;
        this.amountFactor = null;
        this.ndsPercent = null;
        this.splitVat = false;
    }

    protected ProductKey(@Nullable Store store,
                         @org.jetbrains.annotations.NotNull Product product,
                         @Nullable ProductSize productSize,
                         @org.jetbrains.annotations.NotNull BigDecimal amountFactor,
                         @org.jetbrains.annotations.NotNull BigDecimal ndsPercent,
                         boolean splitVat) {
        this.store = store;
        this.product = product;
        this.productSize = productSize;
        // Example: a factor of 2.000 is kept as 2 and a VAT of 20.00 as 20.
        this.amountFactor = amountFactor.stripTrailingZeros();
        this.ndsPercent = ndsPercent.stripTrailingZeros();
        this.splitVat = splitVat;
    }

    public static ProductKey of(@org.jetbrains.annotations.NotNull StoreBase item,
                                @Nullable StoreBase soldWithItem,
                                boolean withNdsPercent) {
        // Количество позиции, приходящееся на одну единицу основной позиции, с которой она продана
        BigDecimal mainAmount = soldWithItem == null ? BigDecimal.ONE : soldWithItem.getAmount();
        // Example: item amount 6 sold with a main line of amount 3 gives 2 per main dish. Without
        // a main line the divisor is 1, so the item's own amount is used. A zero main amount gives
        // 0 instead of dividing by zero.
        BigDecimal amountPerMainDish = DecimalUtils.isZero(mainAmount)
            ? BigDecimal.ZERO
            : DecimalUtils.MATH_AMOUNT_STRATEGY.divide(item.getAmount(), mainAmount);

        // The formatted text renders both lines and is passed to the helper along with the
        // product, size and per-dish amount.
        BigDecimal factor = ProductHelper.getProductSizeFactor(item.getProduct(),
            item.getProductSize(),
            amountPerMainDish,
            String.format("while processing:%n%s%nsold with:%n%s", item, soldWithItem));

        // Lines that do not implement WithSplitVat are treated as not split.
        boolean splitVat = (item instanceof WithSplitVat)
            ? ((WithSplitVat) item).isSplitVat()
            : false;
        // When VAT is not wanted, every key gets zero, so lines differing only in VAT percent
        // produce equal keys.
        BigDecimal ndsPercent = withNdsPercent ? item.getNdsPercent() : BigDecimal.ZERO;
        return new ProductKey(IGNORING_STORE, item.getProduct(), item.getProductSize(), factor, ndsPercent, splitVat);
    }

    public static ProductKey of(ProductDocumentItem item) {
        BigDecimal ndsPercent = (item instanceof WithNdsPercent)
            ? ((WithNdsPercent) item).getNdsPercent()
            : BigDecimal.ZERO;
        boolean splitVat = (item instanceof WithSplitVat)
            ? ((WithSplitVat) item).isSplitVat()
            : false;
        // Sized items keep their own size and factor; all other items get the default size and
        // default amount factor constants.
        if (item instanceof ProductSizeDocumentItem) {
            ProductSizeDocumentItem sized = (ProductSizeDocumentItem) item;
            return new ProductKey(IGNORING_STORE, sized.getProduct(), sized.getProductSize(), sized.getAmountFactor(), ndsPercent, splitVat);
        }
        return new ProductKey(IGNORING_STORE, item.getProduct(), ProductSizeConstants.DEFAULT_PRODUCT_SIZE, ProductSizeConstants.DEFAULT_AMOUNT_FACTOR, ndsPercent, splitVat);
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

    @org.jetbrains.annotations.NotNull
    public BigDecimal getNdsPercent() {
        return ndsPercent;
    }

    public boolean isSplitVat() {
        return splitVat;
    }

    @Override
    public boolean equals(Object o) {
        // The exact class check means an instance of a subclass never equals a plain ProductKey.
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        ProductKey that = (ProductKey) o;
        return
            Objects.equals(store, that.store) &&
                Objects.equals(product, that.product) &&
                Objects.equals(productSize, that.productSize) &&
                DecimalUtils.areEqual(amountFactor, that.amountFactor) &&
                DecimalUtils.areEqual(ndsPercent, that.ndsPercent) &&
                splitVat == that.splitVat;
    }

    @Override
    public int hashCode() {
        // Decimals are hashed through DecimalUtils, matching the comparison equals uses for them.
        return Objects.hash(store, product, productSize,
            DecimalUtils.hashCode(amountFactor), DecimalUtils.hashCode(ndsPercent), splitVat);
    }

    @Override
    public String toString() {
        // Null-guards each entity for keys from the no-argument constructor; splitVat is not
        // printed.
        return String.format("%s/%s (%s) {factor: %s, ndsPercent: %s}",
            store == null ? null : store.getName(),
            product == null ? null : product.getName(),
            productSize == null ? null : productSize.getShortName(),
            amountFactor,
            ndsPercent);
    }
}

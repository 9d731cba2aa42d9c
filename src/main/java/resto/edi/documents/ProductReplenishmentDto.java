/*
 * Carries one product replenishment line: an optional store and supplier, a required product and
 * amount, and a map of costs keyed by Guid. Only the cost map and the prices-defined flag can be
 * replaced after construction, through their setters. storeProductPair and
 * getContainerCostsUnmodifiable build new objects from the fields rather than returning the fields
 * themselves.
 */
package resto.edi.documents;

import java.math.BigDecimal;
import java.util.Collections;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import javax.persistence.Transient;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.back.reports.StoreProductPair;
import resto.back.store.Product;
import resto.back.store.Store;
import resto.db.ConstructorWithoutArgs;
import resto.db.DataClass;
import resto.db.Guid;
import resto.front.User;
import resto.utils.DecimalUtils;

@DataClass
public class ProductReplenishmentDto {

    @Nullable
    private final Store store;

    @Nullable
    private final User supplier;

    @NotNull
    private final Product product;

    @NotNull
    private final BigDecimal amount;

    /**
     * Marked transient, so it is not persisted with the other fields; it stays false unless the
     * six-argument constructor or the setter sets it.
     */
    @Transient
    private boolean arePricesDefined;

    @NotNull
    @org.hibernate.validator.NotNull
    private Map<Guid, BigDecimal> containerCosts;

    /**
     * Leaves every field null, including the NotNull ones, so on such an instance getProduct
     * returns null and getContainerCostsUnmodifiable throws a NullPointerException.
     */
    @ConstructorWithoutArgs
    protected ProductReplenishmentDto() {
        this.store = null;
        this.supplier = null;
        this.product = null;
        this.amount = null;
        this.containerCosts = null;
    }

    public ProductReplenishmentDto(@Nullable Store store, @Nullable User supplier, @NotNull Product product,
            @NotNull BigDecimal amount, @NotNull Map<Guid, BigDecimal> containerCosts) {
        this.store = store;
        this.supplier = supplier;
        this.product = product;
        this.amount = amount;
        this.containerCosts = containerCosts;
    }

    public ProductReplenishmentDto(@Nullable Store store, @Nullable User supplier, @NotNull Product product,
            @NotNull BigDecimal amount, @NotNull Map<Guid, BigDecimal> containerCosts, boolean arePricesDefined) {
        this(store, supplier, product, amount, containerCosts);
        this.arePricesDefined = arePricesDefined;
    }

    /**
     * Throws a NullPointerException when the store is null, because the store is optional on this
     * object but required for the pair.
     */
    public StoreProductPair storeProductPair() {
        return new StoreProductPair(Objects.requireNonNull(store), Objects.requireNonNull(product));
    }

    @Nullable
    public Store getStore() {
        return store;
    }

    @Nullable
    public User getSupplier() {
        return supplier;
    }

    @NotNull
    public Product getProduct() {
        return product;
    }

    @NotNull
    public BigDecimal getAmount() {
        return amount;
    }

    /**
     * Builds a fresh map on each call, passing every value through DecimalUtils.guardNulls, and
     * wraps it read-only, so later changes to the stored map do not show in a result already
     * returned.
     */
    @NotNull
    public Map<Guid, BigDecimal> getContainerCostsUnmodifiable() {
        return Collections.unmodifiableMap(containerCosts.entrySet().stream()
                .collect(Collectors.toMap(Map.Entry::getKey, entry -> DecimalUtils.guardNulls(entry.getValue()))));
    }

    /**
     * Stores the caller's map reference as is, without copying it.
     */
    public void setContainerCosts(@NotNull Map<Guid, BigDecimal> containerCosts) {
        this.containerCosts = containerCosts;
    }

    public boolean arePricesDefined() {
        return arePricesDefined;
    }

    public void setArePricesDefined(boolean arePricesDefined) {
        this.arePricesDefined = arePricesDefined;
    }
}

/*
 * Immutable cache key made of product, store and an optional supplier filter; equality and hash
 * both use all three fields, so two keys match only when all three agree.
 */
package resto.back.store.reorder.algorithms;

import java.util.Objects;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.back.store.Product;
import resto.back.store.Store;
import resto.front.User;

/**
 * Ключ кэша последних приходов: продукт, склад и поставщик-фильтр (null — любой поставщик).
 */
public final class LastIncomeKey {
    @NotNull
    private final Product product;
    @NotNull
    private final Store store;
    @Nullable
    private final User supplier;

    public LastIncomeKey(@NotNull Product product, @NotNull Store store, @Nullable User supplier) {
        this.product = product;
        this.store = store;
        this.supplier = supplier;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        LastIncomeKey that = (LastIncomeKey) o;
        // Product and store are non-null and compared directly; supplier goes through
        // Objects.equals, so a key with no supplier matches only another key with no supplier,
        // never a key for a specific supplier.
        return product.equals(that.product) && store.equals(that.store) && Objects.equals(supplier, that.supplier);
    }

    @Override
    public int hashCode() {
        return Objects.hash(product, store, supplier);
    }

    @Override
    public String toString() {
        return "LastIncomeKey{" + product + ", " + store + ", " + supplier + "}";
    }
}

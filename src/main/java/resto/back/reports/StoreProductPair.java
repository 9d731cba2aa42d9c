/*
 * Immutable key pairing a store with a product, embedded in persisted entities and usable wherever
 * a ProductAwareKey is expected. Equality and hashing go by the object identity of both parts, and
 * the static Guava functions map a pair to its store, to its product, or to its store's department
 * together with the product.
 */
package resto.back.reports;

import com.google.common.base.Function;

import javax.persistence.Embeddable;

import org.hibernate.annotations.AccessType;
import org.hibernate.annotations.Type;
import org.hibernate.validator.NotNull;

import resto.back.accounting.Account;
import resto.back.store.Product;
import resto.back.store.ProductAwareKey;
import resto.back.store.Store;
import resto.chain.corporation.DepartmentEntity;
import resto.db.DataClassEntityField;
import resto.utils.Pair;

/**
 * Назначение - пара (склад, продукт)
 *
 */
@DataClassEntityField
@Embeddable
@AccessType("field")
public class StoreProductPair implements ProductAwareKey {

    public static final Function<StoreProductPair, Store> FUNCTION_STORE = StoreProductPair::getStore;

    public static final Function<StoreProductPair, Product> FUNCTION_PRODUCT = StoreProductPair::getProduct;

    public static final Function<StoreProductPair, Pair<DepartmentEntity, Product>> FUNCTION_DEPARTMENT_PRODUCT =
            storeProductPair ->
                    Pair.create(storeProductPair.getStore().getDepartment(), storeProductPair.getProduct());

    @NotNull
    @Type(type = "resto.db.hibernate.type.ReferenceEntityType")
    @org.jetbrains.annotations.NotNull
    private final Store store;

    @NotNull
    @Type(type = "resto.db.hibernate.type.ReferenceEntityType")
    @org.jetbrains.annotations.NotNull
    private final Product product;

    /**
     * Constructor for the persistence framework's use; both fields start as null here.
     */
    protected StoreProductPair() {
        this.store = null;
        this.product = null;
    }

    public StoreProductPair(@org.jetbrains.annotations.NotNull Store store,
            @org.jetbrains.annotations.NotNull Product product) {
        this.store = store;
        this.product = product;
    }

    /**
     * Accepts an account-product pair only when the account is a Store; any other account, or a
     * null first element since instanceof is false for null, throws IllegalArgumentException.
     */
    public StoreProductPair(@org.jetbrains.annotations.NotNull Pair<Account, Product> storeProductPair) {
        if (!(storeProductPair.getFirst() instanceof Store)) {
            throw new IllegalArgumentException("storeProductPair.first must be Store account");
        }
        this.store = (Store) storeProductPair.getFirst();
        this.product = storeProductPair.getSecondStrict();
    }

    @org.jetbrains.annotations.NotNull
    public Store getStore() {
        return store;
    }

    @org.jetbrains.annotations.NotNull
    @Override
    public Product getProduct() {
        return product;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        StoreProductPair that = (StoreProductPair) o;
        // Compares references rather than calling equals(), so distinct Store or Product instances
        // never match, even if their own equals() would say they do.
        return this.store == that.store && this.product == that.product;
    }

    @Override
    public int hashCode() {
        // Uses identity hashes to agree with the reference comparison in equals; for identity
        // hashes 10 and 3 the result is 29*10+3 = 293.
        return 29 * System.identityHashCode(this.store) + System.identityHashCode(this.product);
    }

    @Override
    public String toString() {
        return "store = " + store.getName() + ", product = " + product.getName();
    }
}

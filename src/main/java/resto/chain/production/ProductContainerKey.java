/*
 * Value key pairing a product with an optional container id, usable in hash-based and sorted
 * collections. equals and hashCode use both fields, and a null container matches only another null
 * container. compareTo orders keys by the product comparator, then by product id, then by
 * container id with null first.
 */
package resto.chain.production;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.back.store.Product;
import resto.db.ConstructorWithoutArgs;
import resto.db.DataClass;
import resto.db.Guid;

@DataClass
public class ProductContainerKey implements Comparable {
    @NotNull
    private final Product product;
    @Nullable
    private final Guid containerId;

    /**
     * Leaves both fields null. equals, hashCode and compareTo dereference product, so they throw
     * NullPointerException on such an instance.
     */
    @ConstructorWithoutArgs
    protected ProductContainerKey() {
        this.product = null;
        this.containerId = null;
    }

    public ProductContainerKey(@NotNull Product product, @Nullable Guid containerId) {
        this.product = product;
        this.containerId = containerId;
    }

    @NotNull
    public Product getProduct() {
        return product;
    }

    @Nullable
    public Guid getContainerId() {
        return containerId;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        ProductContainerKey that = (ProductContainerKey) o;

        if (containerId != null ? !containerId.equals(that.containerId) : that.containerId != null) return false;
        if (!product.equals(that.product)) return false;

        return true;
    }

    @Override
    public int hashCode() {
        int result = product.hashCode();
        result = 31 * result + (containerId != null ? containerId.hashCode() : 0);
        return result;
    }

    public int compareTo(@NotNull ProductContainerKey other) {
        // A null argument sorts this key after it, because the method returns 1.
        if (other == null) {
            return 1;
        } else {
            int result = Product.COMPARATOR.compare(this.product, other.getProduct());
            if (result == 0) {
                // The product id breaks ties between products the comparator treats as equal, so
                // keys of products with different ids never compare as 0. Example: the same
                // product with containers null and X compares as -1, which puts the key without a
                // container first.
                result = this.product.getId().compareTo(other.getProduct().getId());
                if (result == 0) {
                    if (this.containerId == null) {
                        result = other.getContainerId() == null ? 0 : -1;
                    } else {
                        if (other.getContainerId() == null) {
                            result = 1;
                        } else {
                            result = this.containerId.compareTo(other.getContainerId());
                        }
                    }
                }
            }
            return result;
        }
    }

    /**
     * Raw Comparable overload that casts its argument, so an argument of any other type throws
     * ClassCastException.
     */
    @Override
    public int compareTo(@NotNull Object o) {
        return compareTo((ProductContainerKey) o);
    }
}

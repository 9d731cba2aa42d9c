/*
 * Value object pairing a product with an optional product size and a predicate over departments,
 * created through the static of factory. All three fields are final and set once in the
 * constructor. equals and hashCode use all three fields, with a null size matching only another
 * null size, so instances can act as map keys or set members.
 */
package resto.back.store.recompute;

import com.google.common.base.MoreObjects;

import java.util.Objects;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.back.store.Product;
import resto.back.store.ProductSize;
import resto.back.store.SetPredicate;
import resto.chain.corporation.DepartmentEntity;

public class AssemblyChartItemSpecification {

    @NotNull
    private final Product product;


    @Nullable
    private final ProductSize productSizeSpecification;

    @NotNull
    private final SetPredicate<DepartmentEntity> storeSpecification;

    /**
     * The constructor stores the arguments as given, without checking them.
     */
    protected AssemblyChartItemSpecification(@NotNull Product product, @Nullable ProductSize productSizeSpecification,
                                             @NotNull SetPredicate<DepartmentEntity> storeSpecification){
        this.product= product;
        this.productSizeSpecification= productSizeSpecification;
        this.storeSpecification= storeSpecification;
    }

    public static AssemblyChartItemSpecification of(@NotNull Product product, @Nullable ProductSize productSizeSpecification,
                                                    @NotNull SetPredicate<DepartmentEntity> storeSpecification) {
        return new AssemblyChartItemSpecification(product, productSizeSpecification, storeSpecification);
    }

    @NotNull
    public Product getProduct() {
        return product;
    }


    @Nullable
    public ProductSize getProductSizeSpecification() {
        return productSizeSpecification;
    }

    @NotNull
    public SetPredicate<DepartmentEntity> getStoreSpecification() {
        return storeSpecification;
    }


    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // Compares getClass rather than using instanceof, so a subclass instance never equals a
        // base instance even when all fields match.
        if (o == null || getClass() != o.getClass()) return false;
        AssemblyChartItemSpecification that = (AssemblyChartItemSpecification) o;
        return Objects.equals(product, that.product) &&
                Objects.equals(productSizeSpecification, that.productSizeSpecification) &&
                Objects.equals(storeSpecification, that.storeSpecification);
    }

    @Override
    public int hashCode() {
        // Hashes the same three fields that equals compares, so equal objects always get equal
        // hash codes.
        return Objects.hash(product, productSizeSpecification, storeSpecification);
    }

    @Override
    public String toString() {
        // Lists the fields in declaration order, for example
        // AssemblyChartItemSpecification{product=..., productSizeSpecification=null,
        // storeSpecification=...}.
        return MoreObjects.toStringHelper(this)
                .add("product", product)
                .add("productSizeSpecification", productSizeSpecification)
                .add("storeSpecification", storeSpecification)
                .toString();
    }
}

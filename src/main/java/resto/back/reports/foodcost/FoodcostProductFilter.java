/*
 * Decides whether a product passes a foodcost report filter, in one of two modes fixed by the
 * constructor: by product group, or by separate id lists for ingredients and for dishes.
 */
package resto.back.reports.foodcost;

import java.util.Collection;
import java.util.List;

import org.jetbrains.annotations.Nullable;

import resto.back.store.Product;
import resto.back.store.ProductType;
import resto.db.Guid;

public class FoodcostProductFilter {

    @Nullable
    private final Collection<Guid> productGroupFilter;
    @Nullable
    private final List<Guid> productFilter;
    @Nullable
    private final List<Guid> dishFilter;
    /**
     * Chooses the branch taken in isSatisfiedByProductFilter; set only by the constructors.
     */
    private boolean isProductGroupFilter;

    public FoodcostProductFilter(@Nullable Collection<Guid> productGroupFilter) {
        this.productGroupFilter = productGroupFilter;
        this.productFilter = null;
        this.dishFilter = null;
        isProductGroupFilter = true;
    }

    public FoodcostProductFilter(@Nullable List<Guid> productFilter, @Nullable List<Guid> dishFilter) {
        this.productGroupFilter = null;
        this.productFilter = productFilter;
        this.dishFilter = dishFilter;
        isProductGroupFilter = false;
    }

    public boolean isSatisfiedByProductFilter(Product product, boolean productIsIngredient) {
        if (isProductGroupFilter) {
            // In group mode a null collection accepts every product, and when a collection is
            // given, a product without a parent is rejected.
            return productGroupFilter == null
                    || product.getParent() != null && productGroupFilter.contains(product.getParent().getId());
        } else if (product.getType() == ProductType.DISH || product.getType() == ProductType.PREPARED
                || product.getType() == ProductType.MODIFIER || product.getType() == ProductType.GOODS) {
            // In list mode a null list rejects everything, unlike group mode. For example, a GOODS
            // product used as an ingredient passes only if its id is in productFilter, and types
            // other than the four listed always fail.
            return productIsIngredient
                    ? productFilter != null && productFilter.contains(product.getId())
                    : dishFilter != null && dishFilter.contains(product.getId());
        } else
            return false;
    }
}

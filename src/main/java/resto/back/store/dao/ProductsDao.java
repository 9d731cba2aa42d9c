/*
 * Lists the product groups and products directly under a product group; the product result is
 * declared non-null.
 */
package resto.back.store.dao;

import java.util.Collection;

import org.jetbrains.annotations.NotNull;

import resto.back.store.Product;
import resto.back.store.ProductGroup;

public interface ProductsDao {
    Collection<ProductGroup> getChildGroups(ProductGroup group);

    @NotNull
    Collection<Product> getChildProducts(ProductGroup group);
}

/*
 * Lists the direct children of a product group, either subgroups or products depending on the
 * requested type. It scans every entity of that type held by the EntityManager and keeps those
 * whose parent equals the group. The result is sorted by LoadedProductsDao's sort key.
 */
package resto.back.store.dao;

import com.google.common.base.Objects;
import com.google.common.collect.Lists;
import com.google.common.collect.Ordering;

import java.util.Collection;
import java.util.Collections;
import java.util.List;

import org.jetbrains.annotations.NotNull;

import resto.back.store.Product;
import resto.back.store.ProductGroup;
import resto.back.store.ProductTreeEntity;
import resto.core.RestoServiceLocator;
import resto.db.EntityManager;

public class DbProductsDao implements ProductsDao {
    @Override
    public Collection<ProductGroup> getChildGroups(ProductGroup group) {
        return getChildrenOfType(group, ProductGroup.class);
    }

    @NotNull
    @Override
    public Collection<Product> getChildProducts(ProductGroup group) {
        return getChildrenOfType(group, Product.class);
    }

    @NotNull
    private static <T extends ProductTreeEntity> Collection<T> getChildrenOfType(ProductGroup group, Class<T> type) {
        final List<T> result = Lists.newArrayList();
        for (T t: RestoServiceLocator.get(EntityManager.class).getAll(type)) {
            // Objects.equal accepts nulls, so a null group selects the entities whose parent is
            // null.
            if (Objects.equal(t.getParent(), group)) {
                result.add(t);
            }
        }
        // Each call sorts a fresh list by the natural order of the key that FUNCTION_SORT_KEY
        // computes.
        Collections.sort(result, Ordering.natural().onResultOf(LoadedProductsDao.FUNCTION_SORT_KEY));
        return result;
    }
}

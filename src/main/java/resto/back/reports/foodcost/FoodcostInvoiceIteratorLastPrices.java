/*
 * Finds the last supplier price for each product across the given stores. It runs the inherited
 * invoice iteration with a FoodcostIncomeProcessorLastPrices that writes into a fresh map, then
 * returns that map.
 */
package resto.back.reports.foodcost;

import com.google.common.collect.Maps;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.back.reports.StoreProductPair;
import resto.back.store.Product;
import resto.back.store.Store;
import resto.back.store.reorder.algorithms.LastIncomesInvoiceIterator;
import resto.core.RestoServiceLocator;
import resto.db.EntityManager;

public class FoodcostInvoiceIteratorLastPrices extends LastIncomesInvoiceIterator {

    public FoodcostInvoiceIteratorLastPrices() {
        super(null);
    }

    public Map<Product, SupplierPrice> getPrices(@NotNull FoodcostPricesSource pricesSource,
                                                 @Nullable Collection<Product> products,
                                                 @NotNull Collection<Store> stores) {

        //noinspection ConstantConditions
        final Collection<Product> productsToIterate = products == null ?
                RestoServiceLocator.get(EntityManager.class).getAllNotDeletedCopy(Product.class) :
                products;

        // Builds one pair per product and store: for example, 3 products and 2 stores give 6
        // pairs.
        final List<StoreProductPair> storeProductPairs = productsToIterate.stream()
                .flatMap(product -> stores.stream().map(store -> new StoreProductPair(store, product)))
                .collect(Collectors.toList());

        final Map<Product, SupplierPrice> result = Maps.newHashMap();
        // Iteration runs up to the source's dateTo, while the processor ignores invoices before
        // dateFrom; the result map is filled only as a side effect of the processor.
        iterate(pricesSource.getDateTo(),
                storeProductPairs,
                new FoodcostIncomeProcessorLastPrices(pricesSource.getDateFrom(), result));
        return result;
    }
}

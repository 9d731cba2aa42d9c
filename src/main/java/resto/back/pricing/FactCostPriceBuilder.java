/*
 * Builds sale prices from actual costs given up front per store and product, plugging them into
 * the AbstractPriceBuilder pipeline. getStores derives the stores from the cost map's keys,
 * getDepartment requires all of them to share one department, and getCosts gathers the costs of
 * the requested stores per product. The result of buildPrices comes from the superclass.
 */
package resto.back.pricing;

import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.math.BigDecimal;
import java.util.Map;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.back.reports.StoreProductPair;
import resto.back.store.Product;
import resto.back.store.Store;
import resto.chain.corporation.DepartmentEntity;
import resto.utils.EvaluableDecimalValue;
import resto.utils.collect.AmountMap;

/**
 * Расчет цены продажи по факт. себестоимости
 */
public class FactCostPriceBuilder extends AbstractPriceBuilder {

    /**
     * Фактические себестоимости позиций номенклатуры всех точек возможных к применению.
     */
    private final Map<StoreProductPair, BigDecimal> factCosts = Maps.newHashMap();

    public FactCostPriceBuilder(@NotNull PricingParameters pricingParams, @NotNull Map<StoreProductPair, BigDecimal> costs, @Nullable ClientPriceCategory priceCategory) {
        super(pricingParams);
        // The entries are copied, so later changes to the caller's map do not affect this builder.
        this.factCosts.putAll(costs);
        // Products with fixed prices are priced too instead of being skipped.
        skipProductsWithFixedPrices = false;
        this.priceCategory = priceCategory;
    }

    @NotNull
    @Override
    protected DepartmentEntity getDepartment() {
        DepartmentEntity result = null;
        for (Store store : getStores()) {
            final DepartmentEntity storeDepartment = store.getDepartment();
            // The first store's department becomes the reference; any store with another
            // department fails, and an empty cost map leaves no stores and fails below.
            if (result == null) {
                result = storeDepartment;
            } else if (!result.equals(storeDepartment)) {
                throw new IllegalStateException("Multiple departments");
            }
        }
        if (result == null) {
            throw new IllegalStateException("Empty fact costs map. ");
        }
        return result;
    }

    @NotNull
    @Override
    protected Set<Store> getStores() {
        final Set<Store> stores = Sets.newHashSet();
        for (StoreProductPair key : factCosts.keySet()) {
            stores.add(key.getStore());
        }
        return stores;
    }

    @NotNull
    @Override
    protected Map<Product, EvaluableDecimalValue> getCosts(Set<Store> stores) {
        final AmountMap<Product, BigDecimal> result = AmountMap.newInstance();
        for (Map.Entry<StoreProductPair, BigDecimal> entry : factCosts.entrySet()) {
            // Entries for stores outside the requested set are ignored.
            if(stores.contains(entry.getKey().getStore())){
                result.add(entry.getKey().getProduct(), entry.getValue());
            }
        }
        // Converts each collected decimal to an EvaluableDecimalValue through Guava's
        // transformValues, which returns a view over the amounts rather than a separate map.
        return Maps.transformValues(result.getAmounts(), EvaluableDecimalValue.FUNCTION_FROM_DECIMAL);
    }

    @NotNull
    @Override
    public Map buildPrices() {
        return super.buildPrices();
    }

}

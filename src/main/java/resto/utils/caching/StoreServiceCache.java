package resto.utils.caching;

import java.math.BigDecimal;
import java.util.Date;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.joda.time.LocalDate;

import resto.back.store.Product;
import resto.back.store.ProductCostAndOutput;
import resto.back.store.Store;
import resto.chain.corporation.DepartmentEntity;

/**
 * Кэш результатов StoreService (даты последних инвентаризаций, остатки на дату);
 * работает, пока не остановлено кэширование в {@link ObjectsCacheRegistry}.
 */
public class StoreServiceCache {

    @NotNull
    private final ObjectsCacheRegistry cacheRegistry;

    /** Склад (пустой - все склады) -> продукт -> дата последней инвентаризации. */
    private final Map<Optional<Store>, Map<Product, Date>> lastInventory = new ConcurrentHashMap<>();

    /** Дата -> подразделение (пустое - все) -> остатки продуктов. */
    private final Map<LocalDate, Map<Optional<DepartmentEntity>, Map<Product, BigDecimal>>> productBalance = new ConcurrentHashMap<>();

    /** Подразделение и признак учёта оценочных цен -> себестоимости продуктов. */
    private final Map<DepartmentEstimatedPriceKey, Map<Product, ProductCostAndOutput>> productCostPrices = new ConcurrentHashMap<>();

    public StoreServiceCache(@NotNull ObjectsCacheRegistry cacheRegistry) {
        this.cacheRegistry = cacheRegistry;
        // Registers itself on construction, so the registry keeps a reference to every cache
        // created.
        cacheRegistry.register(this::invalidateAll);
    }

    /** @return закэшированные даты или null, если их нет */
    @Nullable
    public Map<Product, Date> getLastInventory(@Nullable Store store) {
        // Optional wraps the store because ConcurrentHashMap rejects null keys. Optional.empty is
        // the all-stores entry. After caching stops, the maps are cleared and never refilled, so
        // gets return null.
        return lastInventory.get(Optional.ofNullable(store));
    }

    /**
     * The map is stored by reference, not copied, so callers must not change it afterwards. The
     * call is ignored once caching has stopped.
     */
    public void putLastInventory(@Nullable Store store, @NotNull Map<Product, Date> dates) {
        if (cacheRegistry.isCaching()) {
            lastInventory.put(Optional.ofNullable(store), dates);
        }
    }

    /** @return закэшированные остатки на дату по подразделениям или null, если их нет */
    @Nullable
    public Map<Optional<DepartmentEntity>, Map<Product, BigDecimal>> getProductBalance(@NotNull LocalDate date) {
        return productBalance.get(date);
    }

    public void putProductBalance(@NotNull LocalDate date, @NotNull Map<Optional<DepartmentEntity>, Map<Product, BigDecimal>> balance) {
        // Same rule as putLastInventory: skipped after caching stops, and the map is stored by
        // reference.
        if (cacheRegistry.isCaching()) {
            productBalance.put(date, balance);
        }
    }

    /** @return закэшированные себестоимости или null, если их нет */
    @Nullable
    public Map<Product, ProductCostAndOutput> getProductCostPrices(@NotNull DepartmentEstimatedPriceKey key) {
        return productCostPrices.get(key);
    }

    public void putProductCostPrices(@NotNull DepartmentEstimatedPriceKey key, @NotNull Map<Product, ProductCostAndOutput> costPrices) {
        // Same rule as putLastInventory: skipped after caching stops, and the map is stored by
        // reference.
        if (cacheRegistry.isCaching()) {
            productCostPrices.put(key, costPrices);
        }
    }

    /**
     * Called by the registry on stop. It can also be called directly to drop all entries while
     * caching continues.
     */
    public void invalidateAll() {
        lastInventory.clear();
        productBalance.clear();
        productCostPrices.clear();
    }

    /**
     * Ключ себестоимостей: подразделение (null - все) и учёт оценочных закупочных цен.
     */
    public static final class DepartmentEstimatedPriceKey {
        @Nullable
        private final DepartmentEntity department;
        private final boolean withEstimatedPurchasePrices;

        /**
         * A null department keys the all-departments entry.
         */
        public DepartmentEstimatedPriceKey(@Nullable DepartmentEntity department, boolean withEstimatedPurchasePrices) {
            this.department = department;
            this.withEstimatedPurchasePrices = withEstimatedPurchasePrices;
        }

        /**
         * equals and hashCode let this serve as a ConcurrentHashMap key. Both fields take part.
         */
        @Override
        public boolean equals(Object o) {
            if (this == o) {
                return true;
            }
            if (!(o instanceof DepartmentEstimatedPriceKey)) {
                return false;
            }
            final DepartmentEstimatedPriceKey that = (DepartmentEstimatedPriceKey) o;
            return withEstimatedPurchasePrices == that.withEstimatedPurchasePrices && Objects.equals(department, that.department);
        }

        @Override
        public int hashCode() {
            return Objects.hash(department, withEstimatedPurchasePrices);
        }
    }
}

/*
 * Serves assembly-chart lookups over the in-memory entity manager and holds four lazily filled
 * caches of per-day results that callers compute. The constructor registers a reverse index from
 * each product to the charts whose items contain it, which searchByContainedProduct then filters
 * by date. It also attaches listeners that empty the caches when matching entities change. Each
 * getCached method looks up its map by day, or by department and day, and on a miss calls the
 * caller's supplier and stores the result. Stored results stay until the next event for a
 * listened-to type clears them.
 */
package resto.back.store.dao;

import com.google.common.base.Function;
import com.google.common.base.Predicates;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Ordering;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Supplier;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.springframework.util.StringUtils;

import resto.back.store.AbstractProductChartItem;
import resto.back.store.AllergenGroup;
import resto.back.store.AssemblyChart;
import resto.back.store.AssemblyChartTable;
import resto.back.store.Product;
import resto.back.store.ProductTreeEntity;
import resto.back.store.ProductTreeWarning;
import resto.back.store.ProductWriteoffStrategy;
import resto.back.timetable.LoadedTimeTableItemDao;
import resto.back.timetable.TimeTableItem;
import resto.chain.corporation.DepartmentEntity;
import resto.core.RestoContexts;
import resto.core.ServiceContext;
import resto.db.AbstractMemoryEntityManager;
import resto.db.AbstractObjectEventListener;
import resto.db.CachedEntity;
import resto.db.Entity;
import resto.db.Guid;
import resto.index.IndexHashingStrategy;
import resto.index.IntervalCriteria;
import resto.index.MultiIndexedView;

@ServiceContext(RestoContexts.AEM)
public class LoadedAssemblyChartDao extends LoadedTimeTableItemDao<Product, AssemblyChart> implements AssemblyChartDao {

    /**
     * Yields the products of a chart's items, so one chart is indexed under several products.
     * Every item must be an AbstractProductChartItem, or the cast throws. Lists.transform returns
     * a lazy view, so getProduct runs again on each traversal.
     */
    private static final Function<AssemblyChart, Collection<? extends Product>> FUNCTION_PRODUCTS = assemblyChart -> Lists.transform(
            assemblyChart.getItems(), item -> ((AbstractProductChartItem) item).getProduct());

    /**
     * Индекс для поиска технологических карт по вхождению в них продуктов.
     */
    private final MultiIndexedView<AssemblyChart, Product, Date, Guid> reverseUsageIndex = new MultiIndexedView<>(
            "AssemblyChart_itemsProducts",
            FUNCTION_PRODUCTS,
            IndexHashingStrategy.IDENTITY,
            Predicates.<AssemblyChart>alwaysTrue(),
            Entity.FUNCTION_ID,
            Ordering.<Guid>natural(),
            TimeTableItem.FUNCTION_DATE_FROM,
            Ordering.natural()
    );

    public LoadedAssemblyChartDao(AbstractMemoryEntityManager entityManager) {
        super(AssemblyChart.class, entityManager);
        // The view is filled only through the entity manager it is registered with; this class
        // never adds charts to it directly.
        entityManager.addIndexedView(AssemblyChart.class, reverseUsageIndex);

        // Allergen results depend on groups, charts and products, so all three types feed that
        // listener. Warnings listen to charts and products, while usages and write-off strategies
        // listen to charts only.
        AllergensCacheClearListener allergensCacheClear = new AllergensCacheClearListener();
        entityManager.addListener(AllergenGroup.class, allergensCacheClear);
        entityManager.addListener(AssemblyChart.class, allergensCacheClear);
        entityManager.addListener(Product.class, allergensCacheClear);

        WarningsCacheClearListener warningsCacheClear = new WarningsCacheClearListener();
        entityManager.addListener(AssemblyChart.class, warningsCacheClear);
        entityManager.addListener(Product.class, warningsCacheClear);

        ProductUsagesCacheClearListener productUsagesCacheClear = new ProductUsagesCacheClearListener();
        entityManager.addListener(AssemblyChart.class, productUsagesCacheClear);

        WriteOffStrategyCacheClearListener writeOffStrategyCacheClear = new WriteOffStrategyCacheClearListener();
        entityManager.addListener(AssemblyChart.class, writeOffStrategyCacheClear);
    }

    @Override
    public Collection<AssemblyChart> searchByContainedProduct(IntervalCriteria<Date> dateCriteria, Product product) {
        // Keeps the indexed charts whose own date interval intersects dateCriteria; the result is
        // a new list, empty when no chart contains the product.
        ArrayList<AssemblyChart> result = new ArrayList<AssemblyChart>();
        Collection<AssemblyChart> usageList = reverseUsageIndex.getAll(product);
        for (AssemblyChart chart : usageList) {
            if(IntervalCriteria.intersects(chart.getDateCriteria(), dateCriteria)) {
                result.add(chart);
            }
        }
        return result;
    }

    @Override
    public Map<Product, String> getProductOutputComments(@NotNull Date date, @Nullable Collection<Product> products) {
        // A null collection means every product not marked deleted, copied fresh on each call.
        if (products == null) {
            products = entityManager.getAllNotDeletedCopy(Product.class);
        }
        Map<Product, String> result = Maps.newHashMap();
        AssemblyChartTable chartTable = AssemblyChartTable.getInstance();

        for (Product product : products) {
            // The chart in force on the date comes from AssemblyChartTable rather than from this
            // DAO's index. Products without a chart, or whose comment is null, empty or
            // whitespace, are left out, so every entry carries text.
            AssemblyChart chart = chartTable.getByDate(product, date);
            String outputComment = chart == null ? null : chart.getOutputComment();

            if (StringUtils.hasText(outputComment))
                result.put(product, outputComment);
        }
        return result;
    }

    /**
     * Keyed by department and day; each value is the full map built when no product filter was
     * given.
     */
    private final Map<DepartmentDayCacheKey, Map<Product, Set<AllergenGroup>>> allergensCache = new HashMap<>();

    @NotNull
    public Map<Product, Set<AllergenGroup>> getCachedAllergenGroups(@Nullable DepartmentEntity department,
                                                                    @Nullable Collection<Product> products,
                                                                    @NotNull LocalDate day,
                                                                    @NotNull Supplier<Map<Product, Set<AllergenGroup>>> supplier) {

        // With no filter, a miss computes and stores and a hit returns the stored map itself. With
        // a filter, a hit returns a filtered copy and a miss calls the supplier without storing.
        // For example, with {A, B, C} cached and products [A, D], the copy holds only A, and D is
        // absent rather than computed.
        DepartmentDayCacheKey key = new DepartmentDayCacheKey(department, day);
        Map<Product, Set<AllergenGroup>> cached = allergensCache.get(key);
        if (cached == null && products == null) {
            Map<Product, Set<AllergenGroup>> result = supplier.get();
            allergensCache.put(key, result);
            return result;
        } else if (cached != null && products == null) {
            return cached;
        } else if (cached != null) {
            Map<Product, Set<AllergenGroup>> result = new HashMap<>(cached);
            //noinspection SuspiciousMethodCalls
            result.keySet().retainAll(products);
            return result;
        } else {
            // The filtered result is not stored, because a later unfiltered call would then
            // receive a partial map as if it were complete.
            return supplier.get();
        }
    }

    /**
     * Keyed by date only, so results are shared across departments.
     */
    @NotNull
    private final Map<LocalDate, Map<ProductTreeEntity, ProductTreeWarning>> productsWarningsCache = new HashMap<>();

    @NotNull
    public Map<ProductTreeEntity, ProductTreeWarning> getCachedProductTreeWarnings(@NotNull LocalDate date,
                                                                                   @NotNull Supplier<Map<ProductTreeEntity, ProductTreeWarning>> supplier) {
        // A hit returns the stored instance, so changes a caller makes persist for later callers.
        // If the supplier returns null, the next get finds nothing and the supplier runs again.
        Map<ProductTreeEntity, ProductTreeWarning> cached = productsWarningsCache.get(date);
        if (cached == null) {
            Map<ProductTreeEntity, ProductTreeWarning> result = supplier.get();
            productsWarningsCache.put(date, result);
            return result;
        } else {
            return cached;
        }
    }


    @NotNull
    private final Map<LocalDate, Map<Product, List<Product>>> productUsagesCache = new HashMap<>();

    /**
     * Кеширует использования продуктов в блюдах и ПФ на указанное число
     *
     * @param date     Дата
     * @param supplier Механизм вычисления использований
     * @return использования продуктов
     */
    public Map<Product, List<Product>> getCachedProductUsages(@NotNull LocalDate date, @NotNull Supplier<Map<Product, List<Product>>> supplier) {

        // Only chart events clear this cache, so a product change alone leaves stored usages in
        // place.
        Map<Product, List<Product>> cached = productUsagesCache.get(date);
        if (cached == null) {
            Map<Product, List<Product>> result = supplier.get();
            productUsagesCache.put(date, result);
            return result;
        } else return cached;

    }


    /**
     * Takes no product filter, so each entry is exactly what the supplier returned for that
     * department and day.
     */
    private final Map<DepartmentDayCacheKey, Map<Product, ProductWriteoffStrategy>> writeOffStrategyCache = new HashMap<>();

    /**
     * Кеширует стратегию списания продуктов
     *
     * @param department    отдел, по товарам и техкартам которго требуется посчитать.
     * @param date          Дата
     * @param supplier      Механизм вычисления стратегии списания
     * @return @see ProductWriteoffStrategy
     */
    public Map<Product, ProductWriteoffStrategy> getCachedWriteOffStrategies(@Nullable DepartmentEntity department, @NotNull final LocalDate date, @NotNull final Supplier<Map<Product, ProductWriteoffStrategy>> supplier) {

        DepartmentDayCacheKey key = new DepartmentDayCacheKey(department, date);

        Map<Product, ProductWriteoffStrategy> cached = writeOffStrategyCache.get(key);
        if (cached == null) {
            Map<Product, ProductWriteoffStrategy> result = supplier.get();
            writeOffStrategyCache.put(key, result);
            return result;
        } else return cached;
    }

    /**
     * A null department is a key of its own; equality and hash rely on DepartmentEntity's equals
     * and hashCode together with LocalDate's.
     */
    private static class DepartmentDayCacheKey {
        @Nullable
        private final DepartmentEntity department;
        @NotNull
        private final LocalDate day;

        public DepartmentDayCacheKey(@Nullable DepartmentEntity department, @NotNull LocalDate day) {
            this.department = department;
            this.day = day;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if ((o == null) || (getClass() != o.getClass())) return false;
            DepartmentDayCacheKey that = (DepartmentDayCacheKey) o;
            return Objects.equals(department, that.department) && Objects.equals(day, that.day);
        }

        @Override
        public int hashCode() {
            return Objects.hash(department, day);
        }
    }

    /**
     * Inner class so it can reach the cache field. onAny drops the whole cache, not just entries
     * touched by the entity, so the next lookup for any day recomputes.
     */
    private class ProductUsagesCacheClearListener extends AbstractObjectEventListener<CachedEntity> {
        @Override
        protected void onAny(CachedEntity e) {
            productUsagesCache.clear();
        }
    }

    private class WarningsCacheClearListener extends AbstractObjectEventListener<CachedEntity> {
        @Override
        protected void onAny(CachedEntity e) {
            productsWarningsCache.clear();
        }
    }

    private class AllergensCacheClearListener extends AbstractObjectEventListener<CachedEntity> {
        @Override
        protected void onAny(CachedEntity e) {
            allergensCache.clear();
        }
    }

    private class WriteOffStrategyCacheClearListener extends AbstractObjectEventListener<CachedEntity> {
        @Override
        protected void onAny(CachedEntity e) {
            writeOffStrategyCache.clear();
        }
    }
}

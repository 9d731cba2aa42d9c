/*
 * Verifies stored prepared assembly charts and the write-offs recorded against them. For each
 * product, the assembly charts and prepared charts from the period start onward must follow each
 * other without gaps. For each store and product, the stored prepared chart is compared with one
 * rebuilt from the assembly chart at every date where the product or anything it depends on
 * changes. Each write-off event in the current period is also compared with the transactions it
 * produced. Mismatches go through appendError, followed by a listing of expected and actual
 * amounts.
 */
package resto.store;

import com.google.common.collect.HashMultimap;
import com.google.common.collect.Lists;
import com.google.common.collect.Multimap;
import com.google.common.collect.Sets;

import java.math.BigDecimal;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.SortedSet;

import org.jetbrains.annotations.Nullable;

import resto.back.accounting.dao.TransactionsDao;
import resto.back.store.AssemblyChart;
import resto.back.store.AssemblyChartItem;
import resto.back.store.AssemblyChartTable;
import resto.back.store.Product;
import resto.back.store.ProductSize;
import resto.back.store.ProductWriteoffEvent;
import resto.back.store.ProductWriteoffStrategy;
import resto.back.store.ProductWriteoffTransaction;
import resto.back.store.Store;
import resto.back.store.dao.StoreEventsDao;
import resto.back.store.recompute.PreparedAssemblyChart;
import resto.back.store.recompute.PreparedAssemblyChartTable;
import resto.back.store.recompute.ProductsMap;
import resto.back.timetable.KeyedTimeTableItem;
import resto.back.timetable.TimeTable;
import resto.chain.corporation.DepartmentEntity;
import resto.core.RestoServiceLocator;
import resto.customization.EditionManager;
import resto.db.CachedEntity;
import resto.db.EntityManager;
import resto.index.IntervalCriteria;
import resto.utils.DateUtils;
import resto.utils.collect.AmountMap;
import resto.utils.math.ApproximateBigDecimalVectorSpace;

/**
 * Проверяет корректность приготовленных ассемблирных карт.
 */
public class PreparedAssemblyChartChecker extends AbstractChecker {

    private static final int COMPARISON_SCALE = 6;
    /**
     * Every actual and expected map is moved into this space before diffing, so both sides are
     * compared under the same settings.
     */
    private static final ApproximateBigDecimalVectorSpace APPROXIMATE_SPACE =
            new ApproximateBigDecimalVectorSpace(COMPARISON_SCALE, 5);

    /**
     * Products to check; null means all products, read again on each getProducts call.
     */
    private Collection<Product> products;
    /**
     * Stores to check when set through setStores; null means one store per department, derived by
     * getStores.
     */
    private Collection<Store> stores;

    public PreparedAssemblyChartChecker() {
        this(null);
    }

    public PreparedAssemblyChartChecker(Collection<Product> products) {
        this.products = products;
    }

    /**
     * The derived list is not kept in the field, so each call queries departments again.
     * Departments for which getStoreByDepartment finds no store are left out.
     */
    public Collection<Store> getStores() {
        if (this.stores != null) {
            return stores;
        }
        List<Store> result = Lists.newArrayList();
        for (DepartmentEntity departmentEntity : RestoServiceLocator.get(EntityManager.class).getAll(DepartmentEntity.class)) {
            final Store store = getStoreByDepartment(departmentEntity);
            if (store == null) {
                continue;
            }
            result.add(store);
        }
        return result;
    }

    public void setStores(Collection<Store> stores) {
        this.stores = stores;
    }

    @Override
    protected void performCheck() throws Exception {
        final Date dateFrom = RestoServiceLocator.get(EntityManager.class).getPeriodStartDate();
        final IntervalCriteria<Date> dateCriteria = IntervalCriteria.greaterOrEqualsThan(dateFrom);

        // Computed once: each product that has assembly charts maps to itself plus every product
        // reachable through chart items.
        final Multimap<Product, Product> dependencies = getDeepAssemblyChartDependencies();

        // Gaps between consecutive charts are reported first, for both the source charts and the
        // prepared ones.
        assertItemDatesValid(dateCriteria, AssemblyChartTable.getInstance());
        assertItemDatesValid(dateCriteria, PreparedAssemblyChartTable.getInstance());

        for (Store store : getStores()) {
            for (Product product : getProducts()) {
                final Collection<Product> dependentProducts = dependencies.get(product);
                // Sorted set of check dates: the period start plus every boundary of any chart of
                // a dependent product, so a change anywhere in the product's tree triggers a
                // check. A product without charts has no entry in dependencies and is checked only
                // at dateFrom.
                final SortedSet<Date> dates = Sets.newTreeSet();
                dates.add(dateFrom);
                for (Product dependentProduct : dependentProducts) {
                    Collection<AssemblyChart> assemblyCharts = AssemblyChartTable.getInstance().getAllByCriteria(dependentProduct, dateCriteria);
                    for (AssemblyChart chart : assemblyCharts) {
                        dates.add(chart.getDateFrom());
                        dates.add(chart.getDateTo());
                    }

                    Collection<PreparedAssemblyChart> preparedAssemblyCharts = PreparedAssemblyChartTable.getInstance().getAllByCriteria(dependentProduct, dateCriteria);
                    for (PreparedAssemblyChart chart : preparedAssemblyCharts) {
                        dates.add(chart.getDateFrom());
                        dates.add(chart.getDateTo());
                    }
                }

                // MAX_DATE is dropped as a check date. Example: charts valid from D1 to D2 and
                // from D2 to MAX_DATE leave dateFrom, D1 and D2.
                dates.remove(DateUtils.MAX_DATE);

                // Dates are visited in ascending order, and the loop stops at the first mismatch,
                // so each store and product pair reports at most one chart error.
                for (Date date : dates) {
                    final boolean res = checkProduct(date, store, product);
                    if (!res) {
                        break;
                    }
                }

                checkTransactions(store, product);
            }
        }
    }

    /**
     * For each product, consecutive charts returned by getAllByCriteria must touch: the end date
     * of one equals the start date of the next. This relies on the table returning them in date
     * order. Each gap is appended as an error, and a TooManyErrorsException from appendError
     * propagates out of performCheck.
     */
    private <T extends CachedEntity & KeyedTimeTableItem<Product>> void assertItemDatesValid(IntervalCriteria<Date> dateCriteria, TimeTable<Product, T> table) throws TooManyErrorsException {
        for (Product product : getProducts()) {
            final Collection<T> productCharts = table.getAllByCriteria(product, dateCriteria);

            T prevChart = null;
            for (T productChart : productCharts) {
                if (prevChart != null && !DateUtils.areEqual(prevChart.getDateTo(), productChart.getDateFrom())) {
                    appendError("Subsequent %s's dates of product '%s' are not adjacent: %s and %s%n",
                            prevChart.getClass().getSimpleName(),
                            product.getName(),
                            DateUtils.TIMESTAMP_FORMAT.format(prevChart.getDateTo()),
                            DateUtils.TIMESTAMP_FORMAT.format(productChart.getDateFrom())
                    );
                }
                prevChart = productChart;
            }
        }
    }

    /**
     * Falls back to every product known to the entity manager when none were given.
     */
    private Collection<Product> getProducts() {
        return products != null ? products : RestoServiceLocator.get(EntityManager.class).getAll(Product.class);
    }

    /**
     * Scans the write-off events of the current period for this store and product, and stops at
     * the first invalid one. checkWriteoffEvent returns true on error, the opposite of
     * checkProduct.
     */
    private void checkTransactions(Store store, Product product) throws TooManyErrorsException {
        final Collection<ProductWriteoffEvent> writeoffEvents = RestoServiceLocator.get(StoreEventsDao.class).getWriteoffEvents(
                product,
                store,
                RestoServiceLocator.get(EntityManager.class).getCurrentPeriod(true)
        );
        for (ProductWriteoffEvent writeoffEvent : writeoffEvents) {
            if (checkWriteoffEvent(writeoffEvent)) {
                break;
            }
        }
    }

    /**
     * Rebuilds what one write-off event should have consumed and compares it with what its
     * transactions wrote off. Production events force the assembled map even where the store would
     * write the product off directly. Example: a map of 0.2 flour and 0.1 sugar per unit with
     * event amount 3 gives expected flour 0.6 and sugar 0.3; transactions writing off only flour
     * 0.6 leave sugar in the diff. Returns true when an error was appended.
     */
    public boolean checkWriteoffEvent(ProductWriteoffEvent writeoffEvent) throws TooManyErrorsException {
        final Store store = writeoffEvent.getStoreFrom();
        final Product product = writeoffEvent.getProduct();

        final AmountMap<Product, BigDecimal> expectedProducts = AmountMap.newInstance(APPROXIMATE_SPACE);

        expectedProducts.addAll(
                getPreparedAssemblyChartMap(
                        writeoffEvent.getDate(),
                        store,
                        product,
                        writeoffEvent.isProduction()
                ).getFor(writeoffEvent.getProductSize(), writeoffEvent.getAmountFactor())
                        .multiply(writeoffEvent.getAmount())
        );

        // Amounts from several transactions for the same written-off product are combined per
        // product.
        AmountMap<Product, BigDecimal> actualProducts = AmountMap.newInstance();
        final Collection<ProductWriteoffTransaction> transactions = RestoServiceLocator.get(TransactionsDao.class).getByWriteoffEvent(writeoffEvent);
        for (ProductWriteoffTransaction transaction : transactions) {
            actualProducts.add(
                    transaction.getProductWrittenOff(),
                    transaction.getAmountWrittenOff()
            );
        }

        // The sums are built in the default space and then copied into APPROXIMATE_SPACE, so they
        // are compared the same way as the expected side.
        actualProducts = AmountMap.newInstance(APPROXIMATE_SPACE).addAll(actualProducts);
        final AmountMap.Diff<Product, BigDecimal> diff = actualProducts.getDifferenceWith(expectedProducts);
        if (!diff.isEmpty()) {
            appendError("Invalid writeoff found for '%s' at %s for store '%s' %n",
                    product.getName(),
                    DateUtils.TIMESTAMP_FORMAT.format(writeoffEvent.getDate()),
                    store.getName()
            );
            logDiff(actualProducts, expectedProducts, diff);
            return true;
        }
        return false;
    }

    /**
     * Compares the stored prepared chart for this date with one built now from the assembly chart.
     * When an assembly chart exists, both sides are forced to the assembled form, so the
     * comparison covers the chart contents whatever the store's write-off strategy. Returns false
     * on mismatch, which stops the date loop in performCheck.
     */
    private boolean checkProduct(Date date, Store store, Product product) throws TooManyErrorsException {
        final AssemblyChart chart = AssemblyChartTable.getInstance().getByDate(product, date);

        final ProductsMap actualProducts = getPreparedAssemblyChartMap(date, store, product, chart != null)
                .withinVectorSpace(APPROXIMATE_SPACE);
        final ProductsMap expectedProducts = computeAmountsRecursive(date, store, product, chart != null)
                .withinVectorSpace(APPROXIMATE_SPACE);

        final ProductsMap.Diff diff = actualProducts.getDifferenceWith(expectedProducts);
        if (!diff.isEmpty()) {
            appendError("Invalid prepared assembly chart found for '%s' at %s for store '%s', modified by %s%n",
                    product.getName(),
                    DateUtils.TIMESTAMP_FORMAT.format(date),
                    store.getName(),
                    chart != null ? chart.getModifiedInfo() : "null"
            );
            logDiff(actualProducts, expectedProducts, diff);
            return false;
        }
        return true;
    }

    /**
     * Reads the stored prepared chart. Falls back to writing off the product itself in two cases:
     * there is no prepared chart for the date, or the map is not forced and the store's strategy
     * is anything but ASSEMBLE. Otherwise it returns the chart's per-store map.
     */
    private static ProductsMap getPreparedAssemblyChartMap(Date date, Store store, Product product, boolean forceRecursive) {
        final PreparedAssemblyChart preparedAssemblyChart = PreparedAssemblyChartTable.getInstance().getByDate(product, date);
        final ProductsMap actualProducts;
        if (preparedAssemblyChart == null || (!forceRecursive && preparedAssemblyChart.getWriteoffStrategyFor(store) != ProductWriteoffStrategy.ASSEMBLE)) {
            actualProducts = ProductsMap.newDirectWriteoff(product);
        } else {
            actualProducts = preparedAssemblyChart.getProductsMap(store);
        }
        return actualProducts;
    }

    /**
     * Prints the common part first, then whether the calculation mode changed, then one block per
     * product size present in the diff. A size missing on one side is shown as an empty map.
     */
    private void logDiff(ProductsMap actual, ProductsMap expected, ProductsMap.Diff diff) {
        logDiff(actual.getCommon(), expected.getCommon(), diff.getCommon());
        output.printf(
                "\tCalculation mode %s: %s -> %s%n",
                diff.isModeChanged() ? "changed" : "not changed",
                diff.getOldMode(),
                diff.getNewMode()
        );
        for (Map.Entry<ProductSize, AmountMap.Diff<Product, BigDecimal>> entry : diff.getSpecific().entrySet()) {
            output.printf("\tFor size %s:%n", entry.getKey().getName());
            logDiff(
                    actual.getSpecific().getOrDefault(entry.getKey(), AmountMap.empty()),
                    expected.getSpecific().getOrDefault(entry.getKey(), AmountMap.empty()),
                    entry.getValue()
            );
        }
    }

    /**
     * Prints both full maps, then three groups: the deleted items with their expected amounts, the
     * changed items with expected and actual amounts, and the added items with their actual
     * amounts.
     */
    private void logDiff(AmountMap<Product, BigDecimal> actualProducts, AmountMap<Product, BigDecimal> expectedProducts, AmountMap.Diff<Product, BigDecimal> diff) {
        output.printf("\tExpected: %s%n", expectedProducts.getAmounts());
        output.printf("\tActual: %s%n", actualProducts.getAmounts());
        if (!diff.getDeletedItems().isEmpty()) {
            output.printf("\tMissed items: %s%n", expectedProducts.getAmounts(diff.getDeletedItems()));
        }
        if (!diff.getChangedItems().isEmpty()) {
            output.printf("\tItems with wrong amount: ");
            final Set<Product> changedItems = diff.getChangedItems().getKeys();
            for (Product changedProduct : changedItems) {
                output.printf("%s (exp:%s, was:%s)",
                        changedProduct.getName(),
                        expectedProducts.getAmount(changedProduct),
                        actualProducts.getAmount(changedProduct)
                );
            }
            output.println();
        }
        if (!diff.getAddedItems().isEmpty()) {
            output.printf("\tWrong items: %s%n", actualProducts.getAmounts(diff.getAddedItems().getKeys()));
        }
    }

    /**
     * Builds the expected map from scratch. Because && binds tighter than ||, the condition reads:
     * no assembly chart, or a DIRECT strategy that is not forced. Otherwise a new
     * PreparedAssemblyChart is created from the chart's size strategy, and build is called before
     * its map is read.
     */
    private static ProductsMap computeAmountsRecursive(Date date, Store store, Product product, boolean forceRecursive) {
        final AssemblyChart assemblyChart = AssemblyChartTable.getInstance().getByDate(product, date);
        final ProductWriteoffStrategy strategy = assemblyChart != null ? assemblyChart.getWriteoffStrategyFor(store) : ProductWriteoffStrategy.DIRECT;

        if (assemblyChart == null || strategy == ProductWriteoffStrategy.DIRECT && !forceRecursive) {
            return ProductsMap.newDirectWriteoff(product);
        } else {
            final PreparedAssemblyChart chart = new PreparedAssemblyChart(product, date, assemblyChart.getProductSizeAssemblyStrategy());
            chart.build();
            return chart.getProductsMap(store);
        }
    }

    /**
     * In a chain edition, returns the first non-deleted store of the given department. In any
     * other edition the department is ignored and the first non-deleted store is returned. Returns
     * null when no store matches.
     */
    @Nullable
    private static Store getStoreByDepartment(DepartmentEntity departmentEntity) {
        for (Store s : RestoServiceLocator.get(EntityManager.class).getAllNotDeletedCopy(Store.class)) {
            if (!Objects.equals(s.getDepartment(), departmentEntity) && EditionManager.getInstance().current().isChain()) {
                continue;
            }
            return s;
        }
        return null;
    }

    /**
     * Maps each product that has assembly charts to itself and to the items of all its charts
     * across all periods, then closes the relation transitively. Example: A uses B and B uses C
     * gives A to A and B, and B to B and C; the closure adds C to A.
     */
    public static Multimap<Product, Product> getDeepAssemblyChartDependencies() {
        final Multimap<Product, Product> chartDependencies = HashMultimap.create();
        for (Product chartProduct : AssemblyChartTable.getInstance().getAllKeys()) {
            for (AssemblyChart chart : AssemblyChartTable.getInstance().getAll(chartProduct)) {
                // складываем в зависимости продукта в точности базовую карту + все вложенные
                chartDependencies.put(chartProduct, chartProduct);
                for (AssemblyChartItem item : chart.getItems()) {
                    chartDependencies.put(chartProduct, item.getProduct());
                }
            }
        }
        computeDeepDependencies(chartDependencies);
        return chartDependencies;
    }

    /**
     * Reverse relation: each item product maps to the chart products that use it, and each chart
     * product maps to itself. An item with no chart of its own does not map to itself. Example: A
     * uses B and B uses C gives C to B, and B to A and B, so after closure C maps to A and B.
     */
    public static Multimap<Product, Product> getInversedDeepAssemblyChartDependencies() {
        final Multimap<Product, Product> chartDependencies = HashMultimap.create();
        for (Product chartProduct : AssemblyChartTable.getInstance().getAllKeys()) {
            for (AssemblyChart chart : AssemblyChartTable.getInstance().getAll(chartProduct)) {
                // складываем обратные зависимости: базовая карта + для каждого вложенного продукта его базовая карта
                chartDependencies.put(chartProduct, chartProduct);
                for (AssemblyChartItem item : chart.getItems()) {
                    chartDependencies.put(item.getProduct(), chartProduct);
                }
            }
        }
        computeDeepDependencies(chartDependencies);
        return chartDependencies;
    }

    /**
     * Transitive closure by repetition: each pass adds to every product the sets of its current
     * dependencies, and the loop ends after a pass where no putAll added anything. putAll only
     * targets keys already present, so the key set does not grow. HashMultimap keeps each pair
     * once, so cycles in charts still let the loop end.
     */
    private static void computeDeepDependencies(Multimap<Product, Product> chartDependencies) {
        boolean changed;
        do {
            changed = false;
            for (Product product : chartDependencies.keySet()) {
                // копируем, тк putAll модифицирует коллекцию, по которой идёт итерация
                Collection<Product> dependentProducts = Lists.newArrayList(chartDependencies.get(product));
                for (Product dependentProduct : dependentProducts) {
                    changed |= chartDependencies.putAll(product, chartDependencies.get(dependentProduct));
                }
            }
        } while (changed);
    }

}

/*
 * Keeps each product's assembly charts in a date-indexed TimeTable and reacts when a chart
 * changes. isRecomputeNeeded compares the new and old chart on the fields that affect write-off.
 * computeFull first rejects a chart that, through its component products, would contain its own
 * product within the affected dates. It then recomputes the prepared chart of the product and,
 * recursively, of every chart that uses it. getNotNullChartForWriteoff supplies a direct-write-off
 * placeholder when no chart covers a date.
 */
package resto.back.store;

import com.google.common.base.Joiner;
import com.google.common.base.Objects;

import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Stack;

import org.jetbrains.annotations.Nullable;

import resto.RestoException;
import resto.back.store.dao.AssemblyChartDao;
import resto.back.store.recompute.PreparedAssemblyChartTable;
import resto.back.store.recompute.ProductSizeAssemblyStrategy;
import resto.back.store.recompute.StoreSessionAccessor;
import resto.back.timetable.TimeTable;
import resto.back.timetable.TimeTableItemDao;
import resto.core.RestoServiceLocator;
import resto.db.EntityManager;
import resto.db.Guid;
import resto.index.IntervalCriteria;
import resto.utils.DateInterval;
import resto.utils.DateUtils;
import resto.utils.DecimalUtils;
import resto.utils.log4j.RestoLogger;

public class AssemblyChartTable extends TimeTable<Product, AssemblyChart> {
    private static final RestoLogger LOG = RestoLogger.getLogger();

    public AssemblyChartTable(TimeTableItemDao<Product, AssemblyChart> itemDao) {
        super(itemDao);
    }
    
    /**
     * Создает фейковую технологическую карту с прямым списанием. Правда если найдется настоящая, то она и вернется
     */
    public AssemblyChart getNotNullChartForWriteoff(Product product, Date date) {
        AssemblyChart chart = getChart(product, date);
        if (chart == null) {
            chart = new AssemblyChart(Guid.next(), DateUtils.MIN_DATE, product, ProductSizeAssemblyStrategy.COMMON);
            chart.setWriteoffStrategy(ProductWriteoffStrategy.DIRECT);
        }
        return chart;
    }

    @Nullable
    public AssemblyChart getChart(Product product, Date date) {
        return super.getByDate(product, date);
    }

    @Override
    public void beforeSave(AssemblyChart assemblyChart) {
        super.beforeSave(assemblyChart);
        RestoServiceLocator.get(StoreSessionAccessor.class).get();
        assemblyChart.beforeSave();
    }

    @Override
    protected boolean isRecomputeNeeded(
        @Nullable AssemblyChart newChart,
        @Nullable AssemblyChart oldChart) {
        // The same reference, including both being null, means nothing changed.
        if (newChart == oldChart) {
            return false;
        }
        // Adding or removing a chart always needs recomputation.
        if (newChart == null || oldChart == null) {
            return true;
        }
        
        // Only the direct write-off specification, strategy, assembled amount, version
        // compatibility and items are compared; a change elsewhere returns false.
        if (!Objects.equal(newChart.getDirectWriteoffStoreSpecification(), oldChart.getDirectWriteoffStoreSpecification())) {
            return true;
        }
        if (!Objects.equal(newChart.getWriteoffStrategy(), oldChart.getWriteoffStrategy())) {
            return true;
        }

        if (!DecimalUtils.areEqual(newChart.getAssembledAmount(), oldChart.getAssembledAmount())) {
            return true;
        }

        if (!Objects.equal(newChart.getVersionCompatibility(), oldChart.getVersionCompatibility())) {
            return true;
        }

        List<AssemblyChartItem> newItems = newChart.getItems();
        List<AssemblyChartItem> oldItems = oldChart.getItems();
        // Items are compared by position, so reordering the same items counts as a change; item
        // products are compared by reference.
        if (newItems.size() != oldItems.size()) {
            return true;
        }
        for (int i = 0; i < oldItems.size(); i++) {
            AssemblyChartItem oldItem = oldItems.get(i);
            AssemblyChartItem newItem = newItems.get(i);
            if (oldItem.getProduct() != newItem.getProduct()) {
                return true;
            }
            if (!DecimalUtils.areEqual(newItem.getAmountIn(), oldItem.getAmountIn())) {
                return true;
            }

            if (!Objects.equal(newItem.getDepartmentPredicate(), oldItem.getDepartmentPredicate())) {
                return true;
            }
        }
        return false;
    }


    /**
     * The walk starts with the chart's own product in the set. A stored chart may not change its
     * product. When the new interval ends exactly where the stored chart begins, the end is moved
     * to the stored chart's end so those dates are checked too.
     */
    private AssemblyChartSaveResult circularReferenceCheck(AssemblyChart chart, Date dateFrom, Date dateTo) {
        // Проверяем наличие цикла у всей цепочки карт, производных производимого данным
        // чартом, на пересечении интервалов

        HashSet<Product> circularCheckSet = new HashSet<Product>();
        circularCheckSet.add(chart.getProduct());

        EntityManager em = RestoServiceLocator.get(EntityManager.class);
        AssemblyChart savedChart = em.get(AssemblyChart.class, chart.getId());

        if (savedChart != null) {

            if (savedChart.getProduct() != chart.getProduct()) {
                throw RestoException.format("Cannot change product for assembly chart: %s", savedChart);
            }

            // Если новый интервал заканчивается там, где начинается сохраненная карта,
            // проверяем до конца интервала сохраненной карты

            if (DateUtils.areEqual(dateTo, savedChart.getDateFrom())) {
                dateTo = savedChart.getDateTo();
            }
        }

        final DateInterval dateInterval = new DateInterval(dateFrom, dateTo);
        return circularReferenceCheckInternal(chart, dateInterval, circularCheckSet);
    }

    /**
     * Depth-first walk over component products; circularCheckSet holds the products on the current
     * path only. Each component is added before descending and removed after all its overlapping
     * charts pass, so a product reached by two branches is not a cycle. Example: A uses B and B's
     * chart uses A; checking B's items finds A in the set and returns cyclicReference(B, A), and
     * the A level then appends A to the cycle.
     */
    private AssemblyChartSaveResult circularReferenceCheckInternal(
        AssemblyChart chart,
        DateInterval dateInterval,
        HashSet<Product> circularCheckSet)
    {
        for (AssemblyChartItem item : chart.getItems()) {

            final Product innerProduct = item.getProduct();

            // A component equal to the chart's own product is reported as a self reference, not a
            // cycle.
            if (innerProduct == chart.getProduct()) {
                LOG.warn.format("Assembly chart self reference: %s", innerProduct);
                return AssemblyChartSaveResult.SELF_REFERENCE;
            }

            if (circularCheckSet.contains(innerProduct)) {
                // Цикл.
                LOG.warn.format("Assembly chart cyclic reference: %s", circularCheckSet);

                return AssemblyChartSaveResult.cyclicReference(chart.getProduct(), innerProduct);
            }

            circularCheckSet.add(innerProduct);
            Collection<AssemblyChart> charts = getAllByIntersection(
                innerProduct,
                dateInterval.getDateFrom(),
                dateInterval.getDateTo()
            );
            for (AssemblyChart innerChart : charts) {
                // Each inner chart is checked only over its overlap with the current interval, so
                // the interval narrows at every level.
                final DateInterval interval = DateInterval.intersect(innerChart.getDateInterval(), dateInterval);
                if (interval == null) {
                    continue;
                }
                final AssemblyChartSaveResult result = circularReferenceCheckInternal(
                    innerChart, interval, circularCheckSet
                );
                if (result.getStatus() != AssemblyChartSaveStatus.OK) {
                    result.addCycleItem(chart.getProduct());
                    return result;
                }
            }

            circularCheckSet.remove(innerProduct);
        }

        return AssemblyChartSaveResult.OK;
    }


    /**
     * Проверяет цикличность и пересчитывает подготовленные карты для продукта и всех карт, которые его содержат
     */
    @Override
    protected void computeFull(
        Product key,
        Date dateFrom,
        Date dateTo,
        @Nullable AssemblyChart item)
    {
        // The cycle check runs only when a chart is given.
        if (item != null) {
            circularReferenceCheck(item, dateFrom, dateTo).assertOK();
        }
        final DateInterval dateInterval = new DateInterval(dateFrom, dateTo);
        // A given chart must overlap the requested dates. For example, a request for days 1–10 and
        // a chart starting on day 20 give a null intersection and an exception naming both
        // intervals.
        final DateInterval itemInterval = item != null ? DateInterval.intersect(dateInterval, item.getDateInterval()) : dateInterval;
        if (null == itemInterval) {
            throw RestoException.format(
                "Invalid item dates. Expected: %s Actual: %s",
                dateInterval, item.getDateInterval()
            );
        }
        // The full requested interval is passed on, because computeRecursive narrows it to the
        // chart's dates itself.
        computeRecursive(key, dateInterval, item, new Stack<Product>());
    }

    /**
     * Пересчитывает подготовленную карту продукта и рекурсивно карты, в которые он входит
     * @param product производимый продукт
     */
    private static void computeRecursive(Product product, DateInterval dateInterval,
                                         @Nullable AssemblyChart assemblyChart,
                                         Stack<Product> path) {
        if (path.contains(product)) {
            LOG.warn.format("Circular reference in assembly charts: %s => (!) %s",
                    Joiner.on("->").join(path), product);
            return;
        }
        path.push(product);

        final DateInterval itemInterval =
            assemblyChart != null ? DateInterval.intersect(dateInterval, assemblyChart.getDateInterval()) : dateInterval;
        PreparedAssemblyChartTable.getInstance().recomputePrepared(
            product, assemblyChart, itemInterval.getDateFrom(), itemInterval.getDateTo()
        );

        final IntervalCriteria<Date> dateCriteria =
            IntervalCriteria.betweenIncludingLower(itemInterval.getDateFrom(), itemInterval.getDateTo());

        final AssemblyChartDao assemblyChartDao = RestoServiceLocator.get(AssemblyChartDao.class);
        final Collection<AssemblyChart> containedAssemblyCharts = assemblyChartDao.searchByContainedProduct(dateCriteria, product);
        for (AssemblyChart chart : containedAssemblyCharts) {
            computeRecursive(chart.getProduct(), itemInterval, chart, path);
        }

        // The product is popped once all containing charts are done, so sibling branches see only
        // their own path.
        path.pop();
    }

    public static AssemblyChartTable getInstance() {
        return RestoServiceLocator.get(AssemblyChartTable.class);
    }
}

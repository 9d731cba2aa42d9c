/*
 * Builds, per product, a list of assembly chart trees, one for each chart that
 * getAllByIntersection returns for the start date with a null end. Charts are loaded either all at
 * once into cacheFiltered or per product. In both cases they are filtered for the department and
 * sorted with the timetable date comparator. Before each root chart is built, the shared field
 * treeDate is set to that chart's start date, or to currentDate if the chart starts no later.
 * appendChildNodes then reads nested charts for that date. Because treeDate changes per root, one
 * instance must build only one tree at a time.
 */
package resto.back.store;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.back.timetable.TimeTable;
import resto.chain.corporation.DepartmentEntity;

/**
 * Строит деревья технологических карт, действующих на дату и начинающих действовать позже:
 * по дереву на каждую такую карту продукта. Вложенные карты берутся на дату начала действия корневой карты
 * (но не раньше исходной даты).
 */
public class AssemblyChartsTreeWithFutureRecursiveBuilder
        extends AssemblyChartsTreeAbstractRecursiveBuilder<List<AssemblyChart>, Collection<AssemblyChartsTree>> {

    /** Дата, на которую берутся вложенные карты строящегося дерева */
    @NotNull
    private Date treeDate;

    public AssemblyChartsTreeWithFutureRecursiveBuilder(@NotNull Date dateFrom, @Nullable DepartmentEntity department) {
        super(dateFrom, department);
        // Starts at the initial date, so any child lookup made before a root chart is processed
        // uses currentDate.
        this.treeDate = currentDate;
    }

    @Override
    protected void populateCacheWithAllProducts() {
        for (AssemblyChart chart : AssemblyChartTable.getInstance().getAllByIntersection(currentDate, null)) {
            // Groups charts by product, creating each product's list the first time that product
            // appears.
            cacheFiltered.computeIfAbsent(chart.getProduct(), product -> new ArrayList<>()).add(filterForDepartment(chart));
        }
        // Sorts every product's list afterwards with the same comparator loadAssemblyChart uses,
        // so both loading paths give the same order.
        cacheFiltered.values().forEach(charts -> charts.sort(TimeTable.TIME_TABLE_ITEM_SAME_KEY_BY_DATE_COMPARATOR));
    }

    @NotNull
    @Override
    protected Map<Product, Collection<AssemblyChartsTree>> buildRecursiveByProductsInternal(@NotNull Collection<Product> sourceProducts) {
        final Map<Product, Collection<AssemblyChartsTree>> result = new HashMap<>();
        for (Product product : sourceProducts) {
            final List<AssemblyChart> charts = getOrLoadAssemblyChart(product);
            // Null or empty lists are skipped, so products without charts are absent from the
            // result.
            if (charts == null || charts.isEmpty()) {
                continue;
            }
            final List<AssemblyChartsTree> trees = new ArrayList<>(charts.size());
            for (AssemblyChart chart : charts) {
                // Must be set before buildRecursiveByChart, because appendChildNodes reads it
                // during the recursion. Example: with currentDate on the 1st, a chart starting on
                // the 10th sets treeDate to the 10th. A chart starting on the 1st, earlier, or
                // with a null start sets it to currentDate.
                treeDate = chart.getDateFrom() != null && chart.getDateFrom().after(currentDate) ? chart.getDateFrom() : currentDate;
                trees.add(new AssemblyChartsTree(buildRecursiveByChart(chart)));
            }
            result.put(product, trees);
        }
        return result;
    }

    @Override
    protected void appendChildNodes(@NotNull AssemblyChartNode assemblyChartNode, @NotNull AssemblyChartItem item) {
        // Nested charts are looked up directly in AssemblyChartTable on treeDate, not through the
        // cache, which holds whole per-product lists rather than one chart per date.
        final AssemblyChart chart = AssemblyChartTable.getInstance().getChart(item.getProduct(), treeDate);
        if (chart != null) {
            assemblyChartNode.getNodes().add(buildRecursiveInternal(filterForDepartment(chart)));
        }
    }

    @Nullable
    @Override
    protected List<AssemblyChart> loadAssemblyChart(@NotNull Product product) {
        final List<AssemblyChart> charts = new ArrayList<>();
        // Runs the same query as populateCacheWithAllProducts but for one product; the returned
        // list is never null, though it may be empty.
        for (AssemblyChart chart : AssemblyChartTable.getInstance().getAllByIntersection(product, currentDate, null)) {
            charts.add(filterForDepartment(chart));
        }
        charts.sort(TimeTable.TIME_TABLE_ITEM_SAME_KEY_BY_DATE_COMPARATOR);
        return charts;
    }
}

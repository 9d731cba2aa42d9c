/*
 * Builds one assembly chart tree per product for a single date. Each chart is reduced for the
 * given department through filterForDepartment. Charts come from AssemblyChartTable, either all at
 * once for the date into cacheFiltered or per product through loadAssemblyChart, and both paths
 * are read via getOrLoadAssemblyChart. Child nodes are added recursively for each item whose
 * product has its own chart on that date.
 */
package resto.back.store;

import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.chain.corporation.DepartmentEntity;

/**
 * Строит деревья технологических карт, действующих на одну дату.
 */
public class AssemblyChartsTreeDayRecursiveBuilder extends AssemblyChartsTreeAbstractRecursiveBuilder<AssemblyChart, AssemblyChartsTree> {

    public AssemblyChartsTreeDayRecursiveBuilder(@NotNull Date currentDate, @Nullable DepartmentEntity department) {
        super(currentDate, department);
    }

    @Override
    protected void populateCacheWithAllProducts() {
        for (Map.Entry<Product, AssemblyChart> entry : AssemblyChartTable.getInstance().getAllByDate(currentDate).entrySet()) {
            // Puts every product that has a chart on currentDate into the cache, keyed by product,
            // with the chart already filtered for the department.
            cacheFiltered.put(entry.getKey(), filterForDepartment(entry.getValue()));
        }
    }

    /**
     * Дерево строится для каждого продукта, у которого есть карта на дату; продукты без карты в результат не попадают.
     */
    @NotNull
    @Override
    protected Map<Product, AssemblyChartsTree> buildRecursiveByProductsInternal(@NotNull Collection<Product> sourceProducts) {
        final Map<Product, AssemblyChartsTree> result = new HashMap<>();
        for (Product product : sourceProducts) {
            final AssemblyChart chart = getOrLoadAssemblyChart(product);
            // Products with no chart on the date are skipped, so the result can have fewer entries
            // than the input; empty input gives an empty map.
            if (chart != null) {
                result.put(product, new AssemblyChartsTree(buildRecursiveByChart(chart)));
            }
        }
        return result;
    }

    @Override
    protected void appendChildNodes(@NotNull AssemblyChartNode assemblyChartNode, @NotNull AssemblyChartItem item) {
        // An ingredient without its own chart on the date stays a leaf, so no child node is added.
        final AssemblyChart chart = getOrLoadAssemblyChart(item.getProduct());
        if (chart != null) {
            assemblyChartNode.getNodes().add(buildRecursiveInternal(chart));
        }
    }

    @Nullable
    @Override
    protected AssemblyChart loadAssemblyChart(@NotNull Product product) {
        final AssemblyChart chart = AssemblyChartTable.getInstance().getChart(product, currentDate);
        // A missing chart gives null without filtering; a found chart is filtered for the
        // department before it is returned.
        return chart == null ? null : filterForDepartment(chart);
    }
}

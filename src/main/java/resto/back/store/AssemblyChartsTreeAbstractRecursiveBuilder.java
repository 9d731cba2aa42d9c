package resto.back.store;

import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.chain.corporation.DepartmentEntity;
import resto.core.EntityUtil;
import resto.core.RestoServiceLocator;
import resto.db.EntityManager;
import resto.db.Guid;
import resto.db.XMLConverter;
import resto.utils.DateUtils;

/**
 * Abstract class for building tree of assembly charts. 
 *
 * @param <T> object that is considered as assembly chart. In some cases it could be not "AssemblyChart" but something else (like "AssemblyWriteoffItem")
 * @param <K> result
 */
public abstract class AssemblyChartsTreeAbstractRecursiveBuilder<T, K> {

    /**
     * Current date to use in chart filtration 
     */
    @NotNull
    protected final Date currentDate;
    
    /**
     * If not null - assembly charts are filtered for this department
     */
    @Nullable
    protected final DepartmentEntity department;
    
    /**
     * Filtered assembly charts
     */
    protected final Map<Product, T> cacheFiltered = new HashMap<Product, T>();
    
    /**
     * Contains all products that were already processed
     * */
    protected Set<Product> processedProducts = new HashSet<Product>();
    
    protected AssemblyChartsTreeAbstractRecursiveBuilder(
            @NotNull final Date currentDate,
            @Nullable final DepartmentEntity department) {
        // The date is copied so later changes to the caller's Date object do not alter the
        // filtration date of this builder.
        this.currentDate = DateUtils.copyDate(currentDate);
        this.department = department;
    }
    
    /**
     * Separate method that populates cache. Called from {@link #buildRecursiveByProducts(Collection)} when no products are given.
     */
    protected abstract void populateCacheWithAllProducts();
    
    /**
     * Result build. Appends chart node for each product in <code>sourceProducts</code>.
     * 
     * If argument <code>sourceProducts</code> is <code>null</code> then {@link #populateCacheWithAllProducts()} will be called.
     * 
     * @param sourceProducts
     * @return node for every product from <code>sourceProducts</code>
     */
    @NotNull
    public Map<Product, K> buildRecursiveByProducts(@Nullable Collection<Product> sourceProducts) {
        // Null means "all products": the cache is filled first and its keys become the source, so
        // results follow whatever populateCacheWithAllProducts put there.
        if (sourceProducts == null) {
            populateCacheWithAllProducts();
            sourceProducts = cacheFiltered.keySet();
        }
        
        return buildRecursiveByProductsInternal(sourceProducts);
    }
    
    /**
     * Internal method for {@link #buildRecursiveByProducts(Collection)}
     * @param sourceProducts - source
     * @return built charts for source products
     */
    @NotNull
    protected Map<Product, K> buildRecursiveByProductsInternal(@NotNull Collection<Product> sourceProducts) {
        // The base version builds nothing and returns an empty map; subclasses supply the real
        // result.
        return new HashMap<Product, K>();
    }
    
    /**
     * Result build. Builds tree for chart <code>rootChart</code>.
     * 
     * @param rootChart
     * @return root node of built tree
     */
    @NotNull
    public AssemblyChartNode buildRecursiveByChart(@NotNull final AssemblyChart rootChart) {
        // Clearing here makes each call start fresh; without it products seen in an earlier tree
        // would be silently skipped in the next one.
        processedProducts.clear();
        return buildRecursiveInternal(rootChart);
    }
    
    /**
     * Internal method for {@link #buildRecursiveByChart(AssemblyChart)}
     * @param chart - source
     * @return built tree for source chart <code>chart</code>
     */
    @NotNull
    protected AssemblyChartNode buildRecursiveInternal(@NotNull final AssemblyChart chart) {
        final AssemblyChartNode node = new AssemblyChartNode(chart);

        final Collection<AssemblyChartItem> children = department == null ? chart.getItems() : chart.getItemsForDepartmentOrBaseItems(department);
        for (final AssemblyChartItem item : children) {
            // A product that appears twice anywhere in the tree is expanded only the first time,
            // which also stops endless recursion on cyclic charts.
            if (processedProducts.contains(item.getProduct())) {
                continue;
            }
            processedProducts.add(item.getProduct());
            // Only products that may have charts are expanded; others are still marked as
            // processed.
            if (item.getProduct().mayHaveAssemblyCharts()) {
                appendChildNodes(node, item);
            }
        }
        
        return node;
    }
    
    /**
     * Appends child nodes for <code>node</code> with respect of owner item <code>item</code>.
     * <code>node</code> could have multiple items inside.
     * 
     * @param assemblyChartNode
     * @param item - owner of chart that may have child chart nodes appended to argument <code>node</code>
     */
    protected abstract void appendChildNodes(@NotNull AssemblyChartNode assemblyChartNode, @NotNull AssemblyChartItem item);
    
    /**
     * Get existing or load assembly chart for <code>product</code>
     * 
     * @param product
     * @return loaded chart (or null if not found) for product
     */
    @Nullable
    protected T getOrLoadAssemblyChart(@NotNull final Product product) {
        T chart = cacheFiltered.get(product);
        // A cache miss falls back to loading, but the loaded chart is not put into the cache, so
        // repeated misses load again.
        if (chart == null) {
            chart = loadAssemblyChart(product);
        }
        return chart;
    }
    
    /**
     * Tries to load assembly chart for <code>product</code>
     * 
     * @param product
     * @return loaded chart (or null if not found) for product
     */
    @Nullable
    protected T loadAssemblyChart(@NotNull Product product) {
        return null;
    }
    
    /**
     * If department {@link #department} is not null - filter chart for department.
     * 
     * @param chart
     * @return filtered (by this.department) chart
     */
    @NotNull
    protected AssemblyChart filterForDepartment(@NotNull final AssemblyChart chart) {
        final Collection<AssemblyChartItem> children = department == null ? chart.getItems() : chart.getItemsForDepartmentOrBaseItems(department);

        // Items are removed only when the department filter actually dropped some; otherwise the
        // chart is returned as is.
        if (children.size() < chart.getModifiableItems().size()) {
            // техкарта, находящаяся в EntityManager, копируется перед удалением из неё позиций
            final AssemblyChart filtered =
                RestoServiceLocator.get(EntityManager.class).contains(chart)
                ? XMLConverter.INSTANCE.deepClone(chart, false)
                : chart;
            // Ids are collected into a set so the removal pass below checks membership in constant
            // time per item.
            final Set<Guid> childrenIds = new HashSet<Guid>(EntityUtil.getEntitiesIds(children));
            // This mutates the item list of the passed chart itself when it is not held by the
            // EntityManager.
            filtered.getModifiableItems().removeIf((final AssemblyChartItem assemblyChartItem) -> !childrenIds.contains(assemblyChartItem.getId()));
            return filtered;
        }
        
        return chart;
    }
}

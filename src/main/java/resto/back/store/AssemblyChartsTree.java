package resto.back.store;

import com.google.common.collect.Lists;

import java.util.Collection;
import java.util.List;

import org.jetbrains.annotations.Nullable;

import resto.chain.corporation.DepartmentEntity;
import resto.db.DataClass;

/**
 * Дерево технологических карт
 */

@DataClass
public class AssemblyChartsTree {

    /**
     * Корневой узел дерева
     */
    private AssemblyChartNode root = null;

    public AssemblyChartsTree(AssemblyChartNode root) {
        this.root = root;
    }

    protected AssemblyChartsTree() {
    }

    public AssemblyChartNode getRoot() {
        return root;
    }

    public void setRoot(AssemblyChartNode root) {
        this.root = root;
    }

    /**
     * Возвращает список всех продуктов, которые так или иначе являются основой технологических цепочек рекурсивно до упора.
     * Продукты могут повторяться
     */
    public Collection<Product> getAllProductsRecursive() {
        return getAllProducts(getRoot(), null);
    }

    /**
     * Возвращает список всех продуктов, которые так или иначе являются основой технологических цепочек рекурсивно до упора.
     * Продукты могут повторяться.
     * Если department не null, берутся позиции карт для этого подразделения или базовые позиции
     */
    public Collection<Product> getAllProducts(AssemblyChartNode node, @Nullable DepartmentEntity department) {
        List<Product> products;
        // With a department, its own items or the base items replace the full list; the cast
        // assumes a List is returned.
        final List<AssemblyChartItem> itemList =
            department == null ? node.getChart().getItems() : (List<AssemblyChartItem>) node.getChart().getItemsForDepartmentOrBaseItems(department);
        products = Lists.newArrayList(Lists.transform(itemList, AssemblyChartItem.ITEM_PRODUCT_FUNCTION));
        // Children are added after the node's own items, depth first, so duplicates across levels
        // are kept.
        for (AssemblyChartNode child : node.getNodes()) {
            products.addAll(getAllProducts(child, department));
        }
        return products;
    }


}

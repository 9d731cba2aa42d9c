package resto.back.store;

import java.util.Collection;
import java.util.Date;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.back.store.dao.AssemblyChartDao;
import resto.chain.corporation.DepartmentEntity;
import resto.core.RestoServiceLocator;
import resto.index.IntervalCriteria;
import resto.utils.DateUtils;

/**
 * Класс для рекурсивного заполнения дерева {@link AssemblyChartItemNode AssemblyChartItemNode}
 */
public class AssemblyChartItemTreeRecursiveBuilder {

    // дата, на которую ищутся технологические карты
    @NotNull
    private final Date date;
    // отделы для фильтрации, null если не используется
    @Nullable
    private final Set<DepartmentEntity> departments;

    /**
     * The date is copied so that later changes to the caller's Date do not shift the search.
     */
    public AssemblyChartItemTreeRecursiveBuilder(@NotNull Date date,
                                                 @Nullable Set<DepartmentEntity> departments) {
        this.date = DateUtils.copyDateNotNull(date);

        // A null set means no department filtering, while an empty set filters out every chart.
        this.departments = departments;
    }

    /**
     * Действие: рекурсивное заполнение дерева просеивания/производной технологической карты.
     * Алгоритм работы: рекурсия (рекурсивное заполнение дочерних карт-узлов).
     */
    public void fillAssemblyChartItemNodeRecursive(AssemblyChartItemNode node) {
        // A null root is ignored; no tree is built.
        if (node == null)
            return;

        // заполнять начинаем с корневого продукта
        fillAssemblyChartItemNodeRecursiveInternal(node.getNodeProduct(), node);
    }

    // Функция в рекурсии
    // Действие: заполнить внутренне узлы дерева просеивания
    // Алгоритм: рекурсия вглубь
    private void fillAssemblyChartItemNodeRecursiveInternal(Product productToFind, AssemblyChartItemNode node) {
        // The DAO is looked up on every recursive call.
        AssemblyChartDao chartDao = RestoServiceLocator.get(AssemblyChartDao.class);

        // поиск всех технологических карт, учавствующих в формировании текущего полуфабриката
        Collection<AssemblyChart> assemblyCharts = chartDao.searchByContainedProduct(IntervalCriteria.point(date), productToFind);
        for (AssemblyChart chart : assemblyCharts) {
            Product chartProduct = chart.getProduct();
            // фильтрация по отделу...
            if ((departments != null && departments.stream().noneMatch(d -> chartProduct.isVisibleFor(d)))) {
                continue;
            }

            // цикл поиска компонентных строк/компонентных операций
            for (AssemblyChartItem item : chart.getItems()) {
                // удаленные products не учитываем
                if (chartProduct.isDeleted() && !item.getProduct().isDeleted())
                    continue;

                // фильтр продуктов одновременно со фильтрацией по отделу...
                if (!item.getProduct().equals(productToFind) ||
                        (departments != null
                                && !departments.stream().anyMatch(d -> item.getDepartmentPredicate().isSatisfiedBy(d)))) {
                    // Keeps only rows for the product being searched that some given department is
                    // allowed to use.
                    continue;
                }

                // нашли узел дерева просеивания/производной карты
                AssemblyChartItem chartItem = item;
                // The row is added to the node being filled, not to the child node created below.
                node.getNodeItems().add(chartItem);
            }

            // идем вглубь
            // если продукт карты обладает технологической картой
            if (chartProduct.mayHaveAssemblyCharts()) {
                // создадим дочерний узел для текущего узла
                AssemblyChartItemNode newNode = new AssemblyChartItemNode(node, chartProduct);
                // No visited set is kept, so a cycle among charts would recurse without end; it
                // terminates only because saving rejects cycles.
                node.getNodes().add(newNode);

                // рекурсивный вызов для дочернего узла
                fillAssemblyChartItemNodeRecursiveInternal(chartProduct, newNode);
            }
        }
    }

}

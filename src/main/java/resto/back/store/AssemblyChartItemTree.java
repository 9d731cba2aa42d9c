package resto.back.store;

import resto.db.DataClass;

/**
 * Дерево всех технологических карт являющихся компонентами обрабатываемой технологической карты
 */
@DataClass
public class AssemblyChartItemTree {

    // корневой узел обрабатываемой технологической карты
    // продукт узла = продукт корневой технологической карты
    private AssemblyChartItemNode root = null;

    /**
     * Конструктор по умолчанию
     */
    protected AssemblyChartItemTree() {
    }

    /**
     * Основной конструктор
     *
     * @param root  корневой узел обрабатываемой технологической карты
     */
    public AssemblyChartItemTree(AssemblyChartItemNode root) {
        // The root may be null, which means an empty tree.
        setRoot(root);
    }

    public AssemblyChartItemNode getRoot() {
        return root;
    }

    public void setRoot(AssemblyChartItemNode root) {
        this.root = root;
    }

}

package resto.back.store;

import java.util.ArrayList;
import java.util.List;

import org.hibernate.validator.NotNull;

import resto.db.DataClass;
import resto.db.DefaultNull;
import resto.db.Entity;
import resto.db.Guid;

/**
 * Узел дерева просеивания
 */
@DataClass
public class AssemblyChartItemNode extends Entity {

    // продукт узла в дереве просеивания
    private Product nodeProduct = null;

    // компоненты/строки (на вход) технологической карты узла - продукта дерева просеивания
    @NotNull
    private List<AssemblyChartItem> nodeItems = new ArrayList<>();

    // узел-родитель
    @DefaultNull
    private AssemblyChartItemNode parentNode = null;

    // дочерние узлы
    @NotNull
    private List<AssemblyChartItemNode> nodes = new ArrayList<>();

    /**
     * Конструктор по умолчанию
     */
    protected AssemblyChartItemNode() {
        // Every node gets a fresh id, so two nodes with the same product are still distinct
        // entities.
        super(Guid.next());
    }

    /**
     * Основной конструктор
     *
     * @param parentNode    родительский узел
     * @param nodeProduct   продукт текущего узла
     */
    public AssemblyChartItemNode(AssemblyChartItemNode parentNode, Product nodeProduct) {
        // Chains to the default constructor so the node receives a new id.
        this();
        this.parentNode = parentNode;
        this.nodeProduct = nodeProduct;
    }

    /**
     * Конструктор полного заполнения
     *
     * @param parentNode    родительский узел
     * @param nodeProduct   продукт текущего узла
     * @param nodeItems     список нижнего уровня, компоненты/строки (на вход) технологической карты
     */
    public AssemblyChartItemNode(AssemblyChartItemNode parentNode, Product nodeProduct,
                                 ArrayList<AssemblyChartItem> nodeItems) {
        // This constructor does not call this(), so no id is generated here; the list passed in is
        // stored as it is, not copied, and changes to it show through the node.
        this.parentNode = parentNode;
        this.nodeProduct = nodeProduct;
        this.nodeItems = nodeItems;
    }

    public Product getNodeProduct() {
        return nodeProduct;
    }

    public void setNodeProduct(Product nodeProduct) {
        this.nodeProduct = nodeProduct;
    }

    /**
     * Returns the live list; the tree builder appends to it directly.
     */
    public List<AssemblyChartItem> getNodeItems() {
        return nodeItems;
    }

    public void setNodeItems(List<AssemblyChartItem> nodeItems) {
        this.nodeItems = nodeItems;
    }

    public AssemblyChartItemNode getParentNode() {
        return parentNode;
    }

    public void setParentNode(AssemblyChartItemNode parentNode) {
        this.parentNode = parentNode;
    }

    /**
     * Returns the live list of child nodes; callers add children through it.
     */
    public List<AssemblyChartItemNode> getNodes() {
        return nodes;
    }

    public void setNodes(List<AssemblyChartItemNode> nodes) {
        this.nodes = nodes;
    }

}

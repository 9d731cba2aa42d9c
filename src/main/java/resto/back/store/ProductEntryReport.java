/*
 * Report data for one product at one date: its assembly chart tree plus maps from products to cost
 * prices and to price list items. The maps start empty, so an instance built by the no-argument
 * constructor returns non-null maps. The full constructor and the setters replace them with the
 * given map references, so later changes to those maps show through the getters, and a null
 * argument makes the getter return null.
 */
package resto.back.store;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import resto.chain.menu.PriceListItem;
import resto.db.ConstructorWithoutArgs;
import resto.db.DataClass;
import resto.utils.DateUtils;
import resto.utils.EvaluableDecimalValue;

@DataClass
public class ProductEntryReport {

    private Product product;

    private Date date;

    private AssemblyChartItemTree tree;

    private Map<Product, EvaluableDecimalValue> costPrices = new HashMap<>();

    private Map<Product, PriceListItem> priceListItems = new HashMap<>();

    @ConstructorWithoutArgs(publicInSharp = true)
    protected ProductEntryReport() {
    }

    public Map<Product, PriceListItem> getPriceListItems() {
        return priceListItems;
    }

    public ProductEntryReport(Product product, Date date, AssemblyChartItemTree tree,
                              Map<Product, EvaluableDecimalValue> costPrices, Map<Product, PriceListItem> priceListItems) {
        this.product = product;
        this.date = DateUtils.copyDate(date);
        this.tree = tree;
        this.costPrices = costPrices;
        this.priceListItems = priceListItems;
    }

    public void setPriceListItems(Map<Product, PriceListItem> priceListItems) {
        this.priceListItems = priceListItems;
    }

    public Map<Product, EvaluableDecimalValue> getCostPrices() {
        return costPrices;
    }

    public void setCostPrices(Map<Product, EvaluableDecimalValue> costPrices) {
        this.costPrices = costPrices;
    }

    public Product getProduct() {
        return product;
    }

    public Date getDate() {
        return date;
    }

    public AssemblyChartItemTree getTree() {
        return tree;
    }
}

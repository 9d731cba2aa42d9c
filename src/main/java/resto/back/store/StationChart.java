/*
 * Product chart tied to one product and starting at DateUtils.MIN_DATE, holding StationChartItem
 * entries and an amount; the base class edits its items through the list that getModifiableItems
 * returns.
 */
package resto.back.store;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import org.hibernate.validator.NotNull;

import resto.db.CachedEntityWithItems;
import resto.db.DataClass;
import resto.utils.DateUtils;
import resto.utils.collect.CollectionsUtil;

@DataClass
public class StationChart extends AbstractProductChart<StationChartItem>
        implements CachedEntityWithItems
{
    /**
     * Список элементов справочника цеховых технологий.
     */
    @NotNull
    protected List<StationChartItem> items;

    /**
     * Выход
     */
    @NotNull
    protected BigDecimal amount;

    /**
     * Leaves items and amount null; only the public constructor creates an empty item list.
     */
    protected StationChart() {
    }

    public StationChart(Product product, BigDecimal amount){
        super(DateUtils.MIN_DATE, product);
        this.amount = amount;
        this.items = new ArrayList<StationChartItem>();
    }

    public int getItemsCount() {
        return CollectionsUtil.tryGetSize(items);
    }

    @Override
    public StationChartItem addItem(Product product, BigDecimal amount){
        // The given amount is passed for all three amount arguments, and the current item count is
        // passed as the last argument, so the first item gets 0, the second 1, and so on in
        // insertion order.
        StationChartItem item = new StationChartItem(product, amount,  amount,  amount, getItems().size());
        addItem(item);
        return item;
    }

    @Override
    protected List<StationChartItem> getModifiableItems()
    {
        return items;
    }

    public BigDecimal getAmount() {
        return amount;
    }

    public void setAmount(BigDecimal amount) {
        this.amount = amount;
    }

}

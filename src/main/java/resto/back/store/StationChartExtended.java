/*
 * Builds an assembly chart for one product at a given amount and yield, holding
 * StationChartItemExtended rows. Each addItem overload scales the item amount by the chart factor,
 * amount times producYield, to fill the item's full amounts, and gives the item a sort weight
 * equal to the item count before it. The factor is read from the current fields on every call, so
 * later calls to setAmount or setProducYield leave items that were already added as they are.
 */
package resto.back.store;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import org.hibernate.validator.NotNull;

import resto.db.CachedEntityWithItems;
import resto.db.DataClass;
import resto.utils.DateUtils;
import resto.utils.DecimalUtils;
import resto.utils.collect.CollectionsUtil;

@DataClass
    public class StationChartExtended
    extends AbstractProductChart<StationChartItemExtended>
    implements CachedEntityWithItems {

    /**
     * Backing list handed to the superclass through getModifiableItems; the public constructor
     * starts it empty.
     */
    @NotNull
    protected List<StationChartItemExtended> items;

    @NotNull
    protected BigDecimal amount;

    @NotNull
    private BigDecimal producYield;

    protected StationChartExtended() {
        super();
    }

    /**
     * Создает карту сборки данного продукта на заданное количество.
     *
     * @param product продукт.
     * @param amount  количество.
     */
    public StationChartExtended(Product product, BigDecimal amount, BigDecimal producYield) {
        super(DateUtils.MIN_DATE, product);
        this.amount = amount;
        this.producYield = producYield;
        items = new ArrayList<>();
    }

    public int getItemsCount() {
        return CollectionsUtil.tryGetSize(items);
    }

    @Override
    public StationChartItemExtended addItem(Product product, BigDecimal amount) {
        BigDecimal fullAmount = calculateFullAmount(amount);
        // In, middle and out all get the plain amount, and all three full amounts get the scaled
        // one. The sort weight is the item count before insertion, so the first item gets 0 and
        // the next gets 1.
        var result  = new StationChartItemExtended(null, product, amount, amount, amount, fullAmount, fullAmount, fullAmount, getItems().size());
        addItem(result);
        return result;
    }

    /**
     * Same as the two-argument overload, except that chartExtended is stored as the item's
     * getRegularChart value; the other overload stores null there.
     */
    public StationChartItemExtended addItem(StationChartExtended chartExtended, Product product, BigDecimal amount) {
        BigDecimal fullAmount = calculateFullAmount(amount);
        var result  = new StationChartItemExtended(chartExtended, product, amount, amount, amount, fullAmount, fullAmount, fullAmount, getItems().size());
        addItem(result);
        return result;
    }

    /**
     * For amount 2 and producYield 0.9 the factor is 1.8, so calculateFullAmount turns an item
     * amount of 0.5 into a full amount of 0.9, before any rounding the strategy applies.
     */
    public BigDecimal getAmountAndYieldFactor() {
        return DecimalUtils.MATH_ASSEMBLY_CHART_STRATEGY.multiply(amount, producYield);
    }

    private BigDecimal calculateFullAmount(BigDecimal amount) {
        return DecimalUtils.MATH_ASSEMBLY_CHART_STRATEGY.multiply(amount, getAmountAndYieldFactor());
    }

    @Override
    protected List<StationChartItemExtended> getModifiableItems() {
        return items;
    }

    public BigDecimal getAmount() {
        return amount;
    }

    public void setAmount(BigDecimal amount) {
        this.amount = amount;
    }

    public BigDecimal getProducYield() {
        return producYield;
    }

    public void setProducYield(BigDecimal producYield) {
        this.producYield = producYield;
    }
}

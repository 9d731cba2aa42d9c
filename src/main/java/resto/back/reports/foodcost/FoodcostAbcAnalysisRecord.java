/*
 * Immutable report row for one product id, pairing two Date-keyed maps of values with three single
 * totals. All six values are fixed by the constructor and read back through getters; nothing is
 * derived or checked here.
 */
package resto.back.reports.foodcost;

import java.math.BigDecimal;
import java.util.Date;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

import resto.db.Guid;

public class FoodcostAbcAnalysisRecord {
    @NotNull
    private final Guid productId;
    @NotNull
    private final BigDecimal reentrance;
    /**
     * The map is kept by reference, not copied, so changes later made through the caller's
     * reference also show through getAmountMap.
     */
    @NotNull
    private final Map<Date, BigDecimal> amountMap;
    /**
     * Kept by reference in the same way as amountMap. The two maps are separate, and nothing here
     * requires them to share keys.
     */
    @NotNull
    private final Map<Date, BigDecimal> salesCostMap;
    @NotNull
    private final BigDecimal mainDishesProfit;
    @NotNull
    private final BigDecimal sum;

    /**
     * Assigns each argument unchanged. No value is computed from another.
     */
    public FoodcostAbcAnalysisRecord(@NotNull Guid productId, @NotNull BigDecimal reentrance, @NotNull Map<Date, BigDecimal> amountMap, @NotNull Map<Date, BigDecimal> salesCostMap, @NotNull BigDecimal mainDishesProfit, @NotNull BigDecimal sum) {
        this.productId = productId;
        this.reentrance = reentrance;
        this.amountMap = amountMap;
        this.salesCostMap = salesCostMap;
        this.mainDishesProfit = mainDishesProfit;
        this.sum = sum;
    }

    @NotNull
    public Guid getProductId() {
        return this.productId;
    }

    @NotNull
    public BigDecimal getReentrance() {
        return this.reentrance;
    }

    @NotNull
    public Map<Date, BigDecimal> getAmountMap() {
        return this.amountMap;
    }

    @NotNull
    public Map<Date, BigDecimal> getSalesCostMap() {
        return this.salesCostMap;
    }

    @NotNull
    public BigDecimal getMainDishesProfit() {
        return this.mainDishesProfit;
    }

    @NotNull
    public BigDecimal getSum() {
        return this.sum;
    }
}

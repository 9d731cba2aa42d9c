package resto.back.reports.foodcost;

import java.math.BigDecimal;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.back.store.Product;

/**
 * Immutable per-ingredient row holding an amount, a cost, a profit and an optional markup. All are
 * supplied to the constructor and returned unchanged by getters.
 */
public class FoodcostConsolidatedRecord {
    @NotNull
    private final Product ingredient;
    @NotNull
    private final BigDecimal amount;
    @NotNull
    private final BigDecimal cost;
    @NotNull
    private final BigDecimal profit;
    /**
     * Only this value may be null. It is taken as passed rather than derived from cost and profit,
     * so the caller decides when no markup applies.
     */
    @Nullable
    private final BigDecimal markup;

    public FoodcostConsolidatedRecord(@NotNull Product ingredient, @NotNull BigDecimal amount, @NotNull BigDecimal cost, @NotNull BigDecimal profit, @Nullable BigDecimal markup) {
        this.ingredient = ingredient;
        this.amount = amount;
        this.cost = cost;
        this.profit = profit;
        this.markup = markup;
    }

    @NotNull
    public Product getIngredient() {
        return this.ingredient;
    }

    @NotNull
    public BigDecimal getAmount() {
        return this.amount;
    }

    @NotNull
    public BigDecimal getCost() {
        return this.cost;
    }

    @NotNull
    public BigDecimal getProfit() {
        return this.profit;
    }

    @Nullable
    public BigDecimal getMarkup() {
        return this.markup;
    }
}

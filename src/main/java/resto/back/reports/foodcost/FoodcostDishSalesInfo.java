/*
 * Immutable value that holds one dish (a product and size key) together with its sales sum, cost
 * and amount. Ordering and equality use only the dish key and ignore the three numbers.
 */
package resto.back.reports.foodcost;

import java.math.BigDecimal;

import org.jetbrains.annotations.NotNull;

import resto.back.store.ProductSizeKey;

/**
 * Информация о количестве и сумме продаж блюда,
 * а также его себестоимости.
 */
public class FoodcostDishSalesInfo implements Comparable<FoodcostDishSalesInfo> {
    @NotNull
    private final ProductSizeKey dish;
    @NotNull
    private final BigDecimal sum;
    @NotNull
    private final BigDecimal cost;
    @NotNull
    private final BigDecimal amount;

    public FoodcostDishSalesInfo(
        @NotNull final ProductSizeKey dish,
        @NotNull final BigDecimal sum,
        @NotNull final BigDecimal cost,
        @NotNull final BigDecimal amount)
    {
        this.dish = dish;
        this.sum = sum;
        this.cost = cost;
        this.amount = amount;
    }

    @NotNull
    public ProductSizeKey getDish() {
        return dish;
    }

    @NotNull
    public BigDecimal getSum() {
        return sum;
    }

    @NotNull
    public BigDecimal getCost() {
        return cost;
    }

    @NotNull
    public BigDecimal getAmount() {
        return amount;
    }

    /**
     * The ordering compares only the product id and ignores size, so two entries for the same
     * product with different sizes compare as 0 even when equals says they differ; sorted sets or
     * maps keep only one of them.
     */
    @Override
    public int compareTo(FoodcostDishSalesInfo o) {
        return this.dish.getProduct().getId().compareTo(o.dish.getProduct().getId());
    }

    /**
     * Two entries for the same dish are equal even when their sum, cost or amount differ.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        FoodcostDishSalesInfo that = (FoodcostDishSalesInfo) o;

        return dish.equals(that.dish);
    }

    @Override
    public int hashCode() {
        // Uses only the dish key, matching equals.
        return dish.hashCode();
    }
}

/*
 * Holds one dish's row in a what-if food cost comparison: the dish key, cost, sales sum, amount,
 * ingredient quantities keyed by product, and a markup derived from sum and cost when built. The
 * last price starts as the dish product's default sale price and is the only field with a setter.
 * Getters for required fields throw IllegalStateException when their field is null, which can only
 * happen on an instance made by the no-argument constructor. Equality and hashing cover every
 * field except the ingredient map.
 */
package resto.back.reports.foodcost;

import java.math.BigDecimal;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.back.store.Product;
import resto.back.store.ProductSizeKey;
import resto.db.ConstructorWithoutArgs;
import resto.db.DataClass;
import resto.utils.DecimalUtils;

import static resto.utils.DecimalUtils.DEFAULT_DECIMAL_STRATEGY;
import static resto.utils.DecimalUtils.areEqual;

@DataClass
public class FoodcostWhatIfDishRecord {
    @NotNull
    private final ProductSizeKey dish;
    @NotNull
    @org.hibernate.validator.NotNull
    private final BigDecimal cost;
    @NotNull
    @org.hibernate.validator.NotNull
    private final BigDecimal sum;
    @NotNull
    @org.hibernate.validator.NotNull
    private final BigDecimal markup;
    @NotNull
    @org.hibernate.validator.NotNull
    private final BigDecimal amount;
    @Nullable
    private BigDecimal lastPrice;
    @NotNull
    private Map<Product, BigDecimal> ingredients;

    @ConstructorWithoutArgs
    protected FoodcostWhatIfDishRecord() {
        this.dish = null;
        this.cost = null;
        this.sum = null;
        this.markup = null;
        this.amount = null;
        this.ingredients = null;
    }

    public FoodcostWhatIfDishRecord(@NotNull ProductSizeKey dish, @NotNull BigDecimal cost, @NotNull BigDecimal sum, @NotNull BigDecimal amount, @NotNull Map<Product, BigDecimal> ingredients) {
        this.dish = dish;
        this.cost = cost;
        this.sum = sum;
        // Markup is (sum - cost) / cost through DEFAULT_DECIMAL_STRATEGY, e.g. cost 40 and sum 100
        // give 60 / 40 = 1.5; a cost equal to zero yields a markup of zero instead of dividing by
        // zero.
        this.markup = areEqual(cost, BigDecimal.ZERO) ? BigDecimal.ZERO : DEFAULT_DECIMAL_STRATEGY.divide(sum.subtract(cost), cost);
        this.amount = amount;
        // Dereferences dish here, so the dish must be non-null; the seeded price may be null if
        // the product has no default sale price.
        this.lastPrice = dish.getProduct().getDefaultSalePrice();
        this.ingredients = ingredients;
    }

    /**
     * Delegates to the main constructor, so markup and last price are derived the same way from
     * the sales info.
     */
    public FoodcostWhatIfDishRecord(@NotNull FoodcostDishSalesInfo info, @NotNull Map<Product, BigDecimal> ingredients) {
        this(info.getDish(), info.getCost(), info.getSum(), info.getAmount(), ingredients);
    }

    @NotNull
    public ProductSizeKey getDish() {
        final ProductSizeKey _result = this.dish;
        if (_result == null) throw new IllegalStateException(String.format("@NotNull method %s.%s must not return null", "resto/back/reports/foodcost/FoodcostWhatIfDishRecord", "getDish"));
        return _result;
    }

    @NotNull
    public BigDecimal getCost() {
        final BigDecimal _result = this.cost;
        if (_result == null) throw new IllegalStateException(String.format("@NotNull method %s.%s must not return null", "resto/back/reports/foodcost/FoodcostWhatIfDishRecord", "getCost"));
        return _result;
    }

    @NotNull
    public BigDecimal getSum() {
        final BigDecimal _result = this.sum;
        if (_result == null) throw new IllegalStateException(String.format("@NotNull method %s.%s must not return null", "resto/back/reports/foodcost/FoodcostWhatIfDishRecord", "getSum"));
        return _result;
    }

    @NotNull
    public BigDecimal getMarkup() {
        final BigDecimal _result = this.markup;
        if (_result == null) throw new IllegalStateException(String.format("@NotNull method %s.%s must not return null", "resto/back/reports/foodcost/FoodcostWhatIfDishRecord", "getMarkup"));
        return _result;
    }

    @NotNull
    public BigDecimal getAmount() {
        final BigDecimal _result = this.amount;
        if (_result == null) throw new IllegalStateException(String.format("@NotNull method %s.%s must not return null", "resto/back/reports/foodcost/FoodcostWhatIfDishRecord", "getAmount"));
        return _result;
    }

    @Nullable
    public BigDecimal getLastPrice() {
        return lastPrice;
    }

    /**
     * lastPrice takes part in equals and hashCode, so changing it on a record already stored in a
     * hash-based collection changes its hash.
     */
    public void setLastPrice(@Nullable BigDecimal value) {
        this.lastPrice = value;
    }

    @NotNull
    public Map<Product, BigDecimal> getIngredients() {
        final Map<Product, BigDecimal> _result = this.ingredients;
        if (_result == null) throw new IllegalStateException(String.format("@NotNull method %s.%s must not return null", "resto/back/reports/foodcost/FoodcostWhatIfDishRecord", "getIngredients"));
        return _result;
    }


    /**
     * Decimals are compared with areEqual rather than BigDecimal.equals, and ingredients are
     * ignored, so records differing only in their ingredient maps are equal.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        FoodcostWhatIfDishRecord that = (FoodcostWhatIfDishRecord) o;

        if (!dish.equals(that.dish)) return false;
        if (!areEqual(cost, that.cost)) return false;
        if (!areEqual(sum, that.sum)) return false;
        if (!areEqual(markup, that.markup)) return false;
        if (!areEqual(amount, that.amount)) return false;
        return areEqual(lastPrice, that.lastPrice);
    }

    @Override
    public int hashCode() {
        // Folds the same fields, in the same order as equals, with the usual 31 multiplier; a null
        // lastPrice contributes 0.
        int result = dish.hashCode();
        result = 31 * result + DecimalUtils.hashCode(cost);
        result = 31 * result + DecimalUtils.hashCode(sum);
        result = 31 * result + DecimalUtils.hashCode(markup);
        result = 31 * result + DecimalUtils.hashCode(amount);
        result = 31 * result + (lastPrice == null ? 0 : DecimalUtils.hashCode(lastPrice));
        return result;
    }
}

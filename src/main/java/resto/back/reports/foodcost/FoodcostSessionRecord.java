/*
 * Builds one ingredient-in-dish observation for a given date. The constructor takes the dish's
 * cost and sales sum, derives the ingredient's cost share, its part of the dish profit and the
 * dish markup, then discards the two inputs. All values are fixed at construction and exposed
 * through getters.
 */
package resto.back.reports.foodcost;

import java.math.BigDecimal;
import java.util.Date;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.back.store.Product;
import resto.back.store.ProductSizeKey;
import resto.utils.DateUtils;
import resto.utils.DecimalUtils;

public class FoodcostSessionRecord {

    // ингредиент
    @NotNull
    private final Product ingredient;
    // ингредиент: количество (например, 300 г)
    @NotNull
    private final BigDecimal ingredientAmount;
    // ингредиент: себестоимость (например, 87.0)
    @NotNull
    private final BigDecimal ingredientCost;
    // ингредиент: доля в себестоимости блюда
    @NotNull
    private final BigDecimal ingredientCostPercent;
    // ингредиент: прибыль, принесенная ингредиентом полученным из него блюдом
    @NotNull
    private final BigDecimal ingredientProfit;
    // блюдо, рецепт которого содержит ингредиент
    @NotNull
    private final ProductSizeKey dish;
    // блюдо: количество (например, 1 порция)
    @NotNull
    private final BigDecimal dishAmount;
    @NotNull
    private final Date date;
    // наценка на блюдо. null - если наценка бесконечна
    @Nullable
    private final BigDecimal markup;

    /**
     * dishCost and dishSum are used only to derive the three computed fields and are not kept.
     */
    public FoodcostSessionRecord(@NotNull Product ingredient,
                                 @NotNull BigDecimal ingredientAmount,
                                 @NotNull BigDecimal ingredientCost,
                                 @NotNull ProductSizeKey dish,
                                 @NotNull BigDecimal dishAmount,
                                 @NotNull BigDecimal dishCost,
                                 @NotNull BigDecimal dishSum,
                                 @NotNull Date date)
    {
        this.ingredient = ingredient;
        this.ingredientAmount = ingredientAmount;
        this.ingredientCost = ingredientCost;
        this.dish = dish;
        this.dishAmount = dishAmount;
        // Stores a copy of the date, so later changes to the caller's Date do not reach this
        // record.
        this.date = DateUtils.copyDate(date);
        // The share is a fraction, not a percentage: ingredientCost 87 with dishCost 290 gives
        // 0.3. A zero dishCost yields 0 instead of dividing by zero.
        this.ingredientCostPercent = DecimalUtils.areEqual(dishCost, BigDecimal.ZERO) ? BigDecimal.ZERO :
                DecimalUtils.DEFAULT_DECIMAL_STRATEGY.divide(ingredientCost, dishCost);
        // The ingredient's profit is the dish margin scaled by its share: (435 − 290) × 0.3 =
        // 43.5. When dishCost is zero, the share is 0, so this is 0.
        this.ingredientProfit = dishSum.subtract(dishCost).multiply(this.ingredientCostPercent);
        // Markup is margin over cost: (435 − 290) / 290 = 0.5. When dishCost is zero, markup is
        // null, which the field comment reads as infinite markup.
        this.markup = DecimalUtils.areEqual(dishCost, BigDecimal.ZERO) ? null :
                DecimalUtils.DEFAULT_DECIMAL_STRATEGY.divide(dishSum.subtract(dishCost), dishCost);
    }

    @NotNull
    public Product getIngredient() {
        return ingredient;
    }

    @NotNull
    public BigDecimal getIngredientAmount() {
        return ingredientAmount;
    }

    @NotNull
    public BigDecimal getIngredientCost() {
        return ingredientCost;
    }

    @NotNull
    public BigDecimal getIngredientCostPercent() {
        return ingredientCostPercent;
    }

    @NotNull
    public BigDecimal getIngredientProfit() {
        return ingredientProfit;
    }

    @NotNull
    public ProductSizeKey getDish() {
        return dish;
    }

    @NotNull
    public BigDecimal getDishAmount() {
        return dishAmount;
    }

    @Nullable
    public BigDecimal getMarkup() {
        return markup;
    }

    @NotNull
    public Date getDate() {
        return date;
    }
}

/*
 * Immutable row linking one ingredient to one dish size that uses it. It holds the ingredient's
 * cost share and amount in that dish, the dish's sales sum and full cost for a research period and
 * a base period, and a possible overuse or saving amount. Values enter only through the
 * constructors and leave only through getters. Equality compares the two keys exactly and the
 * seven decimals through DecimalUtils.areEqual, while the hash uses only the keys.
 */
package resto.back.reports.foodcost;

import java.math.BigDecimal;

import org.jetbrains.annotations.NotNull;

import resto.back.store.Product;
import resto.back.store.ProductSizeKey;
import resto.db.ConstructorWithoutArgs;
import resto.db.DataClass;
import resto.utils.DecimalUtils;

@DataClass
public class FoodcostReentranceRecord {

    // ингредиент
    @NotNull
    private final Product ingredient;

    // блюдо, в котором используется ингредиент
    @NotNull
    private final ProductSizeKey dish;

    // доля ингредиента в себестоимости блюда
    @org.hibernate.validator.NotNull
    @NotNull
    private final BigDecimal ingredientCostPercent;
    // количество ингредиента в блюде
    @org.hibernate.validator.NotNull
    @NotNull
    private final BigDecimal ingredientAmountInDish;

    // сумма продаж блюда за период исследования
    @org.hibernate.validator.NotNull
    @NotNull
    private final BigDecimal researchPeriodDishSum;
    // полная себестоимость блюда в период исследования
    @org.hibernate.validator.NotNull
    @NotNull
    private final BigDecimal researchPeriodDishCost;

    // сумма продаж блюда за базовый период
    @org.hibernate.validator.NotNull
    @NotNull
    private final BigDecimal basePeriodDishSum;
    // полная себестоимость блюда в базовый период
    @org.hibernate.validator.NotNull
    @NotNull
    private final BigDecimal basePeriodDishCost;

    // возможный перерасход/экономия ингредиента в блюде
    @org.hibernate.validator.NotNull
    @NotNull
    private final BigDecimal deltaAmount;

    @ConstructorWithoutArgs
    protected FoodcostReentranceRecord() {
        this.ingredient = null;
        this.dish = null;
        this.ingredientCostPercent = null;
        this.researchPeriodDishSum = null;
        this.researchPeriodDishCost = null;
        this.ingredientAmountInDish = null;
        this.basePeriodDishSum = null;
        this.basePeriodDishCost = null;
        this.deltaAmount = null;
    }

    /**
     * Stores each argument as given, with no null check or copy. The seven BigDecimal parameters
     * share one type, so swapping two of them still compiles. Keep call sites in the declared
     * order: share, amount, research sum and cost, base sum and cost, delta.
     */
    public FoodcostReentranceRecord(@NotNull Product ingredient,
                                    @NotNull ProductSizeKey dish,
                                    @NotNull BigDecimal ingredientCostPercent,
                                    @NotNull BigDecimal ingredientAmountInDish,
                                    @NotNull BigDecimal researchPeriodDishSum,
                                    @NotNull BigDecimal researchPeriodDishCost,
                                    @NotNull BigDecimal basePeriodDishSum,
                                    @NotNull BigDecimal basePeriodDishCost,
                                    @NotNull BigDecimal deltaAmount)
    {
        this.ingredient = ingredient;
        this.dish = dish;
        this.ingredientCostPercent = ingredientCostPercent;
        this.ingredientAmountInDish = ingredientAmountInDish;
        this.researchPeriodDishSum = researchPeriodDishSum;
        this.researchPeriodDishCost = researchPeriodDishCost;
        this.basePeriodDishSum = basePeriodDishSum;
        this.basePeriodDishCost = basePeriodDishCost;
        this.deltaAmount = deltaAmount;
    }

    @NotNull
    public Product getIngredient() {
        return ingredient;
    }

    @NotNull
    public ProductSizeKey getDish() {
        return dish;
    }

    @NotNull
    public BigDecimal getIngredientCostPercent() {
        return ingredientCostPercent;
    }

    @NotNull
    public BigDecimal getIngredientAmountInDish() {
        return ingredientAmountInDish;
    }

    @NotNull
    public BigDecimal getResearchPeriodDishSum() {
        return researchPeriodDishSum;
    }

    @NotNull
    public BigDecimal getResearchPeriodDishCost() {
        return researchPeriodDishCost;
    }

    @NotNull
    public BigDecimal getBasePeriodDishSum() {
        return basePeriodDishSum;
    }

    @NotNull
    public BigDecimal getBasePeriodDishCost() {
        return basePeriodDishCost;
    }

    @NotNull
    public BigDecimal getDeltaAmount() {
        return deltaAmount;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // Because the check uses getClass rather than instanceof, an instance of a subclass never
        // equals an instance of this class.
        if (o == null || getClass() != o.getClass()) return false;

        FoodcostReentranceRecord that = (FoodcostReentranceRecord) o;

        if (!ingredient.equals(that.ingredient)) return false;
        if (!dish.equals(that.dish)) return false;
        // Decimals go through DecimalUtils.areEqual with argument 4 instead of BigDecimal.equals.
        // BigDecimal.equals also compares scale, so it would treat 2.5 and 2.50 as different.
        if (!DecimalUtils.areEqual(ingredientCostPercent, that.ingredientCostPercent, 4)) return false;
        if (!DecimalUtils.areEqual(ingredientAmountInDish, that.ingredientAmountInDish, 4)) return false;
        if (!DecimalUtils.areEqual(researchPeriodDishSum, that.researchPeriodDishSum, 4)) return false;
        if (!DecimalUtils.areEqual(researchPeriodDishCost, that.researchPeriodDishCost, 4)) return false;
        if (!DecimalUtils.areEqual(basePeriodDishSum, that.basePeriodDishSum, 4)) return false;
        if (!DecimalUtils.areEqual(basePeriodDishCost, that.basePeriodDishCost, 4)) return false;
        return DecimalUtils.areEqual(deltaAmount, that.deltaAmount, 4);
    }

    @Override
    public int hashCode() {
        // The hash uses only ingredient and dish, which equals compares exactly. Equal records
        // therefore always hash alike, and records that differ only in their decimals simply
        // collide.
        int result = ingredient.hashCode();
        result = 31 * result + dish.hashCode();
        return result;
    }

}

/*
 * Carries one product's row of a price dynamics report: average prices over a base and a research
 * period, the last price and its supplier, the gap between the last and the minimum price, the
 * cost share, amounts, two savings estimates, the dishes the product enters and optional
 * recommendations. All values are computed elsewhere and passed to the constructor. The only later
 * change comes from addRecommendation, which writes into the set handed in. equals compares
 * numbers at scale 4 and collections without regard to order, while hashCode uses the product
 * alone.
 */
package resto.back.reports.foodcost;

import java.math.BigDecimal;
import java.util.List;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.back.store.Product;
import resto.db.ConstructorWithoutArgs;
import resto.db.DataClass;
import resto.front.User;
import resto.utils.DecimalUtils;

@DataClass
public class FoodcostPriceDynamicsRecord {

    @NotNull
    private final Product product;
    @Nullable
    private final BigDecimal averagePriceBasePeriod;
    @Nullable
    private final BigDecimal averagePriceResearchPeriod;
    @Nullable
    private final BigDecimal lastPriceValue;
    @Nullable
    private final BigDecimal lastAndMinPricesDeltaPercent;
    /**
     * The only required numeric field, marked for both the annotation checker and the Hibernate
     * validator.
     */
    @org.hibernate.validator.NotNull
    @NotNull
    private final BigDecimal costPercentResearchPeriod;
    @Nullable
    private final BigDecimal amountResearchPeriod;
    @Nullable
    private final BigDecimal amountBasePeriod;
    // Выгода от повышения средней цены продукта
    @Nullable
    private final BigDecimal lossesSavingAveragePriceChanging;
    // Выгода от замены продукта на продукт с минимальной ценой
    @Nullable
    private final BigDecimal expectedLossesSaving;
    /**
     * The dishes containing this product; equals compares them as an unordered collection.
     */
    @NotNull
    private final List<FoodcostReentranceRecord> dishes;
    /**
     * Null means recommendations are not collected for this row, and addRecommendation then drops
     * whatever it is given.
     */
    @Nullable
    private final Set<FoodcostRecommendation> recommendations;
    /**
     * Compared by reference in equals, not through User.equals.
     */
    @Nullable
    private final User lastPriceSupplier;

    /**
     * Leaves every field null, including those marked NotNull.
     */
    @ConstructorWithoutArgs
    protected FoodcostPriceDynamicsRecord() {
        this.product = null;
        this.averagePriceBasePeriod = null;
        this.averagePriceResearchPeriod = null;
        this.lastPriceValue = null;
        this.lastPriceSupplier = null;
        this.lastAndMinPricesDeltaPercent = null;
        this.costPercentResearchPeriod = null;
        this.amountResearchPeriod = null;
        this.amountBasePeriod = null;
        this.lossesSavingAveragePriceChanging = null;
        this.expectedLossesSaving = null;
        this.dishes = null;
        this.recommendations = null;
    }

    /**
     * The argument order differs from the field order: lastPriceSupplier comes right after
     * lastPriceValue, so callers must follow the parameter list, not the field list.
     */
    public FoodcostPriceDynamicsRecord(@NotNull Product product, @Nullable BigDecimal averagePriceBasePeriod, @Nullable BigDecimal averagePriceResearchPeriod,
            @Nullable BigDecimal lastPriceValue, @Nullable User lastPriceSupplier, @Nullable BigDecimal lastAndMinPricesDeltaPercent,
            @NotNull BigDecimal costPercentResearchPeriod,
            @Nullable BigDecimal amountResearchPeriod, @Nullable BigDecimal amountBasePeriod,
            @Nullable BigDecimal lossesSavingAveragePriceChanging, @Nullable BigDecimal expectedLossesSaving,
            @NotNull List<FoodcostReentranceRecord> dishes, @Nullable Set<FoodcostRecommendation> recommendations) {
        this.product = product;
        this.averagePriceBasePeriod = averagePriceBasePeriod;
        this.averagePriceResearchPeriod = averagePriceResearchPeriod;
        this.lastPriceValue = lastPriceValue;
        this.lastPriceSupplier = lastPriceSupplier;
        this.lastAndMinPricesDeltaPercent = lastAndMinPricesDeltaPercent;
        this.costPercentResearchPeriod = costPercentResearchPeriod;
        this.amountResearchPeriod = amountResearchPeriod;
        this.amountBasePeriod = amountBasePeriod;
        this.lossesSavingAveragePriceChanging = lossesSavingAveragePriceChanging;
        this.expectedLossesSaving = expectedLossesSaving;
        this.dishes = dishes;
        // The set is stored without copying, so addRecommendation writes into the caller's set,
        // and the caller's later changes show here.
        this.recommendations = recommendations;
    }

    @NotNull
    public Product getProduct() {
        return product;
    }

    @Nullable
    public BigDecimal getAveragePriceBasePeriod() {
        return averagePriceBasePeriod;
    }

    @Nullable
    public BigDecimal getAveragePriceResearchPeriod() {
        return averagePriceResearchPeriod;
    }

    @Nullable
    public BigDecimal getLastPriceValue() {
        return lastPriceValue;
    }

    @Nullable
    public BigDecimal getLastAndMinPricesDeltaPercent() {
        return lastAndMinPricesDeltaPercent;
    }

    @NotNull
    public BigDecimal getCostPercentResearchPeriod() {
        return costPercentResearchPeriod;
    }

    @Nullable
    public BigDecimal getAmountResearchPeriod() {
        return amountResearchPeriod;
    }

    @Nullable
    public BigDecimal getAmountBasePeriod() {
        return amountBasePeriod;
    }

    @Nullable
    public BigDecimal getLossesSavingAveragePriceChanging() {
        return lossesSavingAveragePriceChanging;
    }

    @Nullable
    public BigDecimal getExpectedLossesSaving() {
        return expectedLossesSaving;
    }

    @NotNull
    public List<FoodcostReentranceRecord> getDishes() {
        return dishes;
    }

    @Nullable
    public Set<FoodcostRecommendation> getRecommendations() {
        return recommendations;
    }

    @Nullable
    public User getLastPriceSupplier() {
        return lastPriceSupplier;
    }

    /**
     * Adds to the stored set. By the Set contract, an equal recommendation already present is not
     * added again, and a null set makes the call do nothing.
     */
    public void addRecommendation(FoodcostRecommendation recommendation) {
        if (recommendations != null)
            recommendations.add(recommendation);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        FoodcostPriceDynamicsRecord that = (FoodcostPriceDynamicsRecord) o;

        if (!product.equals(that.product)) return false;

        // One scale of 4 is passed to each of the nine decimal comparisons below, so they all use
        // the same precision.
        int scale = 4;
        if (!DecimalUtils.areEqual(averagePriceBasePeriod, that.averagePriceBasePeriod, scale)) return false;
        if (!DecimalUtils.areEqual(averagePriceResearchPeriod, that.averagePriceResearchPeriod, scale)) return false;
        if (!DecimalUtils.areEqual(lastPriceValue, that.lastPriceValue, scale)) return false;
        if (!DecimalUtils.areEqual(lastAndMinPricesDeltaPercent, that.lastAndMinPricesDeltaPercent, scale)) return false;
        if (!DecimalUtils.areEqual(costPercentResearchPeriod, that.costPercentResearchPeriod, scale)) return false;
        if (!DecimalUtils.areEqual(amountResearchPeriod, that.amountResearchPeriod, scale)) return false;
        if (!DecimalUtils.areEqual(amountBasePeriod, that.amountBasePeriod, scale)) return false;
        if (!DecimalUtils.areEqual(lossesSavingAveragePriceChanging, that.lossesSavingAveragePriceChanging, scale)) return false;
        if (!DecimalUtils.areEqual(expectedLossesSaving, that.expectedLossesSaving, scale)) return false;
        // Reference comparison: two distinct User objects for the same supplier make the records
        // unequal.
        if (lastPriceSupplier != that.lastPriceSupplier) return false;
        // Recommendations match when both are null, or when both are non-null, have the same size
        // and one contains all of the other. Order does not matter, and null against an empty set
        // is a mismatch.
        if (!((recommendations == null && that.recommendations == null) ||
                (recommendations != null && that.recommendations != null &&
                recommendations.size() == that.recommendations.size() && recommendations.containsAll(that.recommendations))))
            return false;
        // Dishes are checked the same way, by size and containsAll, so [a, b] equals [b, a].
        return dishes.size() == that.dishes.size() && dishes.containsAll(that.dishes);
    }

    @Override
    public int hashCode() {
        // Hashing by product alone stays consistent with equals, which requires equal products.
        return product.hashCode();
    }
}

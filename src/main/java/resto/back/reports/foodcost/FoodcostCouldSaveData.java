/*
 * Holds a cost comparison: a real cost, a hypothetical cost, per-item records, and two values
 * derived from the costs. The public constructor computes the difference and its ratio to the
 * hypothetical cost. The protected no-argument constructor, marked @ConstructorWithoutArgs, leaves
 * every field null. Fields are final and exposed only by getters.
 */
package resto.back.reports.foodcost;

import java.math.BigDecimal;
import java.util.List;

import org.jetbrains.annotations.NotNull;

import resto.db.ConstructorWithoutArgs;
import resto.db.ConverterProperties;
import resto.db.DataClass;
import resto.utils.DecimalUtils;

@DataClass
public class FoodcostCouldSaveData {
    /**
     * Marked for a generated field and getter but no setter, matching the final field. The other
     * four fields use the same settings.
     */
    @ConverterProperties(
            createField = true,
            createGetter = true,
            createSetter = false
    )
    @NotNull
    private final BigDecimal realCost;
    @ConverterProperties(
            createField = true,
            createGetter = true,
            createSetter = false
    )
    @NotNull
    private final BigDecimal hypotheticalCost;
    @ConverterProperties(
            createField = true,
            createGetter = true,
            createSetter = false
    )
    @NotNull
    private final BigDecimal totalEconomy;
    @ConverterProperties(
            createField = true,
            createGetter = true,
            createSetter = false
    )
    @NotNull
    private final BigDecimal deltaCostPercent;
    @ConverterProperties(
            createField = true,
            createGetter = true,
            createSetter = false
    )
    @NotNull
    private final List<FoodcostCouldSaveRecord> records;

    /**
     * Every field is null after this constructor. Only the public constructor below sets values
     * and computes totalEconomy and deltaCostPercent.
     */
    @ConstructorWithoutArgs
    protected FoodcostCouldSaveData() {
        this.realCost = null;
        this.hypotheticalCost = null;
        this.totalEconomy = null;
        this.deltaCostPercent = null;
        this.records = null;
    }

    public FoodcostCouldSaveData(@NotNull BigDecimal realCost, @NotNull BigDecimal hypotheticalCost, @NotNull List<FoodcostCouldSaveRecord> records) {
        this.realCost = realCost;
        this.hypotheticalCost = hypotheticalCost;
        this.records = records;
        // Real minus hypothetical, for example 120 − 100 = 20. The result is negative when the
        // hypothetical cost is higher.
        this.totalEconomy = realCost.subtract(hypotheticalCost);
        // Ratio of the economy to the hypothetical cost, for example 20 / 100, rounded as
        // DEFAULT_DECIMAL_STRATEGY decides. When DecimalUtils.areEqual treats hypotheticalCost as
        // zero, the result is zero instead, which avoids dividing by zero.
        this.deltaCostPercent = DecimalUtils.areEqual(hypotheticalCost, BigDecimal.ZERO) ? BigDecimal.ZERO : DecimalUtils.DEFAULT_DECIMAL_STRATEGY.divide(this.totalEconomy, hypotheticalCost);
    }

    @NotNull
    public BigDecimal getRealCost() {
        return this.realCost;
    }

    @NotNull
    public BigDecimal getHypotheticalCost() {
        return this.hypotheticalCost;
    }

    @NotNull
    public BigDecimal getTotalEconomy() {
        return this.totalEconomy;
    }

    @NotNull
    public BigDecimal getDeltaCostPercent() {
        return this.deltaCostPercent;
    }

    @NotNull
    public List<FoodcostCouldSaveRecord> getRecords() {
        return this.records;
    }
}

/*
 * Pricing strategy that scales a base price by a percentage, where percent 10 means a 10% increase
 * and -100 the lowest allowed, giving a zero price. The multiplier is derived from the percent
 * once and cached in a transient field, so it is rebuilt after loading and is not stored.
 */
package resto.back.pricing;

import java.math.BigDecimal;

import javax.persistence.Transient;

import org.hibernate.validator.NotNull;

import resto.db.DataClass;
import resto.localization.LocalizationUtil;
import resto.localization.generated.RestoServerErrors;
import resto.validate.Validatable;
import resto.validate.ValidationInfo;

@DataClass
public class PercentPricingStrategy implements PricingStrategy, Validatable {

    /**
     * Lower bound for percent; values from -100 upward are accepted, with no upper bound.
     */
    private static final BigDecimal MINUS_ONE_HUNDRED = new BigDecimal(-100);

    static final String OUT_OF_RANGE = LocalizationUtil.getMessage(RestoServerErrors.ValueOfDiscountsPremiumsOutOfRangeValues);

    @NotNull
    @org.jetbrains.annotations.NotNull
    private final BigDecimal percent;

    @Transient
    private transient BigDecimal rate;

    /**
     * Leaves percent null; only the public constructor enforces the range.
     */
    protected PercentPricingStrategy() {
        this.percent = null;
    }

    public PercentPricingStrategy(@org.jetbrains.annotations.NotNull BigDecimal percent) {
        if (!isPercentValid(percent)) {
            throw new IllegalArgumentException(String.format("percent must be >= -100, but was %f", percent));
        }
        this.percent = percent;
    }

    private static boolean isPercentValid(@org.jetbrains.annotations.NotNull BigDecimal percent) {
        return percent.compareTo(MINUS_ONE_HUNDRED) >= 0;
    }

    @org.jetbrains.annotations.NotNull
    @Override
    public BigDecimal calculatePrice(@org.jetbrains.annotations.NotNull BigDecimal basePrice) {
        // The rate is computed lazily on first use and reused afterwards.
        initRateIfNeeded();
        return basePrice.multiply(rate);
    }

    private void initRateIfNeeded() {
        if (rate == null) {
            // Percent 15 gives 0.15 + 1 = 1.15, so a base price of 200 becomes 230.00; percent
            // -100 gives rate 0.
            rate = percent.movePointLeft(2).add(BigDecimal.ONE);
        }
    }

    @Override
    public void validate(@org.jetbrains.annotations.NotNull ValidationInfo info) {
        // Reports the range problem through the ValidationInfo, using the localized OUT_OF_RANGE
        // text with the percent, instead of throwing.
        if (!isPercentValid(percent)) {
            info.error(String.format(OUT_OF_RANGE, percent));
        }
    }

    @org.jetbrains.annotations.NotNull
    public BigDecimal getPercent() {
        return percent;
    }
}

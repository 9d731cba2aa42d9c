/*
 * Immutable settings for price markup: the price source, a threshold, an optional percent or
 * absolute markup, NDS handling and rounding. The constructor replaces a null round rule or
 * threshold with defaults, so those two getters never return null, while markupPercent,
 * markupValue and ndsPercent stay nullable and are passed through unchanged.
 */
package resto.back.store;

import java.math.BigDecimal;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.chain.menu.RoundMode;
import resto.chain.menu.RoundRule;
import resto.db.DataClass;

@DataClass
public class ProductPriceMarkupOptions {
    /**
     * Rule used whenever none is given: RoundMode.MATH with a step of 0.01.
     */
    private static final RoundRule DEFAULT_ROUND_RULE = new RoundRule(RoundMode.MATH, new BigDecimal("0.01"));

    @NotNull
    private final ProductPriceMarkupPriceSourceKind priceSourceKind;
    @NotNull private final BigDecimal thresholdPercent;
    @Nullable private final BigDecimal markupPercent;
    @Nullable private final BigDecimal markupValue;
    private final boolean isNdsIncludedInMarkup;
    @Nullable private final BigDecimal ndsPercent;
    @NotNull private final RoundRule roundRule;

    /**
     * Matches the values the public constructor would produce for a cost-price source with null
     * round rule, threshold, markups and NDS percent, and NDS included.
     */
    protected ProductPriceMarkupOptions() {
        priceSourceKind = ProductPriceMarkupPriceSourceKind.COST_PRICE;
        thresholdPercent = BigDecimal.ZERO;
        roundRule = DEFAULT_ROUND_RULE;
        markupPercent = null;
        markupValue = null;
        isNdsIncludedInMarkup = true;
        ndsPercent = null;
    }

    public ProductPriceMarkupOptions(@NotNull ProductPriceMarkupPriceSourceKind priceSourceKind,
                                     @Nullable RoundRule roundRule,
                                     @Nullable BigDecimal thresholdPercent,
                                     @Nullable BigDecimal markupPercent,
                                     @Nullable BigDecimal markupValue,
                                     boolean isNdsIncludedInMarkup,
                                     @Nullable BigDecimal ndsPercent) {
        this.priceSourceKind = priceSourceKind;
        // Example: passing null roundRule and null thresholdPercent yields DEFAULT_ROUND_RULE and
        // BigDecimal.ZERO.
        this.roundRule = roundRule == null ? DEFAULT_ROUND_RULE : roundRule;
        this.thresholdPercent = thresholdPercent == null ? BigDecimal.ZERO : thresholdPercent;
        this.markupPercent = markupPercent;
        this.markupValue = markupValue;
        this.isNdsIncludedInMarkup = isNdsIncludedInMarkup;
        this.ndsPercent = ndsPercent;
    }

    public @NotNull ProductPriceMarkupPriceSourceKind getPriceSourceKind() {
        return priceSourceKind;
    }

    @NotNull
    public BigDecimal getThresholdPercent() {
        return thresholdPercent;
    }

    @Nullable
    public BigDecimal getMarkupPercent() {
        return markupPercent;
    }

    @Nullable
    public BigDecimal getMarkupValue() {
        return markupValue;
    }

    public boolean isNdsIncludedInMarkup() {
        return isNdsIncludedInMarkup;
    }

    @Nullable
    public BigDecimal getNdsPercent() {
        return ndsPercent;
    }

    @NotNull
    public RoundRule getRoundRule() {
        return roundRule;
    }
}

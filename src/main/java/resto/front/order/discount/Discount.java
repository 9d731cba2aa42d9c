/*
 * A percentage discount on an order, treated as an order sum correction: applying it subtracts the
 * rounded percentage of an amount from that amount. Shared ZERO and FULL_DISCOUNT instances cover
 * 0% and 100%, and the public constructor path rejects any percent outside 0 to 100.
 */
package resto.front.order.discount;

import java.math.BigDecimal;

import resto.db.DataClass;
import resto.db.ObsoleteFields;
import resto.front.card.AuthData;
import resto.front.order.OrderSumCorrection;
import resto.localization.LocalizationUtil;
import resto.localization.generated.RestoServerResources;
import resto.utils.DecimalUtils;
import resto.utils.Exceptions;

/**
 * Скидка на заказ.
 */
@DataClass
@ObsoleteFields({"discountCard", "cardType"})
public class Discount extends OrderSumCorrection {
    public static final Discount ZERO = new Discount(BigDecimal.ZERO);
    public static final Discount FULL_DISCOUNT = new Discount(DecimalUtils.HUNDRED);

    protected Discount() {
    }

    // Skips the range check and takes no auth data or type; it is used only by the two constants.
    private Discount(BigDecimal percent) {
        super(percent);
    }

    protected Discount(BigDecimal percent, AuthData authData, DiscountType type) {
        super(percent, authData, type);
        // Both ends are inclusive: 0 and 100 pass, -1 or 100.5 throw.
        if (percent.signum() < 0 || percent.compareTo(DecimalUtils.HUNDRED) > 0) {
            throw Exceptions.illegalArgument("Illegal discount percent: %s", percent);
        }
    }

    @Override
    public BigDecimal apply(BigDecimal amount) {
        return apply(amount, getPercent());
    }

    @Override
    public boolean isDiscount() {
        return true;
    }

    // Maps the percent through DiscountCategory ranges: 0 gives NONE and 15 gives MIDDLE, which
    // covers over 10 up to 49.
    public DiscountCategory getCategory() {
        return DiscountCategory.valueOf(getPercent());
    }

    // A null or zero percent returns the amount unchanged. Otherwise, for 250.00 at 15, the
    // product 3750.00 is shifted two places to 37.5000, rounded by MATH_MONEY_STRATEGY, and
    // subtracted from 250.00.
    public static BigDecimal apply(BigDecimal amount, BigDecimal discountPercent) {
        return DecimalUtils.isNullOrZero(discountPercent) ?
                amount :
                amount.subtract(DecimalUtils.MATH_MONEY_STRATEGY.round(amount.multiply(discountPercent).movePointLeft(2)));
    }

    @Override
    public String toString() {
        // The percent followed by "% ", plus formatted auth info when auth data is present.
        String s = getPercent() + "% ";
        if (getAuthData() != null) {
            s += String.format(LocalizationUtil.getMessage(RestoServerResources.Authorize), getAuthData().getInfoText());
        }
        return s;
    }
}

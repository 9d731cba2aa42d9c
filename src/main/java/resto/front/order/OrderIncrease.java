/*
 * Defines a percentage surcharge on an order sum, the non-discount kind of OrderSumCorrection. It
 * is built either from call arguments or from a resolved discount card type, and keeps a comment
 * that is trimmed before it is stored. The static apply adds the rounded percentage of an amount
 * to that amount.
 */
package resto.front.order;

import java.math.BigDecimal;

import javax.persistence.Column;

import resto.caller.Arg;
import resto.core.RestoServiceLocator;
import resto.db.DataClass;
import resto.db.EntityManager;
import resto.db.Guid;
import resto.db.ObsoleteFields;
import resto.db.hibernate.HibernateUtil;
import resto.front.card.AuthCardInfo;
import resto.front.card.AuthData;
import resto.front.card.DiscountCardType;
import resto.localization.LocalizationUtil;
import resto.localization.generated.RestoServerResources;
import resto.utils.DecimalUtils;
import resto.utils.Exceptions;

@DataClass
@ObsoleteFields("cardType")
public class OrderIncrease extends OrderSumCorrection {
    /**
     * Has a zero percent and no auth data or type, so apply returns the amount unchanged.
     */
    public final static OrderIncrease ZERO = new OrderIncrease(new BigDecimal(0));

    @Column(length = 2000)
    private String comment = "";

    protected OrderIncrease() {}

    private OrderIncrease(BigDecimal percent) {
        super(percent);
    }

    /**
     * Resolves the card type by id through the EntityManager from the service locator and
     * validates the auth card before delegating. The comment argument is optional.
     */
    public OrderIncrease(@Arg("typeId") Guid typeId, @Arg("authCard") AuthCardInfo authCardInfo,
                         @Arg(value = "comment", req = false)String comment) {
        this(RestoServiceLocator.get(EntityManager.class)
                        .get(DiscountCardType.class, typeId),
                AuthCardInfo.validate(authCardInfo), comment);
    }

    public OrderIncrease(DiscountCardType type, AuthData authData, String comment) {
        // The type's percent is taken as an absolute value, so a type with -15 gives a 15%
        // increase.
        super(type.getPercent().abs(), authData, type);
        // A null comment falls back to the type's localized comment, and either value is trimmed
        // for the 2000-character column.
        this.comment = HibernateUtil.trimComment(comment != null? comment : type.getCommentLocal());
        // Rejects percents above 100. For example, a type with 120 throws here.
        if(getPercent().signum() < 0 || getPercent().compareTo(DecimalUtils.HUNDRED)>0) {
            throw Exceptions.illegalArgument("Illegal increase percent: %s", getPercent());
        }
    }

    public String getComment() {
        return comment;
    }

    @Override
    public BigDecimal apply(BigDecimal amount) {
        return apply(amount, getPercent());
    }

    @Override
    public boolean isDiscount() {
        return false;
    }

    /**
     * A null or zero percent returns the amount unchanged. Otherwise, amount 250 at 10% gives 250
     * * 10 moved two places left, which is 25. That is rounded by the money strategy and added to
     * give 275.
     */
    public static BigDecimal apply(BigDecimal amount, BigDecimal increasePercent) {
        return DecimalUtils.isNullOrZero(increasePercent) ? amount
            : amount.add(DecimalUtils.MATH_MONEY_STRATEGY.round(amount.multiply(increasePercent).movePointLeft(2)));
    }

    @Override
    public String toString() {
        String s = getPercent() + "% ";
        if (getAuthData() != null) {
            s += String.format(LocalizationUtil.getMessage(RestoServerResources.Authorize), getAuthData());
        }
        s += String.format(LocalizationUtil.getMessage(RestoServerResources.Comment), comment);
        return s;
    }
}

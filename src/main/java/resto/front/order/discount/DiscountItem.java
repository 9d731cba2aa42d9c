/*
 * Item-level discount built from a DiscountCardType and authorization data. The percent comes
 * either from the card type or is passed in explicitly, and only the remote-call constructor marks
 * the discount as manual.
 */
package resto.front.order.discount;

import java.math.BigDecimal;

import resto.caller.Arg;
import resto.core.RestoServiceLocator;
import resto.db.DataClass;
import resto.db.EntityManager;
import resto.db.Guid;
import resto.front.card.AuthCardInfo;
import resto.front.card.AuthData;
import resto.front.card.DiscountCardType;

/**
 * Описывает скидку на позицию.
 */
@DataClass
public class DiscountItem extends Discount {
    protected DiscountItem() {
    }

    /**
     * Resolves the card type by id through the EntityManager and passes the card info through
     * AuthCardInfo.validate before delegating to the card-type constructor.
     */
    public DiscountItem(@Arg("typeId") Guid typeId, @Arg("authCard") AuthCardInfo authCard) {
        this(RestoServiceLocator.get(EntityManager.class).get(DiscountCardType.class, typeId),
                AuthCardInfo.validate(authCard));

        // manual выставляем только при явном добавлении скидки через этот конструктор
        setManual(true);
    }

    public DiscountItem(DiscountCardType discountCardType, AuthData authData) {
        super(discountCardType.getPercent(),
                authData,
                discountCardType);
    }

    public DiscountItem(BigDecimal percent, DiscountCardType discountCardType, AuthData authData) {
        super(percent,
                authData,
                discountCardType);
    }
}

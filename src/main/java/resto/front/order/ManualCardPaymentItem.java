/*
 * Manual card-entry kind of simple payment item, typed to NonCashPaymentType.
 */
package resto.front.order;

import java.math.BigDecimal;

import resto.caller.Arg;
import resto.db.DataClass;
import resto.db.Guid;
import resto.front.card.AuthCardInfo;
import resto.front.payment.NonCashPaymentType;

/**
 * Элемент, описывающий частичную оплату суммы заказа
 * при ручном вводе данных банковской карты.
 */
@DataClass
public class ManualCardPaymentItem extends SimplePaymentItem<NonCashPaymentType> {
    protected ManualCardPaymentItem() {
    }

    public ManualCardPaymentItem(Guid id) {
        super(id);
    }

    protected ManualCardPaymentItem(
        @Arg(value = "id") Guid id,
        @Arg(value = "typeId") Guid typeId,
        @Arg(value = "amount") BigDecimal paidSum,
        @Arg(value = "cardInfo", req = false) AuthCardInfo cardInfo
    ) {
        // No counteragent applies, so null is passed; the card data arrives as optional cardInfo
        // and may be null.
        super(id, typeId, paidSum, null, cardInfo);
    }

}

/*
 * Payment item for credit repayment typed to CreditPaymentType; unlike the cash and manual card
 * items it forwards an optional counteragent id to the base.
 */
package resto.front.order;

import java.math.BigDecimal;

import resto.caller.Arg;
import resto.db.DataClass;
import resto.db.Guid;
import resto.front.card.AuthCardInfo;
import resto.front.payment.CreditPaymentType;

/**
 * Элемент, описывающий частичную оплату или возврат суммы в пользу гостя
 * при погашении кредита.
 */
@DataClass
public class CreditPaymentItem extends SimplePaymentItem<CreditPaymentType> {
    protected CreditPaymentItem() {
    }

    public CreditPaymentItem(Guid id) {
        super(id);
    }

    protected CreditPaymentItem(
        @Arg(value = "id") Guid id,
        @Arg(value = "typeId") Guid typeId,
        @Arg(value = "amount") BigDecimal paidSum,
        @Arg(value = "counteragentId", req = false) Guid counteragentId,
        @Arg(value = "cardInfo", req = false) AuthCardInfo cardInfo
    ) {
        // counteragentId and cardInfo are both optional Args and may be null here.
        super(id, typeId, paidSum, counteragentId, cardInfo);
    }

}

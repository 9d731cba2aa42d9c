/*
 * Cash kind of simple payment item, parameterized by CashPaymentType.
 */
package resto.front.order;

import java.math.BigDecimal;

import resto.caller.Arg;
import resto.db.ConstructorWithoutArgs;
import resto.db.DataClass;
import resto.db.Guid;
import resto.front.card.AuthCardInfo;
import resto.front.payment.CashPaymentType;

@DataClass
public class CashPaymentItem extends SimplePaymentItem<CashPaymentType> {
    @ConstructorWithoutArgs(publicInSharp = true)
    protected CashPaymentItem() {
    }

    public CashPaymentItem(Guid id) {
        super(id);
    }

    protected CashPaymentItem(@Arg(value = "id") Guid id, @Arg(value = "typeId") Guid typeId, 
        @Arg(value = "amount") BigDecimal paidSum, @Arg(value = "cardInfo", req = false) AuthCardInfo cardInfo
    ) {
        // Cash payments pass null for the counteragent; cardInfo is optional because its Arg is
        // not required, and may arrive null.
        super(id, typeId, paidSum, null, cardInfo);
    }
}

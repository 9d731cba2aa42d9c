/*
 * Abstract base for non-composite payment items, generic over the payment type; it adds no state
 * and only passes its constructor arguments up to PaymentItem.
 */
package resto.front.order;

import java.math.BigDecimal;

import resto.caller.Arg;
import resto.db.DataClass;
import resto.db.Guid;
import resto.front.card.AuthCardInfo;
import resto.front.payment.PaymentType;

/**
 * Несоставная форма оплаты.
 *
 * @param <T> Тип оплаты.
 */
@DataClass
public abstract class SimplePaymentItem<T extends PaymentType> extends PaymentItem<T> {
    protected SimplePaymentItem() {
    }

    protected SimplePaymentItem(Guid id) {
        super(id);
    }

    protected SimplePaymentItem(@Arg("id") Guid id,
                             @Arg("typeId") Guid typeId,
                             @Arg("amount") BigDecimal amount,
                             @Arg(value = "counteragentId", req = false) Guid counteragentId,
                             @Arg(value = "cardInfo", req = false) AuthCardInfo cardInfo) {
        super(id, typeId, amount, counteragentId, cardInfo);
    }
}

/*
 * Persisted card transaction subtype for room-number payments, stored in the CardTransaction
 * hierarchy under the "Hoist" discriminator. HoistDriver.payOut reads its date, sum and card to
 * build a charge request. Once a payment succeeds, HoistItemCallback calls completed() with the
 * operation time from the remote reply.
 */
package resto.front.card_processing.hoist;

import java.math.BigDecimal;
import java.util.Date;

import javax.persistence.DiscriminatorValue;
import javax.persistence.Embedded;
import javax.persistence.Entity;
import javax.persistence.Inheritance;

import org.hibernate.annotations.AccessType;
import org.jetbrains.annotations.Nullable;

import resto.db.ConstructorWithoutArgs;
import resto.db.Guid;
import resto.front.card_processing.CardTransaction;
import resto.front.card_processing.CardTransactionType;
import resto.front.payment.PaymentSystem;
import resto.utils.DateUtils;

@Entity
@AccessType("field")
@Inheritance
@DiscriminatorValue(HoistCard.CARD_TYPE_NAME)
public class HoistCardTransaction extends CardTransaction {

    @Embedded
    private HoistCard hoistCard;

    /**
     * Stays null until completed() sets it.
     */
    private Date hoistOperationTime;

    @ConstructorWithoutArgs(publicInSharp = true)
    protected HoistCardTransaction() {
    }

    /**
     * orderId may be null, so a transaction need not belong to an order.
     */
    public HoistCardTransaction(Guid guid, @Nullable Guid orderId, PaymentSystem paymentSystem, CardTransactionType type, Date date, BigDecimal amount, String terminalID, HoistCard hoistCard) {
        super(guid, orderId, paymentSystem, type, date, amount);
        this.hoistCard = hoistCard;
    }

    public Date getHoistOperationTime() {
        return hoistOperationTime;
    }

    public HoistCard getHoistCard() {
        return hoistCard;
    }

    public void completed(Date operationTime) {
        // updating() must run before the field change and update() after it; keep the assignment
        // between the two calls.
        updating();
        this.hoistOperationTime = DateUtils.copyDate(operationTime);
        update();
    }
}

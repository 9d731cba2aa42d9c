/*
 * Persisted card transaction subtype for account-number payments, stored in the CardTransaction
 * inheritance hierarchy under the discriminator EpitomeCard.CARD_TYPE_NAME. The constructor fixes
 * the card and the base fields, while the operation time is filled in later by completed(), which
 * brackets its change with updating() and update().
 */
package resto.front.card_processing.epitome;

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
@DiscriminatorValue(EpitomeCard.CARD_TYPE_NAME)
public class EpitomeCardTransaction extends CardTransaction {

    @Embedded
    private EpitomeCard epitomeCard;

    /**
     * Stays null until completed() sets it.
     */
    private Date epitomeOperationTime;

    private String chequeNumber;

    @ConstructorWithoutArgs(publicInSharp = true)
    protected EpitomeCardTransaction() {
    }

    /**
     * orderId may be null, so a transaction need not belong to an order.
     */
    public EpitomeCardTransaction(Guid guid, @Nullable Guid orderId, PaymentSystem paymentSystem, CardTransactionType type, Date date, BigDecimal amount, EpitomeCard card) {
        super(guid, orderId, paymentSystem, type, date, amount);
        this.epitomeCard = card;
    }

    public Date getEpitomeOperationTime() {
        return epitomeOperationTime;
    }

    public EpitomeCard getEpitomeCard() {
        return epitomeCard;
    }

    public String getChequeNumber() {
        return chequeNumber;
    }

    public void completed(Date operationTime) {
        // updating() must run before the field change and update() after it; keep the assignment
        // between the two calls.
        updating();
        this.epitomeOperationTime = DateUtils.copyDate(operationTime);
        update();
    }
}

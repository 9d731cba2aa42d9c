/*
 * Persists a card transaction of the Jetton kind in the CardTransaction entity hierarchy under the
 * discriminator value "Jetton". The card's fields are embedded into the same row, and the Jetton
 * operation time and transaction guid are extra columns. The constructor leaves these two null;
 * field access lets Hibernate fill them when a stored row is loaded, and the getters only read
 * them back.
 */
package resto.front.card_processing.jetton;

import java.math.BigDecimal;
import java.util.Date;

import javax.persistence.DiscriminatorValue;
import javax.persistence.Embedded;
import javax.persistence.Entity;
import javax.persistence.Inheritance;

import org.hibernate.annotations.AccessType;
import org.hibernate.annotations.Type;
import org.jetbrains.annotations.Nullable;

import resto.db.ConstructorWithoutArgs;
import resto.db.Guid;
import resto.front.card_processing.CardTransaction;
import resto.front.card_processing.CardTransactionType;
import resto.front.payment.PaymentSystem;

@Entity
@AccessType("field")
@Inheritance
@DiscriminatorValue("Jetton")
public class JettonCardTransaction extends CardTransaction {

    /**
     * Embedded means the card's fields are stored as columns of this transaction row, not in a
     * table of their own.
     */
    @Embedded
    private JettonCard jettonCard;

    private Date jettonOperationTime;

    /**
     * Stored through the same custom Guid type as the other guid columns.
     */
    @Type(type = "resto.db.hibernate.type.GuidType")
    private Guid jettonTransactionId;

    @ConstructorWithoutArgs(publicInSharp = true)
    public JettonCardTransaction() {
    }

    /**
     * The order id may be null, for a transaction made with no order.
     */
    public JettonCardTransaction(Guid id,
                                 @Nullable Guid orderId,
                                 PaymentSystem paymentSystem,
                                 CardTransactionType type,
                                 Date operationTime,
                                 BigDecimal paymentSum,
                                 JettonCard jettonCard) {

        super(id, orderId, paymentSystem, type, operationTime, paymentSum);
        this.jettonCard = jettonCard;
    }

    public JettonCard getJettonCard() {
        return jettonCard;
    }

    public Date getJettonOperationTime() {
        return jettonOperationTime;
    }

    public Guid getJettonTransactionId() {
        return jettonTransactionId;
    }
}

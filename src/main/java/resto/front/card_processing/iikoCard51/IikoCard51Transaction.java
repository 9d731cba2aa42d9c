/*
 * Stores an iikoCard 5.1 card transaction as a subclass of CardTransaction, adding one credential
 * string to the shared order, payment system, type, date and amount data. Under JPA's default
 * single-table inheritance, rows of this type are told apart by the "Card51" discriminator value.
 */
package resto.front.card_processing.iikoCard51;

import java.math.BigDecimal;
import java.util.Date;

import javax.persistence.DiscriminatorValue;
import javax.persistence.Entity;
import javax.persistence.Inheritance;

import org.hibernate.annotations.AccessType;
import org.jetbrains.annotations.Nullable;

import resto.db.ConstructorWithoutArgs;
import resto.db.Guid;
import resto.front.card_processing.CardTransaction;
import resto.front.card_processing.CardTransactionType;
import resto.front.payment.PaymentSystem;

/**
 * Транзакция iikoCard51
 */
@SuppressWarnings("JpaDataSourceORMInspection")
@Entity
@AccessType("field")
@Inheritance
@DiscriminatorValue("Card51")
public class IikoCard51Transaction extends CardTransaction {

    private String credential;

    /**
     * Leaves credential null; JPA needs a no-argument constructor to instantiate loaded rows.
     */
    @ConstructorWithoutArgs(publicInSharp = true)
    @SuppressWarnings("UnusedDeclaration")
    public IikoCard51Transaction() { }

    public IikoCard51Transaction(Guid id,
                                 @Nullable Guid orderId,
                                 PaymentSystem paymentSystem,
                                 CardTransactionType type,
                                 Date date,
                                 BigDecimal amount,
                                 String credential) {
        // The common fields go to CardTransaction, and orderId may be null.
        super(id, orderId, paymentSystem, type, date, amount);
        this.credential = credential;
    }

    public String getCredential() {
        return credential;
    }

    public void setCredential(String credential) {
        this.credential = credential;
    }
}

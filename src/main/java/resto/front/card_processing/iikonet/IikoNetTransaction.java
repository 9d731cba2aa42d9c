/*
 * Persists a card transaction of the IikoNet kind as part of the CardTransaction entity hierarchy,
 * told apart from sibling kinds by the discriminator value "IikoNet". It adds an external card id
 * and an operation guid to the inherited fields, and field access lets Hibernate read and write
 * them without getters or setters.
 */
package resto.front.card_processing.iikonet;

import java.math.BigDecimal;
import java.util.Date;

import javax.persistence.DiscriminatorValue;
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
@DiscriminatorValue("IikoNet")
public class IikoNetTransaction extends CardTransaction {

    private String cardExternalId;

    /**
     * Mapped through a custom Hibernate type so the Guid is stored by its own converter and not as
     * a plain serialized object.
     */
    @Type(type = "resto.db.hibernate.type.GuidType")
    private Guid operationId;

    @ConstructorWithoutArgs(publicInSharp = true)
    public IikoNetTransaction() {
    }

    /**
     * Sets only the external card id; operationId stays null until something else fills it.
     */
    public IikoNetTransaction(Guid id,
                              @Nullable Guid orderId,
                              PaymentSystem paymentSystem,
                              CardTransactionType type,
                              Date operationTime,
                              BigDecimal paymentSum,
                              String cardExternalId) {
        super(id, orderId, paymentSystem, type, operationTime, paymentSum);
        this.cardExternalId = cardExternalId;
    }
}

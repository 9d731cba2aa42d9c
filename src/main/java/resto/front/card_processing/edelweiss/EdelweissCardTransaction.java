/*
 * Edelweiss subtype of CardTransaction, stored in the shared inheritance table under the
 * discriminator "Edelweiss". It embeds the card's room number among its columns. The operation
 * time is filled in later by completed(), after the transaction has been constructed.
 */
package resto.front.card_processing.edelweiss;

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
@AccessType( "field" )
@Inheritance
@DiscriminatorValue( EdelweissCard.CARD_TYPE_NAME )
public class EdelweissCardTransaction extends CardTransaction
{
    @Embedded
    private EdelweissCard edelweissCard;
    /**
     * Null until completed() is called.
     */
    private Date edelweissOperationTime;

    @ConstructorWithoutArgs( publicInSharp = true )
    protected EdelweissCardTransaction()
    {
    }

    /**
     * orderId may be null for transactions that are not bound to an order.
     */
    public EdelweissCardTransaction( Guid guid, @Nullable Guid orderId, PaymentSystem paymentSystem,
            CardTransactionType type, Date date, BigDecimal amount, EdelweissCard card )
    {
        super( guid, orderId, paymentSystem, type, date, amount );
        edelweissCard = card;
    }

    public Date getEdelweissOperationTime()
    {
        return edelweissOperationTime;
    }

    public EdelweissCard getEdelweissCard()
    {
        return edelweissCard;
    }

    /**
     * Заполнить время операции.
     * 
     * @param operationTime
     *            время операции.
     */
    public void completed( Date operationTime )
    {
        // The change is bracketed by the inherited updating() and update() calls; keep the
        // assignment between them.
        updating();
        // Stores the value from DateUtils.copyDate rather than the caller's Date reference.
        edelweissOperationTime = DateUtils.copyDate( operationTime );

        update();
    }

}

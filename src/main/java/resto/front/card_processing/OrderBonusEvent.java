/*
 * Records a bonus granted for an order: it links to the order's payment event and stores the bonus
 * amount, the card number, an optional type and a cancelled flag. It is persisted as a cached
 * event through field access. Rows are indexed clustered by date, and also by order id together
 * with the cancelled flag. The lookups in DbOrderBonusEventDao filter on the linked order and on
 * this cancelled flag.
 */
package resto.front.card_processing;

import java.math.BigDecimal;
import java.util.Date;

import javax.persistence.Entity;
import javax.persistence.ManyToOne;

import org.hibernate.annotations.AccessType;

import resto.back.sales.OrderPaymentEvent;
import resto.db.ConstructorWithoutArgs;
import resto.db.DefaultNull;
import resto.db.Guid;
import resto.db.RootCachedEntity;
import resto.db.TableIndex;
import resto.db.TableIndexes;
import resto.db.hibernate.Property;
import resto.event.RestoEvent;
import resto.event.RestoEventLoader;

@Entity
@AccessType( "field" )
@TableIndexes( {
    @TableIndex( columnNames = "date", clustered = true ),
    @TableIndex( columnNames = {
        "order_id",
        "cancelled"
    } )
} )
@RootCachedEntity( loader = RestoEventLoader.class )
public class OrderBonusEvent
    extends RestoEvent
{
    // Query property path that points at the id of the linked payment event rather than a column
    // of this entity.
    public static final Property<Guid> PAYMENT_ORDER_ID = new Property( "order.id" );

    @ManyToOne
    private OrderPaymentEvent order;
    private BigDecimal bonus;
    // Starts false; setCancelled(true) hides the event from getNotCancelledByOrderId lookups.
    private boolean cancelled;
    private String cardNumber;
    // Stays null unless set explicitly.
    @DefaultNull
    private String type;

    // No-argument constructor kept for the persistence layer; it leaves every field at its
    // default.
    @ConstructorWithoutArgs
    protected OrderBonusEvent()
    {
    }

    @Override
    public int getItemsCount()
    {
        // A bonus event has no item lines, so it reports zero items.
        return 0;
    }

    public OrderBonusEvent( Date date )
    {
        super( date );
    }

    public OrderBonusEvent( Guid id, Date date )
    {
        super( id, date );
    }

    public OrderPaymentEvent getOrder()
    {
        return order;
    }

    public void setOrder( OrderPaymentEvent order )
    {
        this.order = order;
    }

    public BigDecimal getBonus()
    {
        return bonus;
    }

    public void setBonus( BigDecimal bonus )
    {
        this.bonus = bonus;
    }

    public boolean isCancelled()
    {
        return cancelled;
    }

    public void setCancelled( boolean cancelled )
    {
        this.cancelled = cancelled;
    }

    public String getCardNumber()
    {
        return cardNumber;
    }

    public void setCardNumber( String cardNumber )
    {
        this.cardNumber = cardNumber;
    }

    public String getType()
    {
        return type;
    }

    public void setType( String type )
    {
        this.type = type;
    }
}

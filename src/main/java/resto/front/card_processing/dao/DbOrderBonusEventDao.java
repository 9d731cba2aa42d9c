/*
 * Implements the bonus event lookups with Hibernate queries over OrderBonusEvent. Every query
 * filters through the linked payment event's orderId property.
 */
package resto.front.card_processing.dao;

import java.util.Collection;

import org.jetbrains.annotations.Nullable;

import resto.db.Guid;
import resto.db.QueryBuilder;
import resto.db.hibernate.HibernateUtil;
import resto.front.card_processing.OrderBonusEvent;

public class DbOrderBonusEventDao implements OrderBonusEventDao
{
    @Override
    @Nullable
    public OrderBonusEvent getByOrderId( Guid orderId )
    {
        // Single-result fetch; it yields null when no bonus event matches the order.
        return HibernateUtil.fetch( OrderBonusEvent.class,
                                    new QueryBuilder( "where order.orderId = ?", orderId ) );
    }

    @Override
    public Collection<OrderBonusEvent> getByOrderIds( Collection<Guid> orderIds )
    {
        // One query with an in-list covers every requested order id, rather than one query per
        // order.
        return HibernateUtil.fetchAll( OrderBonusEvent.class,
                                       new QueryBuilder( "where order.orderId in ?", orderIds ) );
    }

    @Override
    @Nullable
    public OrderBonusEvent getNotCancelledByOrderId( Guid orderId )
    {
        // Passes false for the cancelled flag, so only active bonus events can match.
        return HibernateUtil.fetch( OrderBonusEvent.class,
                                    new QueryBuilder( "where order.orderId = ? and cancelled = ?", orderId, false ) );
    }
}

/*
 * Lookup contract for bonus events by order. The single-order methods may return null, and the
 * not-cancelled variant ignores cancelled events.
 */
package resto.front.card_processing.dao;

import java.util.Collection;

import org.jetbrains.annotations.Nullable;

import resto.db.Guid;
import resto.front.card_processing.OrderBonusEvent;

public interface OrderBonusEventDao
{
    @Nullable
    OrderBonusEvent getByOrderId( Guid orderId );

    Collection<OrderBonusEvent> getByOrderIds( Collection<Guid> orderId );

    @Nullable
    OrderBonusEvent getNotCancelledByOrderId( Guid orderId );
}
